/*
 * Carries a built notification until its images arrive, then reposts it. handleNotificationImage
 * chains three BitmapFromURL tasks, and each onPostExecute starts the next. By the innermost
 * callback the icon, picture and wear background results are all in scope, each a base64 string or
 * null. Only then is the builder changed and handed to UrlUtils.postNotification, together with
 * the stored intent and carousel flag.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import ie.nordavex.extremepush.api.model.Message;

/**
 * A notification waiting for its images: the large icon, the big picture and the wear background.
 */
public class ImageHandlerJob {

    /**
     * Changed only in the innermost callback and then reposted, so whatever was already set on it
     * is kept.
     */
    private final NotificationCompat.Builder builder;
    private final Message message;
    private final Intent intent;
    private final boolean fromCarousel;

    public ImageHandlerJob(NotificationCompat.Builder builder, Message message, Intent intent, boolean fromCarousel) {
        this.builder = builder;
        this.message = message;
        this.intent = intent;
        this.fromCarousel = fromCarousel;
    }

    /**
     * Downloads the images one after another off the main thread, then posts the notification
     * again under the same id. An image that cannot be had is left out.
     */
    public static void handleNotificationImage(final ImageHandlerJob job, final Context context) {
        final Message message = job.message;
        new UrlUtils.BitmapFromURL(message.icon) {
            protected void onPostExecute(final String icon) {
                new UrlUtils.BitmapFromURL(message.picture) {
                    protected void onPostExecute(final String picture) {
                        new UrlUtils.BitmapFromURL(message.data.get("wearBackground")) {
                            protected void onPostExecute(String background) {
                                // Each image is applied on its own. With a good icon and a 404
                                // picture, icon is non-null and picture null, so only the large
                                // icon is set.
                                if (icon != null)
                                    job.builder.setLargeIcon(decode(icon));
                                if (picture != null)
                                    job.builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(decode(picture)));
                                if (background != null)
                                    job.builder.extend(new NotificationCompat.WearableExtender().setBackground(decode(background)));
                                UrlUtils.postNotification(job.builder, message, context, job.intent, job.fromCarousel);
                            }
                        }.execute();
                    }
                }.execute();
            }
        }.execute();
    }

    private static Bitmap decode(String base64) {
        // decodeByteArray returns null when the bytes are not a readable image, so the builder may
        // receive a null bitmap.
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
