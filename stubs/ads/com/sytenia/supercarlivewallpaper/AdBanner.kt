package com.sytenia.supercarlivewallpaper

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Stand-in for the banner ad network behind Settings28's banner. An ad network is not rebuilt
 * here: this never serves an ad. Like a network that has no fill, it answers the caller's post
 * callback (no ad) once, and its view stays empty.
 */
class AdBanner(
    activity: Activity,
    preload: Boolean,
    post: () -> Unit,
    postBack: () -> Unit,
    postHigh: () -> Unit
) {
    private val view: View = View(activity)

    init {
        Handler(Looper.getMainLooper()).post(post)
    }

    fun view(): View = view

    // widthDp is the banner width that LayoutBuilder.adConfig gives.
    fun load(widthDp: Int) {}

    fun resume() {}

    fun dispose() {}
}
