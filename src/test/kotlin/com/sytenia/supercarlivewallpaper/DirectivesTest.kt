/*
 * Robolectric tests of the directives path against a local DirectivesServer that starts before
 * each test and stops after it. Singletons are reset first, so each test begins with fresh
 * settings. The tests cover the menu triggering a fetch and a single register, and computeAction
 * choosing among the link, rate and default actions. They also check that updateStats parses a
 * body once, keeps it across restarts and drops broken input, and that only_for and except_for
 * decide whether the picture is downloaded.
 */
package com.sytenia.supercarlivewallpaper

import com.sytenia.supercarlivewallpaper.directives.DirectivesServer
import java.io.File
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Directives and the promoted picture, served by the stand-in server on the port the app names
@RunWith(RobolectricTestRunner::class)
class DirectivesTest {
    private val server = DirectivesServer(8089, Paths.get("stubs", "directives", "files"))
    private val personal get() = app.getString(R.string.personal)
    private val picture get() = File(app.filesDir, "picAds.jpg")

    @Before
    fun setUp() {
        // The reset comes before the server starts, so no WallpaperSettings instance from an
        // earlier test carries over.
        resetSingletons()
        server.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun menuBuildsFetchDirectivesAndOnlyTheFirstRegisters() {
        launchMenu()
        val s = settings()
        // The test treats enabled as the sign that the picture has been saved, and checks the file
        // right after.
        waitFor("the promoted picture") { s.adInfo.enabled }
        assertEquals("Example Publisher", s.adInfo.storeName)
        assertTrue(picture.length() > 0)
        waitFor("the install to register") { server.registerCount() == 1 }
        assertEquals("app=$personal&package=${app.packageName}", server.lastRegister())

        // Forget what arrived, so the second build's fetch shows
        (s.field("directives") as WallpaperSettings.PrefString).value = " "
        s.adInfo.storeName = " "
        s.adInfo.enabled = false
        launchMenu()
        waitFor("the directives again") { s.adInfo.enabled }
        assertEquals("Example Publisher", s.adInfo.storeName)
        // Still one: the second launch fetched again but did not register again.
        assertEquals(1, server.registerCount())
    }

    @Test
    fun computeActionOffersANewPictureThenRateOrDefault() {
        val s = settings()
        s.adInfo.linkPic = PROMO
        s.adInfo.enabled = true
        assertEquals(s.linkAction, s.computeAction())
        // The same picture stays on offer until it is clicked
        assertEquals(s.linkAction, s.computeAction())
        // Clicking the link retires it. After that, active makes rate the choice until rate is
        // clicked too.
        s.homeAdsClicked.value = true
        assertEquals(s.defaultAction, s.computeAction())
        s.active = true
        assertEquals(s.rateAction, s.computeAction())
        s.rateUsClicked.value = true
        assertEquals(s.defaultAction, s.computeAction())
        // Not clicked, but no longer on offer
        s.rateUsClicked.value = false
        s.homeAdsClicked.value = false
        s.ciftFlag.value = false
        assertEquals(s.rateAction, s.computeAction())
        // A new picture not saved yet is not offered
        s.adInfo.linkPic = "$PROMO?2"
        s.adInfo.enabled = false
        assertEquals(s.rateAction, s.computeAction())
    }

    @Test
    fun directivesAreParsedOnceKeptAndBrokenOnesForgotten() {
        val good = directives(store = "First")
        settings().updateStats(good)
        assertEquals("First", settings().adInfo.storeName)
        // The change survives a second updateStats with the same text, which shows the body is not
        // parsed again.
        settings().adInfo.storeName = "changed"
        settings().updateStats(good)
        assertEquals("changed", settings().adInfo.storeName)
        // The next start restores them
        resetSingletons()
        assertEquals("First", settings().adInfo.storeName)
        // Malformed JSON resets the stored directives to a single space.
        settings().updateStats("{broken")
        assertEquals(" ", (settings().field("directives") as WallpaperSettings.PrefString).value)
    }

    @Test
    fun pictureIsFetchedOnlyWhenThisAppIsTargeted() {
        val s = settings()
        val start = System.currentTimeMillis()
        s.updateStats(directives(linkPic = PROMO, onlyFor = "x,$personal"))
        waitFor("the promoted picture") { s.adInfo.enabled }
        // The time the good download took sets the later wait, so a slow machine waits longer
        // before asserting that nothing arrived.
        val took = System.currentTimeMillis() - start
        picture.delete()
        // No picture: no link, only rate or default
        s.updateStats(directives(linkPic = "none"))
        assertEquals(s.defaultAction, s.computeAction())
        s.active = true
        assertEquals(s.rateAction, s.computeAction())
        // Excluded, or aimed at other apps only: nothing is downloaded
        s.updateStats(directives(linkPic = PROMO, exceptFor = personal))
        s.updateStats(directives(linkPic = PROMO, onlyFor = "otherapp"))
        // Waits 500 ms plus three times the earlier download time, then runs posted work. A
        // download that should not happen thus has ample time to show up before the check.
        Thread.sleep(500 + 3 * took)
        idle()
        assertFalse(s.adInfo.enabled || picture.exists())
    }
}
