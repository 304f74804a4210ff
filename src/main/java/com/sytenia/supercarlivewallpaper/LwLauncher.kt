/*
 * Runs a libGDX live wallpaper that draws a car dashboard with gauges and, depending on the engine
 * simulator's state, either a parked car image or a moving road. onCreateApplication hands a
 * WallpaperRenderer to the libGDX backend, which then drives create, render and the touch
 * callbacks; the engine returned by onCreateEngine overrides only notifyPreviewState, to reset the
 * simulator. initScene builds the scene, rebuilding it when the surface size changes or the
 * settings flag it as configured, queues textures and leaves loaded false. renderFrame polls the
 * asset manager until loading finishes, calls layoutScene once and then draws each frame. The
 * shared carMechanics simulator decides, through its launch-ready flag, phase and smoothed values,
 * what is drawn and which touches are forwarded.
 */
package com.sytenia.supercarlivewallpaper

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch

class LwLauncher : AndroidLiveWallpaperService() {
    /**
     * Set from applicationContext in onCreateApplication before the renderer is handed over;
     * create and initScene read it.
     */
    private lateinit var context: Context
    /**
     * Shared by the renderer and LauncherEngine but created only in initScene, which is why both
     * initScene and notifyPreviewState check isInitialized before calling reset.
     */
    private lateinit var carMechanics: EngineSimulator

    inner class WallpaperRenderer : ApplicationAdapter(), InputProcessor {
        /**
         * Base size unit for the dashboard, car sprite, gauges and simulator, derived from
         * diagonal in initScene and then capped to fit the screen.
         */
        private var carSize = 0f
        private var roadSize = 0f

        /**
         * Centre point shared by the dashboard sprite, every gauge and the simulator: the
         * horizontal middle, at 70% of the height in portrait or 75% in landscape.
         */
        private var centerX = 0f
        private var centerY = 0f
        /**
         * Bottom-left corners for the two headlight draws on the parked car, computed in
         * layoutScene once carSprite and headlight exist.
         */
        private var lightX1 = 0f
        private var lightY1 = 0f
        private var lightX2 = 0f
        private var lightY2 = 0f
        /**
         * Created in create before the first initScene call, because initScene calls setStartTime
         * on it.
         */
        private lateinit var touchTracker: TouchTracker
        private var screenHeight = 0
        private var screenWidth = 0
        private var landscape = false

        // Square root of the screen area
        private var diagonal = 0f

        private lateinit var spriteBatch: SpriteBatch
        private lateinit var loadingSprite: Sprite
        private lateinit var dashBack: Sprite
        private lateinit var carSprite: Sprite
        private lateinit var fadeSprite: Sprite
        private lateinit var headlight: Sprite

        private lateinit var leftGauge: NetworkGauge
        private lateinit var centerGauge: SpeedGauge
        private lateinit var rightGauge: FuelGauge
        private lateinit var smallRightGauge: DashboardWidget
        /**
         * Copied from prefs.showThis on each initScene; while false, touchDown never forwards to
         * touchTracker.
         */
        private var touchEnabled = false

        private lateinit var camera: PerspectiveCamera
        /**
         * False until assetManager.update reports every queued texture done; it gates both the
         * draw path in renderFrame and touch handling in touchDown.
         */
        private var loaded = false
        private lateinit var assetManager: AssetManager
        private lateinit var fontTexture: Texture
        private lateinit var prefs: WallpaperSettings
        /**
         * isInteractive needs this API level; older devices fall back to isScreenOn in render.
         */
        private var kitKatOrNewer = false
        private var paused = false
        private var powerManager: PowerManager? = null
        private lateinit var road: CarRenderer
        private lateinit var readDevice: SystemMonitor
        private lateinit var accelerometer: TiltSensor
        /**
         * Uptime of the previous loaded frame; a gap of more than 2000 ms before the next one
         * makes renderFrame reset an active drive.
         */
        private var lastUpdateTime = 0L

        /**
         * Disposes all the components and sprites
         */
        private fun disposeAssets() {
            // The guard skips the first initScene call, when nothing exists yet; every field
            // disposed below is created in the same initScene pass as assetManager, so they are
            // initialised whenever it is.
            if (this::assetManager.isInitialized) {
                assetManager.dispose()
                spriteBatch.dispose()
                leftGauge.dispose()
                rightGauge.dispose()
                smallRightGauge.dispose()
                centerGauge.dispose()
                fontTexture.dispose()
                // Sends renderFrame back to its loading branch until the new asset manager
                // finishes.
                loaded = false
            }
        }

        /**
         * An interruption is printed and otherwise ignored, so the call just returns early.
         */
        private fun sleep(l: Long) {
            try {
                Thread.sleep(l)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        /**
         * Runs once per asset manager, right after update reports all queued textures loaded,
         * because createSprite reads textures with get and expects them ready.
         */
        private fun layoutScene() {
            road.layoutScene()

            /*
               * Generate all the graphical representations
               */
            dashBack =
                createSprite("dashboard/dashboard.png", centerX, centerY, carSize * 2.6343f, carSize)
            // Landscape uses a shorter car (2.0 x 0.784 of carSize) at 25% of the height; portrait
            // uses the dashboard's 2.6343 width ratio at 30% of the height.
            carSprite =
                if (landscape) createSprite(
                    "cars/carfixed.jpg",
                    screenWidth * 0.5f,
                    screenHeight * 0.25f,
                    carSize * 2.0f,
                    carSize * 0.784f
                ) else createSprite(
                    "cars/carfixed.jpg",
                    screenWidth * 0.5f,
                    screenHeight * 0.3f,
                    carSize * 2.6343f,
                    carSize * 1.0326456f
                )
            // Created as a 1x1 sprite; renderFrame scales it by the screen height and sets its
            // alpha each frame during the early phases.
            fadeSprite = createSprite(
                "dashboard/pika.jpg",
                screenWidth * 0.5f,
                screenHeight * 0.5f,
                1.0f,
                1.0f
            )
            headlight = createSprite("cars/light.png", 0f, 0f, roadSize * 0.9f, roadSize * 0.9f)
            headlight.setOriginCenter()
            headlight.setScale(1f)

            //Lights positions on the car
            lightX1 = carSprite.x + carSprite.width * 0.220f - headlight.width * 0.5f
            lightY1 = carSprite.y + carSprite.height * 0.64f - headlight.height * 0.5f
            lightX2 = carSprite.x + carSprite.width * 0.750f - headlight.width * 0.5f
            lightY2 = carSprite.y + carSprite.height * 0.64f - headlight.height * 0.5f

            // Gauge graphics and sounds are built only here, after the asset manager has loaded
            // what initScene queued.
            leftGauge.createToroid()
            rightGauge.createSprites()
            smallRightGauge.load()
            centerGauge.createToroid()
            //Sounds from assets
            carMechanics.loadSounds()
        }

        /**
         * Only queues the load; the texture becomes usable once a later assetManager.update call
         * in renderFrame returns true. Linear min and mag filters smooth the scaling.
         */
        private fun queueTexture(s: String) {
            val params = TextureLoader.TextureParameter()
            params.minFilter =
                Texture.TextureFilter.Linear
            params.magFilter =
                Texture.TextureFilter.Linear
            assetManager.load(
                s,
                Texture::class.java,
                params
            )
        }

        /**
         * Unlike queueTexture, this blocks in finishLoading, which also completes anything already
         * queued; initScene calls it before queuing the other textures, so only the splash loads
         * synchronously. The sprite is centred on (x, y), as in createSprite.
         */
        private fun loadSprite(s: String, x: Float, y: Float, width: Float, height: Float): Sprite {
            val params = TextureLoader.TextureParameter()
            params.minFilter =
                Texture.TextureFilter.Linear
            params.magFilter =
                Texture.TextureFilter.Linear
            assetManager.load(
                s,
                Texture::class.java,
                params
            )
            assetManager.finishLoading()
            val sprite = Sprite(assetManager.get(s, Texture::class.java))
            sprite.setBounds(
                x - (width * 0.5f),
                y - (0.5f * height), width, height
            )
            return sprite
        }

        /**
         * Expects the texture to be loaded already, so it is only called from layoutScene after
         * loading completes. The sprite is centred on (x, y) with size width x height. Example: centre
         * 540 with width 200 gives a left edge of 440.
         */
        private fun createSprite(s: String, x: Float, y: Float, width: Float, height: Float): Sprite {
            val sprite = Sprite(assetManager.get(s, Texture::class.java))
            sprite.setBounds(
                x - (width * 0.5f),
                y - (0.5f * height), width, height
            )
            return sprite
        }

        /**
         * Returns early while the surface has no height; renderFrame's size check then calls it
         * again once a height appears, because screenHeight is still 0.
         */
        private fun initScene() {
            if (Gdx.graphics.getHeight() == 0) return
            // An in-progress drive is reset before the simulator is replaced further down.
            if (this@LwLauncher::carMechanics.isInitialized && !carMechanics.isLaunchReady) carMechanics.reset()
            // Old textures, batch and gauges are released before replacements are made on a fresh
            // AssetManager.
            disposeAssets()
            screenHeight = Gdx.graphics.getHeight()
            screenWidth = Gdx.graphics.getWidth()
            assetManager = AssetManager()
            prefs = WallpaperSettings.getInstance(context)
            kitKatOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
            powerManager = context
                .getSystemService(Context.POWER_SERVICE) as PowerManager
            spriteBatch = SpriteBatch()
            touchEnabled = prefs.showThis.value
            readDevice = SystemMonitor(context)
            accelerometer = TiltSensor.getInstance(context)

            /*
               * Define orientation
               */
            landscape = screenWidth >= screenHeight

            // Example: 1080 x 2340 gives area 2,527,200 and diagonal about 1589.7, so the splash
            // below is about 397.4 wide and 40% of that, about 159.0, tall.
            val area = screenWidth * screenHeight
            diagonal = Math.sqrt(area.toFloat().toDouble()).toFloat()
            // Load the loading splash
            loadingSprite = loadSprite(
                "drawables/loading.png",
                screenWidth * 0.5f,
                screenHeight * 0.5f,
                diagonal * 0.25f,
                diagonal * 0.25f * (100f / 250f)
            )
            /*
               * Queue assets to be loaded
               */
            queueTexture("dashboard/dashboard.png")
            queueTexture("cars/carfixed.jpg")
            queueTexture("dashboard/pika.jpg")
            queueTexture("cars/light.png")

            //Road object generation
            roadSize = screenHeight * 0.410f
            // roadSize is 41% of the height, e.g. 959.4 for 2340; layoutScene also sizes the
            // headlight sprite at 90% of it.
            road = CarRenderer(
                assetManager,
                roadSize
            )

            //Car dimensions
            carSize = diagonal * (
                    if (landscape) 0.30f
                    else 0.27f)
            // Only the first matching cap applies. Portrait 1080 x 2340: 0.27 * 1589.7 ≈ 429.2,
            // and 429.2 * 2.6343 ≈ 1130.7 exceeds 1047.6 (97% of the width), so carSize becomes
            // 1047.6 / 2.6343 ≈ 397.7. Landscape 2340 x 1080: 0.30 * 1589.7 ≈ 476.9, capped at
            // 0.35 * 1080 = 378.
            if (!landscape && carSize * 2.6343f > screenWidth * 0.97f) {
                carSize = screenWidth * 0.97f / 2.6343f
            } else if (!landscape && carSize > screenHeight * 0.2f) {
                carSize = screenHeight * 0.2f
            } else if (landscape && carSize > screenHeight * 0.35f) {
                carSize = screenHeight * 0.35f
            }
            centerX = screenWidth * 0.5f
            centerY =
                screenHeight * (if (landscape) 0.750f else 0.7f)

            /*
               * Common number font file
               */
            fontTexture = Texture(
                Gdx.files.internal("dashboard/font.png"), true
            )
            /*
             * Create the classes that represent the dash instruments
             */
            leftGauge = NetworkGauge(assetManager, carSize, centerX, centerY, fontTexture)
            // The unit is read only here, so a changed setting shows after the next initScene.
            val velocityUnit: String = prefs.velocityUnit.value
            centerGauge = SpeedGauge(
                assetManager, carSize, centerX, centerY,
                fontTexture, velocityUnit
            )
            rightGauge = FuelGauge(assetManager, carSize, centerX, centerY, fontTexture)
            smallRightGauge = DashboardWidget(assetManager, carSize, centerX, centerY, fontTexture)

            // The sound setting is likewise fixed at construction until the next initScene.
            carMechanics = EngineSimulator(
                assetManager,
                centerX,
                centerY,
                carSize,
                prefs.sound.value,
            )
            // With a 90° vertical field of view and the eye height/2 above the screen centre, the
            // z = 0 plane spans exactly the screen height (2 * h/2 * tan 45°), so pixel-coordinate
            // sprites map one to one; near 0.11h and far 0.51h bracket that plane at distance
            // 0.5h.
            camera = PerspectiveCamera(
                90f,
                screenWidth.toFloat(),
                screenHeight.toFloat()
            )
            camera.position.set(
                screenWidth * 0.5f,
                screenHeight * 0.5f,
                screenHeight * 0.5f
            )
            camera.near = screenHeight * 0.11f
            camera.far = screenHeight * 0.51f
            camera.lookAt(screenWidth * 0.5f, screenHeight * 0.5f, 0f)
            camera.update()
            // Puts the tracker's start time one second past now.
            touchTracker.setStartTime(
                SystemClock.uptimeMillis() + 1000
            )
            prefs.timestamp = SystemClock.uptimeMillis()
            // Force GC to flush memory
            System.gc()
        }

        /**
         * Called from render only while the device is interactive. A rebuild happens when the
         * settings set the configured flag or the surface size differs from the last initScene;
         * clearing the flag afterwards makes it fire once.
         */
        private fun renderFrame() {
            paused = false
            if (WallpaperSettings.configured) {
                initScene()
                WallpaperSettings.configured = false
            }
            // This also catches the first usable frame: after an early return from initScene
            // screenHeight is 0, so any real height triggers setup.
            if (screenHeight != Gdx.graphics.getHeight()) {
                initScene()
            } else if (screenWidth != Gdx.graphics.getWidth()) {
                initScene()
            }

            Gdx.gl.glViewport(0, 0, screenWidth, screenHeight)
            Gdx.gl.glClearColor(0.035f, 0f, 0.003f, 1f)
            // Clear the color and depth buffers
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
            // initScene skips its setup while the surface has no height, so nothing is built yet.
            if (screenHeight == 0) return
            /*
                * Check if assets are loaded and then initialize all the components
                */if (loaded) {
                // A gap of more than two seconds, such as during pauseRendering, resets an active
                // drive before drawing resumes.
                if (SystemClock.uptimeMillis() > lastUpdateTime + 2000 && !carMechanics
                        .isLaunchReady
                ) carMechanics.reset()
                lastUpdateTime = SystemClock.uptimeMillis()
                camera.update()
                spriteBatch.setProjectionMatrix(camera.combined)
                readDevice.refresh()
                spriteBatch.begin()
                dashBack.draw(spriteBatch)
                leftGauge.draw(spriteBatch)
                centerGauge.draw(spriteBatch)
                rightGauge.draw(spriteBatch)
                smallRightGauge.draw(spriteBatch)
                carMechanics.draw(spriteBatch, carMechanics.isLaunchReady)
                // While driving (not launch-ready) the gauges follow the simulator and the road
                // animates; otherwise the fixed car image is shown.
                if (!carMechanics.isLaunchReady) {

                    /*
                       * Gauges values take
                       */
                    leftGauge.setLevel(carMechanics.smoothThrottle)
                    centerGauge.setSpeed(carMechanics.smoothLoad)
                    if (carMechanics.isAutoGear) {
                        leftGauge.drawRpmLabel(spriteBatch, "D")
                    } else {
                        // Gear 0 shows as N and other gears by number; automatic mode always shows
                        // D.
                        val current_gear: String =
                            if (carMechanics.gear == 0) "N" else carMechanics.gear
                                .toString()
                        leftGauge.drawRpmLabel(spriteBatch, current_gear)
                    }

                    /*
                       * Update the accelerometer
                       */
                    accelerometer.update(carMechanics.smoothLoad)

                    /*
                       * Draw the moving road
                       */road.render(
                        spriteBatch, carMechanics.smoothLoad, accelerometer.getOffset(),
                        carMechanics.brake.isActive(), headlight, carMechanics.isLightOn
                    )
                } else {
                    // Render fixed car texture
                    carSprite.draw(spriteBatch)
                    // The one headlight sprite is drawn twice, once at each light position.
                    if (carMechanics.isLightOn) {
                        headlight.setPosition(lightX1, lightY1)
                        headlight.draw(spriteBatch)
                        headlight.setPosition(lightX2, lightY2)
                        headlight.draw(spriteBatch)
                    }

                    /*
                       * Silent accelerometer
                       */
                    accelerometer.unregister()
                }
                // isSoundPending works as a one-shot flag: this block switches the gauge displays
                // and then clears it, so it runs on one frame per request.
                if (carMechanics.isSoundPending) {
                    if (carMechanics.isClutchHeld) {
                        leftGauge.showRpm()
                        centerGauge.applyVelocityUnit()
                    } else {
                        headlight.setScale(1f)
                        centerGauge.showDefault()
                        leftGauge.showDefault()
                    }
                    carMechanics.isSoundPending = false
                }
                // During phases below 2, the 1x1 fade sprite is scaled by the screen height and
                // drawn with the simulator's fadeProgress as alpha, over everything drawn before
                // it.
                if (carMechanics.phase < 2) {
                    fadeSprite.setScale(screenHeight.toFloat())
                    fadeSprite.setAlpha(carMechanics.fadeProgress)
                    fadeSprite.draw(spriteBatch)
                }
                spriteBatch.end()
                if (carMechanics.isLaunchReady) {
                    // When parked, past phase 1 and with the smoothed network value under 0.05,
                    // each frame sleeps 70 ms, which lowers the frame rate in that state.
                    if (carMechanics.phase > 1 && SystemMonitor.smoothedNet < 0.05f) {
                        sleep(70)
                    }
                }
            } else {
                // check if all assets are loaded, then lay out the scene
                if (assetManager.update()) {
                    // update advances loading on each call and returns true once every queued
                    // texture is done; layoutScene then builds the sprites, and lastUpdateTime is
                    // set so the next frame sees no two-second gap. The splash still draws on this
                    // frame.
                    loaded = true
                    layoutScene()
                    lastUpdateTime = SystemClock.uptimeMillis()
                }
                spriteBatch.begin()
                loadingSprite.draw(spriteBatch)
                spriteBatch.end()
            }
        }

        /**
         * Waits 150 ms so render does not spin while the screen is off or non-interactive.
         */
        private fun pauseRendering() {
            paused = true
            try {
                Thread.sleep(150)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        /*
       * (non-Javadoc)
       *
       * @see com.badlogic.gdx.ApplicationListener#create()
       */
        override fun create() {
            super.create()
            // The renderer receives touch input as its own InputProcessor.
            Gdx.input.setInputProcessor(this)
            /*
           * Defining the touch object
           */touchTracker = TouchTracker(
                context
            )
            // initScene may return early at zero height; renderFrame retries it.
            initScene()
        }

        /*
           * (non-Javadoc)
           *
           * @see com.badlogic.gdx.ApplicationListener#render()
           */
        override fun render() {
            // If we are on a non-interactive state don't proceed with the rendering
            paused = if (powerManager == null) false else if (kitKatOrNewer) !powerManager!!.isInteractive() else !powerManager!!.isScreenOn()
            // paused comes from the power manager: isInteractive from API 20, isScreenOn before
            // that. powerManager is null until initScene first runs fully, so those frames render
            // and let renderFrame call initScene.
            if (paused) pauseRendering() else renderFrame()
        }

        /*
           * (non-Javadoc)
           *
           * @see com.badlogic.gdx.ApplicationListener#dispose()
           */
        override fun dispose() {
            // Releases the same resources as a rebuild does.
            disposeAssets()
        }


        /*
       * (non-Javadoc)
       *
       * @see
       * com.badlogic.gdx.InputProcessor#touchDown(int, int, int, int)
       */
        override fun touchDown(
            x: Int, y: Int,
            pointer: Int, button: Int
        ): Boolean {
            // Touches reach touchTracker only when assets are loaded, the simulator's onTouch
            // returns false, touch is enabled in the settings and the car is launch-ready. Every
            // path returns false, so the event is never marked handled.
            if (loaded && !carMechanics.onTouch(x, y)) {
                if (touchEnabled) {
                    if (carMechanics.isLaunchReady) {
                        touchTracker.onTouchDown(
                            x, y,
                            pointer
                        )
                    }
                    return false
                }
            }
            return false
        }

        /*
          * (non-Javadoc)
          *
          * @see
          * com.badlogic.gdx.InputProcessor#touchUp(int, int, int, int)
          */
        override fun touchUp(x: Int, y: Int, pointer: Int, button: Int): Boolean {
            // Stores the lift position in the tracker's release array and releases the brake on
            // every touch up, whether or not loaded or touchEnabled is set.
            touchTracker.getReleasePoint(
            )[0] = x
            touchTracker.getReleasePoint(
            )[1] = y
            carMechanics.releaseBrake()
            return false
        }

        override fun keyTyped(character: Char): Boolean {
            return false
        }

        /*
           * (non-Javadoc)
           *
           * @see com.badlogic.gdx.ApplicationListener#resume()
           */
        override fun resume() {}

        /*
           * (non-Javadoc)
           *
           * @see com.badlogic.gdx.ApplicationListener#pause()
           */
        override fun pause() {}

        override fun keyDown(keycode: Int): Boolean {
            return false
        }

        override fun keyUp(keycode: Int): Boolean {
            return false
        }

        override fun mouseMoved(x: Int, y: Int): Boolean {
            return false
        }

        /*
       * (non-Javadoc)
       * @see com.badlogic.gdx.ApplicationListener#resize(int, int)
       */
        override fun resize(width: Int, height: Int) {
        }

        /*
        * (non-Javadoc)
       *
       * @see
       * com.badlogic.gdx.InputProcessor#touchDragged(int, int, int)
       */
        override fun touchDragged(x: Int, y: Int, pointer: Int): Boolean {
            return false
        }

        override fun scrolled(amountX: Float, amountY: Float): Boolean {
            // Scroll events are reported as handled, unlike every other input callback here, which
            // returns false.
            return true
        }
    }

    inner class LauncherEngine : AndroidLiveWallpaperService.AndroidWallpaperEngine() {
        /**
         * An in-progress drive (not launch-ready) is reset on a preview-state change; the guard
         * covers the time before initScene has created the simulator.
         */
        override fun notifyPreviewState() {
            super.notifyPreviewState()
            if (this@LwLauncher::carMechanics.isInitialized && !carMechanics.isLaunchReady) {
                carMechanics.reset()
            }
        }
    }

    override fun onCreateApplication() {
        super.onCreateApplication()
        // The backend's compass and accelerometer are switched off, and wallpaper touch events are
        // turned on so touchDown and touchUp fire.
        val launcherConfig = AndroidApplicationConfiguration()
        launcherConfig.useCompass = false
        launcherConfig.useAccelerometer = false
        launcherConfig.getTouchEventsForLiveWallpaper = true
        context = applicationContext
        val renderer = WallpaperRenderer()
        initialize(renderer, launcherConfig)
    }

    override fun onCreateEngine(): WallpaperService.Engine {
        return LauncherEngine()
    }
}
