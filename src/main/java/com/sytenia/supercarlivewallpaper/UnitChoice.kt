/*
 * Shows a dialog-sized panel for choosing the velocity unit, built the same way as the engine
 * sound panel but with two rows whose values are the strings "km/h" and "mph". The panel is sized
 * from the screen metrics through scaleDp, and the list sits below the header. Clicking a row
 * writes the unit string to the shared settings, selects that row, deselects the other, and sets
 * the class-level configured flag.
 */
package com.sytenia.supercarlivewallpaper

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

class UnitChoice : Activity() {
            /**
             * Read by scaleDp, so both are set before the first scaleDp call below.
             */
            private var screenWidth = 0.0f
            private var screenHeight = 0.0f
            private lateinit var appState: WallpaperSettings
            private lateinit var helper: LayoutBuilder
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)

                setContentView(R.layout.unitchoice)

                screenHeight = resources.displayMetrics.heightPixels.toFloat()
                screenWidth = resources.displayMetrics.widthPixels.toFloat()
                appState = WallpaperSettings.getInstance(applicationContext)
                helper = LayoutBuilder(this)

                val mainLayout = findViewById<View>(R.id.unitChoice) as RelativeLayout
                run {
                    val lp = mainLayout.layoutParams
                    // On a 1080x1920 portrait screen this gives 205*2.8 = 574 px of height and 939
                    // px of width; in landscape at 2400x1080 the width is 575*1.575 ≈ 905 px.
                    lp.height = scaleDp(205f).toInt()
                    lp.width = (if (screenWidth > screenHeight) scaleDp(575f) else screenWidth * 0.87f).toInt()
                    mainLayout.layoutParams = lp
                }

                val header = HeaderBuilder(this)
                    .buildHeader(mainLayout, "Velocity unit")
                    {
                        finish()
                    }

                val listLayout = RelativeLayout(this)
                run {
                    listLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                        addRule(RelativeLayout.BELOW, header.id)
                        topMargin = scaleDp(20f).toInt()
                    }
                    listLayout.id = View.generateViewId()
                }

                mainLayout.addView(listLayout)

                // The starting selection is an exact string comparison, so any stored unit other
                // than these two strings leaves neither row selected.
                val kmh = helper.row(helper.rowId(), listLayout, helper.listPadding(),
                    cornersTR = 10f,
                    isSelected = appState.velocityUnit.value == "km/h",
                    margins = intArrayOf(helper.marginLeft(), 0, helper.marginRight(), 0),
                    text = "  km/h",
                    onSelect = {})
                val mph = helper.row(helper.rowId(), listLayout, helper.listPadding(),
                    isSelected = appState.velocityUnit.value == "mph",
                    text = "  mph",
                    onSelect = {})
                // Sets both rows explicitly after writing the unit, so exactly one row stays
                // selected whichever row was selected before.
                kmh.setOnClickListener {
                    appState.velocityUnit.value = "km/h"
                    helper.setSelected(kmh.id, true)
                    helper.setSelected(mph.id, false)
                    // This flag lives on the WallpaperSettings class, not on the appState
                    // instance.
                    WallpaperSettings.configured = true
                }
                mph.setOnClickListener {
                    appState.velocityUnit.value = "mph"
                    helper.setSelected(kmh.id, false)
                    helper.setSelected(mph.id, true)
                    WallpaperSettings.configured = true
                }
            }

    // Scales a size by the screen height, shrinking it on very tall screens
    private fun scaleDp(value: Float): Float {
        // The formula is identical to the one in the sound panel; at a ratio of exactly 2.056 the
        // factor (3.056 - 2.056) is 1, so both branches give the same result.
        return if (screenHeight / screenWidth <= 2.056f) value * 0.001458333f * screenHeight else value * 0.001458333f * screenHeight * (3.056f - (screenHeight / screenWidth))
    }
}
