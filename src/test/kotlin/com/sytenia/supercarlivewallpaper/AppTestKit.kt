/*
 * Helpers shared by the Robolectric tests. They reach the application and its WallpaperSettings,
 * run the paused main looper, walk view trees, and turn the intent a tap started into a freshly
 * built activity. waitFor links to background work by sleeping and idling in turn until a
 * condition holds or time runs out. directives builds the JSON body the server returns.
 */
package com.sytenia.supercarlivewallpaper

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Shared steps for the screen and directives tests

val app get() = RuntimeEnvironment.getApplication()

fun settings(): WallpaperSettings = WallpaperSettings.getInstance(app)

/**
 * Runs the tasks already due on the main looper without moving its clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Background threads post back to the main looper, so it is idled while waiting.
fun waitFor(what: String, millis: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done()) {
        // A condition that is already true returns at once. One that stays false past the deadline
        // fails with an IllegalStateException naming what was awaited.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        idle()
    }
}

// Starts the app; the ad stand-in's "no ad" answer swaps the spinner for the menu.
fun launchMenu(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

val MainActivity.menu get() = field("menu") as MainMenu

// The menu's items in build order: header bar, set wallpaper, more, settings, info
val MainActivity.menuItems: List<View>
    get() = ((menu.getRootLayout().getChildAt(0) as ScrollView).getChildAt(0) as ViewGroup).children()

fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

/**
 * Depth-first, with each view before its children, so the root comes first.
 */
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.children()?.flatMap { it.tree() } ?: emptyList())

fun Activity.views() = window.decorView.tree()

// The layout the activity set as its content
val Activity.content get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

// The one row showing text
fun Activity.row(text: String) = views().filterIsInstance<TextView>().single { it.text == text }

// Builds the activity the last tap started, from the intent that started it
fun <T : Activity> Activity.open(cls: Class<T>): ActivityController<T> {
    val intent = shadowOf(this).nextStartedActivity
    // Fails if the last started activity is of another class. nextStartedActivity also removes
    // that intent from the started list, so each call uses up one intent.
    assertEquals(cls.name, intent.component?.className)
    return Robolectric.buildActivity(cls, intent).setup().also { idle() }
}

// Makes another app answer intent
fun handles(intent: Intent, pkg: String = "com.example.handler") =
    shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
    })

const val PROMO = "http://127.0.0.1:8089/promo.jpg"

// Directives as the server sends them
fun directives(store: String = "Example Publisher", linkPic: String = "none",
               exceptFor: String = "", onlyFor: String = "all"): String {
    val inner = JSONObject().put("storeName", store).put("linkPic", linkPic)
        .put("package", "com.example.otherapp").put("width", "300").put("height", "250")
        .put("except_for", exceptFor).put("only_for", onlyFor)
    // The inner object goes in as an escaped string inside unifiedInstructions, not as a nested
    // object.
    return JSONObject().put("unifiedInstructions", inner.toString()).toString()
}
