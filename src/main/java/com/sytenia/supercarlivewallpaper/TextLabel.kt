package com.sytenia.supercarlivewallpaper

/**
 * A single text label drawn with a bitmap font at (x, y).
 *
 * The height of the string "0" is measured once at init and used to shift the
 * Y position of the drawn text.
 *
 * @param alignment horizontal alignment passed to the font's draw call.
 */
open class TextLabel(
    fntText: com.badlogic.gdx.graphics.Texture,
    fontpng: String,
    fontScale: Float,
    fontSize: Float,
    x: Float,
    y: Float,
    private val alignment: Int = 16
) {

    protected val font = com.badlogic.gdx.graphics.g2d.BitmapFont(
        com.badlogic.gdx.Gdx.files.internal("$fontpng.fnt"),
        com.badlogic.gdx.graphics.g2d.TextureRegion(fntText),
        false
    )

    private val layout = com.badlogic.gdx.graphics.g2d.GlyphLayout()
    /**
     * Example: fontSize 100 gives a width of 20. With x 500, textX is then 490.
     */
    private val wrapWidth = fontSize * 0.2f
    private val textX: Float
    private val textY: Float

    init {
        fntText.setFilter(
            com.badlogic.gdx.graphics.Texture.TextureFilter.MipMapLinearNearest,
            com.badlogic.gdx.graphics.Texture.TextureFilter.Linear
        )
        font.data.setScale(fontScale)
        layout.setText(font, "0")
        // Both coordinates are fixed at construction, so every drawText call uses them.
        textX = x - wrapWidth * 0.5f
        textY = y + layout.height * 0.5f
    }

    fun drawText(batch: com.badlogic.gdx.graphics.g2d.SpriteBatch, string: String) {
        font.draw(batch, string, textX, textY, wrapWidth, alignment, false)
    }

    fun dispose() = font.dispose()
}
