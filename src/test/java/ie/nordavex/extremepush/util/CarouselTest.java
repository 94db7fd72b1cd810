/*
 * Drives a three-image carousel end to end. checkCarousel downloads the images from TestSupport's
 * server and stores them per message in the carousel file. The expanded RemoteViews are inflated
 * to read what is shown, and the Previous, Next and delete intents are fired into
 * CoreBroadcastReceiver. Image widths of 10, 20 and 30 pixels tell which entry is on screen.
 */
package ie.nordavex.extremepush.util;

import static ie.nordavex.extremepush.TestSupport.app;
import static ie.nordavex.extremepush.TestSupport.await;
import static ie.nordavex.extremepush.TestSupport.image;
import static ie.nordavex.extremepush.TestSupport.message;
import static ie.nordavex.extremepush.TestSupport.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.api.model.Message;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {

    /**
     * readFileAsJson returns one object per message id, holding that message's stored images by
     * index.
     */
    private final String imagesFile = app().getFilesDir().getPath() + UrlUtils.carouselImageFile;

    /** A carousel of three images, 10, 20 and 30 pixels wide, that opens on image 1. */
    private Message carousel(String id) throws Exception {
        JSONArray entries = new JSONArray();
        // Entry i has an image (i+1)*10 pixels wide and 8 high, so 10x8, 20x8 and 30x8, and a
        // deeplink ending item/i.
        for (int i = 0; i < 3; i++)
            entries.put(new JSONObject().put("image", image((i + 1) * 10 + "x8")).put("deeplink", "myapp://item/" + i));
        Message message = message(id, "Gallery", "Swipe through");
        message.icon = image("40x30");
        message.data.put("carouselImages", entries.toString());
        message.data.put("carouselIndex", "1");
        // The carousel is posted only after its downloads finish, so callers must await the
        // notification.
        UrlUtils.checkCarousel(message, new Intent(), app());
        return message;
    }

    private Notification showCarousel(String id) throws Exception {
        carousel(id);
        await(() -> posted(Integer.parseInt(id)) != null);
        return posted(Integer.parseInt(id));
    }

    private View expanded(Notification n) {
        // Applying bigContentView inflates the expanded layout into a real view tree, with
        // clickable buttons and set drawables.
        return n.bigContentView.apply(app(), new FrameLayout(app()));
    }

    private int shownImageWidth(Notification n) {
        ImageView picture = expanded(n).findViewById(R.id.bigPicImage);
        // The width tells which image is shown: 20 means index 1.
        return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth();
    }

    private String deeplink(Notification n) {
        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        return ((Message) content.getSerializableExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message")).deeplink;
    }

    private Notification press(String id, Notification n, int button) {
        // performClick fires the button's PendingIntent. Idling the main looper delivers it to
        // CoreBroadcastReceiver, which reposts under the same id.
        expanded(n).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return posted(Integer.parseInt(id));
    }

    private void storeImagesOfMessage99() throws Exception {
        try (FileOutputStream other = new FileOutputStream(imagesFile)) {
            // Another message's entry, to prove the file is edited per message rather than
            // replaced.
            other.write("{\"99\": {\"0\": \"AAAA\"}}".getBytes());
        }
    }

    @Test
    public void carouselOpensOnItsIndex() throws Exception {
        Notification n = showCarousel("21");

        assertEquals(3, UrlUtils.readFileAsJson(imagesFile).getJSONObject("21").length());
        View view = expanded(n);
        // carouselIndex 1 opens on the 20-pixel image, and the tap intent's deeplink follows the
        // shown entry.
        assertEquals(20, shownImageWidth(n));
        assertEquals("Gallery", ((TextView) view.findViewById(R.id.notificationTitle)).getText().toString());
        assertEquals("Swipe through", ((TextView) view.findViewById(R.id.notificationText)).getText().toString());
        ImageView icon = view.findViewById(R.id.iconview);
        assertEquals(40, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals("myapp://item/1", deeplink(n));
    }

    @Test
    public void nextShowsTheNextImageWithoutSound() throws Exception {
        Notification n = press("22", showCarousel("22"), R.id.xpush_next);

        assertEquals(30, shownImageWidth(n));
        assertEquals("myapp://item/2", deeplink(n));
        // Paging reposts with no default sound and no sound URI.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertNull(n.sound);
    }

    @Test
    public void pagingWrapsAtBothEnds() throws Exception {
        // Trace: start at 1, Next gives 2, and Next gives 3, which wraps to 0 (10 pixels).
        // Previous from 0 gives -1, which wraps to 2 (30 pixels).
        Notification n = press("23", press("23", showCarousel("23"), R.id.xpush_next), R.id.xpush_next);
        assertEquals(10, shownImageWidth(n));
        assertEquals("myapp://item/0", deeplink(n));

        n = press("23", n, R.id.xpush_previous);
        assertEquals(30, shownImageWidth(n));
        assertEquals("myapp://item/2", deeplink(n));
    }

    @Test
    public void clearingRemovesOnlyThatMessagesImages() throws Exception {
        storeImagesOfMessage99();
        Notification n = showCarousel("24");
        assertTrue(UrlUtils.largeIcons.containsKey("24"));

        // deleteIntent is what clearing the notification fires, and its broadcast reaches the
        // delete branch.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject stored = UrlUtils.readFileAsJson(imagesFile);
        assertFalse(stored.has("24"));
        assertTrue(stored.has("99"));
        // The in-memory largeIcons entry for the message is dropped too.
        assertFalse(UrlUtils.largeIcons.containsKey("24"));
    }

    @Test
    public void carouselsArrivingTogetherKeepBothSetsOfImages() throws Exception {
        // Not awaited, so both carousels download and write the file in overlapping time. Neither
        // set may overwrite the other.
        carousel("26");
        showCarousel("27");
        await(() -> posted(26) != null);

        JSONObject stored = UrlUtils.readFileAsJson(imagesFile);
        assertEquals(3, stored.getJSONObject("26").length());
        assertEquals(3, stored.getJSONObject("27").length());
    }

    @Test
    public void emptyCarouselPostsAPlainNotification() throws Exception {
        storeImagesOfMessage99();
        Message message = message("25", "Gallery", "Nothing yet");
        message.data.put("carouselImages", "[]");
        UrlUtils.checkCarousel(message, new Intent(), app());
        assertNotNull(posted(25));
        // An empty list gives a plain notification with no expanded layout, and leaves other
        // messages' stored images alone.
        assertNull(posted(25).bigContentView);
        assertTrue(UrlUtils.readFileAsJson(imagesFile).has("99"));
    }
}
