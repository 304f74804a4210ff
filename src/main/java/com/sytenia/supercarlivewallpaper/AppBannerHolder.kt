/*
 * Sends two HTTP requests, each on a new background thread. fetch does a GET and, only on a 200
 * reply, posts the body text to the main looper, where WallpaperSettings.updateStats takes it.
 * register POSTs a form body and reads the status only to finish the exchange. Both get their
 * connection from open, which sets the timeouts. Both disconnect in finally, and any exception is
 * printed and goes no further.
 */
package com.sytenia.supercarlivewallpaper

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks to the directives server. fetch hands the downloaded directives to WallpaperSettings, and
 * register reports the first install. Both run off the main thread, and a failed request leaves
 * the stored directives as they are.
 */
class AppBannerHolder(private val context: Context) {

    fun fetch() {
        val url = context.getString(R.string.directives_url)
        Thread {
            try {
                val connection = open(url)
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        // The whole body is read into one string, and use closes the stream even
                        // if reading fails.
                        val stats = connection.inputStream.bufferedReader().use { it.readText() }
                        // Glide, which saves the promoted picture, starts its loads on the main
                        // thread.
                        Handler(Looper.getMainLooper()).post {
                            WallpaperSettings.getInstance(context.applicationContext).updateStats(stats)
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    fun register() {
        val url = context.getString(R.string.register_url)
        val body = "app=" + context.getString(R.string.personal) + "&package=" + context.packageName
        Thread {
            try {
                val connection = open(url)
                connection.requestMethod = "POST"
                connection.doOutput = true
                try {
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    // Reading the response code sends the request and waits for the server's
                    // answer. The value itself is not used.
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        // Connecting and reading each get four seconds, so a server that never answers ends the
        // thread instead of holding it.
        connectTimeout = 4000
        readTimeout = 4000
    }
}
