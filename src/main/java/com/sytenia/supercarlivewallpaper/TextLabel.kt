package com.sytenia.supercarlivewallpaper

/**
 * A single text label drawn with a bitmap font at (x, y).
 *
 * The height of the string "0" is measured once at init and used to shift the
 * Y position of the drawn text.
 *
 * @param alignment horizontal alignment passed to the font's draw call.
 */
class TextLabel(
    fntText: b.b.a.q.m,
    fontpng: String,
    fontScale: Float,
    fontSize: Float,
    x: Float,
    y: Float,
    private val alignment: Int = 16
) {

    private val font = com.badlogic.gdx.graphics.g2d.b_2(
        b.b.a.g.e.b("$fontpng.fnt"),
        com.badlogic.gdx.graphics.g2d.m(fntText),
        false
    )

    private val layout = com.badlogic.gdx.graphics.g2d.d_2()
    /**
     * Example: fontSize 100 gives a width of 20. With x 500, textX is then 490.
     */
    private val wrapWidth = fontSize * 0.2f
    private val textX: Float
    private val textY: Float

    init {
        fntText.a(
            b.b.a.q.m.b_2.MipMapLinearNearest,
            b.b.a.q.m.b_2.Linear
        )
        font.n().a(fontScale)
        layout.a(font, "0")
        // Both coordinates are fixed at construction, so every drawText call uses them.
        textX = x - wrapWidth * 0.5f
        textY = y + layout.c * 0.5f
    }

    fun drawText(batch: com.badlogic.gdx.graphics.g2d.k, string: String) {
        font.a(batch, string, textX, textY, wrapWidth, alignment, false)
    }

    fun dispose() = font.a()
}
