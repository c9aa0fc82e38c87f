/*
 * All maps and the key list are plain, unsynchronized collections that dispatchResult reads and
 * changes.
 */
package results

import android.content.Intent
import androidx.activity.result.ActivityResult
import contract.CallbackAndContract

/**
 * Routes activity results, by request code, to the callbacks registered under the request's key.
 * A result that finds no callback is kept: raw in pendingResults, parsed in parsedPendingResults.
 */
class ResultRegistry {
    val requestCodeToKey = HashMap<Int, String>()
    val keyToCallback = HashMap<String, CallbackAndContract>()

    /** Keys launched and not answered yet. */
    val launchedKeys = ArrayList<String>()
    val pendingResults = HashMap<String, ActivityResult>()
    val parsedPendingResults = HashMap<String, Any?>()

    /**
     * Dispatches a raw result: parsed by the key's contract to its callback once per launch, or
     * kept in pendingResults (replacing a parsed one) when no callback is registered.
     */
    fun dispatchResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A request code with no key is dropped without storing anything.
        val key = requestCodeToKey[requestCode] ?: return
        val entry = keyToCallback[key]
        if (entry?.callback != null) {
            // remove returns false for a key that was not launched or was already answered. With
            // request code 7 mapped to a launched key, the first result reaches the callback and a
            // repeat is dropped.
            if (launchedKeys.remove(key)) entry.callback.onActivityResult(entry.contract.parseResult(resultCode, intent))
        } else {
            // Clearing the parsed entry keeps only the newest result for the key, in raw form.
            parsedPendingResults.remove(key)
            pendingResults[key] = ActivityResult(resultCode, intent)
        }
    }
}
