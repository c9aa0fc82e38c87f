/*
 * Runnable that dispatches one deferred callback, chosen by kind, for barcode scanning, activity
 * results, web view evaluation and camera capture events. The target and argument are stored
 * untyped and cast in run, so a caller must pair each kind with the matching target, argument and
 * meaning of index. Kind 1 does the most work. It builds a preview use case and a 1280x720
 * analysis use case, selects the camera by the lens facing in index, and installs the plugin as
 * analyzer on the main executor. It then binds both use cases to the activity's lifecycle. The
 * other kinds forward index and a value to a single listener, registry or web view.
 */
package camera.barcode

import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.util.Log
import android.util.Size
import androidx.lifecycle.LifecycleOwner
import app.tauri.barcodescanner.BarcodeScannerPlugin
import callbacks.MultiCallback
import capture.CaptureOutcome
import androidx.core.util.Preconditions
import compat.CaptureCallbackWrapper
import compat.StateCallbackWrapper
import androidx.core.content.ContextCompat
import core.CameraSelector
import core.ImageAnalysisUseCase
import core.PreviewUseCase
import holder.ValueHolder
import impl.AnalysisConfig
import impl.CaptureFailure
import impl.CaptureListener
import impl.ConfigBundle
import impl.LensFacingFilter
import impl.OutputConfig
import impl.PreviewConfig
import java.io.Serializable
import java.util.concurrent.Executor
import me.mellerio.mellerio_app.EvaluationCallback
import me.mellerio.mellerio_app.RustWebView
import provider.CameraProvider
import results.ResultRegistry
import streaming.ConfigBuilder

class CallbackRunnable : Runnable {
    val kind : Int
    val index : Int
    val target : Any?
    val argument : Any?

    constructor(target : Any, index : Int, extra : Any, kind : Int) {
        this.kind = kind
        this.index = index
        this.target = target
        this.argument = extra
    }

    constructor(target : Any, extra : Any, index : Int, kind : Int) {
        this.kind = kind
        this.index = index
        this.target = target
        this.argument = extra
    }

    /**
     * Builds a kind-1 task whose index is the lens facing later given to LensFacingFilter.
     */
    constructor(index : Int, plugin : BarcodeScannerPlugin, cameraProvider : CameraProvider) {
        this.kind = 1
        this.index = index
        this.target = plugin
        this.argument = cameraProvider
    }

    override fun run() {
        when (this.kind) {
            // Kind 0 forwards index and a possibly null argument to the forwarder's receiver.
            0 -> ((target as ResultForwarder).receiver as CodeResultCallback).onResult(this.index, argument)
            1 -> {
                val plugin = this.target as BarcodeScannerPlugin
                val cameraProvider = argument as CameraProvider

                val previewBuilder = ConfigBuilder(6)

                val previewConfig = PreviewConfig(ConfigBundle.from(previewBuilder.mutableConfig))
                OutputConfig.validateConfig(previewConfig)

                val preview = PreviewUseCase(previewConfig)
                preview.surfaceProviderExecutor = PreviewUseCase.DEFAULT_SURFACE_PROVIDER_EXECUTOR

                val set: LinkedHashSet<Any?> = LinkedHashSet<Any?>()
                // Throws IllegalArgumentException for -1 before it reaches the filter; other
                // values pass unchecked.
                Preconditions.checkArgument(this.index != -1, "The specified lens facing is invalid.")
                set.add(LensFacingFilter(this.index))
                val selector = CameraSelector(set)
                // If previewView is null, null is passed as the surface provider.
                preview.setSurfaceProvider(plugin.previewView?.getSurfaceProvider())

                val analysisBuilder = ConfigBuilder(4)
                analysisBuilder.mutableConfig.insertOption(AnalysisConfig.MODE_OPTION, 0)

                analysisBuilder.mutableConfig.insertOption(OutputConfig.TARGET_RESOLUTION, Size(1280, 720))

                val analysisConfig = AnalysisConfig(ConfigBundle.from(analysisBuilder.mutableConfig))
                OutputConfig.validateConfig(analysisConfig)
                val analysis = ImageAnalysisUseCase(analysisConfig)

                // Install the plugin as the image analyzer, running on the main executor.
                val executor : Executor = ContextCompat.getMainExecutor(plugin.activity)
                // Both locks are held so the processor and the use case switch analyzer together;
                // notifyActive runs only when no analyzer was set before this install.
                synchronized (analysis.analyzerLock) {
                    val processor = analysis.processor
                    if (processor != null) {
                        val callback = MultiCallback(20, plugin)
                        synchronized (processor.analyzerLock) {
                            processor.analyzer = callback
                            processor.executor = executor
                        }
                    }
                    if (analysis.analyzer == null) {
                        analysis.notifyActive()
                    }
                    analysis.analyzerExecutor = executor
                    analysis.analyzer = plugin
                }

                // A binding failure is only logged, so the use cases stay unbound and run returns
                // normally.
                try {
                    val owner = plugin.activity as LifecycleOwner
                    cameraProvider.bindToLifecycle(owner, selector, preview, analysis)

                } catch (e: Exception) {
                    Log.e("CallbackRunnable", "Binding the camera use cases failed", e)
                }
            }
            2 -> {
                val registry = this.target as ResultRegistry
                val obj = (this.argument as ValueHolder).value as Serializable?

                val key = registry.requestCodeToKey[this.index]
                if (key != null) {
                    val entry = registry.keyToCallback[key]
                    if (entry != null && entry.callback != null) {
                        val callback = entry.callback
                        // The callback fires only if the key was still marked launched, and the
                        // removal makes a second delivery for the same key a no-op.
                        if (registry.launchedKeys.remove(key) == true) {
                            callback.onActivityResult(obj)
                        }
                    } else  {
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults[key] = obj
                    }
                }
            }
            3 -> {
                val registry = this.target as ResultRegistry
                val e = this.argument as IntentSender.SendIntentException

                // Kind 3 turns a send failure into result code 0 with an intent carrying the
                // exception, delivered through the registry's normal result path.
                registry.dispatchResult(
                    this.index,
                    0,
                    Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e)
                )
            }
            4 -> {
                val target = this.target as RustWebView
                val argument = this.argument as String

                // Kind 4 evaluates the script string, and index goes to the EvaluationCallback
                // together with the web view.
                target.evaluateJavascript(argument, EvaluationCallback(target, this.index))
            }
            // Kinds 5 and 6 pass index as the first argument to the capture listener.
            5 -> (this.target as CaptureListener).onCaptureCompleted(this.index, this.argument as CaptureOutcome)
            6 -> (this.target as CaptureListener).onCaptureFailed(this.index, this.argument as CaptureFailure)
            7 -> {
                val wrapper = this.target as CaptureCallbackWrapper
                // Kind 7 passes index as the aborted sequence id.
                wrapper.wrapped.onCaptureSequenceAborted(argument as CameraCaptureSession, this.index)
            }
            else -> {
                val wrapper = this.target as StateCallbackWrapper
                wrapper.wrapped.onError(this.argument as CameraDevice, this.index)
            }
        }
    }
}
