/*
 * Configs expose their options through bundle, where validateConfig checks the target resolution.
 */
package impl

import android.util.Size

/**
 * A use-case config that may ask for an output size.
 */
interface OutputConfig {
    val bundle: ConfigBundle

    companion object {
        /** The output size asked for, a Size; optional. */
        const val TARGET_RESOLUTION = "output.targetResolution"

        /**
         * Rejects a target resolution, when one is set, that is not a Size with both sides above 0.
         */
        fun validateConfig(config: OutputConfig) {
            // A missing option and one set to null both pass; Size(640, 480) passes, while Size(0,
            // 480) or a value that is not a Size throws IllegalArgumentException.
            val size = config.bundle.options[TARGET_RESOLUTION] ?: return
            require(size is Size && size.width > 0 && size.height > 0) { "Invalid target resolution: $size" }
        }
    }
}
