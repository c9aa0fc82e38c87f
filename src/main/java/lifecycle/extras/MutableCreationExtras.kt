package lifecycle.extras

/**
 * Creation extras that start with a copy of the entries of [initialExtras].
 */
public class MutableCreationExtras @JvmOverloads constructor(
    initialExtras: CreationExtras = EmptyExtras.instance
) : CreationExtras() {
    init {
        // Copies the entries into this instance's own map, so later puts here leave initialExtras'
        // map unchanged.
        extras.putAll(initialExtras.extras)
    }

}
