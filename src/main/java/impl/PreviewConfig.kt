package impl

/**
 * The config of a preview use case.
 */
class PreviewConfig(override val bundle: ConfigBundle) : OutputConfig
