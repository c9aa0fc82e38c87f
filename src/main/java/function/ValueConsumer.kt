/*
 * A single-method interface, so lambdas can serve as the consumers in FontRequests.
 */
package function

/**
 * Receives one value.
 */
fun interface ValueConsumer {
    fun accept(value : Any?)
}
