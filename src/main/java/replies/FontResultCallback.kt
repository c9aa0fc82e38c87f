/*
 * A single-method interface, so a lambda can take the delivered results.
 */
package replies

import fonts.FontResult

/**
 * Receives the result of a font request, never null.
 */
fun interface FontResultCallback {
    fun deliver(result : FontResult)
}
