/*
 * Draws a gauge needle sprite rotated about a fixed pivot. The constructor only queues the texture
 * in the AssetManager. Loading must finish before layoutSprite, which fetches the texture and
 * builds the lateinit sprite, and layoutSprite must run before draw.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/**
 * A gauge needle sprite that rotates around a fixed pivot in proportion to a value.
 *
 * @param angle start angle; the needle's base rotation is `360 - angle`.
 * @param rotationSpeed rotation per unit of value.
 */
class NeedleIndicator(
    private val assets: AssetManager,
    private val fileName: String,
    private val spriteOffset: Float,
    private val pivotX: Float,
    private val pivotY: Float,
    private val spriteWidth: Float,
    private val spriteHeight: Float,
    angle: Float,
    private val rotationSpeed: Float,
    private val clockwise: Boolean = true
) {

    private val baseAngle = 360 - angle
    private lateinit var indicatorSprite: Sprite

    init {
        loadTexture(fileName)
    }

    fun layoutSprite() {
        indicatorSprite = createSprite(fileName, 0f, 0f, spriteWidth, spriteHeight)
        indicatorSprite.setOrigin(spriteWidth * 0.5f, -spriteOffset * 0.5f + spriteHeight * 0.78f)
        // Places the sprite so its origin lands on (pivotX, pivotY): x + width*0.5 = pivotX and y
        // + 0.78*height - spriteOffset*0.5 = pivotY.
        indicatorSprite.setPosition(pivotX - spriteWidth * 0.5f, pivotY - spriteHeight * 0.78f + spriteOffset * 0.5f)
    }

    fun draw(batch: SpriteBatch, value: Float) {
        if (clockwise) {
            // libGDX rotation is counter-clockwise, so subtracting turns the needle clockwise;
            // with baseAngle 240, value 50 and rotationSpeed 2 the rotation is 140 degrees.
            indicatorSprite.setRotation(baseAngle - value * rotationSpeed)
        } else {
            indicatorSprite.setRotation(baseAngle + value * rotationSpeed)
        }
        indicatorSprite.draw(batch)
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
        // Centres the bounds on (x, y); layoutSprite then moves the sprite with setPosition.
        sprite.setBounds(x - width * 0.5f, y - height * 0.5f, width, height)
        return sprite
    }
}
