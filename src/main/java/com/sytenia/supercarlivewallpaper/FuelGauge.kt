/*
 * Draws a fan-shaped gauge driven by SystemMonitor.batteryLevel, made of four tick sets, E and F
 * letters, a fuel sprite, a low-charge battery sprite, a percent label, a toroid and a needle. The
 * constructor works out the dial geometry from size and the origin, queues six textures on the
 * shared AssetManager, and builds the ticks, needle and label. createSprites must run after the
 * manager has loaded those textures, because it fetches them with get and fills the lateinit
 * sprites and the toroid. draw reads those fields, so calling it before createSprites throws.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion

/**
 * Правый датчик: заряд батареи в виде указателя топлива.
 */
class FuelGauge(
    assetManager: AssetManager, size: Float,
    originX: Float, originY: Float, font: Texture
) {
    private val assets = assetManager

    private lateinit var eLetter: Sprite
    private lateinit var fLetter: Sprite
    private lateinit var fuel: Sprite
    private lateinit var battery: Sprite

    private val bigRed: TickMarks
    private val smallRed: TickMarks
    private val bigWhite: TickMarks
    private val smallWhite: TickMarks
    private lateinit var toroid: RotatingSprite
    private val indicator: NeedleIndicator
    private val percentLabel: FontText
    private val dialSize: Float
    private val innerSize: Float
    /**
     * clockwise is read when the ticks, needle and toroid are built. As a Boolean it is passed by
     * value, so a later change does not reach objects already built.
     */
    private var clockwise: Boolean = false
    private val centerX: Float
    private val centerY: Float
    private val startAngle: Float
    private val sweep: Float
    private val originX: Float
    private val originY: Float
    private val size: Float

    init {
        this.size = size
        this.originX = originX
        this.originY = originY
        // Positions are fractions of size inside a box dialSize wide and size high, centred on the
        // origin. With size 100, dialSize is 263.43 and innerSize is 75.91. centerX is then about
        // originX + 90.17 and centerY is originY - 9.21.
        this.dialSize = 2.6343f * size
        this.innerSize = 0.7591f * size
        this.centerX = originX - 0.5f * dialSize + 0.8423f * dialSize
        this.centerY = originY - 0.5f * size + 0.4079f * size
        this.startAngle = 150f
        this.sweep = 120f

        // load only queues a texture. assets.get in createSprites can return it only after the
        // AssetManager has finished loading.
        loadTexture("dashboard/right/eletter.png")
        loadTexture("dashboard/right/fletter.png")
        loadTexture("dashboard/right/fuel.png")
        loadTexture("dashboard/indicator.png")
        loadTexture("dashboard/toroid.png")
        loadTexture("dashboard/right/battery.png")

        // Every tick set uses a step of -20. The first angles passed are 150 for bigRed (2), 140
        // for smallRed (1), 110 for bigWhite (5) and 120 for smallWhite (5), so each small set
        // starts half a step, 10 degrees, away from a big set.
        bigRed = TickMarks(
            assets,
            "dashboard/right/bigred.png", innerSize, centerX, centerY,
            0.0139f * size, 0.1034f * size,
            startAngle, startAngle, -20f, sweep, 2, clockwise = clockwise
        )
        smallRed = TickMarks(
            assets,
            "dashboard/right/smallred.png", innerSize * 0.93f, centerX, centerY,
            0.005f * size, 0.0845f * size,
            startAngle - 10f, startAngle, -20f, sweep, 1, clockwise = clockwise
        )
        bigWhite = TickMarks(
            assets,
            "dashboard/right/bigwhite.png", innerSize, centerX, centerY,
            0.0139f * size, 0.1034f * size,
            startAngle - 40f, startAngle, -20f, sweep, 5, clockwise = clockwise
        )
        smallWhite = TickMarks(
            assets,
            "dashboard/right/smallwhite.png", innerSize * 0.93f, centerX, centerY,
            0.005f * size, 0.0845f * size,
            startAngle - 30f, startAngle, -20f, sweep, 5, clockwise = clockwise
        )
        indicator = NeedleIndicator(
            assets,
            "dashboard/indicator.png", innerSize, centerX, centerY,
            0.126f * size, 0.21f * size,
            startAngle, sweep, clockwise
        )
        percentLabel = FontText(
            font, "dashboard/font", 0.00065f * innerSize, innerSize,
            centerX + 0.22f * innerSize, centerY - 0.06f * innerSize, 100f, 1
        )
    }

    fun draw(batch: SpriteBatch) {
        // The charge is read once, so every element drawn in this frame shows the same value.
        val charge = SystemMonitor.batteryLevel

        // SpriteBatch draws in call order, so the ticks and letters lie beneath the label and
        // toroid, and the needle is drawn last, on top.
        bigWhite.draw(batch, charge)
        bigRed.draw(batch, charge)
        smallRed.draw(batch, charge)
        smallWhite.draw(batch, charge)

        eLetter.draw(batch)
        fLetter.draw(batch)
        fuel.draw(batch)

        // The battery sprite appears only while charge is below 0.15. At exactly 0.15 it stays
        // hidden.
        if (charge < 0.15f) {
            battery.draw(batch)
        }

        percentLabel.draw(batch, charge, "%")
        toroid.draw(batch, charge)
        indicator.draw(batch, charge)
    }

    fun createSprites() {
        // Each offset gives the sprite's centre, measured from the lower-left corner of the
        // dialSize by size box. With size 100, the E letter is 2.52 by 3.78 and centred at originX
        // + 99.16, originY - 40.55.
        eLetter = createLetter("dashboard/right/eletter.png", 0.8764f * dialSize, 0.0945f * size, 0.0252f * size, 0.0378f * size)
        fLetter = createLetter("dashboard/right/fletter.png", 0.8764f * dialSize, 0.7326f * size, 0.024f * size, 0.0378f * size)
        fuel = createLetter("dashboard/right/fuel.png", 0.9033f * dialSize, 0.459f * size, 0.0698592f * size, 0.076f * size)
        battery = createLetter("dashboard/right/battery.png", 0.6838f * dialSize, 0.0946f * size, 0.145f * size, 0.1009f * size)

        bigWhite.layoutSprite()
        bigRed.layoutSprite()
        smallWhite.layoutSprite()
        smallRed.layoutSprite()
        indicator.layoutSprite()

        // The toroid is placed from the origin with 0.8425 of dialSize rather than from centerX,
        // which uses 0.8423. Changing centerX therefore does not move the toroid.
        val tex = assets.get("dashboard/toroid.png", Texture::class.java)
        val sprite = TextureRegion(tex)
        toroid = RotatingSprite(
            sprite,
            originX - 0.5f * dialSize + dialSize * 0.8425f,
            originY - 0.5f * size + size * 0.4079f,
            innerSize, innerSize, clockwise
        )
        toroid.setRotation(startAngle)
        toroid.setCycleDegrees(sweep)
    }

    private fun createLetter(
        fileName: String, offsetX: Float, offsetY: Float,
        spriteWidth: Float, spriteHeight: Float
    ): Sprite {
        val tex = assets.get(fileName, Texture::class.java)
        val sprite = Sprite(tex)
        sprite.setBounds(
            originX - 0.5f * dialSize + offsetX - 0.5f * spriteWidth,
            originY - 0.5f * size + offsetY - 0.5f * spriteHeight,
            spriteWidth, spriteHeight
        )
        return sprite
    }

    private fun loadTexture(fileName: String) {
        val params = TextureLoader.TextureParameter()
        params.minFilter = Texture.TextureFilter.Linear
        params.magFilter = Texture.TextureFilter.Linear
        assets.load(fileName, Texture::class.java, params)
    }

    /**
     * Only the label is released here. The textures stay in the AssetManager, and the ticks and
     * needle are not disposed by this class.
     */
    fun dispose() {
        percentLabel.dispose()
    }
}
