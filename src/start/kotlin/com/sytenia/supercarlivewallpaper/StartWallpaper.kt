/*
 * Drives WallpaperHost for six seconds of wallpaper time at 20 ms per frame. It taps the centre
 * button in the second second and a point 1.05 car sizes right of centre at pedal height in the
 * fourth. After each second it prints one status line built from engineSim, the renderer's prefs
 * and SystemMonitor. close runs in finally, so the host is released even if a frame throws.
 */
package com.sytenia.supercarlivewallpaper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the wallpaper as the phone does and prints what the dashboard shows once a second of
 * wallpaper time. Run it by name: mvn test -Dtest=StartWallpaper.
 */
@RunWith(RobolectricTestRunner::class)
class StartWallpaper {

    @Test
    fun start() {
        val host = WallpaperHost()
        try {
            host.loadScene()
            println("scene loaded: ${host.width}x${host.height}, car size ${host.size}")
            for (second in 1..6) {
                // A tap draws 6 frames of its own (100 ms), so that second draws 45 more.
                when (second) {
                    2 -> host.tap(host.centerX, host.buttonY)
                    4 -> host.tap(host.centerX + 1.05f * host.size, host.pedalY)
                }
                host.frames(if (second == 2 || second == 4) 45 else 50, 20)
                println("${second}s  ${describe(host)}")
            }
        } finally {
            host.close()
        }
    }

    // One line of what the gauges and the engine show
    private fun describe(host: WallpaperHost): String {
        val car = host.engineSim
        // prefs is not public on the renderer, so it is read by name through field.
        val prefs = host.renderer.field("prefs") as WallpaperSettings
        val unit = prefs.velocityUnit.value
        // The left gauge's label, chosen as in renderFrame
        val label = if (car.isAutoGear) "D" else if (car.gear == 0) "N" else car.gear.toString()
        // The centre gauge's number: the load as a fraction of 180 mph or 300 for other units
        val speed = (car.smoothLoad * (if (unit == "mph") 180f else 300f)).toInt()
        val engine = if (car.isLaunchReady) "engine off" else "running"
        return "battery %d%%  temp %.1f°C  ram %d%%  net %.1f MB/s (scale %.0f)  |  %s  phase %d  gear %s (%d)  rpm %d  speed %d %s  lights %s".format(
            (SystemMonitor.batteryLevel * 100).toInt(),
            SystemMonitor.temperature,
            (SystemMonitor.memoryUsed * 100).toInt(),
            SystemMonitor.netSpeed,
            SystemMonitor.netThreshold,
            engine,
            car.phase,
            label,
            car.gear,
            (car.smoothThrottle * 9000).toInt(),
            speed,
            unit,
            if (car.isLightOn) "on" else "off"
        )
    }
}
