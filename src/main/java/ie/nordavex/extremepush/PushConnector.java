/*
 * Keeps an application context in a static singleton and uses it to open deeplinks in the app's
 * own activities. Each construction replaces mPushConnector, so the latest instance wins.
 */
package ie.nordavex.extremepush;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * The app creates one PushConnector; the library's components reach it through mPushConnector.
 */
public class PushConnector {

    private static final String TAG = PushConnector.class.getSimpleName();

    public static PushConnector mPushConnector;

    private final Context context;

    public PushConnector(Context context) {
        // The application context is kept rather than the given one, so the static reference never
        // holds an activity alive.
        this.context = context.getApplicationContext();
        mPushConnector = this;
    }

    /**
     * Opens the link in an activity of the app itself.
     */
    public void handleDeeplink(String link) {
        // setPackage limits resolution to this app's activities, and NEW_TASK is needed because an
        // application context is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
    }
}
