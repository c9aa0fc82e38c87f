/*
 * Checks that Kotlin set operations keep insertion order: minus keeps the receiver's order, and
 * setOf keeps only each element's first place.
 */
package setutil

import org.junit.Assert.assertEquals
import org.junit.Test

class SetOpsTest {

    @Test
    fun minusKeepsReceiverOrder() {
        assertEquals(listOf(5, 1, 4), linkedSetOf(5, 3, 1, 4).minus(setOf(3, 9)).toList())
    }

    @Test
    fun setOfDropsDuplicatesAndKeepsOrder() {
        assertEquals(listOf(3, 1, 2), setOf(3, 1, 3, 2, 1).toList())
    }
}
