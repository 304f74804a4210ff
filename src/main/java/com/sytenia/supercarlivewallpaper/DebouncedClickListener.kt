/*
 * Each listener instance keeps its own time on the uptime clock, which wall-clock changes do not
 * move. A blocked click does not restart the window, so the 600 ms counts from the last click
 * passed on.
 */
package com.sytenia.supercarlivewallpaper

import android.os.SystemClock
import android.view.View

/**
 * A click listener that ignores a repeat click arriving within 600 ms of the last one it passed
 * on, so a double tap on a back arrow does not act twice.
 */
abstract class DebouncedClickListener : View.OnClickListener {
    private var lastClickTime = 0L

    abstract fun onSafeClick(v: View)

    override fun onClick(v: View) {
        val now = SystemClock.uptimeMillis()
        if (lastClickTime != 0L && now - lastClickTime < 600) return
        lastClickTime = now
        onSafeClick(v)
    }
}
