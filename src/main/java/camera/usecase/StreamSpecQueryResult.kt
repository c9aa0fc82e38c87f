/*
 * Stream specs with a maximum frame rate; the secondary constructor only swaps argument order.
 */
package camera.usecase

data class StreamSpecQueryResult(val streamSpecs: Map<Any, Any>, val maxSupportedFrameRate: Int) {
    constructor(maxSupportedFrameRate: Int, streamSpecs: Map<Any, Any>) : this(streamSpecs, maxSupportedFrameRate)
}
