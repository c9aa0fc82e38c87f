/*
 * Options gathered here stay mutable until ConfigBundle.from copies them into a bundle; a null
 * value is stored like any other.
 */
package streaming

/**
 * Collects the options of one use case's config; kind names the use case (6 preview, 4 analysis).
 */
class ConfigBuilder(val kind: Int) {
    val mutableConfig = MutableConfig()

    /**
     * Options by name; inserting an option again replaces its value.
     */
    class MutableConfig {
        val options = HashMap<String, Any?>()

        fun insertOption(option: String, value: Any?) {
            options[option] = value
        }
    }
}
