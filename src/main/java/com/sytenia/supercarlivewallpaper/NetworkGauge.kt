/*
 * Draws the left gauge, which switches between two modes that share one set of tick marks, scale
 * labels, needle and toroid. In net mode, the default, the dial follows SystemMonitor.smoothedNet,
 * the text shows netSpeed, and the scale labels are rebuilt whenever netScale changes. In rpm mode
 * the gauge shows the value last passed to setLevel, capped at 1. showDefault and showRpm switch
 * the mode and lay the ticks and labels out again through refreshDials. createToroid must run
 * after the AssetManager has loaded the queued textures and before draw, since toroid is lateinit.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import java.text.DecimalFormat

/**
 * Левый датчик: скорость сети в MB/s или обороты двигателя.
 */
class NetworkGauge(
    assetManager: AssetManager, size: Float,
    originX: Float, originY: Float, font: Texture
) {
    private val assets = assetManager

    private lateinit var toroid: RotatingSprite
    private val bigWhite: TickMarks
    private val bigRed: TickMarks
    private val smallWhite: TickMarks
    private val smallRed: TickMarks
    private val indicator: NeedleIndicator
    private val readout: ScaleLabels
    private val valueLabel: FontText
    private val unitLabel: TextLabel
    private val rpmLabel: TextLabel
    private val dialSize: Float
    private val innerSize: Float
    private val centerX: Float
    private val centerY: Float
    private val startAngle: Float
    private val sweep: Float
    private var tickCount: Int
    private val redTicks: Int
    private var tickStep: Float
    private var netMode: Boolean
    private var rpmValue: Float = 0f
    private var lastNetScale: Float
    private val formatter: DecimalFormat = DecimalFormat("0.0")
    private val originX: Float
    private val originY: Float
    private val size: Float

    init {
        this.size = size
        this.originX = originX
        this.originY = originY
        this.dialSize = 2.6343f * size
        this.innerSize = 0.7591f * size
        // 0.1577 is 1 minus FuelGauge's 0.8423, so with the same size and origin the two dial
        // centres mirror each other. With size 100 this centre is at originX - 90.17 and
        // FuelGauge's is at originX + 90.17.
        this.centerX = originX - 0.5f * dialSize + 0.1577f * dialSize
        this.centerY = originY - 0.5f * size + 0.4079f * size
        this.startAngle = 210f
        this.sweep = 180f
        this.tickCount = 11
        this.redTicks = 3
        // With 11 ticks over 180 degrees the step is 18. A tickCount of 1 would divide by zero and
        // give an infinite step.
        this.tickStep = (sweep) / (tickCount - 1)
        this.netMode = true

        loadTexture("dashboard/indicator.png")
        loadTexture("dashboard/toroid.png")

        // The last redTicks big marks are red. With a step of 18, the white big marks start at 210
        // (8) and the red ones at 210 + 18 * 8 = 354 (3). The small marks sit half a step later:
        // white from 219 (8) and red from 363 (2).
        bigWhite = TickMarks(
            assets,
            "dashboard/left/bigwhite.png", innerSize, centerX, centerY,
            0.0139f * size, 0.1034f * size,
            startAngle, startAngle, tickStep, sweep, tickCount - redTicks
        )
        bigRed = TickMarks(
            assets,
            "dashboard/left/bigred.png", innerSize, centerX, centerY,
            0.0139f * size, 0.1034f * size,
            startAngle + tickStep * (tickCount - redTicks), startAngle, tickStep, sweep, redTicks
        )
        smallWhite = TickMarks(
            assets,
            "dashboard/left/smallwhite.png", 0.93f * innerSize, centerX, centerY,
            0.005f * size, 0.0845f * size,
            startAngle + tickStep * 0.5f, startAngle, tickStep, sweep, tickCount - redTicks
        )
        smallRed = TickMarks(
            assets,
            "dashboard/left/smallred.png", 0.93f * innerSize, centerX, centerY,
            0.005f * size, 0.0845f * size,
            startAngle + tickStep * (tickCount - redTicks + 0.5f), startAngle, tickStep, sweep, redTicks - 1
        )
        indicator = NeedleIndicator(
            assets,
            "dashboard/indicator.png", innerSize, centerX, centerY,
            0.126f * size, 0.21f * size, startAngle, sweep
        )
        readout = ScaleLabels(
            font, "dashboard/font", 0.00045f * innerSize, innerSize, centerX, centerY,
            startAngle, startAngle, tickStep, sweep, tickCount,
            5f, true, 0.5f * innerSize * 0.6f
        )
        valueLabel = FontText(
            font, "dashboard/font", 0.0011f * innerSize, innerSize,
            centerX + 0.2f * innerSize, centerY, 9000f, 1
        )
        // unitLabel's y uses valueLabel.getLineHeight(), so valueLabel must be constructed first.
        // The unit text sits 1.2 line heights below the value.
        unitLabel = TextLabel(
            font, "dashboard/font", 0.0006f * innerSize, innerSize,
            centerX + 0.2f * innerSize, centerY - valueLabel.getLineHeight() * 1.2f
        )
        rpmLabel = TextLabel(
            font, "dashboard/font", 0.0012f * innerSize, innerSize,
            centerX, centerY - 0.5f * innerSize * 0.8f, 1
        )
        // Starting at 1 means the first net-mode draw rebuilds the labels if netScale holds any
        // other value.
        this.lastNetScale = 1f
    }

    private fun refreshDials(value: Float) {
        // Recomputes the step from the current tickCount and moves every tick set with the
        // constructor's formulas, then passes value to the scale labels. In rpm mode, tickCount 10
        // gives a step of 20: white big marks from 210 (7) and red ones from 350 (3).
        tickStep = sweep / (tickCount - 1)
        bigWhite.updateTicks(startAngle, tickStep, tickCount - redTicks)
        bigRed.updateTicks(startAngle + tickStep * (tickCount - redTicks), tickStep, redTicks)
        smallWhite.updateTicks(startAngle + tickStep * 0.5f, tickStep, tickCount - redTicks)
        smallRed.updateTicks(startAngle + tickStep * (tickCount - redTicks + 0.5f), tickStep, redTicks - 1)
        readout.updateLabels(value, tickCount, tickStep)
    }

    fun setLevel(level: Float) {
        rpmValue = level
    }

    fun showDefault() {
        tickCount = 11
        netMode = true
        // The labels are built for netThreshold as it stands now. Later rebuilds happen in draw,
        // and only when netScale changes.
        refreshDials(SystemMonitor.netThreshold)
    }

    fun showRpm() {
        tickCount = 10
        netMode = false
        refreshDials(9f)
    }

    fun draw(batch: SpriteBatch) {
        val net = SystemMonitor.smoothedNet
        // значение изменилось — подписи шкалы перестраиваются
        if (netMode && SystemMonitor.netScale != lastNetScale) {
            // 11 is written out here instead of tickCount. In net mode tickCount is 11 anyway, set
            // either by the constructor or by showDefault.
            readout.updateLabels(SystemMonitor.netThreshold, 11, tickStep)
            lastNetScale = SystemMonitor.netScale
        }

        if (netMode) {
            // The text comes from netSpeed while the ticks and needle use smoothedNet. The "0.0"
            // pattern keeps one decimal, e.g. 7 becomes "7.0".
            val netStr = formatter.format(SystemMonitor.netSpeed)
            valueLabel.drawText(batch, netStr)
            unitLabel.drawText(batch, "net MB/s")

            bigWhite.draw(batch, net)
            bigRed.draw(batch, net)
            smallRed.draw(batch, net)
            smallWhite.draw(batch, net)
            toroid.draw(batch, net)
            indicator.draw(batch, net)
            readout.draw(batch, net)
        } else {
            // The cap is written back into rpmValue, so a level above 1 stays at 1 until setLevel
            // runs again. Negative values are not raised.
            if (rpmValue > 1f) rpmValue = 1f
            valueLabel.draw(batch, rpmValue)
            unitLabel.drawText(batch, "rpm")

            bigWhite.draw(batch, rpmValue)
            bigRed.draw(batch, rpmValue)
            smallRed.draw(batch, rpmValue)
            smallWhite.draw(batch, rpmValue)
            toroid.draw(batch, rpmValue)
            indicator.draw(batch, rpmValue)
            readout.draw(batch, rpmValue)
        }
    }

    /**
     * Uses assets.get, so it must run after indicator.png and toroid.png have loaded. It also lays
     * out the tick sprites and the needle, and draw needs the toroid it creates.
     */
    fun createToroid() {
        bigWhite.layoutSprite()
        bigRed.layoutSprite()
        smallWhite.layoutSprite()
        smallRed.layoutSprite()
        indicator.layoutSprite()

        val tex = assets.get("dashboard/toroid.png", Texture::class.java)
        val sprite = TextureRegion(tex)
        toroid = RotatingSprite(
            sprite,
            originX - 0.5f * dialSize + dialSize * 0.1577f,
            originY - 0.5f * size + size * 0.4079f,
            innerSize, innerSize, true
        )
        toroid.setRotation(startAngle)
        toroid.setCycleDegrees(sweep)
    }

    /**
     * draw never writes rpmLabel, in either mode. A caller draws its text through this method, at
     * centerY - 0.4 * innerSize.
     */
    fun drawRpmLabel(batch: SpriteBatch, s: String) {
        rpmLabel.drawText(batch, s)
    }

    private fun loadTexture(fileName: String) {
        val params = TextureLoader.TextureParameter()
        params.minFilter = Texture.TextureFilter.Linear
        params.magFilter = Texture.TextureFilter.Linear
        assets.load(fileName, Texture::class.java, params)
    }

    /**
     * Releases only the text objects. The textures stay with the AssetManager.
     */
    fun dispose() {
        readout.dispose()
        valueLabel.dispose()
        unitLabel.dispose()
        rpmLabel.dispose()
    }
}
