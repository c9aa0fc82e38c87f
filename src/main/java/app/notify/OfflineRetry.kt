/*
 * Schedules the next attempt, attempt plus one, for the upload context; because force is false, a
 * retry already pending is kept.
 */
package app.notify

import transport.UploadContext

/**
 * The critical section run for an attempt made while offline: it schedules the next attempt.
 */
class OfflineRetry(val uploader : Uploader, val uploadContext : UploadContext, val attempt : Int) : Runnable {

    override fun run() {
        uploader.retryScheduler.schedule(uploadContext, attempt + 1, false)
    }
}
