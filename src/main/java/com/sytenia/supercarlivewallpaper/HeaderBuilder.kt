/*
 * Builds a coloured toolbar strip holding a back arrow and a title, appends it to a caller's
 * RelativeLayout and returns it so the caller can anchor other views to its id. Every size goes
 * through scaledSize, which turns a design value into pixels from the screen height, shrunk on
 * very tall screens. Screen dimensions are read once at construction, so an instance keeps the
 * numbers of the orientation it was created in.
 */
package com.sytenia.supercarlivewallpaper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide

class HeaderBuilder(private val context: Context) {

    private val screenHeight: Float = context.resources.displayMetrics.heightPixels.toFloat()
    private val screenWidth: Float = context.resources.displayMetrics.widthPixels.toFloat()
    /**
     * View.setForeground exists only from API 23, which is why the ripple is applied only when
     * this is true and NewApi is suppressed.
     */
    private val isSdkGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @SuppressLint("NewApi")
    fun buildHeader(rl: RelativeLayout, title: String, backClick: () -> Unit): RelativeLayout {
        val rlToolbar = RelativeLayout(context)
        val rlToolbarParam = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            scaledSize(45f).toInt()
        )
        rlToolbarParam.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        rlToolbarParam.addRule(RelativeLayout.CENTER_HORIZONTAL)
        rlToolbar.setBackgroundColor(Color.parseColor("#2d9cb4"))
        rlToolbar.layoutParams = rlToolbarParam
        // Generated ids let rules such as END_OF, and any rules the caller adds, refer to these
        // views.
        rlToolbar.id = View.generateViewId()

        val backArrow = ImageView(context)
        val backArrowParam = RelativeLayout.LayoutParams(
            scaledSize(46.25f).toInt(),
            scaledSize(37f).toInt()
        )
        backArrowParam.leftMargin = scaledSize(3f).toInt()
        backArrowParam.addRule(RelativeLayout.ALIGN_PARENT_START)
        backArrowParam.addRule(RelativeLayout.CENTER_VERTICAL)
        backArrow.layoutParams = backArrowParam
        backArrow.id = View.generateViewId()

        if (isSdkGreater) {
            backArrow.foreground = context.resources.getDrawable(R.drawable.ripple_gray, context.theme)
        }

        // backClick runs from onSafeClick of DebouncedClickListener rather than from a plain
        // OnClickListener.
        backArrow.setOnClickListener(object : DebouncedClickListener() {
            override fun onSafeClick(v: View) {
                backClick()
            }
        })

        // Glide loads the arrow from the app's assets asynchronously into the ImageView.
        Glide.with(context).load("file:///android_asset/drawables/backarrow.png").into(backArrow)

        val headerTitle = TextView(context)
        val headerTitleParam = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        headerTitleParam.addRule(RelativeLayout.END_OF, backArrow.id)
        headerTitleParam.addRule(RelativeLayout.CENTER_VERTICAL)
        headerTitleParam.marginStart = scaledSize(15f).toInt()
        headerTitle.layoutParams = headerTitleParam
        headerTitle.id = View.generateViewId()

        styleTitle(headerTitle, scaledSize(22f), Color.parseColor("#ffffff"), title)

        rlToolbar.addView(backArrow)
        rlToolbar.addView(headerTitle)
        rl.addView(rlToolbar)
        return rlToolbar
    }

    private fun styleTitle(view: TextView, fontSize: Float, color: Int, text: String?) {
        // The size is set in raw pixels because scaledSize already returns pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        view.text = text
        view.isAllCaps = false
        view.setTextColor(color)
        view.gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
        view.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }

    /**
     * Up to a height/width ratio of 2.056 the result is value * 0.001458333 * height; for example,
     * 45 on 1920x1080 (ratio 1.78) gives 126 px. Taller screens multiply by 3.056 - ratio, which
     * equals 1 at 2.056, so the two branches meet. For example, 45 on 2400x1080 (ratio 2.22) gives
     * 157.5 * 0.834 ≈ 131.3 px.
     */
    private fun scaledSize(value: Float): Float {
        return if(screenHeight/screenWidth <= 2.056f)
          value * 0.001458333f * screenHeight
        else
            value * 0.001458333f * screenHeight * (3.056f - (screenHeight/screenWidth))
    }
}
