/*
 * Draws one frame of a driving scene with libGDX: a road that scrolls along the depth axis, a car
 * that slides sideways and scales with input, brake smoke behind it and optional light sprites.
 * Construction only queues the four textures on the shared AssetManager, so layoutScene must run
 * after that manager has finished loading, because it fetches the textures with get. render must
 * follow layoutScene, since it uses the sprites and offsets that layoutScene sets. After the two
 * road draws, render resets the batch transform to identity, so the smoke, car and lights are
 * placed in plain screen coordinates.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Matrix4

class CarRenderer(private val am: AssetManager, private val size: Float) {
    /**
     * Filled by layoutScene; with roadAngle 90 it comes out near (0, size), which puts the second
     * road copy one road length further along the depth axis.
     */
    private val roadOffset = FloatArray(2)
    private val screenWidth = Gdx.graphics.getWidth()
    private val screenHeight = Gdx.graphics.getHeight()
    private val roadAngle = 90f
    private var centerX = screenWidth * 0.5f
    private var centerY = screenHeight * 0.44f
    private var carX = 0f
    private var carY = 0f
    private var lightYOffset = 0f
    private var lightRightOffset = 0f
    private var lightLeftOffset = 0f
    private var rotMatrix = Matrix4()
    /**
     * Sideways travel limit on either side of the car's centred position; with size 1000 the car
     * may shift at most 242 units.
     */
    private val maxX = 0.242f * size
    private val minX = -maxX
    private lateinit var road: Sprite
    private var roadTimer = 0f
    private var smokeStage = 0
    private var smokeScale = 0.95f
    private var smokeAlpha = 0f
    private lateinit var car: Sprite
    private lateinit var smoke: Sprite

    fun layoutScene() {
        smoke = createSprite("dashboard/smoke.png", 0f, 0f, size * 0.6f, size * 0.15f)
        smoke.setOrigin(smoke.width * 0.5f, smoke.height * 0.5f)
        road = createSprite("road.jpg", 0f, 0f, size * 0.3f, size)
        car = createSprite("cars/car.png", 0f, 0f, size * 0.5548f, size * 0.4f)
        // The scale origin sits half a car height above the sprite's top edge, so the scaling in
        // render pulls the car toward that point rather than toward its centre.
        car.setOrigin(car.width * 0.5f, car.height * 1.5f)
        // Centres the car horizontally on the screen; render adds the clamped sideways shift to
        // this value each frame.
        carX = centerX - car.width * 0.5f
        carY = centerY - car.height * 0.5f - size * 0.26f
        // These light offsets are fixed here from the unscaled car size; render adds the terms
        // that depend on the car's current scale.
        lightLeftOffset =
            car.width * 0.53f - size * 0.9f * 0.5f
        lightRightOffset =
            car.width * 0.49f - size * 0.9f * 0.5f
        lightYOffset = carY + car.height * 1.56f - 0.9f * size * 0.5f
        // Offset of the second road copy: (size, 0) rotated by the road angle
        val vec2 = floatArrayOf(size, 0.0f)
        val angleRad = Math.toRadians(this.roadAngle.toDouble())
        roadOffset[0] =
            Math.cos(angleRad).toFloat() * vec2[0] - Math.sin(angleRad).toFloat() * vec2[1]
        roadOffset[1] =
            Math.sin(angleRad).toFloat() * vec2[0] + Math.cos(angleRad).toFloat() * vec2[1]
    }

    /**
     * Runs after the property initializers above, so am is already set; AssetManager.load only
     * queues a file, and nothing can be fetched until the manager has finished loading.
     */
    init {
        loadTexture("road.jpg")
        loadTexture("cars/car.png")
        loadTexture("dashboard/smoke.png")
        loadTexture("cars/light.png")
    }

    fun render(
        batch: SpriteBatch,
        load: Float,
        move: FloatArray,
        braking: Boolean,
        light: Sprite,
        carLightOn: Boolean
    ) {
        val clampedShift: Float
        val carXPos: Float

        // The road scrolls 80 units a frame at full load. It wraps at 0.4075 × screenHeight so the value
        // stays bounded: a 2000-high screen wraps at 815.
        roadTimer = roadTimer + 80f * load
        roadTimer = roadTimer % (0.4075f * screenHeight)
        // Rotating by −90 degrees about the x axis lays the flat road sprite into the depth plane;
        // the z translation falls as roadTimer grows, which moves the road along that axis each
        // frame.
        rotMatrix.setToRotation(1.0f, 0.0f, 0.0f, -roadAngle)
        rotMatrix.trn(centerX, centerY, screenHeight * 0.2f - roadTimer)
        batch.setTransformMatrix(rotMatrix)
        road.draw(batch)

        // The second copy uses the same rotation, displaced by roadOffset so it lines up one road
        // length from the first.
        rotMatrix.setToRotation(1.0f, 0.0f, 0.0f, -roadAngle)
        rotMatrix.trn(centerX, centerY - roadOffset[0], roadOffset[1] + screenHeight * 0.2f - roadTimer)
        batch.setTransformMatrix(rotMatrix)
        road.draw(batch)

        // Resets to identity so the smoke, car and lights are placed in screen coordinates, not in
        // the road's tilted frame.
        rotMatrix.setToTranslation(0.0f, 0.0f, 0.0f)
        batch.setTransformMatrix(rotMatrix)
        // Smoke is drawn before the car, so the car covers it.
        updateSmoke(batch, load, braking)

        // move[0] steers: 0.6 with size 1000 gives 300, which the clamp below cuts to 242.
        val shift = move[0] * 0.5f * size
        if (shift > maxX) {
            clampedShift = maxX
        } else if (shift < minX) {
            clampedShift = minX
        } else {
            clampedShift = shift
        }
        carXPos = clampedShift + carX
        car.setPosition(carXPos, carY)

        // move[1] sets the scale: 0 gives 0.75, 1 gives 0.5 and −1 gives 1.0.
        car.setScale(0.75f - move[1] * 0.25f)
        car.draw(batch)

        // Both lights use the same sprite, which is moved between the two draws; each position
        // subtracts a car size times the current scale, so the lights follow the scaled car.
        if (carLightOn) {

            light.setScale(0.75f - move[1] * 0.25f)

            light.setPosition(
                car.x + lightLeftOffset - car.width * 0.5f * car.scaleX,
                lightYOffset - car.height * car.scaleY
            )
            light.draw(batch)
            light.setPosition(
                car.x + this.lightRightOffset + car.width * 0.42f * car.scaleX,
                lightYOffset - car.height * car.scaleY
            )
            light.draw(batch)
        }
    }

    /**
     * Three-stage state machine for the brake smoke (0 idle, 1 fade-in, 2 fade-out) that advances
     * once per render call; the smoke is drawn on every call, even at zero alpha.
     */
    private fun updateSmoke(spriteBatch: SpriteBatch, load: Float, braking: Boolean) {
        when (smokeStage) {
            // Smoke starts only on a frame whose load exceeds 0.4 while braking.
            0 -> if (braking && load > 0.4) {
                smokeStage += 1
            }
            1 -> {
                // The fade-in adds 0.02 per frame, so full alpha takes 50 frames. Releasing the brake
                // earlier moves straight to the fade-out.
                smokeScale += 0.01f
                smokeAlpha += 0.02f
                if (smokeAlpha >= 1.0f) {
                    smokeAlpha = 1.0f
                    smokeStage += 1
                } else {
                    if (!braking) {
                        smokeStage += 1
                    }
                }
            }
            2 -> {
                smokeScale += 0.005f
                // Fading out at 0.005 per frame takes 200 frames from full alpha, after which
                // scale and alpha return to their start values for the next puff.
                smokeAlpha -= 0.005f
                if (smokeAlpha <= 0.0f) {
                    smokeAlpha = 0.0f
                    smokeScale = 0.95f
                    smokeStage = 0
                }
            }
        }

        smoke.setPosition(car.x, car.y + car.height * 0.7f)
        smoke.setAlpha(smokeAlpha)
        smoke.setScale(smokeScale)
        smoke.draw(spriteBatch)
    }

    /**
     * Queues the file with linear filtering for both minification and magnification; the texture
     * is fetched later in createSprite.
     */
    private fun loadTexture(fileName: String) {
        val parameter = TextureLoader.TextureParameter()
        parameter.magFilter = Texture.TextureFilter.Linear
        parameter.minFilter = Texture.TextureFilter.Linear
        am.load(fileName, Texture::class.java, parameter)
    }

    private fun createSprite(
        fileName: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float
    ): Sprite {
        val sprite = Sprite(am.get(fileName, Texture::class.java))
        // Bounds are centred on (x, y); every caller passes (0, 0), so each sprite starts centred
        // on the origin, and the road is then placed purely by the transform matrix.
        sprite.setBounds(x - width * 0.5f, y - height * 0.5f, width, height)
        return sprite
    }
}
