/*
 * Draws a temperature gauge onto a libGDX SpriteBatch: four rings of tick marks, a needle, a
 * rotating toroid, three label sprites and a degrees readout, all placed around originX/originY
 * and sized by scale. The constructor only queues textures on the shared AssetManager. load() must
 * run after they finish loading, since it fetches them with get and fills the lateinit sprites.
 * draw() then reads SystemMonitor each frame and passes the same tempFactor to every moving part.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion

/**
 * scale is the unit for every size and offset below; with scale = 100 the dial radius is 263.43
 * and markers are 40.48 wide.
 */
class DashboardWidget(
    private val assetManager: AssetManager,
    private val scale: Float,
    private val originX: Float,
    private val originY: Float,
    font: Texture
) {
    private val dialRadius: Float = 2.6343f * scale
    private val markerSize: Float = 0.4048f * scale
    /**
     * Pivot shared by the tick rings and the needle; with scale = 100 it lands at originX + 74.34
     * (-131.715 + 206.05) and originY - 9.27 (-50 + 40.73).
     */
    private val baseX: Float = originX - dialRadius * 0.5f + dialRadius * 0.7822f
    private val baseY: Float = originY - 0.5f * scale + scale * 0.4073f
    private val arcStart = 150f
    private val arcSweep = 120f
    private val flipped = false
    private lateinit var temperatureSymbol: Sprite
    private lateinit var hLetter: Sprite
    private lateinit var cLetter: Sprite
    private lateinit var toroid: RotatingSprite
    private val bigWhiteGauge: TickMarks
    private val smallWhiteGauge: TickMarks
    private val bigRedGauge: TickMarks
    private val smallRedGauge: TickMarks
    private val indicator: NeedleIndicator
    private val temperatureText: FontText

    init {
        queueAsset("dashboard/right/tempsymbol.png")
        queueAsset("dashboard/right/hletter.png")
        queueAsset("dashboard/right/cletter.png")
        queueAsset("dashboard/indicator.png")
        queueAsset("dashboard/toroid.png")

        // The four rings share the pivot, arcStart and sweep, and differ in texture, size, the
        // leading angle argument (150, 140, 50, 40) and the integer argument (5, 5, 2, 1).
        bigWhiteGauge = TickMarks(
            assetManager, "dashboard/right/bigwhite.png", markerSize,
            baseX, baseY, 0.00834f * scale, 0.06204f * scale,
            arcStart, arcStart, -20f, arcSweep, 5, clockwise = flipped,
        )

        smallWhiteGauge = TickMarks(
            assetManager, "dashboard/right/smallwhite.png", markerSize * 0.93f,
            baseX, baseY, 0.003f * scale, 0.0507f * scale,
            arcStart - 10f, arcStart, -20f, arcSweep, 5, clockwise = flipped
        )

        bigRedGauge = TickMarks(
            assetManager, "dashboard/right/bigred.png", markerSize,
            baseX, baseY, 0.00834f * scale, 0.06204f * scale,
            arcStart - 100f, arcStart, -20f, arcSweep, 2, clockwise = flipped
        )

        smallRedGauge = TickMarks(
            assetManager, "dashboard/right/smallred.png", markerSize * 0.93f,
            baseX, baseY, 0.003f * scale, 0.0507f * scale,
            arcStart - 110f, arcStart, -20f, arcSweep, 1, clockwise = flipped
        )

        indicator = NeedleIndicator(
            assetManager, "dashboard/indicator.png", markerSize,
            baseX, baseY, 0.0756f * scale, 0.126f * scale,
            arcStart, arcSweep, flipped
        )

        temperatureText = FontText(
            font, "dashboard/font", markerSize * 0.00085f, markerSize,
            baseX + 0.065f * markerSize, baseY - 0.1f * markerSize, 100f, 1
        )
    }

    /**
     * SpriteBatch stacks later draws on top, so ticks go first, then labels and text, then the
     * toroid, and the needle last. Calling this before load() throws on the uninitialized lateinit
     * sprites.
     */
    fun draw(batch: SpriteBatch) {
        val pct: Float = SystemMonitor.tempFactor
        bigWhiteGauge.draw(batch, pct)
        bigRedGauge.draw(batch, pct)
        smallRedGauge.draw(batch, pct)
        smallWhiteGauge.draw(batch, pct)
        temperatureSymbol.draw(batch)
        hLetter.draw(batch)
        cLetter.draw(batch)
        // toInt truncates, so 45.9 is shown as 45°C.
        temperatureText.draw(batch, SystemMonitor.temperature.toInt().toString() + "\u00b0C")
        toroid.draw(batch, pct.toFloat())
        indicator.draw(batch, pct)
    }

    /**
     * AssetManager.get throws for assets that are not loaded yet, so the queued paths must be
     * finished before this runs.
     */
    fun load() {
        temperatureSymbol = createSprite(
            "dashboard/right/tempsymbol.png", dialRadius * 0.7922f, scale* 0.45f,
            0.0782f * scale, 0.0731f * scale)

        hLetter = createSprite(
            "dashboard/right/hletter.png", dialRadius * 0.7882f, scale * 0.5737f,
            0.0315f * scale, 0.0378f * scale)

        cLetter = createSprite(
            "dashboard/right/cletter.png", dialRadius * 0.7889f, scale * 0.2446f,
            0.0303f * scale, 0.0378f * scale)

        bigWhiteGauge.layoutSprite()
        bigRedGauge.layoutSprite()
        smallWhiteGauge.layoutSprite()
        smallRedGauge.layoutSprite()
        indicator.layoutSprite()

        val texture: Texture = assetManager.get("dashboard/toroid.png", Texture::class.java)
        val region = TextureRegion(texture)
        // The toroid's centre is computed separately but sits almost on baseX/baseY (0.7824 vs
        // 0.7822, 0.4067 vs 0.4073).
        toroid = RotatingSprite(
            region, originX - dialRadius * 0.5f + dialRadius * 0.7824f, originY - 0.5f * scale + scale * 0.4067f,
            markerSize, markerSize, flipped
        )
        toroid.setRotation(arcStart - 1f)
        toroid.setCycleDegrees(arcSweep)
    }

    /**
     * Only queues the texture; the AssetManager loads it later during update or finishLoading.
     * Linear min and mag filters keep the art smooth when scaled.
     */
    private fun queueAsset(path: String) {
        val params = TextureLoader.TextureParameter()
        params.minFilter = Texture.TextureFilter.Linear
        params.magFilter = Texture.TextureFilter.Linear
        assetManager.load(path, Texture::class.java, params)
    }

    /**
     * ox/oy give the sprite's centre measured from the corner (originX - dialRadius/2, originY -
     * scale/2), so half of w and h is subtracted. With scale = 100, cLetter centres at originX +
     * 76.1, originY - 25.54.
     */
    private fun createSprite(path: String, ox: Float, oy: Float, w: Float, h: Float): Sprite {
        val texture: Texture = assetManager.get(path, Texture::class.java)
        val sprite = Sprite(texture)
        sprite.setBounds(originX - dialRadius * 0.5f + ox - w * 0.5f,
            originY - scale * 0.5f + oy - h * 0.5f, w, h)
        return sprite
    }

    /**
     * Only temperatureText is released here; textures fetched from assetManager are not disposed
     * by this class.
     */
    fun dispose(){
        temperatureText.dispose()
    }

}
