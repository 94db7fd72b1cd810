/*
 * Checks how generateNotification turns a Message into a posted notification: texts, icons,
 * intents, action buttons, channel choice and sound. Settings are written to the SharedPreferences
 * file that SharedPrefUtils reads, and each post is read back by its numeric id.
 */
package ie.nordavex.extremepush.util;

import static ie.nordavex.extremepush.TestSupport.app;
import static ie.nordavex.extremepush.TestSupport.message;
import static ie.nordavex.extremepush.TestSupport.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.ui.OnclickPushActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostNotificationTest {

    /**
     * The extra under which every intent carries the serialized Message.
     */
    private static final String MESSAGE_EXTRA = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";

    private Notification post(Message message) {
        UrlUtils.generateNotification(app(), message, new Intent());
        return posted(Integer.parseInt(message.id));
    }

    private void setting(String key, String value) {
        // commit writes synchronously, so the next post already sees the setting.
        app().getSharedPreferences(SharedPrefUtils.PREFS_NAME, 0).edit().putString(key, value).commit();
    }

    @Test
    public void postsMessageAsNotification() {
        // Gives the app an icon, used as the small icon when no icon setting exists.
        app().getApplicationInfo().icon = android.R.drawable.ic_dialog_info;
        Notification n = post(message("7", "Sale", "Half price today"));

        assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The text is also set as big text.
        assertEquals("Half price today", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(android.R.drawable.ic_dialog_info, n.getSmallIcon().getResId());
        assertEquals(NotificationUtils.DEFAULT_CHANNEL, n.getChannelId());
        // Ordinary messages keep the default sound.
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);

        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OnclickPushActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("7", ((Message) content.getSerializableExtra(MESSAGE_EXTRA)).id);
        // The delete intent targets CoreBroadcastReceiver with deleteIntentAction, the branch that
        // drops carousel images.
        Intent delete = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(CoreBroadcastReceiver.class.getName(), delete.getComponent().getClassName());
        assertEquals(UrlUtils.deleteIntentAction, delete.getAction());
    }

    @Test
    public void actionsBecomeButtonsThatOpenTheActivity() {
        Message message = message("8", "Sale", "Pick one");
        message.actions = Arrays.asList(action("yes", "Yes"), action("no", "No"));
        Notification n = post(message);

        // One notification button per MessageAction, in order.
        assertEquals(2, n.actions.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(message.actions.get(i).title, n.actions[i].title.toString());
            assertEquals(R.drawable.xpush_no_image, n.actions[i].getIcon().getResId());
            Intent pressed = shadowOf(n.actions[i].actionIntent).getSavedIntent();
            assertEquals(OnclickPushActivity.class.getName(), pressed.getComponent().getClassName());
            // Each button names its action through extras_push_clicked, which also tells
            // OnclickPushActivity to cancel.
            assertEquals(message.actions.get(i).id, pressed.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked"));
        }
    }

    private static MessageAction action(String id, String title) {
        MessageAction action = new MessageAction();
        action.id = id;
        action.title = title;
        return action;
    }

    @Test
    public void titleAndIconRules() {
        // With an empty title and text nothing is posted, so posted gives null.
        assertNull(post(message("9", "", "")));

        setting("icon", "xpush_no_image");
        Notification n = post(message("10", "", "No title"));
        // An empty title with text falls back to "Back end", and the icon setting names a drawable
        // resolved by name.
        assertEquals("Back end", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.xpush_no_image, n.getSmallIcon().getResId());
    }

    @Test
    public void channelChoice() {
        Message priority = message("11", "Sale", "Now");
        priority.data.put("priority", "1");
        // Priority 1 creates the library's priority channel with high importance.
        assertEquals(NotificationUtils.PRIORITY_CHANNEL, post(priority).getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app().getSystemService(NotificationManager.class)
                .getNotificationChannel(NotificationUtils.PRIORITY_CHANNEL).getImportance());
        Message unreadable = message("15", "Sale", "Now");
        unreadable.data.put("priority", "high");
        // An unparseable priority counts as normal and lands on the default channel.
        assertEquals(NotificationUtils.DEFAULT_CHANNEL, post(unreadable).getChannelId());

        Message chime = message("12", "Sale", "Now");
        chime.sound = "chime.mp3";
        setting("notification_sound_channels", "{\"chime\": \"chime.mp3\"}");
        // The sound channels setting maps channel id to file, so sound chime.mp3 finds channel
        // chime.
        assertEquals("chime", post(chime).getChannelId());

        app().getSharedPreferences(SharedPrefUtils.PREFS_NAME, 0).edit().putBoolean("own_notification_channel", true).commit();
        setting("own_default_channel", "app_news");
        // own_notification_channel switches to the app's own channel names and wins over the sound
        // mapping.
        assertEquals("app_news", post(chime).getChannelId());
    }

    @Test
    public void soundChoice() {
        Message silent = message("13", "Sale", "Now");
        silent.sound = "silent";
        Notification n = post(silent);
        // "silent" drops the default sound and sets no sound URI.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertNull(n.sound);

        Message chime = message("14", "Sale", "Now");
        chime.sound = "chime.mp3";
        // The file extension is dropped: chime.mp3 and chime both resolve to raw/chime in this
        // package.
        assertEquals(Uri.parse("android.resource://ie.nordavex.extremepush/raw/chime"), post(chime).sound);
        chime.sound = "chime";
        assertEquals(Uri.parse("android.resource://ie.nordavex.extremepush/raw/chime"), post(chime).sound);
    }
}
