package impl

/**
 * Keeps the cameras that face the given way (a CameraCharacteristics.LENS_FACING value).
 */
class LensFacingFilter(val lensFacing: Int)
