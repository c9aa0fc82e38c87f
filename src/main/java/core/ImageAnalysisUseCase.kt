/*
 * The use case and its Processor each keep an analyzer with its executor, and each pair has its
 * own lock object, so holding one lock does not guard the other pair.
 */
package core

import android.graphics.Bitmap
import impl.AnalysisConfig
import java.util.concurrent.Executor

/**
 * Hands the camera's frames to an analyzer on its executor.
 */
class ImageAnalysisUseCase(val config: AnalysisConfig) {
    /** Guards analyzer and analyzerExecutor, which change together. */
    val analyzerLock = Any()
    val processor: Processor? = Processor()
    var analyzer: Analyzer? = null
    var analyzerExecutor: Executor? = null

    /** True once the first analyzer was set. */
    var active = false
        private set

    /**
     * Only this method sets active, and the private setter means active can only ever become true.
     */
    fun notifyActive() {
        active = true
    }

    /**
     * The analyzer and executor that the frames go to, guarded by its own analyzerLock.
     */
    class Processor {
        val analyzerLock = Any()
        var analyzer: Analyzer? = null
        var executor: Executor? = null
    }

    /**
     * Receives each frame.
     */
    fun interface Analyzer {
        fun analyze(frame: Bitmap)
    }
}
