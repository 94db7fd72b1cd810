/*
 * A trampoline with no view of its own. It reads the tapped message and cancels the notification
 * when the intent carries the clicked extra, which the action buttons' intents do. It then opens
 * the deeplink or else the app's launch activity, and finishes at once.
 */
package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.util.UrlUtils;

/**
 * Started by a tap on a notification or on one of its action buttons.
 */
public class OnclickPushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The message must be present, and when the clicked extra is set its id must be numeric,
        // since it is parsed as the notification id.
        Message message = (Message) intent.getSerializableExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
        // Auto-cancel covers only a tap on the notification itself, not on its buttons.
        if (intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked"))
            NotificationManagerCompat.from(this).cancel(Integer.parseInt(message.id));

        if (!TextUtils.isEmpty(message.deeplink)) {
            UrlUtils.openUrlAsDeepLink(this, message.deeplink);
        } else {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // getLaunchIntentForPackage returns null for a package with no launcher activity, and
            // then nothing is started.
            if (launch != null)
                startActivity(launch);
        }
        finish();
    }
}
