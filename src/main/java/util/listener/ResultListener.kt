/*
 * ValueConsumer whose behaviour depends on kind: 0 relays to another consumer, 1 delivers a font
 * result, and any other kind drains the pending replies stored under the string key in target.
 */
package util.listener

import fonts.FontRequests
import fonts.FontResult
import function.ValueConsumer
import replies.FontResultCallback

public class ResultListener(val kind : Int, var target : Any?) : ValueConsumer {

    constructor() : this(0, null)

    override fun accept(value : Any?) {
        when(this.kind) {
            0 -> {
                // The no-argument constructor leaves target null, so accept throws until target is
                // assigned.
                if (this.target == null) {
                    throw NullPointerException("Listener is not set.")
                }
                (this.target as ValueConsumer).accept(value)
                return
            }
            1 -> {
                var result = value as FontResult?
                if (result == null) {
                    // A null result becomes FontResult(-3), so the callback always receives a
                    // non-null value.
                    result = FontResult(-3)
                }
                (this.target as FontResultCallback).deliver(result)
                return
            }
            else -> {
                val result = value as FontResult?
                val replies: ArrayList<ValueConsumer>
                // Take the pending replies for this key, then notify them outside the lock.
                synchronized (FontRequests.lock) {
                    val pendingReplies = FontRequests.pendingReplies
                    // Returns without notifying when no replies are pending for the key, so a
                    // repeated call does nothing.
                    replies = pendingReplies.getOrDefault(this.target as String, null) ?: return
                    pendingReplies.remove(this.target as String)
                }
                // Each reply receives the same result, which may be null.
                var i = 0
                while (i < replies.size) {
                    replies.get(i).accept(result)
                    i++
                }
            }
        }
    }
}
