package com.sytenia.supercarlivewallpaper

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Stand-in for the banner ad network behind MainMenu's banner. An ad network is not rebuilt here:
 * this never serves an ad. Like a network that has no fill, it answers the caller's first callback
 * (no ad) once, after the caller has finished building, and its view stays empty.
 */
class Aveh(
    activity: Activity,
    preload: Boolean,
    onNoAd: () -> Unit,
    onLoaded: () -> Unit,
    onRefreshed: () -> Unit
) {
    var viewId = View.NO_ID
    val view: View = View(activity)

    init {
        Handler(Looper.getMainLooper()).post(onNoAd)
    }

    fun resume() {}

    fun pause() {}

    fun destroy() {}
}
