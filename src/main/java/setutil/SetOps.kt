/*
 * minus filters the receiver into a new LinkedHashSet, and the setOf overloads build the smallest
 * set that fits their arguments.
 */
package setutil

import java.util.Collections
import java.util.LinkedHashSet

/**
 * Entries of the receiver not found in elements are kept in the receiver's iteration order.
 */
public fun <T> Set<T>.minus(elements: Set<T>): Set<T> {
    // Even with nothing to remove, a new set is returned, not the receiver.
    if (elements.isEmpty()) return this.toSet()
    if (elements is Set) {
        val result = LinkedHashSet<T>()
        for (value in this) {
            // {1, 2, 3} minus {2} gives {1, 3}, in the receiver's order.
            if (!elements.contains(value)) result.add(value)
        }
        return result
    } else {
        val result = this.toMutableSet()
        result.removeAll(elements)
        return result
    }
}

public fun <T> setOf(element: T): Set<T> = Collections.singleton(element)

public fun <T> setOf(vararg elements: T): Set<T> = when (elements.size) {
    // Zero and one element skip the LinkedHashSet; larger inputs keep argument order and drop
    // duplicates.
    0 -> emptySet()
    1 -> setOf(elements[0])
    else -> elements.toCollection(LinkedHashSet(HashSetSizing.initialCapacity(elements.size)))
}
