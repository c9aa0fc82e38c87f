/*
 * The provider reads holder.surface on each call, so it gives the surface as it is then, not as it
 * was at creation.
 */
package view

import android.content.Context
import android.view.SurfaceView
import core.SurfaceProvider

/**
 * The view that shows the camera preview.
 */
class CameraPreviewView(context: Context) : SurfaceView(context) {
    fun getSurfaceProvider() = SurfaceProvider { holder.surface }
}
