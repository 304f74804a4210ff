/*
 * Holds the wallpaper's settings and ad directives in a private SharedPreferences file. The typed
 * wrappers read or write a stored value on every access to their value property. A JSON directives
 * string is parsed at construction and again whenever updateStats receives a different string;
 * parseStats fills adInfo and, when the ad targets personal or all users and is not excluded,
 * loadAdImage downloads the picture with Glide. adInfo is enabled only once that picture has been
 * written to picAds.jpg. computeAction combines adInfo, active and the stored click flags to
 * choose the rate, link or default action, and it records the current picture link as oldLinkPic.
 */
package com.sytenia.supercarlivewallpaper

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.util.Locale
import org.json.JSONObject

class WallpaperSettings : ContextWrapper {

    var loaded = false
    var timestamp = 0L
    private val prefs = getSharedPreferences(null as String?, MODE_PRIVATE)
    var step = 0
    var count = 0
    /**
     * Read by computeAction; the rate action is offered only when this is true and rateUsClicked
     * is false.
     */
    var active = false
    var showThis = PrefBoolean(PREF_SHOW_THIS, true)
    var sound = PrefInt(PREF_SOUND, 1)
    /**
     * The locale-based default is computed at construction and used only while nothing is stored
     * under this key.
     */
    var velocityUnit = PrefString(PREF_VELOCITY_UNIT, if (isSpecialRegion()) "mph" else "km/h")
    val ciftFlag = PrefBoolean(PREF_CIFT, false)
    val personalize = PrefInt(PREF_PERSONALIZE)
    val firstMode = MODE_ADS
    val secondMode = 2
    val eeaCitizen = PrefInt(PREF_EEA_CITIZEN)
    val firstAction = 1
    val secondAction = 2
    /**
     * The value " " marks that no directives are stored, or that the last ones failed to parse.
     */
    private val directives = PrefString(PREF_DIRECTIVES, " ")
    val firstTimeInstall = PrefBoolean(PREF_FIRST_TIME_INSTALL, true)
    val rateAction = 1
    val linkAction = 2
    val defaultAction = 3
    val rateUsClicked = PrefBoolean(PREF_RATE_US_CLICKED, false)
    val homeAdsClicked = PrefBoolean(PREF_HOME_ADS_CLICKED, false)
    private val oldLinkPic = PrefString(PREF_OLD_LINK_PIC, "none")
    /**
     * Placeholder until parseStats runs; a linkPic of "none" means no ad.
     */
    val adInfo = StoreAdInfo(" ", enabled = false, linkPic = "none", packageApp = "", width = 0f, height = 0f, exceptPersonal = false, onlyPersonal = false)

    /**
     * Private, so instances come only through the companion provider that receives this
     * constructor.
     */
    private constructor(c: Context) : super(c)

    companion object : AppPrefsProvider<WallpaperSettings, Context>(::WallpaperSettings) {
        var configured = false

        const val MODE_ADS = 1
        const val PREF_SHOW_THIS = "showthis"
        const val PREF_SOUND = "sound"
        const val PREF_VELOCITY_UNIT = "velUnit"
        const val PREF_CIFT = "cift"
        const val PREF_PERSONALIZE = "personalize"
        const val PREF_EEA_CITIZEN = "eeaCitizen"
        const val PREF_DIRECTIVES = "directives"
        const val PREF_FIRST_TIME_INSTALL = "firstTimeInstall"
        const val PREF_RATE_US_CLICKED = "rateUsClicked"
        const val PREF_HOME_ADS_CLICKED = "homeAdsClicked"
        const val PREF_OLD_LINK_PIC = "oldLinkPic"
    }

    inner class StoreAdInfo(var storeName: String, var enabled: Boolean, var linkPic: String,
                            var packageApp: String, var width: Float, var height: Float,
                            var exceptPersonal: Boolean, var onlyPersonal: Boolean)

    /**
     * Reads come straight from the preferences, and apply updates memory at once while writing to
     * disk in the background.
     */
    inner class PrefString(private val name: String, private val defS: String) {
        var value: String
            get() = prefs.getString(name, defS)!!
            set(v) = prefs.edit().putString(name, v).apply()
    }

    // Wrapper to read/write Integer preferences
    inner class PrefInt(private val name: String, private val defaultValue: Int = 0) {
        var value: Int
        // Reads the preference using the inner key, and returns the default value if
        // the preference doesn't exist
            get() = prefs.getInt(name, defaultValue)
        // Writes the preference using the inner key
            set(value) = prefs.edit().putInt(name, value).apply()
    }

    // Wrapper to read/write Boolean preferences
    inner class PrefBoolean(private val name: String, private val defaultValue: Boolean) {
        var value: Boolean
            get() = prefs.getBoolean(name, defaultValue)
            set(value) = prefs.edit().putBoolean(name, value).apply()
    }

    /**
     * Runs after the property initializers above, which are declared earlier, so prefs and adInfo
     * already exist. A parse failure stores " " so the same bad string is not parsed on the next
     * start.
     */
    init {
        if (directives.value != " ") try {
            parseStats(directives.value)
        } catch (e: Exception) {
            directives.value = " "
        }
    }

    private fun loadAdImage() {
        // There is a 4000 ms timeout and no disk or memory cache, so every qualifying parse
        // fetches the image again.
        Glide.with(applicationContext)
            .applyDefaultRequestOptions(RequestOptions().timeout(4000))
            .asBitmap()
            .load(adInfo.linkPic)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    try {
                        // adInfo.enabled turns true only after the JPEG is written; any exception
                        // leaves it false.
                        val fos = openFileOutput("picAds.jpg", MODE_PRIVATE)
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.close()
                        adInfo.enabled = true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    private fun isSpecialRegion(): Boolean {
        return when (Locale.getDefault().country.toUpperCase()) {
            "US", "LR", "MM", "GB" -> true
            else -> false
        }
    }

    private fun parseStats(stats: String) {
        val jsonData = JSONObject(stats)

        // The unifiedInstructions value is itself a JSON string and is parsed a second time; any
        // missing key throws, and both callers catch that.
        val unifiedInstructionsData = JSONObject(jsonData.getString("unifiedInstructions"))

        adInfo.storeName = unifiedInstructionsData.getString("storeName")

        // Reset first, so directives whose linkPic is "none" turn off an earlier ad; packageApp,
        // width and height keep their old values.
        adInfo.enabled = false
        adInfo.linkPic = "none"

        if (unifiedInstructionsData.getString("linkPic") != "none") {
            adInfo.linkPic = unifiedInstructionsData.getString("linkPic")
            adInfo.packageApp = unifiedInstructionsData.getString("package")
            adInfo.width = unifiedInstructionsData.getString("width").toFloat()
            adInfo.height = unifiedInstructionsData.getString("height").toFloat()
            // Both targeting fields are matched as substrings against the R.string.personal text,
            // and only_for also accepts "all".
            adInfo.exceptPersonal = unifiedInstructionsData.getString("except_for").contains(getString(R.string.personal))
            adInfo.onlyPersonal = unifiedInstructionsData.getString("only_for").contains(getString(R.string.personal))
                    || unifiedInstructionsData.getString("only_for").contains("all")

            if (!adInfo.exceptPersonal && adInfo.onlyPersonal)
                loadAdImage()
        }
    }

    // Chooses between the rate prompt, the ad link and the default action
    fun computeAction(): Int {
        // With linkPic "a.jpg" and a stored oldLinkPic of "none", actionIsAd is true; once "a.jpg"
        // is stored, the next call sees actionNoAd instead.
        val actionIsAd = this.adInfo.linkPic != "none" && this.adInfo.linkPic != this.oldLinkPic.value
        val actionNoAd = this.adInfo.linkPic != "none" && this.adInfo.linkPic == this.oldLinkPic.value
        // Saved even while the ad is not yet enabled, so a call made before the download finishes
        // consumes the "new ad" case.
        oldLinkPic.value = this.adInfo.linkPic

        if (!adInfo.enabled) {
            if (this.active && !this.rateUsClicked.value)
                return this.rateAction
            else return this.defaultAction
        }

        // For a new picture, ciftFlag is set and homeAdsClicked is cleared, so repeat calls keep
        // returning linkAction until homeAdsClicked is set.
        if (actionIsAd) {
            ciftFlag.value = true
            homeAdsClicked.value = false
            return this.linkAction
        }

        if (actionNoAd) {
            if (!homeAdsClicked.value)
                // A repeated picture returns linkAction only while homeAdsClicked is false and
                // ciftFlag is true.
                return if (ciftFlag.value) {
                    this.linkAction
                } else {
                    if (this.active && !this.rateUsClicked.value) this.rateAction
                    else this.defaultAction
                }
            if (this.active && !this.rateUsClicked.value) return this.rateAction
            else return this.defaultAction

        }

        // Reached when linkPic is "none".
        return this.defaultAction
    }

    fun updateStats(statsString: String) {
        // An identical string is skipped, so the directives are not parsed again and no image is
        // downloaded again.
        if (statsString != directives.value) {
            directives.value = statsString
            try {
                parseStats(statsString)
            } catch (e: Exception) {
                e.printStackTrace()
                // The stored directives are reset to the " " marker so a bad string is not kept.
                directives.value = " "
            }
        }
    }
}
