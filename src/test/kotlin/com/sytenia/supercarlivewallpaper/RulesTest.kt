/*
 * Checks the arithmetic behind the dashboard with known inputs and exact expected outputs. The
 * gearbox and throttle cases write the simulator's private fields by reflection, call one
 * updateThrottle and read gear, throttle and load back. The network case drives the static
 * SystemMonitor fields one refresh at a time on the main looper's clock. The tick and label cases
 * build the scale objects directly and read the positions and strings they computed. The smoke
 * case draws the road several times through a loaded scene's own batch.
 */
package com.sytenia.supercarlivewallpaper

import android.os.Looper
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import java.time.Duration

/**
 * The rules the dashboard's jobs rest on: the gearbox, the network scale and the gauge scales.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Before
    fun setUp() = resetSingletons()

    /**
     * Every test that needs loaded assets or a running simulator comes through here: the scene is
     * fully loaded before the block runs, and the finally block closes the host even when an
     * assertion fails.
     */
    private fun withScene(block: (WallpaperHost) -> Unit) {
        val host = WallpaperHost()
        try {
            host.loadScene()
            block(host)
        } finally {
            host.close()
        }
    }

    /**
     * Writes lastGear equal to gear, so the simulator sees no gear change on the next
     * updateThrottle. The manual-shift test then writes gear alone to make the two differ.
     */
    private fun EngineSimulator.set(gear: Int, throttle: Float, load: Float, pitch: Float) {
        setField("gear", gear)
        setField("lastGear", gear)
        setField("throttleLevel", throttle)
        setField("engineLoad", load)
        setField("currentPitch", pitch)
    }

    /**
     * Reads the private fields directly, since the simulator has no public getter for them.
     */
    private val EngineSimulator.load get() = field("engineLoad") as Float
    private val EngineSimulator.throttle get() = field("throttleLevel") as Float

    @Test
    fun automaticGearboxShiftsAtItsThresholdsKeepingTheLoad() = withScene { host ->
        val e = host.engineSim
        // State 2 is the value WallpaperHost.startEngine waits for once the engine idles. The gear
        // rules below are checked in that state.
        e.setField("state", 2)
        // Gear 1 just past its threshold of 0.23333 shifts up, and the load carries over.
        e.set(gear = 1, throttle = 0.88f, load = 0.234f, pitch = 0.26666f)
        // The true argument is the pressed pedal. It leads to an upshift here because load 0.234
        // is above gear 1's threshold.
        e.updateThrottle(true)
        assertEquals(2, e.gear)
        assertEquals(0.234f, e.load, 1e-4f)
        // Under the threshold below, gear 2 shifts down.
        e.set(gear = 2, throttle = 0.5f, load = 0.2f, pitch = 0.4f)
        e.updateThrottle(false)
        assertEquals(1, e.gear)
        assertEquals(0.2f, e.load, 1e-3f)
        // Below idle throttle gear 1 drops to neutral, which holds the idle load.
        e.set(gear = 1, throttle = 0.12f, load = 0.03f, pitch = 0.26666f)
        e.updateThrottle(false)
        assertEquals(0, e.gear)
        // The tolerance is zero because neutral sets the load to exactly 0.00003, rather than
        // bleeding it off from 0.03.
        assertEquals(0.00003f, e.load, 0f)
        // Gear 5 is the top.
        e.set(gear = 5, throttle = 0.95f, load = 0.95f, pitch = 1f)
        e.updateThrottle(true)
        // Even with full throttle and load, the gear stays at 5: no gear above it exists.
        assertEquals(5, e.gear)
    }

    @Test
    fun manualShiftRescalesThrottleAndStartingStatesIgnoreThePedal() = withScene { host ->
        val e = host.engineSim
        e.setField("state", 2)
        // With automatic shifting off, the gear stays wherever it is written, so only the throttle
        // rescale is checked.
        e.setField("isAutoGear", false)
        e.set(gear = 1, throttle = 0.75f, load = 0.2f, pitch = 0.26666f)
        // Gear moves from 1 to 2 while lastGear stays 1. The next call takes the throttle from
        // 0.75 to 0.5, two thirds of its value, and keeps the load.
        e.setField("gear", 2)
        e.updateThrottle(false)
        assertEquals(0.5f, e.throttle, 1e-3f)
        assertEquals(0.2f, e.load, 1e-3f)
        // In neutral the load bleeds off.
        e.set(gear = 0, throttle = 0.13f, load = 0.01f, pitch = 0.26666f)
        e.updateThrottle(false)
        // One call takes 0.01 to 0.0095, five percent off, rather than jumping to the idle value
        // as gear 1 did above.
        assertEquals(0.0095f, e.load, 1e-6f)

        // State 1 is a starting state. There the pressed pedal leaves the 0.13 throttle untouched.
        e.setField("state", 1)
        e.set(gear = 0, throttle = 0.13f, load = 0.00003f, pitch = 0.26666f)
        e.updateThrottle(true)
        assertEquals(0.13f, e.throttle, 0f)
    }

    /**
     * The four fields are static (set with a null receiver), so they survive from earlier tests
     * and must be put back to their start values first.
     */
    private fun resetMonitor() {
        for ((name, value) in listOf("netScale" to 1f, "netThreshold" to 5f, "netSpeed" to 0f, "smoothedNet" to 0f)) {
            SystemMonitor::class.java.getDeclaredField(name).apply { isAccessible = true }.setFloat(null, value)
        }
    }

    @Test
    fun networkScaleDoublesDropsLateSamplesAndFallsBackAfterAQuietHalfMinute() {
        // Without this reset the threshold could begin at 40 left over from another test, and the
        // doubling from 5 would not be seen.
        resetMonitor()
        val monitor = SystemMonitor(RuntimeEnvironment.getApplication())
        // Advances the main looper's clock by ms and then takes one sample, so each call is one
        // sample ms after the last.
        fun step(ms: Long) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            monitor.refresh()
        }
        // A sample more than 200 ms late only moves the baseline.
        step(0)
        // This gap of 1000 ms is over the 200 ms limit, so this sample only records the byte
        // count.
        step(1000)
        // 12 MB in one on-time sample is 24 units: the threshold doubles past it, to 40.
        ShadowTrafficStats.setTotalRxBytes(12 * 1024 * 1024)
        // 12 MB over an on-time sample reads as 24. The threshold doubles 5, 10, 20, 40 until it
        // is over 24. The scale is 40 / 5 = 8, and the smoothed reading is 24 / 40 * 0.07 = 0.042.
        step(100)
        assertEquals(24f, SystemMonitor.netSpeed, 1e-3f)
        assertEquals(40f, SystemMonitor.netThreshold, 0f)
        assertEquals(8f, SystemMonitor.netScale, 0f)
        assertEquals(24f / 40f * 0.07f, SystemMonitor.smoothedNet, 1e-5f)
        ShadowTrafficStats.setTotalRxBytes(24 * 1024 * 1024)
        // Another 12 MB arrive, but over a late 1000 ms gap, so the speed reads 0 rather than a
        // rate.
        step(1000)
        assertEquals(0f, SystemMonitor.netSpeed, 0f)

        // Thirty seconds of quiet samples put the scale back at its start.
        step(100)
        // 30 samples of 550 ms are 16.5 s, not yet enough for the threshold to fall back.
        repeat(30) { step(550) }
        assertEquals(40f, SystemMonitor.netThreshold, 0f)
        // After 33 s in total the threshold is back to 5 and the scale to 1.
        repeat(30) { step(550) }
        assertEquals(5f, SystemMonitor.netThreshold, 0f)
        assertEquals(1f, SystemMonitor.netScale, 0f)
        // The smoothed reading snaps to zero once it is tiny.
        assertEquals(0f, SystemMonitor.smoothedNet, 0f)
    }

    @Test
    fun tickPositionsFollowTheSweepInBothDirections() {
        val assets = AssetManager()
        // The clockwise gauge gets four ticks. Their upper positions step by one thirtieth from
        // 0.1, and their lower positions by the same step from -0.06.
        val clockwise = TickMarks(assets, "dashboard/left/bigwhite.png", 1f, 0f, 0f, 1f, 1f,
            30f, 0f, 10f, 300f, 4)
        assertArrayEquals(floatArrayOf(0.1f, 0.13333f, 0.16667f, 0.2f), clockwise.field("upperPositions") as FloatArray, 1e-4f)
        assertArrayEquals(floatArrayOf(-0.06f, -0.02667f, 0.00667f, 0.04f), clockwise.field("lowerPositions") as FloatArray, 1e-4f)
        // The fuel gauge runs down from 150 degrees.
        val reversed = TickMarks(assets, "dashboard/right/bigred.png", 1f, 0f, 0f, 1f, 1f,
            150f, 150f, -20f, 120f, 2, clockwise = false)
        // Counting down with a negative step from 150 degrees still gives positions that rise from
        // 0.
        assertArrayEquals(floatArrayOf(0f, 0.16667f), reversed.field("upperPositions") as FloatArray, 1e-4f)
        assets.dispose()
    }

    @Test
    fun scaleLabelsValuesAndPlaces() = withScene {
        val font = Texture(Gdx.files.internal("dashboard/font.png"))
        // Five labels up to 99.9 are truncated, not rounded: 99.9 / 4 = 24.975, and its multiples
        // 49.95 and 74.925 become 24, 49, 74 and 99.
        val ints = ScaleLabels(font, "dashboard/font", 1f, 100f, 500f, 400f, 90f, 0f, 90f, 360f, 5, 99.9f,
            arcRadius = 50f)
        assertArrayEquals(intArrayOf(0, 24, 49, 74, 99), ints.field("nrs") as IntArray)
        // The first label sits at 90 degrees: right of the centre by the radius, less half its width.
        assertEquals(500f - 10f + 50f, (ints.field("xCoord") as FloatArray)[0], 1e-3f)
        // The second, at 180 degrees, sits below the centre.
        assertEquals(500f - 10f, (ints.field("xCoord") as FloatArray)[1], 1e-3f)
        // The second label lies the radius of 50 below the first in y, as the angle turns from 90
        // to 180 degrees.
        assertEquals((ints.field("yCoord") as FloatArray)[0] - 50f, (ints.field("yCoord") as FloatArray)[1], 1e-3f)
        // The true argument gives text labels. Four labels up to 100 keep two decimals and drop
        // the decimals of whole numbers: "0", "33.33", "66.67", "100".
        val strings = ScaleLabels(font, "dashboard/font", 1f, 100f, 0f, 0f, 0f, 0f, 10f, 300f, 4, 100f, true, 50f)
        assertArrayEquals(arrayOf("0", "33.33", "66.67", "100"), strings.field("nrsFloat") as Array<*>)
        // Relabelling to a top of 5 with three labels gives the halves 0, 2.5 and 5.
        strings.updateLabels(5f, 3, 10f)
        assertArrayEquals(arrayOf("0", "2.5", "5"), strings.field("nrsFloat") as Array<*>)
    }

    @Test
    fun roadSmokesOnlyUnderHeavyLoadAndFadesWhenTheBrakeLetsGo() = withScene { host ->
        val road = host.renderer.field("road") as CarRenderer
        val batch = host.renderer.field("spriteBatch") as SpriteBatch
        val light = host.renderer.field("headlight") as Sprite
        // Draws one road frame inside the renderer's own batch with the given load and brake
        // state. The draw needs the begin and end around it.
        fun render(load: Float, braking: Boolean) {
            batch.begin()
            road.render(batch, load, FloatArray(2), braking, light, false)
            batch.end()
        }
        // A load of 0.3 under braking is too low, so no smoke starts.
        render(0.3f, true)
        assertEquals(0, road.field("smokeStage"))
        render(0.5f, true)
        render(0.5f, true)
        // After two frames at load 0.5 with the brake on, the smoke is in stage 1 with an alpha of
        // 0.02.
        assertEquals(1, road.field("smokeStage"))
        assertEquals(0.02f, road.field("smokeAlpha") as Float, 1e-6f)
        render(0.5f, false)
        // Letting go of the brake moves the smoke to stage 2.
        assertEquals(2, road.field("smokeStage"))
    }
}
