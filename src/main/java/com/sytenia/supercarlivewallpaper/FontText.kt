/*
 * Adds numeric drawing to TextLabel. The value is multiplied by maxValue, cut toward zero by
 * toInt, given the suffix and handed to drawText. The string overload skips the scaling.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/**
 * A TextLabel that also shows numbers. A value is a fraction of maxValue, so 0.42 with maxValue
 * 100 is drawn as "42", cut to a whole number.
 */
class FontText(
    fontTexture: Texture,
    fontpng: String,
    fontScale: Float,
    fontSize: Float,
    x: Float,
    y: Float,
    private var maxValue: Float,
    alignment: Int
) : TextLabel(fontTexture, fontpng, fontScale, fontSize, x, y, alignment) {

    fun getLineHeight(): Float = font.lineHeight

    fun setMaxValue(value: Float) {
        maxValue = value
    }

    fun draw(batch: SpriteBatch, value: Float, suffix: String) {
        // Because toInt truncates, 0.999 with maxValue 100 shows 99, not 100.
        drawText(batch, (value * maxValue).toInt().toString() + suffix)
    }

    fun draw(batch: SpriteBatch, value: Float) = draw(batch, value, "")

    fun draw(batch: SpriteBatch, text: String) = drawText(batch, text)
}
