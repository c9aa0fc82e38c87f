package lifecycle.extras

/**
 * Extras kept in insertion order; two instances are equal when their maps are equal.
 */
public abstract class CreationExtras {
    public val extras: LinkedHashMap<Any, Any?> = linkedMapOf()

    /**
     * Final, so subclasses cannot change equality; the class is ignored and only the map contents
     * are compared.
     */
    final override operator fun equals(other: Any?): Boolean {
        if (other is CreationExtras) {
            return extras == other.extras
        }
        return false
    }

    /**
     * Hashes only the map, which keeps it consistent with equals.
     */
    final override fun hashCode(): Int {
        return extras.hashCode()
    }

    final override fun toString(): String {
        return "CreationExtras(extras=$extras)"
    }
}
