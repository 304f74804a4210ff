/*
 * Runs the whole wallpaper through WallpaperHost: scene loading, system gauges, engine start and
 * stop, pedal, gears, brake, lights, sound choice and the double tap that opens the app. Each test
 * stores its settings before the host is built, then loads the scene and acts with taps and
 * frames. It checks the engine simulator, the renderer's private fields, SoundPool playback counts
 * and started Intents. tearDown closes the host created in each test.
 */
package com.sytenia.supercarlivewallpaper

import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.media.SoundPool
import org.robolectric.RuntimeEnvironment
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.g2d.Sprite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var host: WallpaperHost

    @Before
    fun setUp() = resetSingletons()

    /**
     * Every test assigns host, since an unassigned lateinit would make this close throw.
     */
    @After
    fun tearDown() = host.close()

    private fun start(sound: Int = 1, showThis: Boolean = true) {
        // The settings are stored before the host exists, so the engine reads them when it is
        // created.
        val prefs = WallpaperSettings.getInstance(app)
        prefs.sound.value = sound
        prefs.showThis.value = showThis
        host = WallpaperHost()
    }

    private fun playbacks(): Int {
        val pool = Gdx.audio.field("soundPool") as SoundPool
        // Counts every sound SoundPool has played so far. Tests compare counts before and after an
        // action.
        return (shadowOf(pool).field("playedSounds") as List<*>).size
    }

    private val leftGauge get() = host.renderer.field("leftGauge")!!
    private val centerGauge get() = host.renderer.field("centerGauge")!!
    /**
     * The pedal's x is a fixed offset from the centre in car-size units, and its y is
     * WallpaperHost.pedalY.
     */
    private val pedalX get() = host.centerX + 1.05f * host.size

    @Test
    fun sceneLoadsSplashFirstThenDashboard() {
        start()
        // Before loadScene only the loading sprite exists: the scene is not loaded yet.
        assertEquals(false, host.renderer.field("loaded"))
        assertTrue(host.renderer.field("loadingSprite") != null)
        host.loadScene()
        for (name in listOf("dashBack", "carSprite", "headlight", "fadeSprite")) {
            assertTrue(name, host.renderer.field(name) != null)
        }
        host.frames(20)
        // Twenty frames after loading, the engine is ready to start.
        assertTrue(host.engineSim.isLaunchReady)
    }

    @Test
    fun sceneWaitsUntilTheSurfaceHasAHeight() {
        // A surface with zero height gives the renderer nothing to build, so three frames leave it
        // unloaded.
        host = WallpaperHost(height = 0)
        host.frames(3)
        assertEquals(false, host.renderer.field("loaded"))
        host.resize(1080, 1920)
        host.loadScene()
        assertTrue(host.renderer.field("dashBack") != null)
    }

    @Test
    fun gaugesFollowSystemMonitor() {
        start()
        // The battery temperature extra is in tenths of a degree, so 420 reads as 42. Level 10 of
        // scale 100 reads as 0.1.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100)
                .putExtra("temperature", 420)
        )
        host.loadScene()
        // Over three seconds pass on Robolectric's clock, so the monitor's timers run before the
        // frames below.
        host.advance(3100)
        host.frames(3)
        assertEquals(0.1f, SystemMonitor.batteryLevel, 1e-4f)
        assertEquals(42f, SystemMonitor.temperature, 1e-4f)
        assertEquals(42f / 65f, SystemMonitor.tempFactor, 1e-4f)
        // The host's device has 3 GB free of 4, so a quarter is in use.
        assertEquals(0.25f, SystemMonitor.memoryUsed, 1e-4f)

        // 12 MB within one half-second sample is 24 units, over the start scale of 5
        host.frames(30)
        ShadowTrafficStats.setTotalRxBytes(12 * 1024 * 1024)
        host.frames(30)
        assertEquals(40f, SystemMonitor.netThreshold, 0f)
        // The left gauge's scale follows the monitor's.
        assertEquals(SystemMonitor.netScale, leftGauge.field("lastNetScale"))
        assertTrue(SystemMonitor.smoothedNet > 0f)
    }

    @Test
    fun powerButtonStartsAndStopsTheEngine() {
        start()
        host.loadScene()
        val before = playbacks()
        host.startEngine()
        assertFalse(host.engineSim.isLaunchReady)
        assertTrue(playbacks() > before)
        // After a sounded start, the smoothed throttle settles at 0.13, the idle value.
        assertEquals(0.13f, host.engineSim.smoothThrottle, 0.01f)

        // A second tap on the power button stops the engine, and the clutch is let go.
        host.tap(host.centerX, host.buttonY)
        host.framesUntil { host.engineSim.isLaunchReady }
        assertFalse(host.engineSim.isClutchHeld)

        host.startEngine()
        // A pause of more than two seconds without frames resets a running engine.
        host.advance(2500)
        // The single frame after 2.5 s without frames notices the gap, puts state 5 and makes the
        // engine ready to launch again.
        host.frame()
        assertTrue(host.engineSim.isLaunchReady)
        assertEquals(5, host.engineSim.field("state"))
    }

    @Test
    fun pedalRaisesThrottleAndAutomaticGearboxShifts() {
        start()
        host.loadScene()
        host.startEngine()
        // Running shows rpm on the left gauge and speed in the chosen unit in the centre.
        assertEquals(false, leftGauge.field("netMode"))
        // The centre gauge reads false in its live field once the engine is running.
        assertEquals(false, centerGauge.field("live"))
        assertEquals(WallpaperSettings.getInstance(app).velocityUnit.value, centerGauge.field("velocityUnit"))

        // A tap holds the pedal down until the next tap, so the throttle keeps rising over the
        // frames below.
        host.tap(pedalX, host.pedalY)
        host.framesUntil(600) { host.engineSim.gear == 2 }
        assertTrue(host.engineSim.isAutoGear)
        assertTrue(host.engineSim.smoothThrottle > 0.13f)
        assertTrue(host.renderer.field("road")!!.field("roadTimer") as Float > 0f)
        // Tilting the phone's right edge down steers the car to the right.
        val car = host.renderer.field("road")!!.field("car") as Sprite
        val straightX = car.x
        val tilt = SensorEventBuilder.newBuilder().setSensor(host.sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
            .setValues(floatArrayOf(-4.9f, 5f, 5f)).build()
        shadowOf(host.sensors).sendSensorEventToListeners(tilt)
        host.frames(30, 16)
        assertTrue(car.x > straightX)

        // Letting go of the pedal shifts back down.
        host.tap(pedalX, host.pedalY)
        host.framesUntil(600) { host.engineSim.gear < 2 }
        // With the engine off the accelerometer is left alone.
        host.tap(host.centerX, host.buttonY)
        host.framesUntil { host.engineSim.isLaunchReady }
        // With the engine off, no sensor listener is left registered.
        assertTrue(shadowOf(host.sensors).listeners.isEmpty())
    }

    @Test
    fun shiftButtonsSwitchToManualGearsAndBack() {
        start()
        host.loadScene()
        host.startEngine()
        val upX = host.centerX + 0.4f * host.size
        val downX = host.centerX - 0.4f * host.size
        // The first tap on up leaves automatic mode and starts in neutral. It does not shift.
        host.tap(upX, host.buttonY)
        assertFalse(host.engineSim.isAutoGear)
        assertEquals(0, host.engineSim.gear)
        repeat(5) { host.tap(upX, host.buttonY) }
        assertEquals(5, host.engineSim.gear)
        host.tap(downX, host.buttonY)
        assertEquals(4, host.engineSim.gear)
        repeat(4) { host.tap(downX, host.buttonY) }
        assertEquals(0, host.engineSim.gear)
        // Tapping down in neutral returns to automatic gears.
        host.tap(downX, host.buttonY)
        assertTrue(host.engineSim.isAutoGear)
    }

    @Test
    fun brakeDropsThrottleToIdleAndNeutral() {
        start()
        host.loadScene()
        host.startEngine()
        host.tap(pedalX, host.pedalY)
        // Gear 1 with throttle over 0.3 gives the load that makes braking count as active.
        host.framesUntil(600) { host.engineSim.gear == 1 && host.engineSim.smoothThrottle > 0.3f }
        val brakeX = host.centerX + 0.6f * host.size
        // press sends only the down event, so the brake stays held over the frames below until
        // release.
        host.press(brakeX, host.pedalY)
        assertTrue(host.engineSim.brake.isOn())
        // Braking under load is what makes the road smoke.
        assertTrue(host.engineSim.brake.isActive())
        // 80 frames of 16 ms, about 1.3 s, take the gear to neutral and the throttle back to idle.
        host.frames(80, 16)
        assertEquals(0, host.engineSim.gear)
        assertEquals(0.13f, host.engineSim.smoothThrottle, 0.01f)
        host.release(brakeX, host.pedalY)
        assertFalse(host.engineSim.brake.isOn())
    }

    @Test
    fun lightButtonTogglesHeadlightsWithKnobSound() {
        start()
        host.loadScene()
        val before = playbacks()
        val lightX = host.centerX - 0.9f * host.size
        // The light button plays exactly one knob sound per tap.
        host.tap(lightX, host.buttonY)
        assertTrue(host.engineSim.isLightOn)
        assertEquals(before + 1, playbacks())
        host.tap(lightX, host.buttonY)
        assertFalse(host.engineSim.isLightOn)
    }

    @Test
    fun chosenEngineSoundPlaysAndFollowsThrottle() {
        start(sound = 2)
        host.loadScene()
        val assets = host.renderer.field("assetManager") as AssetManager
        // Sound choice 2 loads the second throttle sample with the scene.
        assertTrue(assets.isLoaded("sounds/throttle2.ogg"))
        host.startEngine()
        // The sound ID is nonzero once the engine sound is playing. The no-sound test below finds
        // 0 instead.
        assertNotEquals(0L, host.engineSim.field("engineSoundId"))
        val idlePitch = host.engineSim.field("basePitch") as Float
        host.tap(pedalX, host.pedalY)
        host.framesUntil(600) { host.engineSim.smoothThrottle > 0.4f }
        // The base pitch follows the throttle upward.
        assertTrue(host.engineSim.field("basePitch") as Float > idlePitch)
    }

    @Test
    fun noSoundRunsTheSilentTiming() {
        start(sound = 0)
        host.loadScene()
        val assets = host.renderer.field("assetManager") as AssetManager
        // With no sound, the start sample is never loaded.
        assertFalse(assets.isLoaded("sounds/start.ogg"))
        host.startEngine()
        assertEquals(0L, host.engineSim.field("engineSoundId"))
        // With no sound, the start still reaches idle on the silent timing.
        assertEquals(0.13f, host.engineSim.smoothThrottle, 0.01f)
    }

    private fun doubleTapOnFreeWallpaper() {
        host.loadScene()
        // Touches in the first second after the scene is built are ignored.
        host.advance(1100)
        // In the dashboard's y-up coordinates this point is 100 px from the top-left corner, clear
        // of the buttons. Two taps make the double tap.
        host.tap(100f, host.height - 100f)
        host.tap(100f, host.height - 100f)
    }

    @Test
    fun doubleTapOpensTheAppWhenTheTouchSettingIsOn() {
        start(showThis = true)
        doubleTapOnFreeWallpaper()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)

        // With the setting off and configured raised, the same double tap starts no activity.
        WallpaperSettings.getInstance(app).showThis.value = false
        WallpaperSettings.configured = true
        doubleTapOnFreeWallpaper()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
