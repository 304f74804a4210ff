/*
 * Creates menu items and list rows as RelativeLayout children without XML. Every dp value passes
 * through scaledSize, which derives pixels from the screen height. row keeps a per-parent map and
 * a per-id map, so each new row is chained below the last one and setSelected can recolour a row
 * later by id. The small getters hand out ids, layout constants and scaled sizes that callers feed
 * back into addItem and row. refresh must run before rebuilding into cleared parents, or new rows
 * are anchored to views that are gone.
 */
package com.sytenia.supercarlivewallpaper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide

/**
 * Builds the menu and list views in code. Sizes given in dp are scaled by the screen height the
 * same way HeaderBuilder scales the header, so items line up with it.
 */
class LayoutBuilder(private val context: Context) {

    /**
     * Both screen sizes are read once, at construction, so a builder made before a rotation keeps
     * the old ones.
     */
    private val screenHeight: Float = context.resources.displayMetrics.heightPixels.toFloat()
    private val screenWidth: Float = context.resources.displayMetrics.widthPixels.toFloat()
    // The last row added to each list, so the next row goes below it.
    private val lastRow = HashMap<ViewGroup, Int>()
    private val rows = HashMap<Int, TextView>()

    fun begin() = refresh()

    // Forgets the rows of an earlier build, whose views have been removed.
    fun refresh() {
        lastRow.clear()
        rows.clear()
    }

    fun nextId(): Int = View.generateViewId()

    /**
     * nextId and rowId draw from the same View.generateViewId sequence, so their ids do not
     * collide with each other.
     */
    fun rowId(): Int = View.generateViewId()

    fun matchParent(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    /**
     * Returns MATCH_PARENT, the same value as matchParent.
     */
    fun sizePx(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    // The rule verbs every menu item uses: top of the parent, centred across it.
    fun leftMargin(): Int = RelativeLayout.ALIGN_PARENT_TOP

    fun rightMargin(): Int = RelativeLayout.CENTER_HORIZONTAL

    // Settings sits to the left of its anchor and info to the right.
    fun settingsGap(): Int = RelativeLayout.LEFT_OF

    fun infoGap(): Int = RelativeLayout.RIGHT_OF

    // Height of one list row
    fun listPadding(): Int = scaledSize(45f).toInt()

    fun marginLeft(): Int = scaledSize(10f).toInt()

    fun marginRight(): Int = scaledSize(10f).toInt()

    // The banner width in dp that AdBanner.load asks for: the whole screen width.
    fun adConfig(): Int = (screenWidth / context.resources.displayMetrics.density).toInt()

    /**
     * Adds one item to parent. sizeDp makes a square, otherwise width (px, or MATCH_PARENT) and
     * heightDp apply. rules holds (verb, anchor) pairs; anchor 0 sets the verb on its own. With a
     * drawable the item is an ImageView showing that asset image.
     */
    fun addItem(
        viewId: Int,
        parent: ViewGroup,
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        heightDp: Float = 0f,
        sizeDp: Float = 0f,
        topMarginDp: Float = 0f,
        leftMarginDp: Float = 0f,
        rightMarginDp: Float = 0f,
        rules: IntArray = IntArray(0),
        backgroundColor: String? = null,
        drawableFileName: String? = null,
        clickable: Boolean = false,
        clickListener: () -> Unit
    ): View {
        val view = if (drawableFileName != null) ImageView(context) else View(context)
        // sizeDp takes precedence over width and heightDp when it is above zero. Without it and
        // with heightDp left at 0, the item is zero pixels tall.
        val params = if (sizeDp > 0f) {
            RelativeLayout.LayoutParams(scaledSize(sizeDp).toInt(), scaledSize(sizeDp).toInt())
        } else {
            RelativeLayout.LayoutParams(width, scaledSize(heightDp).toInt())
        }
        params.topMargin = scaledSize(topMarginDp).toInt()
        params.leftMargin = scaledSize(leftMarginDp).toInt()
        params.rightMargin = scaledSize(rightMarginDp).toInt()
        // Entries are read two at a time, and a trailing odd entry is skipped. For example
        // {ALIGN_PARENT_TOP, 0, LEFT_OF, 5} adds ALIGN_PARENT_TOP on its own and LEFT_OF anchored
        // to view 5.
        for (i in 0 until rules.size - 1 step 2) {
            if (rules[i + 1] == 0) params.addRule(rules[i]) else params.addRule(rules[i], rules[i + 1])
        }
        view.layoutParams = params
        view.id = viewId
        if (backgroundColor != null) view.setBackgroundColor(Color.parseColor(backgroundColor))
        if (view is ImageView) {
            Glide.with(context).load("file:///android_asset/$drawableFileName").into(view)
        }
        if (clickable) view.setOnClickListener { clickListener() }
        parent.addView(view)
        return view
    }

    /**
     * Adds a list row below the previous row of parent. margins are left, top, right and bottom in
     * px; cornersTR rounds the top-right corner.
     */
    fun row(
        id: Int,
        parent: ViewGroup,
        height: Int,
        cornersTR: Float = 0f,
        isSelected: Boolean,
        margins: IntArray? = null,
        text: String,
        onSelect: () -> Unit
    ): View {
        val row = TextView(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        // The first row of a parent has no BELOW rule and sits at the parent's top. Each later row
        // is anchored under the previous row's id.
        lastRow[parent]?.let { params.addRule(RelativeLayout.BELOW, it) }
        if (margins != null) params.setMargins(margins[0], margins[1], margins[2], margins[3])
        row.layoutParams = params
        row.id = id
        row.text = text
        row.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(17f))
        row.background = GradientDrawable().apply {
            // Radii go top-left, top-right, bottom-right, bottom-left, two values each.
            cornerRadii = floatArrayOf(0f, 0f, cornersTR, cornersTR, 0f, 0f, 0f, 0f, 0f, 0f)
        }
        row.setOnClickListener { onSelect() }
        rows[id] = row
        lastRow[parent] = id
        setSelected(id, isSelected)
        parent.addView(row)
        return row
    }

    // A selected row is drawn in the header colour with white text.
    fun setSelected(id: Int, selected: Boolean) {
        // An id not added through row since the last refresh is ignored.
        val row = rows[id] ?: return
        row.isSelected = selected
        (row.background as GradientDrawable).setColor(Color.parseColor(if (selected) "#2d9cb4" else "#f5f5f5"))
        row.setTextColor(Color.parseColor(if (selected) "#ffffff" else "#333333"))
    }

    private fun scaledSize(value: Float): Float {
        // Up to a height-to-width ratio of 2.056, the size is value × 0.001458333 × height, so 10
        // on a 1920-tall screen is 28 px. Taller screens are also multiplied by 3.056 minus the
        // ratio. That factor is exactly 1 at 2.056, so the two branches meet, and it shrinks sizes
        // as the screen gets taller.
        return if (screenHeight / screenWidth <= 2.056f)
            value * 0.001458333f * screenHeight
        else
            value * 0.001458333f * screenHeight * (3.056f - (screenHeight / screenWidth))
    }
}
