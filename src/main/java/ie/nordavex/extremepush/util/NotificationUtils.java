/*
 * Chooses the notification channel and creates it on first use. The library's two fallback
 * channels are split by priority.
 */
package ie.nordavex.extremepush.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class NotificationUtils {

    public static final String DEFAULT_CHANNEL = "ie.nordavex.extremepush.DEFAULT";
    public static final String PRIORITY_CHANNEL = "ie.nordavex.extremepush.PRIORITY";

    /**
     * Puts the notification on channelId, or on the library's own channel when channelId is empty
     * (its high-importance one for a nonzero priority). A channel that does not exist yet is created.
     */
    public static NotificationCompat.Builder addChannelToNotification(Context context, NotificationCompat.Builder builder, String channelId, int priority) {
        // Example: an empty id with priority 1 picks PRIORITY_CHANNEL, and with priority 0 picks
        // DEFAULT_CHANNEL.
        if (TextUtils.isEmpty(channelId))
            channelId = priority != 0 ? PRIORITY_CHANNEL : DEFAULT_CHANNEL;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel keeps its importance. Creation uses the id as the visible name, with
        // high importance only for a nonzero priority.
        if (manager.getNotificationChannel(channelId) == null) {
            int importance = priority != 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, importance));
        }
        return builder.setChannelId(channelId);
    }
}
