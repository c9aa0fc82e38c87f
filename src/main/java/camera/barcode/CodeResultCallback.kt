/*
 * A single-method interface, so a Kotlin lambda can implement it.
 */
package camera.barcode

/**
 * Receives a result code with its value.
 */
fun interface CodeResultCallback {
    fun onResult(code: Int, value: Any?)
}
