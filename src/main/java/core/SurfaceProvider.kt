/*
 * A single-method interface; CameraPreviewView implements it with a lambda.
 */
package core

import android.view.Surface

/**
 * Gives the surface that preview frames are drawn on.
 */
fun interface SurfaceProvider {
    fun provideSurface(): Surface
}
