/*
 * Drives the app's activities through Robolectric and checks what the user sees and what each tap
 * starts or stores. Each test resets the shared settings singleton first, then opens the launcher
 * or a settings screen, clicks views found by their row text, and reads the next started Intent or
 * the latest toast. Intent resolution is controlled by registering handlers and by turning on
 * activity checking, so the fallback chains for wallpaper and store links can be walked one step
 * at a time. Stored choices are read back through the settings singleton, and the static
 * configured flag shows that a change was recorded.
 */
package com.sytenia.supercarlivewallpaper

import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The app's screens, with the ad stand-ins and no directives server
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Read from the app's resources, so expected strings stay right whatever the name resource
     * holds.
     */
    private val appName get() = app.getString(R.string.app_name)

    @Before
    fun setUp() = resetSingletons()

    /**
     * setup runs create, start and resume on the activity, and idle then lets posted work finish
     * before the test looks at the views.
     */
    private fun openSettings() = Robolectric.buildActivity(Settings28::class.java).setup().get().also { idle() }

    @Test
    fun appStartsWithSpinnerThenMenu() {
        // Only create runs here, so the spinner can be seen before start and resume replace it
        // with the menu.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val root = activity.content
        assertTrue(root.getChildAt(0) is LoadingSpinner)
        controller.start().resume().visible()
        idle()
        // After idle, the content holds only the menu's root layout: the spinner is gone.
        assertEquals(listOf(activity.menu.getRootLayout()), root.children())
        val items = activity.menuItems
        assertEquals(5, items.size)
        assertSame(activity.menu.getButtonImage(), items[1])
        // All four items after the first must be clickable images. The first item is left out of
        // this check.
        assertTrue(items.drop(1).all { it is ImageView && it.hasOnClickListeners() })
    }

    @Test
    fun setWallpaperOpensThePreview() {
        val activity = launchMenu()
        activity.menu.getButtonImage().performClick()
        // Clicking set-wallpaper marks the settings as active before the preview is started.
        assertTrue(settings().active)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", intent.action)
        assertEquals(ComponentName(app.packageName, LwLauncher::class.java.name),
            intent.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", ComponentName::class.java))
    }

    @Test
    fun menuFallsBackWhenNoActivityAnswers() {
        val activity = launchMenu()
        // With checking on, an Intent nothing resolves is not started. The app then has to fall
        // back to the next choice or show a toast.
        shadowOf(app).checkActivities(true)
        val set = activity.menu.getButtonImage()
        set.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("We are sorry but your device does not support live wallpapers :( ", ShadowToast.getTextOfLatestToast())
        // Handlers registered here stay for the rest of the test, so later clicks can choose
        // between several of them.
        handles(Intent("com.bn.nook.CHANGE_WALLPAPER"))
        set.performClick()
        assertEquals("com.bn.nook.CHANGE_WALLPAPER", shadowOf(activity).nextStartedActivity.action)
        // The chooser comes before the nook action
        handles(Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"))
        // Both the second action and the chooser now resolve. The chooser is started, so it is
        // tried first.
        set.performClick()
        assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(activity).nextStartedActivity.action)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Choose $appName from list"))

        // No market app: the web store page, if anything opens it
        settings().adInfo.storeName = "Pub"
        val more = activity.menuItems[2]
        more.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Pub"))
        // Once a browser-style handler resolves the web page, the same click opens it.
        handles(web)
        more.performClick()
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun moreAppsNeedsThePublisherFromDirectives() {
        val activity = launchMenu()
        val more = activity.menuItems[2]
        // Before directives arrive, no publisher is known, so the click only shows a toast.
        more.performClick()
        assertEquals("No internet, try again", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // The directives JSON supplies the publisher named in the market search below.
        settings().updateStats(File("stubs/directives/files/directives.json").readText())
        more.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://search?q=pub:Example Publisher", intent.dataString)
    }

    @Test
    fun settingsShowsHeaderAndRowsOnceAfterRotation() {
        val activity = launchMenu()
        activity.menuItems[3].performClick()
        // The click on menu item 3 has started Settings28, and the test now runs that screen.
        val controller = activity.open(Settings28::class.java)
        val screen = controller.get()
        // Read again at each call, because a rebuilt screen would hold a different header view.
        val header = { screen.content.getChildAt(0) as ViewGroup }
        // One header and one scroll view holding one set of rows
        val assertBuiltOnce = {
            assertEquals(2, screen.content.childCount)
            assertEquals("Settings", (header().getChildAt(1) as TextView).text)
            listOf("  Engine sound", "  Velocity unit", "  Double tap opens the app").forEach { screen.row(it) }
            assertEquals(1, screen.views().count { it is Switch })
        }
        assertBuiltOnce()
        // Only the orientation changes. The rest of the configuration is copied from the current
        // one.
        controller.configurationChange(Configuration(screen.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        idle()
        // The same activity instance survives the rotation, so the screen handles the change
        // itself instead of being recreated.
        assertSame(screen, controller.get())
        // Rows and the switch are still single after rotation, so the screen was not built a
        // second time over the first.
        assertBuiltOnce()
        // The back arrow
        header().getChildAt(0).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun engineSoundStoresTheTappedChoice() {
        // Stored before the screen opens, so the menu must show choice 2 as selected on arrival.
        settings().sound.value = 2
        val screen = openSettings()
        screen.row("  Engine sound").performClick()
        val sound = screen.open(SoundMenu::class.java).get()
        val rows = listOf("  No sound", "  Engine sound 1", "  Engine sound 2", "  Engine sound 3").map { sound.row(it) }
        assertEquals(listOf(false, false, true, false), rows.map { it.isSelected })
        // Going from 3 down to 0 makes the first tap differ from the stored 2, and each later tap
        // differs from the one before.
        for (choice in 3 downTo 0) {
            // Cleared before every tap, so the assertion below proves that this tap raised the
            // flag.
            WallpaperSettings.configured = false
            rows[choice].performClick()
            assertEquals(choice, settings().sound.value)
            // Only the tapped row is selected after each tap.
            assertEquals(rows.indices.map { it == choice }, rows.map { it.isSelected })
            assertTrue(WallpaperSettings.configured)
        }
    }

    @Test
    fun velocityUnitStoresTheTappedUnit() {
        settings().velocityUnit.value = "km/h"
        val screen = openSettings()
        screen.row("  Velocity unit").performClick()
        val units = screen.open(UnitChoice::class.java).get()
        val kmh = units.row("  km/h")
        val mph = units.row("  mph")
        assertTrue(kmh.isSelected && !mph.isSelected)
        mph.performClick()
        assertEquals("mph", settings().velocityUnit.value)
        assertTrue(!kmh.isSelected && mph.isSelected)
        assertTrue(WallpaperSettings.configured)
        kmh.performClick()
        assertEquals("km/h", settings().velocityUnit.value)
        assertTrue(kmh.isSelected && !mph.isSelected)
    }

    @Test
    fun velocityUnitDefaultsToMphOnlyWhereMilesAreUsed() {
        // The default locale is global to the JVM, so it is saved here and restored in the finally
        // block for the tests that follow.
        val saved = Locale.getDefault()
        try {
            // Miles are the default in US, GB, LR and MM, and kilometres in DE and IN.
            val cases = listOf("US" to "mph", "GB" to "mph", "LR" to "mph", "MM" to "mph", "DE" to "km/h", "IN" to "km/h")
            for ((country, unit) in cases) {
                Locale.setDefault(Locale("en", country))
                // The singleton is dropped each time so that the default unit is worked out again
                // under the new locale.
                resetSingletons()
                // The country code is the failure message, naming the case that failed.
                assertEquals(country, unit, settings().velocityUnit.value)
            }
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun touchSwitchStoresShowThis() {
        // Stored before the screen opens, so the switch must start unchecked.
        settings().showThis.value = false
        val screen = openSettings()
        val switch = screen.views().filterIsInstance<Switch>().single()
        assertFalse(switch.isChecked)
        // A tap on the row toggles the switch too
        screen.row("  Double tap opens the app").performClick()
        assertTrue(switch.isChecked && settings().showThis.value)
        assertTrue(WallpaperSettings.configured)
        // A tap on the switch itself writes its new state back, turning the setting off again.
        switch.performClick()
        assertFalse(settings().showThis.value)
    }

    @Test
    fun infoSendsFeedbackThroughAChooser() {
        val activity = launchMenu()
        activity.menuItems[4].performClick()
        val info = activity.open(InfoGeneral::class.java).get()
        info.row("  Send feedback").performClick()
        val chooser = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The address, subject and message text are fixed. The subject carries the app name.
        assertArrayEquals(arrayOf("feedback@app.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Feedback $appName", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Your message here: ", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun feedbackOffersMailAppsOrSaysNoneInstalled() {
        val info = Robolectric.buildActivity(InfoGeneral::class.java).setup().get()
        val mailto = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // Two mail apps answer the mailto scheme, so the chooser can be built from their packages.
        handles(mailto, "com.example.mail1")
        handles(mailto, "com.example.mail2")
        info.row("  Send feedback").performClick()
        val chooser = shadowOf(info).nextStartedActivity
        // The first mail app's package becomes the chooser's main Intent, and the rest go in as
        // initial intents.
        assertEquals("com.example.mail1", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.`package`)
        val more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!
        assertEquals(listOf("com.example.mail2"), more.map { (it as Intent).`package` })
        // From a context that is no Activity, the chooser itself must start a new task.
        FeedbackMailer(app).sendFeedback()
        // The application context is not an Activity, so without this flag the chooser could not
        // be started from it.
        assertTrue(shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // With checking on, this tap ends in the toast below instead of a started chooser.
        shadowOf(app).checkActivities(true)
        info.row("  Send feedback").performClick()
        assertEquals("No email clients installed.", ShadowToast.getTextOfLatestToast())
    }
}
