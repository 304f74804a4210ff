/*
 * Samples battery level, battery temperature, memory use and a network rate with an adaptive
 * scale. It publishes them through companion properties that any code can read but only this class
 * writes, so the values are shared across instances. refresh is meant to be called repeatedly. It
 * rereads battery and memory at most every 3 seconds, takes a network sample about every 500 ms,
 * and updates the smoothed network value on every call.
 */
package com.sytenia.supercarlivewallpaper

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.TrafficStats
import android.os.SystemClock

class SystemMonitor(private val cc: Context) {
    private var lastBytes = (TrafficStats.getTotalRxBytes() / 1024) + (TrafficStats.getTotalTxBytes() / 1024)
    private var nextBatteryCheck: Long = 0
    private var nextSampleTime: Long = 0
    private var phaseEnd: Long = 0
    private var phase = 0

    /**
     * Computes the kilobytes received plus sent since the previous call, divided by 512; at the
     * 500 ms sample spacing, 1024 KB gives 2.0. A counter that has gone down yields 0.
     */
    private fun measureNetRate(): Float = let {
        val totalKb = TrafficStats.getTotalRxBytes() / 1024 + TrafficStats.getTotalTxBytes() / 1024
        val rate = (totalKb - lastBytes) / 512.0f
        lastBytes = totalKb
        if (rate >= 0.0f) rate else 0.0f
    }


    private fun updateNetSample() {
        if (SystemClock.uptimeMillis() > nextSampleTime) {
            // If the sample is more than 200 ms overdue, the call only resets lastBytes, reports 0
            // and restarts the schedule from now.
            if (SystemClock.uptimeMillis() > nextSampleTime + 200) {
                measureNetRate()
                netSpeed = 0.0f
                nextSampleTime = SystemClock.uptimeMillis()
            } else {
                netSpeed = measureNetRate()
                // Threshold and scale double together until the speed fits under the threshold:
                // threshold 5 with speed 12 ends at threshold 20 and scale 4.
                if (netSpeed > netThreshold) {
                    while (netSpeed > netThreshold) {
                        netScale *= 2.0f
                        netThreshold *= 2.0f
                    }
                }
                updateNetState()
                nextSampleTime = SystemClock.uptimeMillis() + 500
            }
        }
        // Exponential smoothing of speed relative to the threshold: a steady ratio of 1 starting
        // from 0 gives 0.07 after one call and about 0.52 after ten.
        smoothedNet = (netSpeed / netThreshold) * 0.07f + smoothedNet * 0.93f
        if (smoothedNet < 0.005f) {
            smoothedNet = 0.0f
        }
    }


    fun refresh() {
        if (SystemClock.uptimeMillis() > nextBatteryCheck) {
            try {
                // With a null receiver, this call returns the sticky battery intent without
                // registering anything.
                val battery =
                    cc.registerReceiver(null as BroadcastReceiver?, IntentFilter("android.intent.action.BATTERY_CHANGED"))
                if (battery != null) {
                    val level = battery.getIntExtra("level", 0).toFloat()
                    val scale = battery.getIntExtra("scale", 100).toFloat()
                    batteryLevel = level / scale
                    // Temperature arrives in tenths of a degree: 350 gives 35.0 and a factor of
                    // about 0.54, and the factor is capped at 1 from 65 degrees up.
                    temperature = battery.getIntExtra("temperature", 300).toFloat() / 10.0f
                    tempFactor = temperature / 65.0f
                    if (tempFactor > 1.0f) {
                        tempFactor = 1.0f
                    }
                }
            } catch (e: Exception) {
                // Only temperature gets a fallback here; tempFactor keeps its previous value.
                temperature = 30.0f
            }
            try {
                val activityManager = cc.getSystemService("activity") as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                memoryUsed = 1.0f - memoryInfo.availMem.toFloat() / memoryInfo.totalMem.toFloat()
            } catch (e2: Exception) {
                memoryUsed = 0.5f
            }
            nextBatteryCheck = SystemClock.uptimeMillis() + 3000
        }
        updateNetSample()
    }

    // After 30 seconds of low traffic the scale falls back to its start value
    private fun updateNetState() {
        // Phase 0 waits for traffic above 5, phase 1 lasts while traffic stays above 5, and phase
        // 2 counts down from the first sample below 5. Going above 5 again returns to phase 1, but
        // an expired deadline still resets in the same call. This runs only on regular samples, so
        // the deadline is checked about every 500 ms.
        when (phase) {
            0 -> if (netSpeed > 5.0f) {
                phase++
            }
            1 -> if (netSpeed < 5.0f) {
                phaseEnd = SystemClock.uptimeMillis() + 30000
                phase++
            }
            2 -> {
                if (netSpeed > 5.0f) {
                    phase--
                }
                if (SystemClock.uptimeMillis() > phaseEnd) {
                    netScale = 1.0f
                    netThreshold = 5.0f
                    phase = 0
                }
            }
        }
    }

    companion object {
        /**
         * Start values hold until the first refresh; memoryUsed and tempFactor both begin at 1.
         */
        var batteryLevel: Float = 1.0f
            private set
        var netScale: Float = 1.0f
            private set
        var netThreshold: Float = 5.0f
            private set
        var netSpeed: Float = 0.0f
            private set
        var smoothedNet: Float = 0.0f
            private set
        var memoryUsed: Float = 1.0f
            private set
        var temperature: Float = 30.0f
            private set
        var tempFactor: Float = 1.0f
            private set
    }
}
