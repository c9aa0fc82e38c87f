package fonts

/**
 * The outcome of a font request; code 0 is success, negative codes are failures.
 */
data class FontResult(val code : Int)
