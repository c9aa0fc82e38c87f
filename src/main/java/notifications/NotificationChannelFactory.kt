/*
 * Only builds the channel; it takes effect once it is registered with
 * NotificationManager.createNotificationChannel.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager

object NotificationChannelFactory {
    /**
     * A channel at high importance, so that high-priority posts alert as heads-up.
     */
    fun create(channelId: String): NotificationChannel =
        NotificationChannel(channelId, "MelleRio", NotificationManager.IMPORTANCE_HIGH)
}
