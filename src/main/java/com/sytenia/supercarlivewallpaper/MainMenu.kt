/*
 * Builds the main menu as an Android view tree and wires its buttons to the wallpaper, store,
 * settings and info screens. The constructor runs buildMenu, which puts contentLayout inside a
 * ScrollView inside rootLayout and adds each item through LayoutBuilder after begin, giving every
 * item a nextId. The host gets the tree either from getRootLayout or through attachAd, whose
 * callbacks place rootLayout into the given parent and may insert the ad view into contentLayout.
 * pauseAd and destroyAd forward to the ad banner, and destroyAd also drops the reference, so later
 * calls do nothing.
 */
package com.sytenia.supercarlivewallpaper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast
import me.drakeet.support.toast.ToastCompat

class MainMenu(private val activity: Activity) : ContextWrapper(activity) {
    private val layoutBuilder = LayoutBuilder(this)
    private val prefs = WallpaperSettings.getInstance(applicationContext)
    /**
     * Outer container handed to the host; in this class its only direct child is the scroll view
     * added in buildMenu.
     */
    private val rootLayout = RelativeLayout(this).apply {
        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        id = View.generateViewId()
    }
    private val contentLayout = RelativeLayout(this).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        id = View.generateViewId()
    }
    private var adBanner: Aveh? = null
    /**
     * Placeholder until buildMenu replaces it with the set-wallpaper button, so getButtonImage
     * returns that button once construction is done.
     */
    private var buttonImage: ImageView = ImageView(this)

    init {
        buildMenu()
    }

    private fun buildMenu() {
        val heightPixels = resources.displayMetrics.heightPixels
        val widthPixels = resources.displayMetrics.widthPixels
        layoutBuilder.begin()

        val scrollView = ScrollView(this).apply {
            this.isFocusableInTouchMode = true
            // Together with focusable-in-touch-mode, the
            // ScrollView takes focus before any of its children.
            this.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
            layoutParams = RelativeLayout.LayoutParams(layoutBuilder.matchParent(), layoutBuilder.matchParent())
        }
        rootLayout.addView(scrollView)
        scrollView.addView(contentLayout)

        // A 45dp full-width strip with an empty click listener; the small icons below take their
        // top margins from its height.
        layoutBuilder.addItem(
            viewId = layoutBuilder.nextId(),
            parent = contentLayout,
            width = ViewGroup.LayoutParams.MATCH_PARENT,
            heightDp = 45f,
            rules = intArrayOf(layoutBuilder.leftMargin(), 0, layoutBuilder.rightMargin(), 0),
            backgroundColor = "#f5f5f5",
            clickListener = {}
        )

        // Tapping the large button marks the wallpaper active, then tries three intents in turn,
        // each reached only when the one before throws ActivityNotFoundException: the live
        // wallpaper change screen preselecting LwLauncher, then the generic live wallpaper
        // chooser, then a vendor-specific wallpaper action. If all three fail, a toast is shown.
        val buttonImageView = layoutBuilder.addItem(
            viewId = layoutBuilder.nextId(),
            parent = contentLayout,
            sizeDp = 170f,
            topMarginDp = 125f,
            rules = intArrayOf(layoutBuilder.leftMargin(), 0, layoutBuilder.rightMargin(), 0),
            drawableFileName = "drawables/set.jpg",
            clickable = true,
            clickListener = {
                prefs.active = true
                val intent = Intent()
                try {
                    intent.action = "android.service.wallpaper.CHANGE_LIVE_WALLPAPER"
                    // The component is built from LwLauncher's package and canonical class name;
                    // if either is null, a toast is shown instead of a launch.
                    val launcherPackage = LwLauncher::class.java.`package`?.name
                    val launcherClass = LwLauncher::class.java.canonicalName
                    if (launcherClass != null && launcherPackage != null) {
                        intent.putExtra(
                            "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
                            ComponentName(launcherPackage, launcherClass)
                        )
                        // Every launch in this listener uses request code 0.
                        activity.startActivityForResult(intent, 0)
                    } else {
                        ToastCompat.makeText(applicationContext, "We are sorry but your device does not support this live wallpaper :( ", Toast.LENGTH_LONG).show()
                    }
                } catch (e: ActivityNotFoundException) {
                    try {
                        activity.startActivityForResult(Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), 0)
                        ToastCompat.makeText(applicationContext, "Choose ${getString(R.string.app_name)} from listOfViews", Toast.LENGTH_LONG).show()
                    } catch (e2: ActivityNotFoundException) {
                        try {
                            val intent = Intent()
                            intent.action = "com.bn.nook.CHANGE_WALLPAPER"
                            activity.startActivityForResult(intent, 0)
                        } catch (e3: ActivityNotFoundException) {
                            ToastCompat.makeText(applicationContext, "We are sorry but your device does not support live wallpapers :( ", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        ) as ImageView
        buttonImage = buttonImageView

        // A top margin of 45 - 29 is 16dp, which puts the centre of the 58dp icon at 45dp, the
        // height of the header strip.
        val moreButtonView = layoutBuilder.addItem(
            viewId = layoutBuilder.nextId(),
            parent = contentLayout,
            sizeDp = 58f,
            topMarginDp = 45 - 29f,
            rules = intArrayOf(layoutBuilder.leftMargin(), 0, layoutBuilder.rightMargin(), 0),
            drawableFileName = "drawables/more.png",
            clickable = true,
            clickListener = {
                val developerId = prefs.adInfo.storeName
                if (developerId == " ") {
                    ToastCompat.makeText(applicationContext, "No internet, try again", Toast.LENGTH_LONG).show()
                } else {
                    try {
                        // Searches the market app by publisher; if no app handles market URIs, the
                        // same publisher page is opened as a web link through openLink.
                        val intent = Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pub:$developerId"))
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        openLink(activity, "https://play.google.com/store/apps/developer?id=$developerId")
                    }
                }
            }
        )

        // The settings and info icons reference moreButtonView.id in their rules, so the more
        // button has to be added first. Each icon opens its activity with FLAG_ACTIVITY_CLEAR_TOP.
        layoutBuilder.addItem(
            viewId = layoutBuilder.nextId(),
            parent = contentLayout,
            sizeDp = 58f,
            topMarginDp = 45 - 29f,
            rightMarginDp = 50f,
            rules = intArrayOf(layoutBuilder.leftMargin(), 0, layoutBuilder.settingsGap(), moreButtonView.id),
            drawableFileName = "drawables/settings.png",
            clickable = true,
            clickListener = {
                val intent = Intent()
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.setClass(applicationContext, Settings28::class.java)
                startActivity(intent)
            }
        )

        layoutBuilder.addItem(
            viewId = layoutBuilder.nextId(),
            parent = contentLayout,
            sizeDp = 58f,
            leftMarginDp = 50f,
            topMarginDp = 45 - 29f,
            rules = intArrayOf(layoutBuilder.leftMargin(), 0, layoutBuilder.infoGap(), moreButtonView.id),
            drawableFileName = "drawables/info_general.png",
            clickable = true,
            clickListener = {
                val intent = Intent()
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.setClass(applicationContext, InfoGeneral::class.java)
                startActivity(intent)
            }
        )

        // The fetch runs on every menu build; registration runs only once, because
        // firstTimeInstall is cleared right after it.
        AppBannerHolder(applicationContext).fetch()

        if (prefs.firstTimeInstall.value) {
            AppBannerHolder(applicationContext).register()
            prefs.firstTimeInstall.value = false
        }
    }

    /**
     * Each of the three callbacks acts only if rootLayout has children. The first two swap
     * rootLayout into mother on the UI thread. The second and third also add the banner view to
     * contentLayout, with viewId set to the set-wallpaper button's id, and resume it; the third
     * does so without runOnUiThread.
     */
    fun attachAd(mother: RelativeLayout) {
        adBanner = Aveh(activity, true, {
            if (rootLayout.childCount > 0) {
                activity.runOnUiThread {
                    mother.removeAllViews()
                    mother.addView(rootLayout)
                }
            }
        }, {
            if (rootLayout.childCount > 0) {
                activity.runOnUiThread {
                    mother.removeAllViews()
                    mother.addView(rootLayout)
                    // adBanner is read inside the callback because it is assigned only after the
                    // Aveh constructor returns; after destroyAd it is null and the ad step is
                    // skipped.
                    adBanner?.let {
                        it.viewId = buttonImage.id
                        contentLayout.addView(it.view)
                        it.resume()
                    }
                }
            }
        }, {
            if (rootLayout.childCount > 0) {
                adBanner?.let {
                    it.viewId = buttonImage.id
                    contentLayout.addView(it.view)
                    it.resume()
                }
            }
        })
    }

    fun getRootLayout() = rootLayout

    fun onWallpaperVisibility(view: Boolean) {

    }

    fun getButtonImage() = buttonImage

    /**
     * Clearing the field also makes any pending callbacks skip the ad view.
     */
    fun destroyAd() {
        adBanner?.destroy()
        adBanner = null
    }

    fun pauseAd() {
        adBanner?.pause()
    }

    /**
     * Starts the link only when some activity resolves it; otherwise the tap does nothing.
     */
    private fun openLink(context: Context, url: String) {
        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }
}
