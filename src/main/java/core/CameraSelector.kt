package core

/**
 * Picks a camera: one that every filter keeps.
 */
class CameraSelector(val filters: LinkedHashSet<Any?>)
