package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion

/**
 * A single text label drawn with a bitmap font at (x, y).
 *
 * The height of the string "0" is measured once at init and used to shift the
 * Y position of the drawn text.
 *
 * @param alignment horizontal alignment passed to the font's draw call.
 */
open class TextLabel(
    fontTexture: Texture,
    fontpng: String,
    fontScale: Float,
    fontSize: Float,
    x: Float,
    y: Float,
    private val alignment: Int = 16
) {

    protected val font = BitmapFont(
        Gdx.files.internal("$fontpng.fnt"),
        TextureRegion(fontTexture),
        false
    )

    private val layout = GlyphLayout()
    /**
     * Example: fontSize 100 gives a width of 20. With x 500, textX is then 490.
     */
    private val wrapWidth = fontSize * 0.2f
    private val textX: Float
    private val textY: Float

    init {
        fontTexture.setFilter(
            Texture.TextureFilter.MipMapLinearNearest,
            Texture.TextureFilter.Linear
        )
        font.data.setScale(fontScale)
        layout.setText(font, "0")
        // Both coordinates are fixed at construction, so every drawText call uses them.
        textX = x - wrapWidth * 0.5f
        textY = y + layout.height * 0.5f
    }

    fun drawText(batch: SpriteBatch, string: String) {
        font.draw(batch, string, textX, textY, wrapWidth, alignment, false)
    }

    fun dispose() = font.dispose()
}
