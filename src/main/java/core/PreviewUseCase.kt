/*
 * Holds the preview's surface provider, which changes only through setSurfaceProvider, and the
 * executor the provider is called on.
 */
package core

import android.os.Handler
import android.os.Looper
import impl.PreviewConfig
import java.util.concurrent.Executor

/**
 * Shows the camera's frames on the surface that its surface provider gives.
 */
class PreviewUseCase(val config: PreviewConfig) {
    /** Where the surface provider is called. */
    var surfaceProviderExecutor: Executor = DEFAULT_SURFACE_PROVIDER_EXECUTOR

    /** Null until a view provides one. */
    var provider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        provider = surfaceProvider
    }

    /**
     * The default executor builds a new main-looper Handler for each execute and posts to it, so
     * execute returns at once, even when it is called on the main thread.
     */
    companion object {
        /** Runs on the main thread. */
        val DEFAULT_SURFACE_PROVIDER_EXECUTOR = Executor { Handler(Looper.getMainLooper()).post(it) }
    }
}
