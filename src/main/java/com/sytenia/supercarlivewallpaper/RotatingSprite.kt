/*
 * Draws a texture region as a radial wipe, showing only the wedge that starts at the top centre of
 * the unit square and sweeps through a fraction of a turn. buildVertices walks the square's
 * outline two edges per clip call, and each call adds one four-vertex quad to verts, until the
 * sweep ray is crossed. draw then rotates the mesh, moves it to (X, Y) and passes the quads to the
 * SpriteBatch. When invert is true the sweep runs clockwise; otherwise it runs counterclockwise.
 */
package com.sytenia.supercarlivewallpaper

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Intersector
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector2

class RotatingSprite(
    private val textureRegion: TextureRegion,
    private val X: Float,
    private val Y: Float,
    private val W: Float,
    private val H: Float,
    private val invert: Boolean
) {
    /**
     * Closed clockwise outline of the unit square that starts and ends at the top centre; its
     * eight edges need at most four clip calls.
     */
    private val points = arrayOf(
        Vector2(0.5f, 1.0f),
        Vector2(1.0f, 1.0f),
        Vector2(1.0f, 0.5f),
        Vector2(1.0f, 0.0f),
        Vector2(0.5f, 0.0f),
        Vector2(0.0f, 0.0f),
        Vector2(0.0f, 0.5f),
        Vector2(0.0f, 1.0f),
        Vector2(0.5f, 1.0f)
    )
    private var centerp = Vector2(0.0f, 0.0f)
    private var angle = 0.0f
    private var rotation = 0.0f
    private var cycleDegrees = 360.0f
    private var speed = 1.0f
    private val u1 = this.textureRegion.u
    private val v1 = this.textureRegion.v
    private val u2 = this.textureRegion.u2
    private val v2 = this.textureRegion.v2
    private val regionWidth = u2 - u1
    private val regionHeight = v2 - v1
    /**
     * Holds four quads of four vertices, each vertex five floats (x, y, color, u, v): exactly what
     * four clip calls can write.
     */
    private val verts = FloatArray(80)
    private var idx = 0
    private var transform = Matrix4()
    private var progress = 0.0f
    private var endp = Vector2(0.0f, 0.0f)

    init {
        speed = cycleDegrees / 360f
    }

    // Adds the fan vertices for one pair of outline edges; true once the sweep ray crosses them
    private fun clip(p1: Vector2, p2: Vector2, p3: Vector2, endp: Vector2): Boolean {
        val intersection = Vector2()
        this.centerp = Vector2(0.5f, 0.5f)
        val color = Color.WHITE.toFloatBits()
        addVertex(centerp, color)
        addVertex(p1, color)
        // If the ray crosses the first edge, the quad collapses to the triangle centre, p1,
        // crossing. If it crosses the second edge, the quad covers centre, p1, p2 and the
        // crossing. Otherwise the whole two-edge section is covered and the walk goes on.
        if (Intersector.intersectSegments(centerp, endp, p1, p2, intersection)) {
            addVertex(intersection, color)
            addVertex(intersection, color)
        } else if (Intersector.intersectSegments(centerp, endp, p2, p3, intersection)) {
            addVertex(p2, color)
            addVertex(intersection, color)
        } else {
            addVertex(p2, color)
            addVertex(p3, color)
            return false
        }
        return true
    }

    /**
     * Maps a unit-square point into a W by H box centred on the origin and to the matching spot
     * inside the texture region, so (0.5, 0.5) lands at the local origin.
     */
    private fun addVertex(p: Vector2, color: Float) {
        putVertex(p.x * W - W * 0.5f, p.y * H - H * 0.5f,
            color, u1 + regionWidth * p.x, v1 + regionHeight * p.y
        )
    }

    private fun putVertex(x: Float, y: Float, color: Float, u: Float, v: Float) {
        verts[idx++] = x
        verts[idx++] = y
        verts[idx++] = color
        verts[idx++] = u
        verts[idx++] = v
    }

    /**
     * speed scales the fraction passed to draw; with 270 degrees, a fraction of 1 sweeps 270
     * degrees.
     */
    fun setCycleDegrees(degrees: Float) {
        cycleDegrees = degrees
        speed = degrees / 360
    }

    private fun buildVertices() {
        idx = 0
        // Example: invert with progress 0.1 gives 54 degrees and endp near (1.09, 1.31); the ray
        // leaves through the top edge near x 0.86, so the first clip call adds one triangle and
        // returns true.
        angle = if (invert) {
            90 - progress * 360 % 360
        } else {
            90 + progress * 360 % 360
        }
        // endp lies one unit from the centre, outside the half-unit square, so the ray from the
        // centre reaches the outline.
        endp = Vector2(
            MathUtils.cosDeg(angle) + 0.5f,
            MathUtils.sinDeg(angle) + 0.5f
        )
        // Walk the square's outline two edges at a time until the sweep ray is reached
        var clip = false
        var i = 0
        if (invert) {
            while (i < this.points.size) {
                clip = clip(points[i++], points[i], points[++i], endp)
                if (clip) {
                    return
                }
            }
            return
        }
        i = this.points.size - 1
        while (!clip && i > 0) {
            clip = clip(points[i--], points[i], points[--i], endp)
        }
    }

    /**
     * delta is used as the fill fraction, not as time, and zero draws nothing; resetting the
     * transform to identity afterwards keeps later batch draws unaffected.
     */
    fun draw(batch: SpriteBatch, delta: Float) {
        if (delta == 0.0f) {
            return
        }
        progress = delta * speed
        buildVertices()
        transform.setToRotation(0.0f, 0.0f, 1.0f, rotation)
        transform.trn(X, Y, 0.0f)
        batch.setTransformMatrix(transform)
        batch.draw(textureRegion.texture, verts, 0, idx)
        transform.setToTranslation(0.0f, 0.0f, 0.0f)
        batch.setTransformMatrix(transform)
    }

    /**
     * Stored as 360 minus the angle, so a positive value turns the drawing clockwise.
     */
    fun setRotation(degrees: Float) {
        rotation = 360 - degrees
    }
}
