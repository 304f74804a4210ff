/*
 * A touchable pedal sprite drawn with libGDX. The constructor queues its texture on the
 * AssetManager, and layout builds the sprite and its hit box once loading is done. draw both
 * paints the sprite and records the engine load that isActive compares. onTouch only ever switches
 * the pedal on; setOn(false) is left to the caller.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle

/**
 * The brake pedal. x and y are the sprite's centre. A touch on it turns it on, and the engine turns
 * it off again when the finger lifts. layout() must run after the AssetManager has finished.
 */
class BrakeLight(
    private val am: AssetManager,
    private val file: String,
    private val x: Float,
    private val y: Float,
    private val width: Float,
    private val height: Float,
    soundEnabled: Boolean
) {
    private var on = false
    private var engineLoad = 0f
    // Touches come in y-down coordinates, so the hit box is flipped with this height.
    private val screenHeight = Gdx.graphics.height.toFloat()
    private lateinit var sprite: Sprite
    private lateinit var bounds: Rectangle

    init {
        val params = TextureLoader.TextureParameter()
        params.minFilter = Texture.TextureFilter.Linear
        params.magFilter = Texture.TextureFilter.Linear
        // Linear filtering for both shrinking and enlarging keeps the pedal smooth at any drawn
        // size.
        am.load(file, Texture::class.java, params)
    }

    fun layout() {
        sprite = Sprite(am.get(file, Texture::class.java))
        sprite.setBounds(x - width * 0.5f, y - height * 0.5f, width, height)
        sprite.setOriginCenter()
        // The sprite's y is its bottom edge in y-up coordinates, so the box's top in touch
        // coordinates is screenHeight − y − height. With screen 1920, centre y 300 and height 200,
        // the bottom is 200 and the box spans 1520 to 1720. The 0.9 press scale does not shrink
        // this box.
        bounds = Rectangle(sprite.x, screenHeight - sprite.y - height, width, height)
    }

    fun draw(batch: SpriteBatch, engineLoad: Float) {
        this.engineLoad = engineLoad
        sprite.draw(batch)
    }

    fun onTouch(x: Int, y: Int): Boolean {
        if (!bounds.contains(x.toFloat(), y.toFloat())) return false
        setOn(true)
        return true
    }

    fun isOn(): Boolean = on

    fun setOn(b: Boolean) {
        on = b
        // A held pedal is drawn pressed in.
        sprite.setScale(if (b) 0.9f else 1f)
    }

    // Braking while the engine is still under load, above the idle load of 0.00003
    fun isActive(): Boolean = on && engineLoad > 0.00003f
}
