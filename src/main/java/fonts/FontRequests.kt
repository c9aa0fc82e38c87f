/*
 * The map and its lists are plain collections, so every access must hold lock.
 */
package fonts

import function.ValueConsumer

/**
 * Replies waiting for a font request, per request key; take and change them under lock.
 */
object FontRequests {
    val lock = Any()
    val pendingReplies = HashMap<String, ArrayList<ValueConsumer>>()
}
