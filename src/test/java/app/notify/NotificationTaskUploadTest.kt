/*
 * Drives one uploader through an offline attempt, an online attempt and attempts against a failing
 * database under Robolectric, counting sent batches and done runs. Retries are posted delayed on
 * the main looper, so the test advances that looper's clock instead of waiting.
 */
package app.notify

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.DatabaseStore
import transport.UploadContext

@RunWith(RobolectricTestRunner::class)
class NotificationTaskUploadTest {

    @Test
    fun uploadsOnlineAndRetriesOfflineOrWhenTheGuardFails() {
        val app = RuntimeEnvironment.getApplication()
        val network = shadowOf((app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo)
        // Advancing the paused main looper by RETRY_DELAY_MS runs the retry posted for that
        // moment.
        val retryDelay = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RetryScheduler.RETRY_DELAY_MS)) }
        val store = DatabaseStore(app)
        val uploadContext = UploadContext("metrics")
        val sent = ArrayList<List<String>>()
        var runs = 0
        val done = Runnable { runs++ }
        val uploader = Uploader(app, store, { _, events -> sent.add(events) }, done)
        // Created at time 0, this row is past MAX_AGE_MS; the later check that only "event" was
        // sent shows it was cleaned up.
        store.writableDatabase.execSQL("INSERT INTO events (context, payload, created) VALUES ('metrics', 'stale', 0)")
        store.queue(uploadContext, "event")

        // Offline: the stale event is cleaned up, nothing is sent and a retry is queued.
        network.setConnectionStatus(NetworkInfo.State.DISCONNECTED)
        NotificationTask(uploader, uploadContext, 0, done).run()
        assertEquals(1, runs)
        assertEquals(listOf<List<String>>(), sent)

        // Online: the retry sends the events and drops them.
        network.setConnectionStatus(NetworkInfo.State.CONNECTED)
        retryDelay()
        assertEquals(listOf(listOf("event")), sent)
        assertEquals(mapOf<Long, String>(), store.events(uploadContext))
        assertEquals(2, runs)

        // Guard failure: the database cannot be opened, and the attempt is retried all the same.
        store.close()
        app.getDatabasePath("events.db").delete()
        app.getDatabasePath("events.db").mkdirs()
        NotificationTask(uploader, uploadContext, 0, done).run()
        assertEquals(3, runs)
        // The retry queued by the failed attempt also fails and still counts as a run.
        retryDelay()
        assertEquals(4, runs)
    }
}
