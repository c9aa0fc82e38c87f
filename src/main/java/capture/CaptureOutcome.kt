package capture

/**
 * A capture that completed.
 */
class CaptureOutcome
