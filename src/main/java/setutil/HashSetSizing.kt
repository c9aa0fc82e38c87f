package setutil

/**
 * Hash set sizing.
 */
public object HashSetSizing {
    /**
     * The initial capacity of a hash set that holds size elements without growing at the default
     * load factor of 0.75.
     */
    public fun initialCapacity(size: Int): Int = if (size < (1 shl 30)) (size / 0.75).toInt() + 1 else Int.MAX_VALUE
}
