/*
 * Robolectric tests for the path from a beacon broadcast to a notification. A broadcast to
 * BeaconBroadcastReceiver must start BeaconIntentService, whose handling posts one notification
 * that links to the repository. An intent without major and minor posts nothing. Because
 * Robolectric only records started services, each test runs handleIntent on the recorded intent by
 * hand.
 */
package jp.ralnovio.abook.abv.cl.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import jp.ralnovio.abook.abv.launcher.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BeaconIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void beaconMessageBecomesNotificationThatOpensRepository() {
        // The major and minor extras reach the service intent through the receiver's putExtras
        // copy.
        app.sendBroadcast(new Intent(app, BeaconBroadcastReceiver.class)
                .setAction("jp.ralnovio.abook.action.Receive_iBeacon_Message")
                .putExtra("major", "1F2E").putExtra("minor", "3A4B"));
        // Delivers the queued broadcast, so onReceive runs and records the service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconIntentService.class.getName(), started.getComponent().getClassName());
        // The recorded intent is run by hand here, because a started service is only recorded and
        // not executed.
        Robolectric.buildIntentService(BeaconIntentService.class, started).create().handleIntent();

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        ShadowNotification shadow = shadowOf(notification);
        assertEquals(app.getString(R.string.app_name), shadow.getContentTitle());
        // The text is receive_message followed by major and minor joined in parentheses; for
        // example, 1F2E and 3A4B give (1F2E3A4B).
        assertEquals(app.getString(R.string.receive_message) + "(1F2E3A4B)", shadow.getContentText());
        Uri uri = shadowOf(notification.contentIntent).getSavedIntent().getData();
        assertEquals(app.getString(R.string.scheme_url), uri.getScheme());
        assertEquals("abook", uri.getAuthority());
        assertEquals("http://" + app.getString(R.string.repository_fqdn) + "/1F2E3A4B", uri.getQueryParameter("url"));
        assertEquals("0", uri.getQueryParameter("password"));
    }

    @Test
    public void intentWithoutExtrasPostsNothing() {
        // This intent has no major or minor extras, so handling it must post no notification.
        Robolectric.buildIntentService(BeaconIntentService.class, new Intent(app, BeaconIntentService.class))
                .create().handleIntent();

        assertEquals(0, notifications.size());
    }
}
