/*
 * Shows a centred LoadingSpinner on a plain full-screen root, then creates MainMenu and lets
 * attachAd work on that root. The menu reference is kept so the pause and destroy callbacks reach
 * the ad.
 */
package com.sytenia.supercarlivewallpaper

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * The app's start. A spinner shows while MainMenu is built, and the menu takes its place once the
 * banner answers.
 */
class MainActivity : Activity() {
    private var menu: MainMenu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = RelativeLayout(this)
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        root.setBackgroundColor(Color.parseColor("#fafafa"))

        val spinner = LoadingSpinner(this)
        // The colour is parsed by initPaints, so it is set first.
        spinner.color = "#2d9cb4"
        spinner.initPaints()
        // 48 dp in pixels, which is 144 px at density 3.
        val size = (resources.displayMetrics.density * 48).toInt()
        spinner.layoutParams = RelativeLayout.LayoutParams(size, size).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        root.addView(spinner)
        setContentView(root)

        menu = MainMenu(this).also { it.attachAd(root) }
    }

    override fun onPause() {
        // The ad is paused before super.onPause and destroyed before super.onDestroy. menu is null
        // only if onCreate never reached its last line.
        menu?.pauseAd()
        super.onPause()
    }

    override fun onDestroy() {
        menu?.destroyAd()
        super.onDestroy()
    }
}
