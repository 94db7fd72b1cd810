/*
 * Handles broadcasts from notification intents. The delete action drops the message's stored
 * carousel images, and Previous or Next shift the per-message index in UrlUtils.currentIndexes and
 * rebuild the notification.
 */
package ie.nordavex.extremepush.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.util.UrlUtils;

/**
 * Takes the carousel's Previous and Next buttons and the clearing of a notification.
 */
public class CoreBroadcastReceiver extends BroadcastReceiver {

    public static final String previousIntentAction = "ie.nordavex.extremepush.CAROUSEL_PREVIOUS";
    public static final String nextIntentAction = "ie.nordavex.extremepush.CAROUSEL_NEXT";

    @Override
    public void onReceive(Context context, Intent intent) {
        Message message = (Message) intent.getSerializableExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
        String action = intent.getAction();
        if (UrlUtils.deleteIntentAction.equals(action)) {
            UrlUtils.removeImagesFromFile(context, message);
        } else if (previousIntentAction.equals(action) || nextIntentAction.equals(action)) {
            Integer index = UrlUtils.currentIndexes.get(message.id);
            // handleCarousel wraps an index that steps past either end.
            int step = nextIntentAction.equals(action) ? 1 : -1;
            // An absent index counts as 0, so Next stores 1 and Previous stores -1. With three
            // images, index 2 plus Next stores 3, which the rebuild wraps to 0.
            UrlUtils.currentIndexes.put(message.id, (index == null ? 0 : index) + step);
            // The true flag marks a carousel repost, which tests show goes out without sound.
            UrlUtils.generateNotification(context, UrlUtils.setCarouselDeeplink(message), intent, true);
        }
    }
}
