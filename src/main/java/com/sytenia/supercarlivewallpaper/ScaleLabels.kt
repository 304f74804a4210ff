/*
 * Draws a gauge's number labels around an arc and fades each one in as the gauge value nears it.
 * layoutLabels runs from init and from updateLabels and fills the label text, the screen
 * coordinates and the fade thresholds. draw then walks every label each frame, picks an alpha from
 * the position it is given and draws the text. Positions are angles shifted by baseValue and
 * divided by scale, so the position passed to draw must use the same units.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.Align
import java.text.DecimalFormat

/**
 * Draws the number labels of a gauge scale. Two modes:
 *
 * * integer mode (default): labels are `endValue.toInt() * i / maxIndex`
 * * string mode (`useStringLabels = true`): labels are `endValue * i / maxIndex`
 *   formatted with DecimalFormat
 *
 * Each label fades in as the drawn position approaches it.
 */
class ScaleLabels(
    fontTexture: Texture,
    fontpng: String,
    fontScale: Float,
    private val fontSize: Float,
    private val centerX: Float,
    private val centerY: Float,
    private val startValue: Float,
    private val baseValue: Float,
    labelStep: Float,
    private val scale: Float,
    count: Int,
    endValue: Float,
    private val useStringLabels: Boolean = false,
    private val arcRadius: Float,
    private val halfSpan: Float = 0.16f
) {

    private val font = BitmapFont(
        Gdx.files.internal("$fontpng.fnt"),
        TextureRegion(fontTexture),
        false
    )

    private val layout = GlyphLayout()

    private var maxIndex = count - 1
    private var firstPosition = (startValue - baseValue) / scale
    private var lastPosition = (startValue - baseValue + maxIndex * labelStep) / scale
    private lateinit var positions: FloatArray
    private lateinit var lowerPositions: FloatArray
    private var alphas = FloatArray(count)

    // Label values; only the array of the chosen mode is filled.
    private lateinit var nrsFloat: Array<String>
    private lateinit var nrs: IntArray

    private val formatter = DecimalFormat("#.##")
    private var lastAlpha = 0f
    private var labelWidth = 0f
    private lateinit var xCoord: FloatArray
    private lateinit var yCoord: FloatArray

    init {
        fontTexture.setFilter(
            Texture.TextureFilter.MipMapLinearNearest,
            Texture.TextureFilter.Linear
        )
        font.data.setScale(fontScale)
        layout.setText(font, "0")
        layoutLabels(count, labelStep, endValue)
    }

    private fun layoutLabels(count: Int, labelStep: Float, endValue: Float) {
        if (useStringLabels) {
            // DecimalFormat "#.##" keeps up to two decimals: endValue 10 and count 4 give "0",
            // "3.33", "6.67", "10".
            nrsFloat = Array(count) { formatter.format(it * endValue / maxIndex) }
        } else {
            // endValue is truncated first, then each product is integer-divided: endValue 250 with
            // count 6 gives 0, 50, 100, 150, 200, 250.
            nrs = IntArray(count) { (endValue.toInt() * it) / maxIndex }
        }
        firstPosition = (startValue - baseValue) / scale
        lastPosition = (startValue - baseValue + maxIndex * labelStep) / scale
        val span = lastPosition - firstPosition
        positions = FloatArray(count) { firstPosition + it * span / maxIndex }
        lowerPositions = FloatArray(count) { positions[it] - halfSpan }
        alphas = FloatArray(count)

        labelWidth = fontSize * 0.2f
        // The height of "0" is used to centre each label vertically, since the font draws text
        // downward from y.
        layout.setText(font, "0")
        xCoord = FloatArray(count) {
            // Labels sit on a circle of arcRadius. Using sin for x and cos for y puts 0 degrees at
            // the top, with angles growing clockwise, so startValue 0 and labelStep 30 place label
            // 3 at the right.
            centerX - labelWidth * 0.5f + arcRadius * MathUtils.sinDeg(startValue + it * labelStep)
        }
        yCoord = FloatArray(count) {
            centerY + layout.height * 0.5f + arcRadius * MathUtils.cosDeg(startValue + it * labelStep)
        }
    }

    // Recomputes the labels and their positions for a new end value, label count and step.
    fun updateLabels(endValue: Float, count: Int, labelStep: Float) {
        // maxIndex must be set before layoutLabels, which divides by it and reallocates every
        // array for the new count.
        maxIndex = count - 1
        layoutLabels(count, labelStep, endValue)
        if (useStringLabels) {
            if (useStringLabels) {
                for (i in nrsFloat.indices) {
                    nrsFloat[i] = formatter.format(i * endValue / maxIndex)
                }
            } else {
                for (i in nrs.indices) {
                    nrs[i] = (i * endValue / maxIndex).toInt()
                }
            }
        }
    }

    fun draw(batch: SpriteBatch, position: Float) {
        for (i in xCoord.indices) {
            alphas[i] = when {
                position < lowerPositions[i] -> 0.25f
                // With halfSpan 0.16 and a label at 0.5, position 0.42 gives (0.08*0.75)/0.16 +
                // 0.25 = 0.625. Below 0.34 the alpha stays at 0.25, and above 0.5 it is 1.
                position in lowerPositions[i]..positions[i] ->
                    ((position - lowerPositions[i]) * 0.75f) / halfSpan + 0.25f
                else -> 1f
            }
            // Only update the font colour when the alpha changed.
            if (alphas[i] != lastAlpha) {
                font.setColor(1f, 1f, 1f, alphas[i])
            }
            // lastAlpha carries over between labels and frames, so the font keeps the previous
            // colour when the alpha matches.
            lastAlpha = alphas[i]
            val text = if (useStringLabels) nrsFloat[i] else nrs[i].toString()
            font.draw(batch, text, xCoord[i], yCoord[i], labelWidth, Align.center, false)
        }
    }

    /**
     * Disposes only the font; fontTexture came from the caller.
     */
    fun dispose() = font.dispose()
}
