/*
 * Draws a textured sprite centred on a given point and briefly shrinks it when a touch lands
 * inside its hit rectangle. The constructor only queues the texture in the AssetManager, so layout
 * must run after the manager has finished loading; layout builds the sprite and the hit rectangle
 * that draw, touch and scaleHitArea rely on. A hit in touch sets pressed and resets phase to 0,
 * and each later draw calls animatePress, which scales the sprite down and then, after 60 ms,
 * restores it and clears pressed.
 */
package com.sytenia.supercarlivewallpaper

import android.os.SystemClock
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle

class PulseButton(private val am: AssetManager, private val file: String,
                          private val x: Float, private val y: Float,
                          private val width: Float, private val height: Float,
                          private val pressScale: Float = 0.7f) {

    /**
     * Created in layout; as a lateinit property, any use before layout throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var butt: Sprite
    private var pressed = false
    /**
     * Animation step: 0 means shrink on the next draw, 1 means wait to restore, and 2 means idle
     * until touch resets it. It starts at 0, so the first draw after layout also runs the shrink
     * step.
     */
    private var phase = 0
    private var startTime = 0L
    /**
     * Read once at construction and used to flip sprite y (bottom origin) into touch y (top
     * origin).
     */
    private var screenHeight = Gdx.graphics.height.toFloat()
    private lateinit var rect: Rectangle

    init {   loadTexture(file)    }

    // Shrinks the sprite on the first frame after a touch, restores it after 60 ms
    private fun animatePress() {

        when (phase) {

            0 -> {

                butt.setScale(pressScale)

                startTime = SystemClock.uptimeMillis()

                phase++

            }

            // The restore waits until strictly more than 60 ms of uptime have passed since the
            // shrink.
            1 -> { if (SystemClock.uptimeMillis() > startTime + 60) {

                butt.setScale(1f)

                // Clearing pressed lets touch test new hits again.
                pressed = false

                phase++

            }

            }

        }

    }

    fun layout() {

        butt = createSprite(file, x, y, width, height)

        // A centred origin makes setScale shrink the sprite around its middle instead of its
        // corner.
        butt.setOrigin(butt.width * 0.5f, butt.height * 0.5f)

        // For a screenHeight of 1920, sprite y of 100 and height of 200, the rectangle's y is 1620
        // in top-origin coordinates.
        rect = Rectangle(butt.x, screenHeight - butt.y - butt.height,

                butt.width, butt.height)

    }

    private fun loadTexture(file: String) {

        val params = TextureLoader.TextureParameter()

        params.magFilter = Texture.TextureFilter.Linear

        params.minFilter = Texture.TextureFilter.Linear

        am.load(file, Texture::class.java, params)

    }

    private fun createSprite(file: String, x: Float, y: Float, width: Float, height: Float): Sprite {

        val texture = am.get(file, Texture::class.java)

        val s = Sprite(texture)

        // The x and y arguments give the centre, so the bounds start half a width left and half a
        // height below it.
        s.setBounds(x - (width * 0.5f), y - (height * 0.5f), width, height)

        return s

    }

    fun scaleHitArea(scale: Float) {

        val iconWidth = butt.width

        val iconHeight = butt.height

        val leftX = butt.x - (iconWidth * scale)

        val topY = screenHeight - butt.y - iconHeight - (iconHeight * scale)

        // Each side grows by scale times the size; a width of 100 and scale of 0.5 give leftX = x
        // - 50 and a width of 200.
        rect = Rectangle(leftX, topY, iconWidth + (iconWidth * 2f * scale), iconHeight + 2f * (iconHeight * scale))

    }

    fun draw(batch: SpriteBatch, dimming: Float? = null) {



        animatePress()



        // A null value leaves whatever alpha was set by an earlier call.
        if (dimming != null) butt.setAlpha(dimming)



        butt.draw(batch)



    }

    fun touch(x: Int, y: Int): Boolean {



        // While a press is animating, touches are not retested and true is returned.
        if (!pressed) {



            pressed = rect.contains(x.toFloat(), y.toFloat())



            if (pressed) phase = 0



        }



        return pressed



    }



}
