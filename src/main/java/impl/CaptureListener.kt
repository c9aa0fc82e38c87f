/*
 * Completion and failure are separate calls, each paired with the id of the capture request it
 * reports.
 */
package impl

import capture.CaptureOutcome

/**
 * Told how each capture request, by its id, ended.
 */
interface CaptureListener {
    fun onCaptureCompleted(captureId: Int, outcome: CaptureOutcome)

    fun onCaptureFailed(captureId: Int, failure: CaptureFailure)
}
