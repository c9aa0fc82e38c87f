/*
 * Tests CallbackRunnable, which either starts the camera for a plugin through a CameraProvider or,
 * when built with a trailing integer kind, delivers a value to a receiver, a ResultRegistry
 * callback or a CaptureListener. Each test builds real or Robolectric-shadowed Android objects,
 * runs the runnable synchronously and then inspects what reached the receiver. Every callback
 * appends to the shared calls list in arrival order, so assertions check either its last element
 * or the whole ordered list. JUnit creates a new instance per test method, so that list starts
 * empty in each test.
 */
package camera.barcode

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.graphics.Bitmap
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult.Companion.EXTRA_SEND_INTENT_EXCEPTION
import app.tauri.barcodescanner.BarcodeScannerPlugin
import capture.CaptureOutcome
import compat.CaptureCallbackWrapper
import compat.StateCallbackWrapper
import contract.CallbackAndContract
import core.ImageAnalysisUseCase
import core.PreviewUseCase
import impl.CaptureFailure
import impl.CaptureListener
import impl.LensFacingFilter
import impl.OutputConfig
import java.util.concurrent.Executor
import me.mellerio.mellerio_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import provider.CameraProvider
import results.ResultRegistry
import view.CameraPreviewView

@RunWith(RobolectricTestRunner::class)
class CallbackRunnableTest {
    /**
     * Ordered log of everything the callbacks receive; the camera test compares the full sequence,
     * including objects as well as strings.
     */
    private val calls = ArrayList<Any?>()

    // The plugin starts the camera with the launched activity as lifecycle owner.
    @Test
    fun cameraStartBindsPreviewAndAnalysisUntilTheActivityIsDestroyed() {
        // setup() drives the activity to resumed, so it can act as a live lifecycle owner that a
        // later destroy() can end.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val plugin = BarcodeScannerPlugin(controller.get())
        plugin.previewView = CameraPreviewView(controller.get())
        val provider = CameraProvider()

        CallbackRunnable(CameraCharacteristics.LENS_FACING_BACK, plugin, provider).run()

        // bound is keyed by lifecycle owner, and getValue throws if the activity was not used as
        // the key, so this line also proves which owner was bound.
        val (selector, useCases) = provider.bound.getValue(controller.get())
        // single() fails unless the selector holds exactly one filter, and that filter must carry
        // the requested back lens.
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, (selector.filters.single() as LensFacingFilter).lensFacing)
        assertNotNull((useCases[0] as PreviewUseCase).provider)
        val analysis = useCases[1] as ImageAnalysisUseCase
        // The analysis use case asks for 1280x720, stored in its config bundle under
        // OutputConfig.TARGET_RESOLUTION.
        assertEquals(Size(1280, 720), analysis.config.bundle.options[OutputConfig.TARGET_RESOLUTION])
        assertSame(plugin, analysis.analyzer)
        assertTrue(analysis.active)
        // A 1x1 bitmap pushed through the processor's analyzer must arrive as plugin.lastFrame,
        // which shows that frames reach the plugin itself.
        val frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        analysis.processor!!.analyzer!!.analyze(frame)
        assertSame(frame, plugin.lastFrame)

        // Destroying the owner must unbind everything, leaving the provider's map empty.
        controller.destroy()
        assertTrue(provider.bound.isEmpty())
    }

    @Test
    fun lensFacingMinusOneIsRejected() {
        val plugin = BarcodeScannerPlugin(Robolectric.buildActivity(Activity::class.java).get())
        val provider = CameraProvider()
        // -1 is neither lens-facing constant, so run throws, and the next line checks that nothing
        // was bound before the throw.
        assertThrows(IllegalArgumentException::class.java) { CallbackRunnable(-1, plugin, provider).run() }
        assertTrue(provider.bound.isEmpty())
    }

    // Kind 0 to the receiver, kinds 2 and 3 to the registered callback.
    @Test
    fun resultsReachTheirReceivers() {
        // Passing Runnable::run as the executor runs the forward inline, so calls is already
        // updated when the assertion follows.
        ResultForwarder { code, value -> calls += code to value }.forward(Runnable::run, 7, "ok")
        assertEquals(listOf(7 to "ok"), calls)

        val registry = registryWithCallback()
        // A result reaches the callback only while its key is in launchedKeys;
        // callbackFiresOncePerLaunch shows that a delivery consumes that entry.
        registry.launchedKeys += "key"
        // Request code 1 resolves to "key", and the SynchronousResult's value "parsed" arrives at
        // the callback unwrapped.
        CallbackRunnable(registry, 1, ActivityResultContract.SynchronousResult("parsed"), 2).run()
        assertEquals("parsed", calls.last())

        // Kind 3 reports the send failure as a cancelled result carrying the exception.
        registry.launchedKeys += "key"
        val e = IntentSender.SendIntentException("no sender")
        CallbackRunnable(registry, 1, e, 3).run()
        val result = calls.last() as ActivityResult
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        assertSame(e, result.data!!.getSerializableExtra(EXTRA_SEND_INTENT_EXCEPTION, IntentSender.SendIntentException::class.java))
    }

    @Test
    fun callbackFiresOncePerLaunch() {
        val registry = registryWithCallback()
        registry.launchedKeys += "key"
        // The second run finds the key no longer launched, so only one "parsed" reaches the
        // callback.
        repeat(2) { CallbackRunnable(registry, 1, ActivityResultContract.SynchronousResult("parsed"), 2).run() }
        assertEquals(listOf("parsed"), calls)
    }

    @Test
    fun resultWithoutCallbackIsKeptPending() {
        val registry = ResultRegistry()
        // Only the code-to-key mapping is set and no callback is registered, so the parsed value
        // is parked in parsedPendingResults under "key".
        registry.requestCodeToKey[1] = "key"
        CallbackRunnable(registry, 1, ActivityResultContract.SynchronousResult("parsed"), 2).run()
        assertEquals("parsed", registry.parsedPendingResults["key"])

        // A raw result replaces the parsed one.
        registry.dispatchResult(1, Activity.RESULT_OK, null)
        // getValue throws if no raw result was stored, so this checks that an entry exists as well
        // as its code.
        assertEquals(Activity.RESULT_OK, registry.pendingResults.getValue("key").resultCode)
        assertTrue(registry.parsedPendingResults.isEmpty())
    }

    // Kinds 5 and 6 to the capture listener; 7 and the last posted by the wrappers, which
    // run the wrapped camera2 callbacks only when their executor runs them.
    @Test
    fun cameraCallbacksRunOnTheWrappersExecutor() {
        val listener = object : CaptureListener {
            override fun onCaptureCompleted(captureId: Int, outcome: CaptureOutcome) { calls += "completed $captureId" }
            override fun onCaptureFailed(captureId: Int, failure: CaptureFailure) { calls += "failed $captureId" }
        }
        // Kinds 5 and 6 call the listener directly and synchronously, logging "completed 1" and
        // then "failed 2" before any camera work starts.
        CallbackRunnable(listener, 1, CaptureOutcome(), 5).run()
        CallbackRunnable(listener, 2, CaptureFailure(), 6).run()

        val queue = ArrayList<Runnable>()
        // This executor only queues, so the wrapped callbacks run only when the test drains the
        // queue, which makes their deferral visible.
        val executor = Executor { queue += it }
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Registers camera "0" with the shadow CameraManager so that openCamera can succeed.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val handler = Handler(Looper.getMainLooper())
        val device = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { calls += camera }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) { calls += "error $error" }
        }
        val deviceWrapper = StateCallbackWrapper(device, executor)
        // openCamera reports onOpened through the handler; idling the main looper delivers it to
        // the wrapper, which only enqueues, and running the first queued task passes the camera to
        // the inner callback.
        manager.openCamera("0", deviceWrapper, handler)
        shadowOf(Looper.getMainLooper()).idle()
        queue.removeAt(0).run()
        val camera = calls.last() as CameraDevice
        // This session callback is not wrapped, so idling the looper runs onConfigured directly
        // and logs the session.
        camera.createCaptureSession(emptyList(), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) { calls += session }
            override fun onConfigureFailed(session: CameraCaptureSession) {}
        }, handler)
        shadowOf(Looper.getMainLooper()).idle()
        val session = calls.last() as CameraCaptureSession
        val capture = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) { calls += "aborted $sequenceId" }
        }

        // Both wrapped calls only enqueue: the queue holds two tasks and the last logged entry is
        // still the session.
        CaptureCallbackWrapper(capture, executor).onCaptureSequenceAborted(session, 3)
        deviceWrapper.onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE)
        assertEquals(2, queue.size)
        assertSame(session, calls.last())
        queue.forEach(Runnable::run)
        // ERROR_CAMERA_DEVICE is 4, hence "error 4"; queued tasks run in the order they were
        // posted.
        assertEquals(listOf("completed 1", "failed 2", camera, session, "aborted 3", "error 4"), calls)
    }

    /**
     * Maps request code 1 to "key" and registers a callback that logs the result. The
     * StartIntentSenderForResult contract is what turns kind 3's exception into a cancelled
     * ActivityResult.
     */
    private fun registryWithCallback() = ResultRegistry().apply {
        requestCodeToKey[1] = "key"
        keyToCallback["key"] = CallbackAndContract({ calls += it }, ActivityResultContracts.StartIntentSenderForResult())
    }
}
