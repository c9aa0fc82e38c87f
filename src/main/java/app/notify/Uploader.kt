/*
 * Reads one upload context's queued events from the store, hands them to the sender and deletes
 * them only when the sender reports success. RetryScheduler keeps at most one delayed retry per
 * context on the main looper. Each retry runs a NotificationTask with the same uploader, context,
 * attempt and done callback. The pending entry is removed before that task runs, so the task can
 * schedule the next retry itself.
 */
package app.notify

import android.content.Context
import android.os.Handler
import android.os.Looper
import store.DatabaseStore
import transport.UploadContext

/**
 * Uploads the events queued in eventStore per upload context through sender, which returns
 * whether the events were sent; the network is the caller's. done runs after each retried attempt.
 */
class Uploader(
    val context : Context,
    val eventStore : DatabaseStore,
    private val sender : (UploadContext, List<String>) -> Boolean,
    done : Runnable,
) {
    /** The store guards its own critical sections. */
    val guard : DatabaseStore = eventStore
    val retryScheduler = RetryScheduler(this, done)

    /**
     * Sends the queued events of uploadContext and drops them once sent; an unsent batch stays
     * queued.
     */
    fun upload(uploadContext : UploadContext, attempt : Int) {
        val events = eventStore.events(uploadContext)
        // An empty queue skips the sender; if the sender returns false or throws, nothing is
        // dropped.
        if (events.isNotEmpty() && sender(uploadContext, events.values.toList())) {
            // keys.last() is the highest id read, because events come ordered by id; with ids 3, 4
            // and 7 read, rows up to 7 go and a row queued meanwhile as 8 stays.
            eventStore.drop(uploadContext, events.keys.last())
        }
    }
}

/**
 * Runs NotificationTask(uploader, uploadContext, attempt, done) again after RETRY_DELAY_MS on the
 * main looper, at most one pending per upload context.
 */
class RetryScheduler(val uploader : Uploader, val done : Runnable) {
    private val handler = Handler(Looper.getMainLooper())
    private val pending = HashMap<UploadContext, Runnable>()

    /**
     * force replaces a retry already pending for uploadContext; without it the pending one is kept.
     */
    fun schedule(uploadContext : UploadContext, attempt : Int, force : Boolean) {
        synchronized(pending) {
            val old = pending[uploadContext]
            if (old != null) {
                if (!force) return
                handler.removeCallbacks(old)
            }
            val retry = object : Runnable {
                override fun run() {
                    // The entry is removed only while it is still this runnable, so a newer forced
                    // replacement stays in place.
                    synchronized(pending) { pending.remove(uploadContext, this) }
                    NotificationTask(uploader, uploadContext, attempt, done).run()
                }
            }
            pending[uploadContext] = retry
            handler.postDelayed(retry, RETRY_DELAY_MS)
        }
    }

    companion object {
        const val RETRY_DELAY_MS = 30_000L
    }
}
