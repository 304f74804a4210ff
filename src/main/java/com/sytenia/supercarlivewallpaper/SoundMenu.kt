/*
 * Shows a dialog-sized panel for choosing an engine sound, inflated from a layout resource and
 * sized from the screen metrics through scaleDp. Four rows, for sound values 0 to 3, are stacked
 * in a list layout placed below the header, and a row starts selected when the stored value
 * matches it. Each row's click handler writes its value to the shared settings, marks only its own
 * row as selected through LayoutBuilder.setSelected, and sets the class-level configured flag.
 * Only the first row gets a top-right corner radius and explicit margins.
 */
package com.sytenia.supercarlivewallpaper

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

class SoundMenu : Activity() {
            /**
             * Read by scaleDp, so both must be filled in before the first scaleDp call in
             * onCreate.
             */
            private var screenWidth = 0.0f
            private var screenHeight = 0.0f
            private lateinit var state: WallpaperSettings
            private lateinit var tools: LayoutBuilder
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)

                setContentView(R.layout.soundmenu)

                screenHeight = resources.displayMetrics.heightPixels.toFloat()
                screenWidth = resources.displayMetrics.widthPixels.toFloat()
                state = WallpaperSettings.getInstance(applicationContext)
                tools = LayoutBuilder(this)

                val mainLayout = findViewById<View>(R.id.soundMenu) as RelativeLayout
                run {
                    val lp = mainLayout.layoutParams
                    // Height is a fixed number of scaled units; width is 575 scaled units in
                    // landscape and 87% of the screen width in portrait. For example, a 1080x2400
                    // portrait screen has ratio 2.222, so the height is 295*3.5*0.834 ≈ 860 px and
                    // the width is 939 px.
                    lp.height = scaleDp(295f).toInt()
                    lp.width = (if (screenWidth > screenHeight) scaleDp(575f) else screenWidth * 0.87f).toInt()
                    mainLayout.layoutParams = lp
                }

                val header = HeaderBuilder(this)
                    .buildHeader(mainLayout, "Engine Sound")
                    {
                        finish()
                    }

                val listLayout = RelativeLayout(this)
                run {
                    listLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                        addRule(RelativeLayout.BELOW, header.id)
                        // Leaves a 20-unit scaled gap between the header and the first row.
                        topMargin = scaleDp(20f).toInt()
                    }
                    listLayout.id = View.generateViewId()
                }


                mainLayout.addView(listLayout)

                // The id and height for the first row, taken from tools in the same way that the
                // later rows fetch theirs inline.
                val itemh = tools.rowId()
                val itemHeight = tools.listPadding()

                // The starting selection comes only from the stored value, so a value outside 0..3
                // leaves no row selected.
                val noSound = tools.row(itemh, listLayout, itemHeight,
                    cornersTR = 10f,
                    isSelected = state.sound.value == 0,
                    margins = intArrayOf(tools.marginLeft(), 0, tools.marginRight(), 0),
                    text = "  No sound",
                    onSelect = {},
                )

                val engine1 = tools.row(tools.rowId(), listLayout, tools.listPadding(),
                    isSelected = state.sound.value == 1,
                    text = "  Engine sound 1",
                    onSelect = {})
                val engine2 = tools.row(tools.rowId(), listLayout, tools.listPadding(),
                    isSelected = state.sound.value == 2,
                    text = "  Engine sound 2",
                    onSelect = {})
                val engine3 = tools.row(tools.rowId(), listLayout, tools.listPadding(),
                    isSelected = state.sound.value == 3,
                    text = "  Engine sound 3",
                    onSelect = {})

                // Each listener first writes its value, then sets all four rows so that only the
                // clicked one is selected; adding a row means updating every listener.
                noSound.setOnClickListener {
                    state.sound.value = 0
                    tools.setSelected(noSound.id, true)
                    tools.setSelected(engine1.id, false)
                    tools.setSelected(engine2.id, false)
                    tools.setSelected(engine3.id, false)
                    // Sets the flag on the WallpaperSettings class itself, not on the instance
                    // held in state.
                    WallpaperSettings.configured = true
                }
                engine1.setOnClickListener {
                    state.sound.value = 1
                    tools.setSelected(noSound.id, false)
                    tools.setSelected(engine1.id, true)
                    tools.setSelected(engine2.id, false)
                    tools.setSelected(engine3.id, false)
                    WallpaperSettings.configured = true
                }
                engine2.setOnClickListener {
                    state.sound.value = 2
                    tools.setSelected(noSound.id, false)
                    tools.setSelected(engine1.id, false)
                    tools.setSelected(engine2.id, true)
                    tools.setSelected(engine3.id, false)
                    WallpaperSettings.configured = true
                }
                engine3.setOnClickListener {
                    state.sound.value = 3
                    tools.setSelected(noSound.id, false)
                    tools.setSelected(engine1.id, false)
                    tools.setSelected(engine2.id, false)
                    tools.setSelected(engine3.id, true)
                    WallpaperSettings.configured = true
                }
            }

    // Scales a size by the screen height, shrinking it on very tall screens
    private fun scaleDp(value: Float): Float {
        // Up to a height/width ratio of 2.056 the result is value*0.001458333*height, so 20 units
        // on a 1080x1920 screen (ratio 1.78) give 20*2.8 = 56 px. Above that ratio, the result is
        // multiplied by (3.056 - ratio), which is 1 at the boundary, so the two branches meet
        // there; at ratio 2.222 the factor is 0.834.
        return if (screenHeight / screenWidth <= 2.056f) value * 0.001458333f * screenHeight else value * 0.001458333f * screenHeight * (3.056f - (screenHeight / screenWidth))
    }
}
