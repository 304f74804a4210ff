/*
 * Simulates a car engine for a dashboard overlay: it lays out dashboard buttons, runs a per-frame
 * engine state machine that moves a throttle level, a gear and an engine load, and, when soundNr
 * is non-zero, drives the pitch and volume of looping engine sounds from those values. The
 * constructor only queues sounds in the AssetManager; loadSounds must run after the manager has
 * finished loading, because it fetches them with get and also lays out the widgets. Each frame,
 * draw advances the engine state (0 start, 1 warm-up, 21 sound fade-in, 2 running, 3 shutdown, 4
 * pause, 5 idle), then updateThrottle, then brake drag, then the fade phase. onTouch drives the
 * clutch, lights, pedal and gears; a finished fade-in can launch the engine, and a finished
 * shutdown restarts the fade.
 */
package com.sytenia.supercarlivewallpaper

import android.os.SystemClock
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/**
 * centerX, centerY and size place every dashboard widget, and soundNr picks the throttle sound
 * pair, where 0 selects the silent simulation.
 */
class EngineSimulator(
    private val am: AssetManager,
    centerX: Float,
    centerY: Float,
    size: Float,
    private val soundNr: Int
) {
    /**
     * Set only through setClutch; while true, the pedal, brake and shift buttons respond, and
     * state 2 keeps running.
     */
    var isClutchHeld = false
        private set
    /**
     * When true, the next completed fade-in calls setClutch(true) instead of returning the engine
     * to idle state 5.
     */
    var isLaunchReady = true
        private set
    var isLightOn = false
        private set
    /**
     * Raised here at engine start, on reset and when a fade-in ends without launching; nothing in
     * this class lowers it.
     */
    var isSoundPending = false

    /**
     * Kept in 0..1: phase 0 adds 0.1 per frame (about 10 frames to full), phase 1 subtracts 0.03
     * per frame (about 34 frames), and phase 2 leaves it alone.
     */
    var fadeProgress = 1f
        private set
    var phase = 1
        private set

    var isAutoGear = true
        private set
    var smoothThrottle = 0f
        private set
    /**
     * Gear index 0..5; it indexes gearPitches, riseRates and fallRates directly, and
     * shiftThresholds at gear (upshift) or gear - 1 (downshift).
     */
    var gear = 0
        private set
    var smoothLoad = 0f
        private set

    private val landscape: Boolean
    private val soundEnabled: Boolean

    // Dashboard components
    private val powerButton: PulseButton
    private val pedal: ButtonSprite
    val brake: BrakeLight
    private val shiftDownButton: PulseButton
    private val shiftUpButton: PulseButton
    private val lightOnButton: PulseButton
    private val lightOffButton: PulseButton

    // Engine simulation state
    private var state = 0
    private var basePitch = 0f
    private var throttlePitch = 0f
    private var baseVolume = 0f
    private var throttleVolume = 0f
    private var lastGear = 0
    /**
     * Stays between the idle floor of 0.13 and 1 during normal driving; engineLoad is derived as
     * currentPitch * throttleLevel.
     */
    private var throttleLevel = 0f     // raw simulated throttle value
    private var prevSmoothThrottle = 0f
    /**
     * Per-tick change of smoothThrottle; state 2 treats a drop steeper than -0.04 as a gear change
     * and mutes the sound.
     */
    private var smoothDelta = 0f
    private var currentPitch = 0f
    private var brakeStepBase = 0f
    private var brakeStepThrottle = 0f
    private var throttleStep = 0f
    private var engineLoad = 0f
    private var brakeReady = true
    private var stateStartTime = 0L

    // Sound handles
    private var engineSoundId = 0L
    private var throttleSoundId = 0L
    private var throttleSoundId2 = 0L
    private lateinit var throttle: Sound
    private lateinit var throttle2: Sound
    private lateinit var start: Sound
    private lateinit var base: Sound
    private lateinit var manopola: Sound

    // Tuning — tweak these to adjust feel
    private val gearPitches = floatArrayOf(0.0001f, 0.26666f, 0.4f, 0.53333f, 0.733333f, 1.0f)
    /**
     * Upshift from gear g happens when engineLoad reaches shiftThresholds[g]; downshift from g
     * happens when it falls below shiftThresholds[g - 1], so the two share each threshold and the
     * 0.00001 offsets are the only gap between them.
     */
    private val shiftThresholds = floatArrayOf(0.00005f, 0.23333f, 0.366666f, 0.483333f, 0.66666f)
    /**
     * Per-gear multipliers on the throttle change per tick, so higher gears rev up and down more
     * slowly.
     */
    private val riseRates  = floatArrayOf(2f, 1.2f, 0.5f, 0.3f, 0.13f, 0.07f)
    private val fallRates  = floatArrayOf(2f, 1.2f, 0.5f, 0.35f, 0.18f, 0.12f)

    init {
        // Landscape moves the pedal and brake further right and makes them smaller relative to
        // size.
        landscape = Gdx.graphics.width >= Gdx.graphics.height
        soundEnabled = soundNr != 0

        val buttonTop   = centerY - 0.6299f * size
        val buttonHeight = size * 0.1362f
        val pedalY      = centerY - size * 1.0f
        val sideOffset  = size * 0.4f

        powerButton       = PulseButton(am, "dashboard/power.png",    centerX,                        buttonTop, size * 0.1236f,    buttonHeight)
        pedal             = ButtonSprite(am, "dashboard/pedal.png",   centerX + (if (landscape) 1.2f else 1.05f) * size, pedalY,
                                         (if (landscape) 0.4f else 0.5f) * 0.488f * size, (if (landscape) 0.4f else 0.5f) * size)
        brake             = BrakeLight(am, "dashboard/brake.png",     centerX + (if (landscape) 0.82f else 0.6f) * size, pedalY,
                                       (if (landscape) 0.23f else 0.27f) * 1.8f * size, (if (landscape) 0.23f else 0.27f) * size,
                                       soundEnabled)
        shiftDownButton   = PulseButton(am, "dashboard/left.png",     centerX - sideOffset,           buttonTop, 0.08575152f * size, buttonHeight)
        shiftUpButton     = PulseButton(am, "dashboard/right.png",    centerX + sideOffset,           buttonTop, 0.08575152f * size, buttonHeight)
        // The light on and light off buttons share one spot; draw and onTouch use only the one
        // that matches isLightOn.
        lightOnButton     = PulseButton(am, "dashboard/lighton.png",  centerX - 0.9f * size,          buttonTop, 0.15168001f * size,    0.12f * size)
        lightOffButton    = PulseButton(am, "dashboard/lightoff.png", centerX - 0.9f * size,          buttonTop, 0.15168001f * size,    0.12f * size)

        if (::base.isInitialized) { base.stop(); base.dispose() }
        if (::throttle.isInitialized) { throttle.stop(); throttle.dispose() }
        if (::throttle2.isInitialized) { throttle2.stop(); throttle2.dispose() }

        // Only queues the sounds; they are fetched in loadSounds once the AssetManager has
        // finished loading them.
        if (soundEnabled) {
            am.load("sounds/throttle$soundNr.ogg", Sound::class.java)
            am.load("sounds/throttle${soundNr}_fast.ogg", Sound::class.java)
            am.load("sounds/start.ogg", Sound::class.java)
            am.load("sounds/engine.wav", Sound::class.java)
            am.load("sounds/manopola.ogg", Sound::class.java)
        }
    }

    // Rate of change of smoothThrottle since last tick
    private fun updateDelta() {
        smoothDelta = smoothThrottle - prevSmoothThrottle
        prevSmoothThrottle = smoothThrottle
    }

    private fun stopSounds() {
        // Does nothing unless both sound ids were set and all three sounds were fetched, so
        // calling reset before loadSounds or before the first start is harmless.
        if (engineSoundId == 0L || throttleSoundId == 0L) return
        if (!::base.isInitialized || !::throttle.isInitialized || !::throttle2.isInitialized) return
        base.stop()
        throttle.stop()
        throttle2.stop()
    }

    // Engine simulation — no sound (soundNr == 0)
    private fun updateEngineSilent() {
        updateDelta()
        // Same timing as updateEngineSound without audio; state 1 goes straight to 2 because there
        // is no sound fade-in, and shutdown in state 3 ends after a fixed 1000 ms instead of when
        // the volume reaches zero.
        when (state) {
            0 -> {
                stateStartTime = SystemClock.uptimeMillis()
                isSoundPending = true
                currentPitch = gearPitches[1]
                state = 1
            }
            1 -> {
                // After 850 ms the engine idles at throttle 0.13; after 1400 ms it is running.
                if (SystemClock.uptimeMillis() > stateStartTime + 850) {
                    throttleLevel = 0.13f
                    engineLoad = 0.00003f
                }
                if (SystemClock.uptimeMillis() > stateStartTime + 1400) {
                    state = 2
                }
            }
            2 -> {
                // Running lasts only while the clutch is held; releasing it (power button in
                // onTouch) starts the shutdown, and brakeReady stays false so setClutch cannot
                // relaunch until the fade resets it.
                if (!isClutchHeld) {
                    brakeReady = false
                    pedal.setPressed(false)
                    stateStartTime = SystemClock.uptimeMillis()
                    // Removes 3% of the entry throttle per tick, so throttle reaches zero in about
                    // 34 ticks.
                    throttleStep = throttleLevel * 0.03f
                    state = 3
                }
            }
            3 -> {
                gear = 0
                throttleLevel = if (throttleLevel > 0) throttleLevel - throttleStep else 0f
                currentPitch = gearPitches[1]
                engineLoad = currentPitch * throttleLevel
                if (SystemClock.uptimeMillis() >= stateStartTime + 1000) {
                    throttleLevel = 0f
                    smoothThrottle = 0f
                    engineLoad = 0f
                    smoothLoad = 0f
                    state = 4
                    stateStartTime = SystemClock.uptimeMillis()
                }
            }
            // phase is set to 0 on every tick once 500 ms have passed, until updateFade finishes
            // the fade-in and moves state to 5.
            4 -> {
                // Wait 500ms, then reset and cycle back to intro
                if (SystemClock.uptimeMillis() > stateStartTime + 500) {
                    phase = 0
                    throttleLevel = 0f
                    smoothThrottle = 0f
                    engineLoad = 0f
                    smoothLoad = 0f
                    gear = 0
                    lastGear = 0
                    prevSmoothThrottle = 0f
                    smoothDelta = 0f
                    isAutoGear = true
                    currentPitch = 0f
                    brakeStepBase = 0f
                    brakeStepThrottle = 0f
                    throttleStep = 0f
                }
            }
        }
    }

    // Engine simulation — full sound (soundNr != 0)
    private fun updateEngineSound() {
        updateDelta()
        when (state) {
            0 -> {
                // Plays the one-shot start sound; the engine and throttle loops begin 1400 ms
                // later in state 1, silent at first.
                start.play(1f)
                isSoundPending = true
                stateStartTime = SystemClock.uptimeMillis()
                baseVolume = 0f
                throttleVolume = 0f
                basePitch = 0.99f
                throttlePitch = 0.51f
                currentPitch = gearPitches[1]
                state = 1
            }
            1 -> {
                if (SystemClock.uptimeMillis() > stateStartTime + 850) {
                    throttleLevel = 0.13f
                    engineLoad = 0.00003f
                }
                if (SystemClock.uptimeMillis() > stateStartTime + 1400) {
                    engineSoundId = base.play(baseVolume, basePitch, 0f)
                    throttleSoundId = throttle.play(throttleVolume, throttlePitch, 0f)
                    // The fast throttle layer's volume is scaled by throttleLevel, so it blends in
                    // as revs rise and is nearly silent at idle 0.13.
                    throttleSoundId2 = throttle2.play(throttleLevel * throttleVolume, throttlePitch, 0f)
                    state = 21
                }
            }
            21 -> {
                // Fade in the engine sound
                if (baseVolume < 1) {
                    base.setVolume(engineSoundId, baseVolume)
                    baseVolume += 0.03f
                } else {
                    state = 2
                }
            }
            2 -> {
                // Engine pitch runs from 0.869 at smoothThrottle 0 to 1.869 at 1; throttle pitch
                // grows with its square, from 0.51 to 1.99, so it climbs faster at high revs.
                if (basePitch != 1f) basePitch = smoothThrottle + 0.869f
                if (throttlePitch != 1f) throttlePitch = 1.48f * smoothThrottle * smoothThrottle + 0.51f
                base.setPitch(engineSoundId, basePitch)
                throttle.setPitch(throttleSoundId, throttlePitch)
                throttle2.setPitch(throttleSoundId2, throttlePitch)

                if (pedal.isPressed) {
                    // A sharp fall in smoothThrottle while pressed comes from a gear change: an
                    // upshift from 0.875 to 0.583 throttle moves smoothThrottle by about 0.2 *
                    // -0.29 = -0.058, below -0.04, so both loops mute until the curve stops
                    // falling.
                    if (smoothDelta >= -0.04f && throttleVolume < 1f) {
                        throttleVolume = 1f
                        baseVolume = 0.5f
                    } else if (smoothDelta < -0.04f) {
                        throttleVolume = 0f
                        baseVolume = 0f
                    }
                    throttle.setVolume(throttleSoundId, throttleVolume)
                    throttle2.setVolume(throttleSoundId2, throttleLevel * throttleVolume)
                    base.setVolume(engineSoundId, baseVolume)
                } else {
                    // Off the pedal, the throttle loop fades by 0.005 per frame toward 65% of
                    // smoothThrottle while the engine loop climbs back toward full.
                    if (throttleVolume > smoothThrottle * 0.65f) {
                        throttleVolume -= 0.005f
                        throttle.setVolume(throttleSoundId, throttleVolume)
                        throttle2.setVolume(throttleSoundId2, throttleLevel * throttleVolume)
                    }
                    if (baseVolume < 0.995f) {
                        baseVolume += 0.005f
                        base.setVolume(engineSoundId, baseVolume)
                    }
                }

                if (!isClutchHeld) {
                    brakeReady = false
                    pedal.setPressed(false)
                    state = 3
                    // Each pitch drops by 1.5% of its entry value per tick; for example, a base
                    // pitch of 0.869 falls by 0.013 per tick and goes below 0.5 after about 29
                    // ticks.
                    brakeStepBase = basePitch * 0.015f
                    brakeStepThrottle = throttlePitch * 0.015f
                    throttleStep = throttleLevel * 0.03f
                }
            }
            3 -> {
                gear = 0
                basePitch -= brakeStepBase
                throttlePitch -= brakeStepThrottle
                throttleLevel = if (throttleLevel > 0) throttleLevel - throttleStep else 0f
                currentPitch = gearPitches[1]
                engineLoad = currentPitch * throttleLevel

                base.setPitch(engineSoundId, basePitch)
                throttle.setPitch(throttleSoundId, throttlePitch)
                throttle2.setPitch(throttleSoundId2, throttlePitch)

                // Below pitch 0.5 both volumes fall by 0.06 per tick; the state ends when the
                // engine loop reaches zero, for example after about 17 ticks from 1.0.
                if (basePitch < 0.5f) {
                    baseVolume -= 0.06f
                    throttleVolume -= 0.06f
                    base.setVolume(engineSoundId, baseVolume)
                    throttle.setVolume(throttleSoundId, throttleVolume)
                    throttle2.setVolume(throttleSoundId2, throttleLevel * throttleVolume)
                }
                if (baseVolume <= 0f) {
                    base.stop()
                    throttle.stop()
                    throttle2.stop()
                    throttleLevel = 0f
                    smoothThrottle = 0f
                    engineLoad = 0f
                    smoothLoad = 0f
                    state = 4
                    stateStartTime = SystemClock.uptimeMillis()
                }
            }
            4 -> {
                // Wait 500ms, then reset and cycle back to intro
                if (SystemClock.uptimeMillis() > stateStartTime + 500) {
                    phase = 0
                    throttleLevel = 0f
                    smoothThrottle = 0f
                    engineLoad = 0f
                    smoothLoad = 0f
                    gear = 0
                    lastGear = 0
                    prevSmoothThrottle = 0f
                    smoothDelta = 0f
                    isAutoGear = true
                    currentPitch = 0f
                    brakeStepBase = 0f
                    brakeStepThrottle = 0f
                    throttleStep = 0f
                }
            }
        }
    }

    /**
     * Phase 0 fades in and on completion either launches the engine (isLaunchReady) or settles it
     * into idle state 5 with brakeReady restored; phase 1 fades out; phase 2 waits for onTouch or
     * state 4 to set phase back to 0.
     */
    private fun updateFade() {
        when (phase) {
            0 -> {
                fadeProgress += 0.1f
                if (fadeProgress >= 1f) {
                    fadeProgress = 1f
                    if (isLaunchReady) {
                        setClutch(true)
                    } else {
                        isSoundPending = true
                        brakeReady = true
                        isLaunchReady = true
                        state = 5
                    }
                    phase++
                }
            }
            1 -> {
                fadeProgress -= 0.03f
                if (fadeProgress <= 0f) {
                    fadeProgress = 0f
                    phase++
                }
            }
            // phase == 2: intro over, dormant state before loop resets to 0
        }
    }

    // Releases the brake if it is on
    fun releaseBrake() {
        if (brake.isOn()) brake.setOn(false)
    }

    /**
     * With idle true, the pedal, brake and shift buttons are neither drawn nor simulated, but the
     * fade still advances. Otherwise the order is engine state step, throttle update, then brake
     * drag, so the brake overrides what updateThrottle just set.
     */
    fun draw(batch: SpriteBatch, idle: Boolean) {
        powerButton.draw(batch)
        if (isLightOn) lightOnButton.draw(batch) else lightOffButton.draw(batch)

        if (!idle) {
            pedal.drawSprite(batch)
            brake.draw(batch, engineLoad)
            shiftDownButton.draw(batch)
            shiftUpButton.draw(batch)

            if (soundEnabled) updateEngineSound() else updateEngineSilent()

            updateThrottle(pedal.isPressed)

            // While braking, throttle drops by 0.015 per frame; once at the 0.13 floor, load
            // bleeds by 0.005 per frame down to 0 and the gear is forced to neutral.
            if (brake.isOn()) {
                throttleLevel -= 0.015f
                if (throttleLevel < 0.13f) {
                    engineLoad -= 0.005f
                    if (engineLoad < 0f) engineLoad = 0f
                    throttleLevel = 0.13f
                    gear = 0
                }
            }
        }

        updateFade()
    }

    private fun setClutch(held: Boolean) {
        // Ignored during sound fade-in, shutdown and the post-shutdown pause so those sequences
        // cannot be interrupted; a launch also needs brakeReady, which is false from shutdown
        // until the next fade-in ends.
        if ((state == 3) || (state == 4) || (state == 21)) return
        isClutchHeld = held
        if (held && brakeReady) {
            isLaunchReady = false
            state = 0
            if (brake.isOn()) brake.setOn(false)
            if (pedal.isPressed) pedal.setPressed(false)
        }
    }

    /**
     * Must run after the AssetManager has finished loading, since get fails for assets not yet
     * loaded. The wider hit areas on the shift buttons (2x) make the small arrows easier to tap.
     */
    fun loadSounds() {
        powerButton.layout()
        pedal.layoutSprite()
        brake.layout()
        shiftDownButton.layout()
        shiftUpButton.layout()
        lightOffButton.layout()
        lightOnButton.layout()
        lightOffButton.scaleHitArea(1f)
        lightOnButton.scaleHitArea(1f)
        powerButton.scaleHitArea(1f)
        pedal.scaleSprite(0.3f)
        shiftDownButton.scaleHitArea(2f)
        shiftUpButton.scaleHitArea(2f)

        if (soundEnabled) {
            throttle  = am.get("sounds/throttle$soundNr.ogg")
            throttle2 = am.get("sounds/throttle${soundNr}_fast.ogg")
            // Starts both throttle loops with the current volume and pitch fields, which stay 0
            // until the start sequence sets them; state 1 later replaces these ids with new plays.
            throttleSoundId  = throttle.play(throttleVolume, throttlePitch, 0f)
            throttleSoundId2 = throttle2.play(throttleVolume, throttlePitch, 0f)
            start  = am.get("sounds/start.ogg")
            base = am.get("sounds/engine.wav")
            manopola   = am.get("sounds/manopola.ogg")
        }
    }

    /**
     * The return value reports only power and light button hits; pedal, brake and shift touches
     * are processed but never set handled.
     */
    fun onTouch(x: Int, y: Int): Boolean {
        var handled = false

        if (y != 0 && powerButton.touch(x, y)) {
            // Power starts the fade-in when the engine is ready and the fade is dormant, or shuts
            // the engine down when it is running with the clutch held.
            if (isLaunchReady && phase > 1) {
                phase = 0
            } else if (isClutchHeld && state == 2) {
                setClutch(false)
            }
            handled = true
        }

        if (isLightOn) {
            if (lightOnButton.touch(x, y)) {
                isLightOn = false
                if (soundEnabled) manopola.play()
                handled = true
            }
        } else {
            if (lightOffButton.touch(x, y)) {
                isLightOn = true
                if (soundEnabled) manopola.play()
                handled = true
            }
        }

        // Driving controls respond only while the clutch is held, that is, while the engine is
        // launched.
        if (isClutchHeld) {
            pedal.handleTouch(x, y)
            if (brake.onTouch(x, y)) pedal.setPressed(false)

            if (shiftDownButton.touch(x, y)) {
                // Shift down: manual at neutral returns to auto; manual above neutral drops a
                // gear; auto above neutral switches to manual, keeping the current gear. Auto at
                // neutral does nothing.
                if (!isAutoGear && gear == 0) isAutoGear = true
                else if (!isAutoGear && gear > 0) gear--
                else if (isAutoGear && gear > 0) isAutoGear = false
            }
            if (shiftUpButton.touch(x, y)) {
                // Shift up: auto switches to manual at the current gear; manual climbs to 5;
                // manual at 5 returns to auto.
                if (isAutoGear) isAutoGear = false
                else if (gear < 5) gear++
                else if (gear == 5) isAutoGear = true
            }
        }

        return handled
    }

    /**
     * Returns every simulation value to rest and parks the engine in state 5, where neither update
     * method acts until setClutch launches it.
     */
    fun reset() {
        stopSounds()
        isClutchHeld = false
        gear = 0
        throttleLevel = 0f
        smoothThrottle = 0f
        engineLoad = 0f
        stateStartTime = SystemClock.uptimeMillis()
        brakeReady = true
        isLaunchReady = true
        state = 5   // State 5: idle until the next launch
        lastGear = 0
        smoothLoad = 0f
        prevSmoothThrottle = 0f
        smoothDelta = 0f
        isAutoGear = true
        currentPitch = 0f
        brakeStepBase = 0f
        brakeStepThrottle = 0f
        throttleStep = 0f
        isSoundPending = true
    }

    // Adjusts throttle and gear based on pedal input
    fun updateThrottle(pressed: Boolean) {
        // States 1, 3 and 4 set the throttle themselves, so input is ignored there; the smoothing
        // at the end still runs in every state.
        if ((state != 3) && (state != 1) && (state != 4)) {
            var rate = Gdx.graphics.getDeltaTime() * 0.5f
            // A frame longer than 0.2 s would give a huge step, so it is replaced with 0.02, the
            // value of a 0.04 s frame. At 60 fps in gear 1 pressed, the step is 0.0167 * 0.5 * 1.2
            // = 0.01 per frame.
            if (rate > 0.1f) rate = 0.02f
            rate *= if (pressed) riseRates[gear] else fallRates[gear]

            if (pressed && throttleLevel < 1f) {
                // Above 0.5 the step is tapered by 1 - (t - 0.5) * 1.5, so at t = 0.9 it is 40% of
                // normal and revs approach 1 slowly.
                throttleLevel = if (throttleLevel > 0.5f) throttleLevel + rate * (1f - (throttleLevel - 0.5f) * 1.5f)
                           else throttleLevel + rate
                if (throttleLevel > 1f) throttleLevel = 1f
            } else if (!pressed && throttleLevel > 0.13f) {
                throttleLevel = when {
                    throttleLevel < 0.13f -> 0.13f
                    throttleLevel > 0.5f  -> throttleLevel - rate * 0.8f * (1f - (throttleLevel - 0.5f) * 1.5f)
                    // Near idle the fall slows: the divisor 5.5 - 18t is 1 at t = 0.25 and 3.16 at
                    // t = 0.13, and it stays positive for every t in this range.
                    throttleLevel <= 0.25f-> throttleLevel - rate * 0.8f / (5.5f - 18 * throttleLevel)
                    else             -> throttleLevel - rate * 0.8f
                }
            }

            if (isAutoGear) {
                if (gear != 5) {
                    // Pulling away from neutral sets gear 1 at idle throttle with a small load, so
                    // the upshift check below cannot fire on the same tick.
                    if (gear == 0 && throttleLevel > 0.13f && pressed) {
                        gear = 1
                        currentPitch = gearPitches[1]
                        throttleLevel = 0.13f
                        engineLoad = 0.01f
                    }
                    // Upshift keeps the load continuous by rescaling throttle to the new gear
                    // ratio. Example: in gear 1 (pitch 0.26666) the load hits 0.23333 at throttle
                    // about 0.875; gear 2 uses pitch 0.4, so throttle becomes 0.23333 / 0.4 ≈
                    // 0.583.
                    if (engineLoad >= shiftThresholds[gear]) {
                        currentPitch = gearPitches[gear + 1]
                        throttleLevel = engineLoad / gearPitches[gear + 1] + 0.00001f
                        gear++
                    }
                }
                if (gear != 0 && engineLoad < shiftThresholds[gear - 1]) {
                    currentPitch = gearPitches[gear - 1]
                    // Leaving gear 1 divides by gearPitches[1] rather than the tiny
                    // gearPitches[0], so throttle stays in range.
                    val idx = if (gear == 1) 1 else gear - 1
                    throttleLevel = engineLoad / gearPitches[idx] - 0.00001f
                    gear--
                }
                if (throttleLevel < 0.13f && gear == 1) gear = 0
                // Neutral off the pedal pins load at 0.00003, below shiftThresholds[0] = 0.00005,
                // so auto mode never upshifts from idle.
                engineLoad = if (gear == 0 && !pressed) 0.00003f else currentPitch * throttleLevel
                lastGear = gear
            } else {
                // In manual mode a gear change made by onTouch shows up as a difference from
                // lastGear, and throttle is rescaled so that the load carries over, clamped to
                // 0.13..1 on upshift.
                val diff = gear - lastGear
                lastGear = gear
                if (diff > 0) {
                    currentPitch = gearPitches[gear]
                    throttleLevel = engineLoad / gearPitches[gear] + 0.00001f
                    if (throttleLevel < 0.13f) throttleLevel = 0.13f
                    if (throttleLevel > 1) throttleLevel = 1f
                } else if (diff < 0) {
                    currentPitch = gearPitches[gear]
                    val idx = if (gear == 0) 1 else gear
                    throttleLevel = engineLoad / gearPitches[idx] - 0.00001f
                    if (throttleLevel > 1) throttleLevel = 1f
                }
                // In neutral there is no ratio to apply, so the load decays by 0.0005 per tick
                // until it falls below 0.001, then holds at 0.00001.
                if (gear > 0) engineLoad = currentPitch * throttleLevel
                else engineLoad = if (engineLoad >= 0.001f) engineLoad - 0.0005f else 0.00001f
            }
        }

        // Revving in neutral uses the lowest gear pitch.
        if (throttleLevel > 0.13f && gear == 0) currentPitch = gearPitches[0]
        // Exponential smoothing with weight 0.2 per tick: after a step change, about 89% of the
        // gap closes in 10 ticks (1 - 0.8^10).
        smoothThrottle = smoothThrottle * 0.8f + throttleLevel * 0.2f
        smoothLoad = smoothLoad * 0.8f + engineLoad * 0.2f
    }
}
