/*
 * Draws the centre gauge, which has two modes. In live mode, the default, every part follows
 * SystemMonitor.memoryUsed on a scale built for 100. After applyVelocityUnit the gauge follows the
 * value from setSpeed instead, on a scale built for 180 when the unit is "mph" and for 300
 * otherwise. Both switches go through refreshDials, which recomputes the tick step and updates the
 * three tick sets, the scale labels and the percent label's maximum together. createToroid must
 * run after the AssetManager has loaded the queued textures and before draw.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion

/**
 * Центральный датчик: в обычном режиме показывает загрузку RAM в процентах,
 * в режиме скорости — скорость в единицах velocityUnit.
 */
class SpeedGauge(
    assetManager: AssetManager, size: Float,
    originX: Float, originY: Float, font: Texture,
    private val velocityUnit: String
) {
    private val assets = assetManager

    private val size: Float
    private val originX: Float
    private val originY: Float
    private val dialSize: Float
    private val innerSize: Float
    private val centerX: Float
    private val centerY: Float
    private val startAngle: Float
    private val sweep: Float
    private var tickCount: Int
    private val gap: Float = 0.07f
    private var tickStep: Float
    private var live: Boolean

    private val bigWhite: TickMarks
    private val medWhite: TickMarks
    private val smallWhite: TickMarks
    private lateinit var toroid: RotatingSprite
    private val indicator: NeedleIndicator
    private val speedText: ScaleLabels
    private val percentLabel: FontText
    private val ramLabel: TextLabel

    private var speed: Float = 0f

    init {
        this.size = size
        this.originX = originX
        this.originY = originY
        this.dialSize = 2.6343f * size
        this.innerSize = 0.9306f * size
        // centerX reduces to originX, and centerY is originY - 0.0044 * size. With size 100,
        // innerSize is 93.06, larger than the side gauges' 75.91.
        this.centerX = originX - 0.5f * dialSize + 0.5f * dialSize
        this.centerY = originY - 0.5f * size + 0.4956f * size
        this.startAngle = 225f
        this.sweep = 270f
        this.tickCount = 11
        // 270 degrees over 10 intervals gives 27 degrees per step.
        this.tickStep = sweep / (tickCount - 1)
        this.live = true

        loadTexture("dashboard/indicator.png")
        loadTexture("dashboard/toroid.png")

        // The three sets divide each step. Big marks start at 225 (11), medium marks at the half
        // steps from 238.5 (10), and small marks every 13.5 degrees from 231.75 (20), which places
        // them at the quarter and three-quarter points.
        bigWhite = TickMarks(
            assets,
            "dashboard/center/bigwhite.png", 0.95f * innerSize, centerX, centerY,
            0.0177f * size, 0.1261f * size,
            startAngle, startAngle, tickStep, sweep, tickCount, gap
        )
        medWhite = TickMarks(
            assets,
            "dashboard/center/medwhite.png", 0.93f * innerSize, centerX, centerY,
            0.0126f * size, 0.1021f * size,
            startAngle + tickStep * 0.5f, startAngle, tickStep, sweep, tickCount - 1, gap
        )
        smallWhite = TickMarks(
            assets,
            "dashboard/center/smallwhite.png", 0.93f * innerSize, centerX, centerY,
            0.0050f * size, 0.1021f * size,
            startAngle + tickStep * 0.25f, startAngle, tickStep * 0.5f, sweep, (tickCount - 1) * 2, gap
        )
        indicator = NeedleIndicator(
            assets,
            "dashboard/indicator.png", 0.99f * innerSize, centerX, centerY + innerSize * 0.006f,
            0.15f * size, 0.25f * size, startAngle, sweep
        )
        speedText = ScaleLabels(
            font, "dashboard/font", 0.00037f * innerSize, innerSize, centerX, centerY,
            startAngle, startAngle, tickStep, sweep, tickCount,
            100f, arcRadius = 0.5f * innerSize * 0.6f, halfSpan = gap
        )
        percentLabel = FontText(font, "dashboard/font", 0.00125f * innerSize, innerSize, centerX, centerY, 100f, 1)
        // percentLabel must exist before ramLabel, whose y is 1.2 of percentLabel's line heights
        // below centerY.
        ramLabel = TextLabel(
            font, "dashboard/font", 0.0008f * innerSize, innerSize,
            centerX, centerY - percentLabel.getLineHeight() * 1.2f, 1
        )
    }

    private fun refreshDials(value: Float) {
        // Uses the constructor's layout rules, so the tick sets stay aligned after tickCount
        // changes. For "mph", 10 ticks give a 30-degree step, with 9 medium and 18 small marks.
        tickStep = sweep / (tickCount - 1)
        bigWhite.updateTicks(startAngle, tickStep, tickCount)
        medWhite.updateTicks(startAngle + tickStep * 0.5f, tickStep, tickCount - 1)
        smallWhite.updateTicks(startAngle + tickStep * 0.25f, tickStep * 0.5f, (tickCount - 1) * 2)
        speedText.updateLabels(value, tickCount, tickStep)
        percentLabel.setMaxValue(value)
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun showDefault() {
        tickCount = 11
        live = true
        refreshDials(100f)
    }

    fun applyVelocityUnit() {
        live = false
        // Only the exact string "mph" selects 180 with 10 ticks. Any other unit gets 300 with 11
        // ticks.
        if (velocityUnit == "mph") {
            tickCount = 10
            refreshDials(180f)
        } else {
            tickCount = 11
            refreshDials(300f)
        }
    }

    fun draw(batch: SpriteBatch) {
        // Live mode feeds everything from memoryUsed (the share of RAM in use) and writes "%" and
        // "ram". Otherwise the value from setSpeed and the velocityUnit text are used.
        if (live) {
            val net = SystemMonitor.memoryUsed
            bigWhite.draw(batch, net)
            medWhite.draw(batch, net)
            smallWhite.draw(batch, net)
            speedText.draw(batch, net)
            percentLabel.draw(batch, net, "%")
            ramLabel.drawText(batch, "ram")
            toroid.draw(batch, net)
            indicator.draw(batch, net)
        } else {
            bigWhite.draw(batch, speed)
            medWhite.draw(batch, speed)
            smallWhite.draw(batch, speed)
            speedText.draw(batch, speed)
            percentLabel.draw(batch, speed)
            ramLabel.drawText(batch, velocityUnit)
            toroid.draw(batch, speed)
            indicator.draw(batch, speed)
        }
    }

    fun createToroid() {
        bigWhite.layoutSprite()
        smallWhite.layoutSprite()
        medWhite.layoutSprite()
        indicator.layoutSprite()

        val tex = assets.get("dashboard/toroid.png", Texture::class.java)
        val sprite = TextureRegion(tex)
        // The toroid is placed from the origin with 0.5002 and 0.5006 rather than from centerX and
        // centerY, so moving the centre does not move it.
        toroid = RotatingSprite(
            sprite,
            originX - 0.5f * dialSize + dialSize * 0.5002f,
            originY - 0.5f * size + size * 0.5006f,
            innerSize, innerSize, true
        )
        // The toroid starts 2 degrees early, at 223, and cycles through 272 degrees. Its end, 223
        // + 272 = 495, matches the ticks' end at 225 + 270.
        toroid.setRotation(startAngle - 2f)
        toroid.setCycleDegrees(sweep + 2f)
    }

    private fun loadTexture(fileName: String) {
        val params = TextureLoader.TextureParameter()
        params.minFilter = Texture.TextureFilter.Linear
        params.magFilter = Texture.TextureFilter.Linear
        assets.load(fileName, Texture::class.java, params)
    }

    /**
     * Releases only the text objects. Textures loaded through the AssetManager are not disposed
     * here.
     */
    fun dispose() {
        speedText.dispose()
        percentLabel.dispose()
        ramLabel.dispose()
    }
}
