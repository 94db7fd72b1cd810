/*
 * Tests what happens after a notification is tapped: OnclickPushActivity's routing and cancel
 * rule, and the three UrlUtils openers for deeplinks, the browser and the in-app WebView. Started
 * activities are read back from Robolectric's queue rather than launched.
 */
package ie.nordavex.extremepush.ui;

import static ie.nordavex.extremepush.TestSupport.app;
import static ie.nordavex.extremepush.TestSupport.message;
import static ie.nordavex.extremepush.TestSupport.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.util.UrlUtils;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OpenLinksTest {

    @Before
    public void connect() {
        // Building one is enough, since the constructor publishes itself in the static
        // mPushConnector.
        new PushConnector(app());
    }

    private static Intent nextStarted() {
        // Pops the oldest started intent, or gives null when none was started.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void assertDeeplink(String link, Intent started) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(link), started.getData());
        // The app's own package keeps the deeplink inside the app.
        assertEquals(app().getPackageName(), started.getPackage());
    }

    private static Activity open(Notification n, int action) {
        // A negative action picks the tap intent, otherwise the button at that index. The saved
        // Intent is the one wrapped in the PendingIntent, and create runs onCreate, which does all
        // the work.
        Intent intent = shadowOf(action < 0 ? n.contentIntent : n.actions[action].actionIntent).getSavedIntent();
        return Robolectric.buildActivity(OnclickPushActivity.class, intent).create().get();
    }

    private static Notification post(String id, String deeplink) {
        Message message = message(id, "Sale", "Tap me");
        message.deeplink = deeplink;
        MessageAction action = new MessageAction();
        action.id = "open";
        action.title = "Open";
        message.actions = Collections.singletonList(action);
        // One button, so open with index 0 has an actionIntent to press.
        UrlUtils.generateNotification(app(), message, new Intent());
        return posted(Integer.parseInt(id));
    }

    @Test
    public void tapOpensTheDeeplink() {
        Activity activity = open(post("41", "myapp://offer/5"), -1);
        assertDeeplink("myapp://offer/5", nextStarted());
        // onCreate always ends in finish, whatever it opened.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionButtonAlsoCancelsTheNotification() {
        Activity activity = open(post("42", "myapp://offer/5"), 0);
        assertDeeplink("myapp://offer/5", nextStarted());
        // The button intent carries extras_push_clicked, so onCreate cancels notification 42.
        assertNull(posted(42));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messageWithoutDeeplinkStartsNone() {
        Activity activity = open(post("43", null), -1);
        // Without a deeplink only the launch intent is tried, and nothing is started here.
        assertNull(nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deeplinkOpensInsideTheApp() {
        UrlUtils.openUrlAsDeepLink(app(), "myapp://item/9");
        assertDeeplink("myapp://item/9", nextStarted());
    }

    /** The app opens pages from one of its activities. */
    private static Activity appActivity() {
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    @Test
    public void browserOpensTheUrlAndLogsAFailure() {
        UrlUtils.openUrlInBrowser(appActivity(), "https://example.org/a");
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/a"), started.getData());

        // Every start fails here, so the failure branch must log under the tag UrlUtils.
        UrlUtils.openUrlInBrowser(new ContextWrapper(app()) {
            @Override
            public void startActivity(Intent intent) {
                throw new ActivityNotFoundException();
            }
        }, "https://example.org/a");
        assertEquals("Unable to open URL", ShadowLog.getLogsForTag("UrlUtils").get(0).msg);
    }

    @Test
    public void webViewShowsThePage() {
        UrlUtils.openUrlInWebView(appActivity(), "https://example.org/b");
        Intent started = nextStarted();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());

        // The activity is built from the very intent the opener produced. Its WebView is read as
        // the content frame's first child.
        Activity activity = Robolectric.buildActivity(WebViewActivity.class, started).create().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's WebView shadow records the URL instead of loading it.
        assertEquals("https://example.org/b", shadowOf(webView).getLastLoadedUrl());
    }
}
