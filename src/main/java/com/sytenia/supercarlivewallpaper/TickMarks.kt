/*
 * Draws a band of gauge tick marks with one shared sprite. The constructor queues the texture and
 * computes each tick's fade thresholds, as updateTicks also does. Each threshold is the tick's
 * angle offset from minValue divided by range, with the sign flipped for counter-clockwise bands.
 * Once the AssetManager has loaded the texture, layoutSprite builds the sprite, and draw sets
 * alpha and rotation on it before each tick's batch draw.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/**
 * A band of tick marks, each drawn by rotating one sprite by a fixed step.
 * A tick is drawn at low alpha below its position, fades in as the position
 * approaches it, and is fully opaque once the position is past it.
 */
class TickMarks(
    private val assets: AssetManager,
    private val tickPath: String,
    private val tickLength: Float,
    private val centerX: Float,
    private val centerY: Float,
    private val tickWidth: Float,
    private val tickHeight: Float,
    angle: Float,
    private val minValue: Float,
    stepAngle: Float,
    private val range: Float,
    count: Int,
    private val spread: Float = 0.16f,
    private val clockwise: Boolean = true
) {

    private var baseAngle = if (clockwise) 360 - angle else -angle
    /**
     * Negated because libGDX rotates counter-clockwise, so a positive stepAngle walks the ticks
     * clockwise.
     */
    private var angleStep = -stepAngle
    private var lastIndex = count - 1
    private var alphas = FloatArray(count)
    private var lastAlpha = 0f
    private lateinit var tickSprite: Sprite
    private var upperPositions: FloatArray
    private var lowerPositions: FloatArray

    init {
        loadTexture(tickPath)
        val direction = if (clockwise) 1 else -1
        // Clockwise, angle 120, minValue 0, range 240, stepAngle 30 and count 5 give startProgress
        // 0.5 and progressSpan 0.5, so the upper positions are 0.5, 0.625, 0.75, 0.875 and 1.
        val startProgress = (direction * (angle - minValue)) / range
        val progressSpan =
            (direction * (angle - minValue - lastIndex * angleStep)) / range - startProgress
        upperPositions = FloatArray(count) { i ->
            startProgress + i * progressSpan / (if (lastIndex == 0) 1 else lastIndex)
        }
        lowerPositions = FloatArray(count) { upperPositions[it] - spread }
    }

    fun updateTicks(angle: Float, stepAngle: Float, count: Int) {
        angleStep = -stepAngle
        lastIndex = count - 1
        baseAngle = if (clockwise) 360 - angle else -angle
        val direction = if (clockwise) 1 else -1
        val startProgress = (direction * (angle - minValue)) / range
        val progressSpan =
            (direction * (angle - minValue - lastIndex * angleStep)) / range - startProgress
        // draw loops up to lastIndex, so alphas and both threshold arrays must be rebuilt with the
        // new count.
        alphas = FloatArray(count)
        upperPositions = FloatArray(count) { i ->
            startProgress + i * progressSpan / (if (lastIndex == 0) 1 else lastIndex)
        }
        lowerPositions = FloatArray(count) { upperPositions[it] - spread }
    }

    fun layoutSprite() {
        tickSprite = createSprite(tickPath, 0f, 0f, tickWidth, tickHeight)
        tickSprite.setOrigin(tickWidth * 0.5f, -tickLength * 0.5f + tickHeight)
        // Puts the origin at (centerX, centerY): y + (-tickLength*0.5 + tickHeight) = centerY.
        tickSprite.setPosition(centerX - tickWidth * 0.5f, centerY - tickHeight + tickLength * 0.5f)
        // draw overrides this on its first tick, since lastAlpha starts at 0 and every computed
        // alpha is at least 0.25.
        tickSprite.setAlpha(0.5f)
    }

    fun draw(batch: SpriteBatch, position: Float) {
        for (i in 0..lastIndex) {
            alphas[i] = when {
                position < lowerPositions[i] -> 0.25f
                position in lowerPositions[i]..upperPositions[i] ->
                    ((position - lowerPositions[i]) * 0.75f) / spread + 0.25f
                else -> 1f
            }
            // Only update the sprite's alpha when it changed.
            if (alphas[i] != lastAlpha) {
                tickSprite.setAlpha(alphas[i])
            }
            lastAlpha = alphas[i]
            // With baseAngle 240 and angleStep -30, tick 2 is drawn at 180 degrees.
            tickSprite.setRotation(baseAngle + i * angleStep)
            tickSprite.draw(batch)
        }
    }

    private fun loadTexture(path: String) {
        val params = TextureLoader.TextureParameter()
        params.magFilter = Texture.TextureFilter.Linear
        params.minFilter = Texture.TextureFilter.Linear
        assets.load(path, Texture::class.java, params)
    }

    private fun createSprite(
        path: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float
    ): Sprite {
        val sprite = Sprite(assets.get(path, Texture::class.java))
        sprite.setBounds(x - width * 0.5f, y - height * 0.5f, width, height)
        return sprite
    }
}
