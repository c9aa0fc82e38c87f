package util.listener

import fonts.FontRequests
import fonts.FontResult
import function.ValueConsumer
import replies.FontResultCallback

/**
 * kind selects the behavior: 0 forwards to a consumer, 1 delivers a font result, and any other
 * value treats target as a pending-reply key.
 */
public class ResultListener(val kind : Int, var target : Any?) : ValueConsumer {

    constructor() : this(0, null) {

    }

    override public fun accept(o : Any?) {
        when(this.kind) {
            0 -> {
                if (this.target == null) {
                    throw NullPointerException("Listener is not set.")
                }
                (this.target as ValueConsumer).accept(o)
                return
            }
            1 -> {
                var result = o as FontResult?
                if (result == null) {
                    // A null result is replaced by FontResult(-3), so the callback always receives
                    // a non-null value.
                    result = FontResult(-3)
                }
                (this.target as FontResultCallback).deliver(result)
                return
            }
            else -> {
                val result = o as FontResult?
                val lock: Any = FontRequests.lock
                val orDefault: ArrayList<ValueConsumer>
                // Take the pending replies for this key, then notify them outside the lock.
                synchronized (lock) {
                    val d = FontRequests.pendingReplies
                    // With no pending list for this key there is nothing to notify, so the method
                    // returns early.
                    orDefault = d.getOrDefault(this.target as String, null) as ArrayList<ValueConsumer>? ?: return
                    // Removing under the same lock that guards the lookup means each list is taken
                    // and notified by one caller only.
                    d.remove(this.target as String)
                }
                var i = 0
                while (i < orDefault.size) {
                    orDefault.get(i).accept(result)
                    i++
                }
            }
        }
    }
}
