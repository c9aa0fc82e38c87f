/*
 * Checks that MutableCreationExtras copies its source's entries into a separate map, and that
 * equality and hash code follow the entries alone, so an empty instance equals
 * EmptyExtras.instance.
 */
package lifecycle.extras

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class CreationExtrasTest {

    @Test
    fun copyLeavesSourceUnchangedAndEqualityFollowsEntries() {
        val source = MutableCreationExtras()
        assertEquals(EmptyExtras.instance, source)
        source.extras["key"] = 1
        val copy = MutableCreationExtras(source)
        assertEquals(source, copy)
        assertEquals(source.hashCode(), copy.hashCode())

        // Writing to the copy must leave the source's map untouched.
        copy.extras["other"] = 2

        assertEquals(linkedMapOf<Any, Any?>("key" to 1), source.extras)
        assertNotEquals(source, copy)
    }
}
