/*
 * Tests the three ResultListener modes, chosen by the first argument: 0 passes a value to a
 * ValueConsumer, 1 hands a FontResultCallback the result, and 2 replies to the consumers queued
 * under a key in FontRequests.pendingReplies.
 */
package util.listener

import fonts.FontRequests
import fonts.FontResult
import function.ValueConsumer
import org.junit.Assert.assertEquals
import org.junit.Test
import replies.FontResultCallback

class ResultListenerTest {

    @Test
    fun forwardsDeliversAndRepliesOncePerKey() {
        val seen = ArrayList<Any?>()
        val consumer = ValueConsumer { seen.add(it) }
        ResultListener(0, consumer).accept("value")
        ResultListener(1, FontResultCallback { seen.add(it) }).accept(null)
        synchronized(FontRequests.lock) { FontRequests.pendingReplies["key"] = arrayListOf(consumer, consumer) }
        ResultListener(2, "key").accept(FontResult(0))
        // The key's replies were taken by the first result, so this one finds no key.
        ResultListener(2, "key").accept(FontResult(1))

        // A null result reaches the callback as FontResult(-3), FontResult(0) appears twice
        // because the same consumer was queued twice, and FontResult(1) reaches no one.
        assertEquals(listOf("value", FontResult(-3), FontResult(0), FontResult(0)), seen)
    }
}
