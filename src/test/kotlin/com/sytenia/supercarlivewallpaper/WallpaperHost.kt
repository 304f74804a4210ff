/*
 * Hosts the live wallpaper inside a test: it creates the LwLauncher service and its engine, then
 * plays the GL thread's part from the test thread against a headless GL. Construction fakes the
 * device memory and an accelerometer, creates the surface, and hands the GL object to libGDX's
 * graphics before the first frame. Tests then load the scene, draw frames, advance Robolectric's
 * clock and send touches, reading the renderer and the engine simulator back through reflection.
 * The helpers at the end find and write private fields and clear the per-process singletons
 * between tests.
 */
package com.sytenia.supercarlivewallpaper

import android.app.ActivityManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.graphics.GL20
import com.sytenia.supercarlivewallpaper.device.HeadlessGl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import java.time.Duration
import javax.microedition.khronos.opengles.GL10

/**
 * Runs LwLauncher as the phone's wallpaper host does: service, engine and surface, with the GL
 * thread's part done on the test thread over the headless GL stand-in.
 */
class WallpaperHost(val width: Int = 1080, val height: Int = 1920) {
    /**
     * create() is run here, so the service exists before its engine is made.
     */
    private val controller = Robolectric.buildService(LwLauncher::class.java).create()
    val service: LwLauncher = controller.get()
    private val engine = service.onCreateEngine()
    private val gl = HeadlessGl.create()
    private val graphics: AndroidGraphics
    val sensors: SensorManager = service.getSystemService(SensorManager::class.java)!!

    init {
        // A device reports its memory; Robolectric's defaults are all zero.
        val memory = ActivityManager.MemoryInfo().apply { availMem = 3L shl 30; totalMem = 4L shl 30 }
        shadowOf(service.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // The sensor is added before the engine is created, so the engine can find a default
        // accelerometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        engine.onCreate(engine.surfaceHolder)
        engine.onSurfaceCreated(engine.surfaceHolder)
        graphics = Gdx.graphics as AndroidGraphics
        // The headless GL has to be set before the surface callbacks run, because they use it.
        graphics.setGL20(gl as GL20)
        // Created, then sized: the renderer gets its first size from the onSurfaceChanged call
        // below.
        graphics.onSurfaceCreated(gl as GL10, null)
        graphics.onSurfaceChanged(gl, width, height)
    }

    val renderer: Any get() = Gdx.app.applicationListener
    val engineSim: EngineSimulator get() = service.field("carMechanics") as EngineSimulator

    fun frame() = graphics.onDrawFrame(gl as GL10)

    // The surface reports a new size, as the GL thread does
    fun resize(width: Int, height: Int) = graphics.onSurfaceChanged(gl as GL10, width, height)

    // Draws n frames stepMs apart, on Robolectric's clock and on the real one that libGDX's frame
    // time follows.
    fun frames(n: Int, stepMs: Long = 20) = repeat(n) {
        advance(stepMs)
        Thread.sleep(stepMs)
        frame()
    }

    // Draws frames until the condition holds, failing after maxFrames
    fun framesUntil(maxFrames: Int = 400, condition: () -> Boolean) {
        var n = 0
        while (!condition()) {
            frames(1, 16)
            // n counts the frames drawn so far. The check fails once maxFrames frames have passed
            // without the condition holding.
            check(++n < maxFrames) { "not reached after $maxFrames frames" }
        }
    }

    // Starts the engine with the power button and waits until it idles.
    fun startEngine() {
        // Phase above 1 is awaited before the tap, since the power button is only tapped once this
        // holds.
        framesUntil { engineSim.phase > 1 }
        tap(centerX, buttonY)
        // The engine counts as idle once the clutch is held and the state is 2.
        framesUntil { engineSim.isClutchHeld && engineSim.field("state") == 2 }
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun loadScene() {
        // A 20-second deadline on the wall clock, since loading runs on its own time and not on
        // Robolectric's.
        val end = System.currentTimeMillis() + 20000
        while (renderer.field("loaded") != true) {
            frame()
            // The short sleep gives background asset loading time between frames.
            Thread.sleep(2)
            check(System.currentTimeMillis() < end) { "the scene did not load" }
        }
        // One more frame after loading builds the first full dashboard frame.
        frame()
    }

    private fun send(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // The screen's y runs downward. Callers already flip y, so this gets screen coordinates.
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    // A tap at a point in the dashboard's y-up coordinates, handed on by the next frame
    fun tap(x: Float, y: Float) {
        // The dashboard's y runs upward, so y is flipped against the surface height.
        send(MotionEvent.ACTION_DOWN, x, height - y)
        send(MotionEvent.ACTION_UP, x, height - y)
        frame()
        // The extra frames let the effect of the tap happen before the caller checks it.
        frames(5, 20)
    }

    fun press(x: Float, y: Float) {
        send(MotionEvent.ACTION_DOWN, x, height - y)
        frame()
    }

    fun release(x: Float, y: Float) {
        send(MotionEvent.ACTION_UP, x, height - y)
        frame()
    }

    // Dashboard geometry as the renderer computed it
    val centerX: Float get() = renderer.field("centerX") as Float
    val centerY: Float get() = renderer.field("centerY") as Float
    val size: Float get() = renderer.field("carSize") as Float
    /**
     * Both points are fixed offsets from the centre, in units of the car size the renderer
     * computed.
     */
    val buttonY: Float get() = centerY - 0.6299f * size
    val pedalY: Float get() = centerY - size

    fun close() {
        // The surface is destroyed before the service, in the order the platform uses.
        engine.onSurfaceDestroyed(engine.surfaceHolder)
        controller.destroy()
    }
}

// Forgets the per-process singletons, which outlive one test's application in Robolectric.
fun resetSingletons() {
    // The instance field is declared on AppPrefsProvider, so it is looked up on that class while
    // the companion is passed as the receiver.
    WallpaperSettings.Companion.setField(AppPrefsProvider::class.java, "instance", null)
    TiltSensor.Companion.setField(AppPrefsProvider::class.java, "instance", null)
    WallpaperSettings.configured = false
}

/**
 * Looks the field up on the given owner class, for fields declared on a supertype.
 */
fun Any.setField(owner: Class<*>, name: String, value: Any?) {
    owner.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
}

/**
 * Walks up the superclass chain until a class declares the field. It throws only once Object's
 * superclass is reached.
 */
fun Any.field(name: String): Any? {
    var c: Class<*>? = javaClass
    while (c != null) {
        try {
            return c.getDeclaredField(name).apply { isAccessible = true }.get(this)
        } catch (e: NoSuchFieldException) {
            c = c.superclass
        }
    }
    throw NoSuchFieldException(name)
}

/**
 * Looks only at the receiver's own class, so an inherited field throws NoSuchFieldException here.
 */
fun Any.setField(name: String, value: Any?) {
    javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
}
