/*
 * Adds three LayoutBuilder rows to container, each below the one before. The first two start
 * SoundMenu and UnitChoice. The third gets a Switch laid over its end edge, which reads and writes
 * prefs.showThis.
 */
package com.sytenia.supercarlivewallpaper

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Switch

/**
 * The rows of the settings screen: engine sound, velocity unit, and the touch setting that lets a
 * double tap on the wallpaper open the app.
 */
class SettingsListBuilder {

    fun build(container: RelativeLayout, tools: LayoutBuilder, activity: Activity) {
        val prefs = WallpaperSettings.getInstance(activity.applicationContext)

        tools.row(tools.rowId(), container, tools.listPadding(),
            isSelected = false,
            text = "  Engine sound",
            onSelect = { activity.startActivity(Intent(activity, SoundMenu::class.java)) })
        tools.row(tools.rowId(), container, tools.listPadding(),
            isSelected = false,
            text = "  Velocity unit",
            onSelect = { activity.startActivity(Intent(activity, UnitChoice::class.java)) })
        val touchRow = tools.row(tools.rowId(), container, tools.listPadding(),
            isSelected = false,
            text = "  Double tap opens the app",
            onSelect = {})

        val touchSwitch = Switch(activity)
        touchSwitch.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // Aligning to both the row's top and bottom makes the switch span the row's height at
            // the container's end edge.
            addRule(RelativeLayout.ALIGN_TOP, touchRow.id)
            addRule(RelativeLayout.ALIGN_BOTTOM, touchRow.id)
            addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        // The stored state is set before the listener is attached, so loading it neither writes
        // the setting back nor sets configured.
        touchSwitch.isChecked = prefs.showThis.value
        touchSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.showThis.value = checked
            // The wallpaper reads the setting when it rebuilds its scene.
            WallpaperSettings.configured = true
        }
        touchRow.setOnClickListener { touchSwitch.toggle() }
        container.addView(touchSwitch)
    }
}
