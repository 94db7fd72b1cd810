/*
 * Every getter opens the preferences afresh, so a value the app commits is seen by the next
 * notification. Each key has a fixed default when absent: the badge is on by the default, and the
 * own-channel switch off.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the settings that the app stores in the SharedPreferences file {@link #PREFS_NAME}.
 */
public class SharedPrefUtils {

    public static final String PREFS_NAME = "ie.nordavex.extremepush.SETTINGS";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getIcon(Context context) {
        // Tests show the value is a drawable name used as the small icon; null leaves the app
        // icon.
        return prefs(context).getString("icon", null);
    }

    public static String getWearNotificationBackground(Context context) {
        return prefs(context).getString("wear_notification_background", null);
    }

    public static boolean getNotificationBadgeEnabled(Context context) {
        return prefs(context).getBoolean("notification_badge_enabled", true);
    }

    public static boolean getOwnNotificationChannel(Context context) {
        // When true, tests show the own_default_channel name replaces the library's channel
        // choice.
        return prefs(context).getBoolean("own_notification_channel", false);
    }

    public static String getOwnPriorityChannel(Context context) {
        return prefs(context).getString("own_priority_channel", "");
    }

    public static String getOwnDefaultChannel(Context context) {
        return prefs(context).getString("own_default_channel", "");
    }

    public static String getNotificationSoundChannels(Context context) {
        // A JSON object from channel id to sound file, such as chime mapped to chime.mp3; null
        // when unset.
        return prefs(context).getString("notification_sound_channels", null);
    }
}
