/*
 * Shows a full-screen settings screen: onCreate creates a light-grey root RelativeLayout and then
 * calls buildLayout. buildLayout adds a header whose back action finishes the activity, a scroll
 * view below it, and a container that SettingsListBuilder fills. On a configuration change the ad
 * banner is disposed and every child view is removed, then buildLayout runs again on the same
 * root, so rootLayout must be set before buildLayout runs. The banner is state shared between
 * these methods: it is disposed before each rebuild and on destroy, and its view is attached only
 * from the postBack callback, on the UI thread.
 */
package com.sytenia.supercarlivewallpaper

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.ScrollView

class Settings28 : Activity() {

    /**
     * Set in onCreate and cleared in onDestroy; buildLayout dereferences it with !!, so it has to
     * be non-null whenever buildLayout runs.
     */
    private var rootLayout: RelativeLayout? = null
    /**
     * The banner currently held, or null; any old one is disposed and cleared before it is
     * replaced, so this activity keeps at most one.
     */
    private var adBanner: AdBanner? = null
    private lateinit var prefs: WallpaperSettings
    private lateinit var tools: LayoutBuilder

    /**
     * The activity is not recreated here, so the old views must be removed first; otherwise
     * buildLayout would add a second header and scroll view to the same root.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val layout = rootLayout
        if (layout != null) {
            adBanner?.let {
                it.dispose()
                adBanner = null
            }
            layout.removeAllViews()
        }
        buildLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = WallpaperSettings.getInstance(applicationContext)
        tools = LayoutBuilder(this)

        val mainLayout = RelativeLayout(this)
        run {
            mainLayout.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT
            )
            mainLayout.setBackgroundColor(Color.parseColor("#fafafa"))
            // Stored before buildLayout is called, because buildLayout reaches the root only
            // through this field.
            rootLayout = mainLayout
        }
        setContentView(mainLayout)

        buildLayout()
    }

    /**
     * Disposes the banner before removing views and dropping the root, so the banner does not
     * outlive the layout it was added to.
     */
    override fun onDestroy() {
        val layout = rootLayout
        if (layout != null) {
            adBanner?.let {
                it.dispose()
                adBanner = null
            }
            layout.removeAllViews()
            rootLayout = null
        }

        super.onDestroy()
    }

    private fun buildLayout() {
        val height = resources.displayMetrics.heightPixels
        val width = resources.displayMetrics.widthPixels

        // Called before the sizes and ad config below are read from tools in this build.
        tools.refresh()

        // The header's id anchors the scroll view below it.
        val header = HeaderBuilder(this)
            .buildHeader(rootLayout!!, "Settings")
            {
                finish()
            }


        val scrollView = ScrollView(this).apply {
            isFocusableInTouchMode = true
            // With FOCUS_BEFORE_DESCENDANTS the scroll view is
            // offered focus before any of its children.
            descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
            layoutParams = RelativeLayout.LayoutParams(
                tools.sizePx(),
                tools.sizePx()
            ).apply {
                addRule(RelativeLayout.BELOW, header.id)
            }
        }

        rootLayout?.addView(scrollView)

        // A ScrollView takes a single direct child, so this one layout holds both the settings
        // list and, later, the banner view.
        val adContainerId = RelativeLayout(this)
        run {
            adContainerId.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val adLayoutId = View.generateViewId()
            adContainerId.id = adLayoutId
        }
        scrollView.addView(adContainerId)

        val listBuilder = SettingsListBuilder()
        listBuilder.build(adContainerId, tools, this)

        // Disposes any banner left over from an earlier build before a new one is created.
        adBanner?.let {
            it.dispose()
            adBanner = null
        }
        // Of the three callbacks, only postBack attaches the banner; post and postHigh do nothing
        // here.
        adBanner = AdBanner(
            this,
            false,
            post = {
            },
            postBack = {
                runOnUiThread {
                    // Checks adBanner again at run time, because a rebuild or onDestroy may have
                    // disposed and cleared it before this posted block runs.
                    adBanner?.let {
                        it.load(tools.adConfig())
                        adContainerId.addView(it.view())
                        it.resume()
                    }
                }
            },
            postHigh = {
            }
        )

        prefs.loaded = false
    }
}
