/*
 * Builds and posts push notifications from Message objects, including carousel notifications whose
 * images are downloaded one after another, cached as Base64 strings in a JSON file in app storage,
 * and shown in a custom expanded view. checkCarousel fetches the large icon if there is one and
 * then chains the downloads through preloadImages before calling generateNotification.
 * generateNotification sets the icon, colour, title, intents and priority, and then posts the
 * notification or passes messages that carry images to ImageHandlerJob. postNotification picks the
 * channel and sound, adds the carousel view and shows the notification under the message id. The
 * static maps keyed by message id, and the two counters, are shared by all these calls.
 */
package ie.nordavex.extremepush.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.ui.WebViewActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlUtils {

    private static final String TAG = UrlUtils.class.getSimpleName();

    /**
     * Name of the JSON cache, joined onto the files directory path. It maps each message id to an
     * object whose keys are image indexes ("0", "1", ...) and whose values are Base64 PNG strings.
     */
    public static final String carouselImageFile = "ie.nordavex.extremepush.CAROUSEL_IMAGES.json";
    /**
     * Action of the delete intent that postNotification attaches to each notification. The
     * broadcast goes to CoreBroadcastReceiver with the message when the notification is cleared.
     */
    public static final String deleteIntentAction = "ie.nordavex.extremepush.NOTIFICATION_CLEARED";
    /**
     * Pending image work keyed by the JobScheduler job id it was scheduled under. It is created
     * lazily and filled in generateNotification just before the job is scheduled.
     */
    public static HashMap<Integer, ImageHandlerJob> imageJobData;
    /**
     * Message id mapped to the carousel image index currently shown. A value below zero or past
     * the last image is wrapped around by handleCarousel and setCarouselDeeplink.
     */
    public static HashMap<String, Integer> currentIndexes = new HashMap<>();
    /**
     * Message id mapped to a Base64 large icon. checkCarousel fills it, handleCarousel reads it
     * and removeImagesFromFile clears it.
     */
    public static HashMap<String, String> largeIcons = new HashMap<>();
    /**
     * Added to the message id to form the click PendingIntent's request code, and incremented
     * after each use. Each posted notification therefore gets its own code, so an older
     * notification's click intent is not reused.
     */
    public static int uniquePendingId = 0;
    public static boolean imagePreloadPending = false;
    /**
     * Next JobScheduler job id; it starts at 1 and is incremented for each image notification
     * scheduled on API 23 and up.
     */
    public static int image_job_id = 1;

    /**
     * Opens the URL with an ACTION_VIEW intent. Any failure, such as no app handling the URI, is
     * only logged, and the caller is not told.
     */
    public static void openUrlInBrowser(Context context, String toOpen) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(toOpen)));
        } catch (Exception ex) {
            LogEventsUtils.sendLogTextMessage(TAG, "Unable to open URL");
        }
    }

    /**
     * Starts WebViewActivity with the URL passed in the "extras_url" extra.
     */
    public static void openUrlInWebView(Context context, String toOpen) {
        context.startActivity(new Intent(context, WebViewActivity.class).putExtra("extras_url", toOpen));
    }

    /**
     * Passes the link to the static PushConnector.mPushConnector instance, so that instance must
     * already be set.
     */
    public static void openUrlAsDeepLink(Context context, String toOpen) {
        LogEventsUtils.sendLogTextMessage(TAG, "Handle as deeplink");
        PushConnector.mPushConnector.handleDeeplink(toOpen);
    }

    /**
     * Reads the whole file and parses it as one JSON object. It returns an empty object when the
     * file is missing, cannot be read, or does not hold valid JSON, so callers never receive null.
     */
    public static JSONObject readFileAsJson(String file) {
        JSONObject tmp = new JSONObject();
        String mJson = "";
        File jsonFile = new File(file);
        if (jsonFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(jsonFile);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(isr);
                String receiveString;
                while ((receiveString = bufferedReader.readLine()) != null) {
                    // Lines are joined without their line breaks; JSON needs no newline between
                    // tokens, so parsing is unaffected.
                    mJson += receiveString;
                }
            } catch (Exception ex) {
                LogEventsUtils.sendLogErrorMessage(TAG, "error reading json from file");
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // Parsing runs even after a read error, and a partly read text that fails to parse
            // leaves the empty object in place.
            try {
                tmp = new JSONObject(mJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tmp;
    }


    /**
     * Entry point for an incoming message. Without "carouselImages" it posts straight away.
     * Otherwise the large icon, if any, is downloaded first so it is in largeIcons before the
     * notification is built, and then the images are preloaded from index 0.
     */
    public static void checkCarousel(final Message message, final Intent intent, final Context context) {


        if (message.data.containsKey("carouselImages")) {

            // preloadImages parses carouselIndex as an integer, so a default of "0" makes the
            // first image the starting one.
            if (!message.data.containsKey("carouselIndex"))
                message.data.put("carouselIndex", "0");

            if(message.icon != null) {
                // The download runs off the main thread, and the preload only starts from
                // onPostExecute, after the icon has arrived.
                new BitmapFromURL(message.icon) {
                    protected void onPostExecute(String data) {
                        super.onPostExecute(data);
                        largeIcons.put(message.id, data);
                        preloadImages(message, intent, context, 0, null);
                    }
                }.execute();
            } else
                preloadImages(message, intent, context, 0, null);

        } else {
            generateNotification(context, message, intent);
        }

    }

    /**
     * Downloads carousel image number index and, in its callback, starts the next one, so images
     * load strictly in sequence. For three images, indexes 0, 1 and 2 fill json[id] with keys "0",
     * "1" and "2", and then the entry is written and the notification posted. With an empty image
     * array the message is posted without a carousel. A JSON or file error stops the chain before
     * any notification is posted.
     */
    private static void preloadImages(final Message message, final Intent intent, final Context context, final int index, JSONObject jsonTemp) {
        try {
            // Only the first call reads the cache file; each later call receives the same
            // in-memory object, which collects that message's images.
            if (jsonTemp == null)
                jsonTemp = readFileAsJson(context.getFilesDir().getPath() + carouselImageFile);

            final JSONObject json = jsonTemp;

            final File file = new File(context.getFilesDir().getPath() + carouselImageFile);
            if (!file.exists())
                file.createNewFile();

            // carouselImages holds a JSON array of objects, each with an "image" URL and, for
            // setCarouselDeeplink, a "deeplink".
            final JSONArray images = new JSONArray(message.data.get("carouselImages"));
            if (index < images.length()) {
                JSONObject image = images.getJSONObject(index);

                new BitmapFromURL(image.getString("image")) {
                    protected void onPostExecute(String data) {
                        super.onPostExecute(data);

                        int tmpInt = index;
                        // Each download sets the shown index for this message to its
                        // carouselIndex, so a finished preload opens on that image.
                        currentIndexes.put(message.id, Integer.parseInt(message.data.get("carouselIndex")));
                        // A failed download gives null, and Android's JSONObject.put with a null
                        // value removes the key, so that index ends up without a stored image.
                        JSONObject imageObj = new JSONObject();
                        try {
                            if (json.has(message.id)) {
                                imageObj = json.getJSONObject(message.id);
                            }
                            imageObj.put("" + tmpInt, data);
                            json.put(message.id, imageObj);

                            tmpInt++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The next download is started from this main-thread callback until every
                        // index has been attempted.
                        if (tmpInt < images.length())
                            preloadImages(message, intent, context, tmpInt, json);
                        else {
                            try {
                                // The file is read again, so images that another message stored
                                // in the meantime stay.
                                JSONObject stored = readFileAsJson(file.getPath());
                                // Only this message's entry is replaced, and the whole object is
                                // then written over the file.
                                stored.put(message.id, json.getJSONObject(message.id));
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(stored.toString().getBytes());
                                fos.close();
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                            }
                            // The deeplink is set from the current index before posting, so a tap
                            // opens the link of the image that is shown.
                            generateNotification(context, setCarouselDeeplink(message), intent);
                        }
                    }
                }.execute();
            } else
                generateNotification(context, message, intent);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops a message's cached images and its large icon. The file is rewritten, and the icon
     * removed, only when the cache holds an entry for that id.
     */
    public static void removeImagesFromFile(Context context, Message pm) {
        JSONObject json = readFileAsJson(context.getFilesDir().getPath() + carouselImageFile);
        if (json.has(pm.id)) {
            json.remove(pm.id);
            try {
                if (largeIcons.containsKey(pm.id)) {
                    largeIcons.remove(pm.id);
                }

                File file = new File(context.getFilesDir().getPath() + UrlUtils.carouselImageFile);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(json.toString().getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e.toString());
            } catch (IOException e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e.toString());
            }
        }
    }


    /**
     * Passes fromCarousel as false, so postNotification applies the message's sound.
     */
    public static void generateNotification(Context context, final Message mMessage, Intent mIntent) {
        generateNotification(context, mMessage, mIntent, false);
    }


    /**
     * Builds the notification and decides how it is posted. A message with neither text nor title
     * is dropped. Messages without icon, picture or wearBackground are posted at once with
     * big-text style. Others are scheduled as an ImageHandlerJob and posted now on API 23 and up,
     * or handed to ImageHandlerJob.handleNotificationImage on older versions.
     */
    public static void generateNotification(Context context, final Message mMessage, Intent mIntent, boolean fromCarousel) {

        if (TextUtils.isEmpty(mMessage.text) && TextUtils.isEmpty(mMessage.title))
            return;

        // The app's own icon is used unless a configured icon resource is found.
        int iconId = context.getApplicationContext().getApplicationInfo().icon;
        // Color.WHITE (-1) marks "no custom color"
        int colorId = Color.WHITE;
        Resources resources = context.getResources();

        // The configured name is looked up as a drawable, then as a mipmap, and separately as a
        // colour. For a name "ic_push", a drawable ic_push and a colour ic_push would both be
        // applied.
        if (SharedPrefUtils.getIcon(context) != null) {

            int tmpId = resources.getIdentifier(SharedPrefUtils.getIcon(context), "drawable", context.getPackageName());
            if (tmpId == 0)
                tmpId = resources.getIdentifier(SharedPrefUtils.getIcon(context), "mipmap", context.getPackageName());

            if (tmpId != 0)
                iconId = tmpId;

            tmpId = resources.getIdentifier(SharedPrefUtils.getIcon(context), "color", context.getPackageName());

            if (tmpId != 0)
                colorId = resources.getColor(tmpId);
        }

        CharSequence content_title = "";

        // Without a title the app_name string is used. If the lookup fails, getText throws, the
        // error is logged and the title stays empty.
        if (!TextUtils.isEmpty(mMessage.title)) {
            content_title = mMessage.title;
        } else {
            try {
                content_title = resources.getText(resources.getIdentifier("app_name", "string", context.getPackageName()));
            } catch (RuntimeException e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e);
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setContentTitle(content_title)
                .setContentText(mMessage.text)
                .setAutoCancel(true);

        if (colorId != Color.WHITE) {
            mBuilder.setColor(colorId);
        }

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, OnclickPushActivity.class);
        resultIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", mMessage);
        // The request code is the numeric message id plus the counter; for example, id "42" with
        // the counter at 3 gives 45. A non-numeric id throws NumberFormatException here.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        Integer.parseInt(mMessage.id) + uniquePendingId,
                        resultIntent,
                        PendingIntent.FLAG_IMMUTABLE
                );
        uniquePendingId++;
        mBuilder.setContentIntent(resultPendingIntent);

        if (mMessage.actions != null && !mMessage.actions.isEmpty()) {
            // Every action shares the request code but has its own intent action, message id
            // followed by action id (id "42", action "1" gives "421"). The PendingIntents
            // therefore stay distinct, and FLAG_CANCEL_CURRENT only replaces one with the same
            // action.
            for (MessageAction action : mMessage.actions) {
                Intent postintent = new Intent(context, OnclickPushActivity.class);
                postintent.setAction(mMessage.id + action.id);
                postintent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", mMessage);
                postintent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", action.id);

                PendingIntent pIntent = PendingIntent.getActivity(context, Integer.parseInt(mMessage.id), postintent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.addAction(R.drawable.xpush_no_image, action.title, pIntent);
            }
        }

        mBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Priority arrives as a string. A non-numeric value is logged and the builder keeps
            // its default priority.
            if (mMessage.data.containsKey("priority")) {
                int priority = 0;
                try {
                    priority = Integer.parseInt(mMessage.data.get("priority"));
                    mBuilder.setPriority(priority);
                } catch (NumberFormatException e) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Error parsing notification priority level");
                }
            }


            // A message with no images gets big-text style, so long text can expand, and is posted
            // directly.
            if (mMessage.icon == null && mMessage.picture == null && !mMessage.data.containsKey("wearBackground")) {

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(mMessage.text);
                mBuilder.setStyle(bigTextStyle);

                // The wear background is found as a drawable or mipmap. It is skipped when no
                // resource is found or the resource does not decode to a bitmap.
                if (SharedPrefUtils.getWearNotificationBackground(context) != null) {
                    int wrId = resources.getIdentifier(SharedPrefUtils.getWearNotificationBackground(context), "drawable", context.getPackageName());
                    if (wrId == 0)
                        wrId = resources.getIdentifier(SharedPrefUtils.getWearNotificationBackground(context), "mipmap", context.getPackageName());

                    if (wrId != 0) {
                        Bitmap wrImage = BitmapFactory.decodeResource(resources, wrId);
                        if (wrImage != null) {
                            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                            wearableExtender.setBackground(wrImage);
                            mBuilder.extend(wearableExtender);
                        }
                    }
                }

                postNotification(mBuilder, mMessage, context, mIntent, fromCarousel);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Use JobScheduler
                ImageHandlerJob tmpImageForHandling = new ImageHandlerJob(mBuilder, mMessage, mIntent, fromCarousel);
                // The job data is stored under the same id as the JobInfo before scheduling, and
                // the job needs some network connection. The notification is also posted right
                // away, without its images.
                int job_id = image_job_id;
                image_job_id++;

                if(imageJobData == null)
                    imageJobData = new HashMap<>();

                imageJobData.put(job_id, tmpImageForHandling);
                JobInfo job = new JobInfo.Builder(job_id, new ComponentName(context, ImageHandlerJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();

                ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);

                postNotification(mBuilder, mMessage, context, mIntent, fromCarousel);
            } else {
                // Below API 23 no job is scheduled and this branch posts nothing itself; the
                // builder is passed on to handleNotificationImage.
                ImageHandlerJob.handleNotificationImage(new ImageHandlerJob(mBuilder, mMessage, mIntent, fromCarousel), context);
            }
        } else {
            postNotification(mBuilder, mMessage, context, mIntent, fromCarousel);
        }
    }

    /**
     * Replaces the notification's expanded view with the carousel layout for the current index.
     * The index wraps: with three cached images, -1 becomes 2 and 3 becomes 0, and the wrapped
     * value is stored back. If any step throws, for example when there is no cache entry or no
     * current index, the notification is returned without the carousel view.
     */
    public static Notification handleCarousel(final Message toHandle, final Notification createdNotification, final Context context) {

        try {
            JSONObject json = readFileAsJson(context.getFilesDir().getPath() + carouselImageFile);
            int currentInt = currentIndexes.get(toHandle.id);
            JSONObject imagesInfo = json.getJSONObject(toHandle.id);
            if (currentInt < 0)
                currentInt = imagesInfo.names().length() - 1;
            if (currentInt >= imagesInfo.names().length())
                currentInt = 0;

            currentIndexes.put(toHandle.id, currentInt);

            RemoteViews sample = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.xpush_sample_notification_layout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                setListeners(context, sample, toHandle);

                // The cached Base64 string under the current index is decoded back into PNG bytes
                // for the big picture.
                setBitmap(sample, R.id.bigPicImage, Base64.decode(imagesInfo.getString("" + currentInt).getBytes(), Base64.DEFAULT));
                sample.setTextViewText(R.id.notificationTitle, toHandle.title);
                sample.setTextViewText(R.id.notificationText, toHandle.text);
                if (largeIcons.containsKey(toHandle.id)) {
                    byte[] decodedString = Base64.decode(largeIcons.get(toHandle.id), Base64.NO_WRAP);
                    sample.setImageViewBitmap(R.id.iconview, BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                } else {
                    sample.setImageViewResource(R.id.iconview, context.getApplicationContext().getApplicationInfo().icon);
                }
                // bigContentView is the layout shown when the notification is expanded; it is set
                // on the built Notification, so this runs after build().
                createdNotification.bigContentView = sample;
            }

        } catch (Exception e) { }

        return createdNotification;
    }

    /**
     * Decodes the image bytes into a bitmap and sets it on the given view of the RemoteViews.
     */
    private static void setBitmap(RemoteViews tmpRemoteViews, int identifier, byte[] imgAsBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        tmpRemoteViews.setImageViewBitmap(identifier, BitmapFactory.decodeByteArray(imgAsBytes, 0, imgAsBytes.length));
    }

    /**
     * Wires the carousel's previous and next buttons to broadcasts to CoreBroadcastReceiver that
     * carry the message. FLAG_UPDATE_CURRENT puts the latest message extras into an existing
     * matching PendingIntent.
     */
    public static void setListeners(Context context, RemoteViews view, Message toHandle) {
        // The request code keeps two notifications apart, the action the two buttons.
        String[] actions = {CoreBroadcastReceiver.previousIntentAction, CoreBroadcastReceiver.nextIntentAction};
        int[] buttons = {R.id.xpush_previous, R.id.xpush_next};
        for (int i = 0; i < buttons.length; i++) {
            Intent intent = new Intent(context, CoreBroadcastReceiver.class).setAction(actions[i])
                    .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", toHandle);
            view.setOnClickPendingIntent(buttons[i], PendingIntent.getBroadcast(context, Integer.parseInt(toHandle.id), intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }


    /**
     * Completes and shows the notification. On API 26 and up it picks a channel. It then builds
     * the notification, adds the carousel view, sets the sound unless fromCarousel is true,
     * attaches the delete intent and posts under the message id, so posting the same id again
     * replaces the earlier notification.
     */
    public static void postNotification(NotificationCompat.Builder mBuilder, Message mMessage, Context context, Intent mIntent, boolean fromCarousel) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Priority stays 0 when it is missing or not a number; only zero versus non-zero
            // matters for the channel choice below.
            int priority = 0;

            if (mMessage.data.containsKey("priority")) {
                try {
                    priority = Integer.parseInt(mMessage.data.get("priority"));
                } catch (NumberFormatException e) { }
            }

            // With badges disabled, the number shown on the app icon badge is set to 0.
            if (!SharedPrefUtils.getNotificationBadgeEnabled(context)) {
                mBuilder.setNumber(0);
            }

            String channelId = "";

            // App-supplied channels are chosen by priority alone: the priority channel for any
            // non-zero value, otherwise the default channel.
            if (SharedPrefUtils.getOwnNotificationChannel(context)) {
                if (priority != 0)
                    channelId = SharedPrefUtils.getOwnPriorityChannel(context);
                else
                    channelId = SharedPrefUtils.getOwnDefaultChannel(context);

            } else {

                // The sound name without its extension selects a channel when it is listed in the
                // stored sound channel JSON, with "priority" appended for a non-zero priority. For
                // example, "chime.mp3" with priority 1 gives "chimepriority". A name without a dot
                // throws in substring, is caught, and leaves the channel id empty.
                if (mMessage.sound != null && !mMessage.sound.equals("")) {
                    try {
                        if (SharedPrefUtils.getNotificationSoundChannels(context) != null) {
                            JSONObject soundChannels = new JSONObject(SharedPrefUtils.getNotificationSoundChannels(context));
                            String soundChannel = mMessage.sound.substring(0, mMessage.sound.lastIndexOf('.'));

                            if (soundChannels.has(soundChannel)) {
                                channelId = soundChannel;
                                if (priority != 0)
                                    channelId += "priority";
                            }
                        }
                    } catch (JSONException | StringIndexOutOfBoundsException e) { }
                }
            }

            mBuilder = NotificationUtils.addChannelToNotification(context, mBuilder, channelId, priority);
        }

        // Reposting the same id, such as a carousel update, does not sound or vibrate again.
        mBuilder.setOnlyAlertOnce(true);

        Notification notificationToShow = mBuilder.build();

        // The carousel view is added after build() because it sets a field on the Notification,
        // not on the builder.
        if (mMessage.data.containsKey("carouselImages")) {

            notificationToShow = handleCarousel(mMessage, notificationToShow, context);
        }


        // Sound is left unset when fromCarousel is true, so a repost made from the carousel plays
        // nothing.
        if (!fromCarousel) {

            String sound = mMessage.sound;
            if (sound != null && !sound.equals("")) {
                // "default" and a missing or empty sound both use the system sound. "silent" sets
                // none. Any other value names a raw resource, e.g. "chime.mp3" or "chime"
                // becomes .../raw/chime.
                if (sound.equals("default"))
                    notificationToShow.defaults |= Notification.DEFAULT_SOUND;
                else if (!sound.equals("silent")) {
                    String filename = sound.lastIndexOf('.') < 0 ? sound : sound.substring(0, sound.lastIndexOf('.'));

                    notificationToShow.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + filename);
                }
            } else {
                notificationToShow.defaults |= Notification.DEFAULT_SOUND;
            }

        }

        // Clearing the notification sends the message to CoreBroadcastReceiver, with the numeric
        // message id as request code.
        notificationToShow.deleteIntent = PendingIntent.getBroadcast(
                context,
                Integer.parseInt(mMessage.id),
                new Intent(context, CoreBroadcastReceiver.class).setAction(UrlUtils.deleteIntentAction).putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", mMessage),
                PendingIntent.FLAG_IMMUTABLE
        );


        // Posting under the message id lets a later post with the same id replace this
        // notification in place.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // mId allows you to update the notification later on.
        notificationManager.notify(Integer.parseInt(mMessage.id), notificationToShow);
    }

    /**
     * Sets the message's deeplink to that of the image at the current index, wrapping the index
     * first: with four images, 4 becomes 0 and -1 becomes 3. Without a current index the message
     * is returned unchanged. A missing "deeplink" key throws, is caught, and leaves the earlier
     * deeplink.
     */
    public static Message setCarouselDeeplink(Message toHandle) {

        try {
            JSONArray images = new JSONArray(toHandle.data.get("carouselImages"));
            if (currentIndexes.containsKey(toHandle.id)) {
                int index = currentIndexes.get(toHandle.id);
                if (index < 0)
                    index = images.length() - 1;
                if (index >= images.length())
                    index = 0;

                JSONObject image = images.getJSONObject(index);
                toHandle.deeplink = image.getString("deeplink");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return toHandle;
    }

    /**
     * Downloads an image and returns it as a Base64 PNG string without line breaks. It returns
     * null for an empty URL, an IOException or data that does not decode. onPostExecute runs on
     * the main thread.
     */
    public static class BitmapFromURL extends AsyncTask<Void, Void, String> {

        /**
         * URL to download; an empty or null value makes doInBackground return null without
         * connecting.
         */
        private String urlString = "";

        public BitmapFromURL(String src) {
            urlString = src;
        }

        /**
         * Runs on a worker thread. It connects, decodes the whole response into a Bitmap, and then
         * re-encodes that bitmap as PNG before Base64-encoding it.
         */
        @Override
        protected String doInBackground(Void... params) {

            if (!TextUtils.isEmpty(urlString)) {
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
                    resizeOptions.inSampleSize = 8;
                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    // A response that is not a decodable image gives a null bitmap.
                    if (bitmap == null)
                        return null;
                    // PNG is lossless, so the quality value 100 has no effect, and the re-encoded
                    // bytes may be larger than the downloaded file.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytearrayoutputstream);
                    byte[] byteArray = bytearrayoutputstream.toByteArray();
                    return Base64.encodeToString(byteArray, Base64.NO_WRAP);
                } catch (IOException e) {
                    LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
                    return null;
                }
            }

            return null;
        }

    }

}
