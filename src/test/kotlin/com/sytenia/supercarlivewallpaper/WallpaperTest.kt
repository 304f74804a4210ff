package com.sytenia.supercarlivewallpaper

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    private lateinit var host: WallpaperHost

    @After
    fun tearDown() = host.close()

    @Test
    fun sceneLoadsAndDraws() {
        host = WallpaperHost()
        assertEquals(false, host.renderer.field("loaded"))
        host.loadScene()
        host.frames(20)
        assertTrue(host.engineSim.isLaunchReady)
    }
}
