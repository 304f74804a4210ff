/*
 * A process-wide SensorEventListener. onSensorChanged writes the latest tilt into target, and
 * update, called each frame, registers the listener lazily and eases offset toward target.
 * getOffset returns the live array, so a caller holding it sees later updates rather than a
 * snapshot. After unregister, the next update registers again.
 */
package com.sytenia.supercarlivewallpaper

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The accelerometer, shared by the whole process. getOffset() holds [0] sideways and [1] forward,
 * each from -1 to 1, and eases toward the device's tilt on each update.
 */
class TiltSensor private constructor(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val offset = FloatArray(2)
    private val target = FloatArray(2)
    private var listening = false

    companion object : AppPrefsProvider<TiltSensor, Context>({ TiltSensor(it.applicationContext) })

    // Keeps the sensor listening and moves the offset a step toward the tilt. A faster car
    // follows the tilt sooner.
    fun update(load: Float) {
        if (!listening && accelerometer != null) {
            // listening takes registerListener's result, so a failed registration is tried again
            // on the next update.
            listening = sensorManager!!.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        }
        // Load 0 moves offset 5% of the remaining distance per update, and load 1 or more moves it
        // 20%. For example, offset 0, target 1 and load 0.5 give rate 0.125, so offset becomes
        // 0.125.
        val rate = 0.05f + 0.15f * load.coerceIn(0f, 1f)
        for (i in 0..1) offset[i] += (target[i] - offset[i]) * rate
    }

    fun getOffset(): FloatArray = offset

    fun unregister() {
        if (listening) {
            sensorManager?.unregisterListener(this)
            listening = false
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Tilting the right edge down makes x negative, which steers right. Holding the phone
        // upright gives -1 forward and lying flat gives 1.
        val g = SensorManager.GRAVITY_EARTH
        target[0] = (-event.values[0] / g).coerceIn(-1f, 1f)
        target[1] = ((event.values[2] - event.values[1]) / g).coerceIn(-1f, 1f)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
