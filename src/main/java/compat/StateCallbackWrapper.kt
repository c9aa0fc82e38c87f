/*
 * Opened and disconnected reach wrapped through lambdas run on executor; an error instead goes as
 * a CallbackRunnable of kind 8, holding this wrapper, the error code and the camera.
 */
package compat

import android.hardware.camera2.CameraDevice
import camera.barcode.CallbackRunnable
import java.util.concurrent.Executor

/**
 * Runs the wrapped camera device callback on the executor.
 */
class StateCallbackWrapper(val wrapped: CameraDevice.StateCallback, private val executor: Executor) :
    CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {
        executor.execute { wrapped.onOpened(camera) }
    }

    override fun onDisconnected(camera: CameraDevice) {
        executor.execute { wrapped.onDisconnected(camera) }
    }

    override fun onError(camera: CameraDevice, error: Int) {
        executor.execute(CallbackRunnable(this, error, camera, 8))
    }
}
