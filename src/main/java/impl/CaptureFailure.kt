package impl

/**
 * A capture that did not complete.
 */
class CaptureFailure
