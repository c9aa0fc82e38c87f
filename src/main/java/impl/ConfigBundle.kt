/*
 * from copies the options map, so later insertOption calls on the builder leave an existing bundle
 * unchanged.
 */
package impl

import streaming.ConfigBuilder

/**
 * A fixed copy of a builder's options, by option name.
 */
class ConfigBundle private constructor(val options: Map<String, Any?>) {
    companion object {
        fun from(config: ConfigBuilder.MutableConfig) = ConfigBundle(HashMap(config.options))
    }
}
