/*
 * Draws a textured LibGDX button and toggles its pressed state from touches. The constructor only
 * queues a linearly filtered texture in the shared AssetManager. layoutSprite reads that texture
 * with assets.get, so it must run after loading finishes and before any other method touches the
 * lateinit sprite or bounds. The sprite is centred on the origin in y-up drawing coordinates,
 * while bounds is kept in y-down touch coordinates using the screen height read at construction.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle

class ButtonSprite(
    private val assets: AssetManager,
    private val fileName: String,
    private val originX: Float,
    private val originY: Float,
    private val width: Float,
    private val height: Float,
    private val pressedScale: Float = 0.7f
) {
    private var pressed = false
    /**
     * Mirrors pressed as 0 or 1 so that handleTouch can pick a branch.
     */
    private var state = 0
    private var screenHeight = Gdx.graphics.height.toFloat()
    private lateinit var sprite: Sprite
    private lateinit var bounds: Rectangle

    val isPressed: Boolean
        get() = pressed

    init {
        loadTexture(fileName)
    }

    fun layoutSprite() {
        sprite = createSprite(fileName, originX, originY, width, height).apply {
            setOrigin(this.width * 0.5f, this.height * 0.5f)
        }

        val left: Float = sprite.x
        // Flips the sprite's bottom edge into y-down touch space: with screenHeight 1920, originY
        // 200 and height 100, sprite.y is 150 and top becomes 1770, then 1670, so bounds spans
        // 1670 to 1770.
        var top: Float = screenHeight - sprite.y
        val width: Float = sprite.width
        val height: Float = sprite.height
        top -= height
        bounds = Rectangle(left, top, width, height)
    }

    private fun loadTexture(path: String) {
        val param = TextureLoader.TextureParameter().apply {
            minFilter = Texture.TextureFilter.Linear
            magFilter = Texture.TextureFilter.Linear
        }
        assets.load(path, Texture::class.java, param)
    }

    private fun createSprite(fn: String, x: Float, y: Float, w: Float, h: Float): Sprite {
        val new_sprite = Sprite(assets.get(fn, Texture::class.java))
        new_sprite.setBounds(x - w  * 0.5f, y - h * 0.5f, w, h)
        return new_sprite
    }

    fun setPressed(pr: Boolean) {
        pressed = pr
        if (!pr) {
            sprite.setScale(1f)
            state = 0
        } else {
            sprite.setScale(pressedScale)
            state = 1
        }
    }

    /**
     * Grows only the hit rectangle, by scaleFactor times the size on every side; width 100 with
     * factor 0.2 moves x left by 20 and gives a width of 140, while the drawn sprite stays as it
     * was.
     */
    fun scaleSprite(scaleFactor: Float) {
        val width = sprite.width
        val height = sprite.height
        val x = sprite.x - scaleFactor * width
        val y = screenHeight - sprite.y - height - scaleFactor * height
        val newWidth = width + 2 * width * scaleFactor
        val newHeight = height + 2 * height * scaleFactor
        bounds = Rectangle(x, y, newWidth, newHeight)
    }

    fun drawSprite(batch: SpriteBatch, opacity: Float? = null) {
        if (opacity != null) {
            sprite.setAlpha(opacity)
        }
        sprite.draw(batch)
    }

    /**
     * A touch inside bounds flips the pressed state in either direction; a touch outside changes
     * nothing.
     */
    fun handleTouch(x: Int, y: Int) {
        when (state) {
            0 -> {
                if (bounds.contains(x.toFloat(), y.toFloat())){
                    setPressed(true)
                }
            }
            1 -> {
                if (bounds.contains(x.toFloat(), y.toFloat())) {
                    setPressed(false)
                }
            }
        }
    }
}
