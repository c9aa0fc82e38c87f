/*
 * Only an aborted capture sequence is overridden here; it goes to the executor as a
 * CallbackRunnable of kind 7, holding this wrapper, the sequence id and the session.
 */
package compat

import android.hardware.camera2.CameraCaptureSession
import camera.barcode.CallbackRunnable
import java.util.concurrent.Executor

/**
 * Runs the wrapped capture callback on the executor.
 */
class CaptureCallbackWrapper(val wrapped: CameraCaptureSession.CaptureCallback, private val executor: Executor) :
    CameraCaptureSession.CaptureCallback() {
    override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) {
        executor.execute(CallbackRunnable(this, sequenceId, session, 7))
    }
}
