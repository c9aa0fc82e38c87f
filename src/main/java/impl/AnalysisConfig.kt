/*
 * Shares OutputConfig's target-resolution check; its own option is read from the same bundle under
 * MODE_OPTION.
 */
package impl

/**
 * The config of an image analysis use case.
 */
class AnalysisConfig(override val bundle: ConfigBundle) : OutputConfig {
    companion object {
        /** How frames are handed to the analyzer, an Int. */
        const val MODE_OPTION = "analysis.mode"
    }
}
