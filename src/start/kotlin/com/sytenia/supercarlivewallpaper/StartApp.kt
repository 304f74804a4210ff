/*
 * A Robolectric test that runs the real MainActivity against a local DirectivesServer. It advances
 * the main looper until three things hold or 15 seconds pass: the spinner is gone with every
 * ImageView filled, a storeName other than a single space has arrived, and the server has counted
 * a register call. It then prints what it saw and renders the window's decor view into a PNG. The
 * server is stopped in finally, so a failure inside launch does not leave the port bound.
 */
package com.sytenia.supercarlivewallpaper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.sytenia.supercarlivewallpaper.directives.DirectivesServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Paths
import java.time.Duration

/**
 * Starts the app from its launcher activity as the phone does, with the directives stand-in it
 * reads on 127.0.0.1:8089, waits for the menu and the directives and saves a picture of the screen
 * to target/app-screen.png. Run it by name: mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {

    @Test
    fun start() {
        val server = DirectivesServer(8089, Paths.get("stubs", "directives", "files"))
        server.start()
        try {
            launch(server)
        } finally {
            server.stop()
        }
    }

    private fun launch(server: DirectivesServer) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        val prefs = WallpaperSettings.getInstance(activity.applicationContext)
        // The ad stand-in posts its answer to the main looper, and Glide and the directives fetch
        // post theirs back from their own threads.
        val end = System.currentTimeMillis() + 15000
        // Each pass advances the paused main looper by 20 ms of its own clock and sleeps 20 ms of
        // real time. That way both posted tasks and the background threads make progress.
        while (!(menuShown(decor) && prefs.adInfo.storeName != " " && server.registerCount() > 0) &&
            System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // A last 100 ms of looper time runs anything posted just before the loop ended. Nothing is
        // asserted, so after a timeout the state is still printed and the screen saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        println("menu shown: ${menuShown(decor)}, ${images(decor).size} images")
        println("more apps searches for: ${prefs.adInfo.storeName}; install registered: " +
            "${server.registerCount() > 0} (register calls: ${server.registerCount()})")

        // The bitmap takes the laid-out decor view's size, and the NATIVE graphics mode set on the
        // class lets Canvas draw real pixels into it.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/app-screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${decor.width}x${decor.height} saved to $file")
    }

    // The spinner is gone and every image of the menu has its picture
    private fun menuShown(decor: View): Boolean {
        val images = images(decor)
        // An empty image list fails the check, so a screen that still holds only the spinner does
        // not count as shown.
        return images.isNotEmpty() && images.all { it.drawable != null } && spinners(decor) == 0
    }

    private fun images(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun spinners(view: View): Int = when (view) {
        is LoadingSpinner -> 1
        is ViewGroup -> (0 until view.childCount).sumOf { spinners(view.getChildAt(it)) }
        else -> 0
    }
}
