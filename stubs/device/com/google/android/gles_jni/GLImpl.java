// Stand-in for Android's com.google.android.gles_jni.GLImpl (test class path only):
// the real one initialises native GL in its static initialiser; this one is an empty GL.
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Implements only GL, unlike Android's GLImpl, which also implements GL10 and GL11.
 */
public class GLImpl implements GL {
    public GLImpl() {
    }
}
