package setutil

/**
 * Hash set sizing.
 */
public object s_2 {
    /**
     * The initial capacity of a hash set that holds size elements without growing at the default
     * load factor of 0.75.
     */
    public fun b(size: Int): Int = if (size < (1 shl 30)) (size / 0.75).toInt() + 1 else Int.MAX_VALUE
}
