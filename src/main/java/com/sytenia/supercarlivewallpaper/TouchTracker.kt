/*
 * Recognises a double tap from down events alone. Each down is compared with the previous down's
 * time and position, and with releasePoint, which holds where that earlier tap lifted. A first tap
 * stores its time and place. A matching second tap starts MainActivity and clears the stored time,
 * so a third tap begins a new pair.
 */
package com.sytenia.supercarlivewallpaper

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.ViewConfiguration

/**
 * Watches taps on the free wallpaper. A double tap opens the app's menu. The renderer writes the
 * point where each finger lifted into getReleasePoint(), so a swipe between home screens does not
 * count as a tap.
 */
class TouchTracker(private val context: Context) {
    private val releasePoint = IntArray(2)
    private val config = ViewConfiguration.get(context)
    private var startTime = 0L
    private var lastDownTime = 0L
    private var lastX = 0
    private var lastY = 0

    // Touches before this uptime are ignored, so the touch that showed the wallpaper is not counted.
    fun setStartTime(t: Long) {
        startTime = t
        // Clearing the last down also drops any half-finished double tap from before the new start
        // time.
        lastDownTime = 0L
    }

    fun getReleasePoint(): IntArray = releasePoint

    fun onTouchDown(x: Int, y: Int, pointer: Int) {
        val now = SystemClock.uptimeMillis()
        // Only the first finger counts.
        if (now < startTime || pointer != 0) return
        val slop = config.scaledDoubleTapSlop
        // The first tap must have lifted where it went down, and the second land near it.
        val isSecondTap = lastDownTime != 0L &&
                now - lastDownTime <= ViewConfiguration.getDoubleTapTimeout() &&
                Math.abs(releasePoint[0] - lastX) <= config.scaledTouchSlop &&
                Math.abs(releasePoint[1] - lastY) <= config.scaledTouchSlop &&
                Math.abs(x - lastX) <= slop && Math.abs(y - lastY) <= slop
        if (isSecondTap) {
            lastDownTime = 0L
            val intent = Intent(context, MainActivity::class.java)
            // The wallpaper runs outside any activity, so the menu needs a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            lastDownTime = now
            lastX = x
            lastY = y
        }
    }
}
