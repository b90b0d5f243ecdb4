/*
 * Turns an intent carrying "major" and "minor" extras into a tappable status-bar notification.
 * onHandleIntent runs on the IntentService worker thread. On Android O and later it first makes
 * sure the notification channel exists, keeping its ID in mChannelId. sendNotification then builds
 * a notification whose tap opens a VIEW intent for a custom-scheme URI that wraps the URL from
 * getDownloadUrl. The WakefulBroadcastReceiver wake lock is released at the end whether or not a
 * notification was shown.
 */
package jp.ralnovio.abook.abv.cl.beacon;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * Beacon受信後のIntentServiceクラス。
 */
public class BeaconIntentService extends IntentService {
    private NotificationManager mNotificationManager;
    private static final String TAG = "BeaconIntentService";
    /**
     * Static, so the counter carries across service instances in the same process.
     */
    private static int mNotificationId = 0;
    NotificationCompat.Builder builder;

    /**
     * Stays null until createNotificationChannel runs, so on O and later the channel must be
     * created before sendNotification uses this ID, which is the order onHandleIntent follows.
     */
    private String mChannelId = null;
    public BeaconIntentService() {
        super("BeaconIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d(TAG, "onHandleIntent");
        Bundle bundle = intent.getExtras();
        // An intent with no extras shows nothing but still reaches completeWakefulIntent.
        if (bundle != null && !bundle.isEmpty()) {
            //通知を表示する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }
            // A missing extra comes back as null, which the string concatenation in
            // sendNotification turns into the text "null".
            sendNotification(bundle.getString("major"), bundle.getString("minor"));
        }
        //WakefulBroadcastReceiverに、処理が終了したことを通知する
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        //チャネルIDを使い回すことで、メッセージごとに通知チャネルが作成されるのを防ぐ
        Logger.d(TAG, "createNotificationChannel");
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel is built only once per instance; later calls keep the existing ID.
        if (mChannelId == null) {
            NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The ID is the package name plus "001", so package "a.b" gives "a.b001", which
            // differs from the bare package-name channel used by BeaconPeriodicService.
            mChannelId = getApplicationContext().getPackageName() + "001";
            // Create the channel object with the unique ID mChannelId
            NotificationChannel channel = new NotificationChannel(mChannelId, getString(R.string.beacon_notification_channel_name), importance);
            // Configure the channel's initial settings
            channel.setDescription(getString(R.string.beacon_notification_channel_description));
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Submit the notification channel object to the notification manager
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    /**
     * 通知を表示する（通知バーにアプリのアイコンが表示される）
     * @param major メジャー値
     * @param minor マイナー値
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void sendNotification(String major, String minor){
        Logger.d(TAG, "sendNotification");

        // Looked up again on every call and kept in the field.
        mNotificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification.Builder notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later a notification without a channel is not shown, so mChannelId must
            // already be set here.
            notification = new Notification.Builder(this, mChannelId);
        } else {
            notification = new Notification.Builder(this);
        }
        notification.setDefaults(Notification.DEFAULT_ALL);
        notification.setSmallIcon(R.drawable.icon);

        // 通知が生成された時刻
        notification.setWhen(System.currentTimeMillis());
        notification.setAutoCancel(true);

        Intent schemeIntent = new Intent(Intent.ACTION_VIEW);
        String url = getDownloadUrl(major, minor);

        // With major "0001" and minor "000A" this gives
        // <scheme>://abook?url=http%3A%2F%2F<fqdn>%2F0001000A&password=0, because
        // appendQueryParameter percent-encodes the URL.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.scheme_url));
        builder.authority("abook");
        builder.appendQueryParameter("url", url);
        builder.appendQueryParameter("password", "0");
        schemeIntent.setData(builder.build());

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, schemeIntent, 0);
        notification.setContentTitle(getString(R.string.app_name));
        notification.setContentText(getString(R.string.receive_message) + "(" + major + minor + ")");
        notification.setContentIntent(contentIntent);
        Notification n = null;
        // Below JELLY_BEAN_MR1 the older getNotification call is used instead of build.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            n = notification.getNotification();
        }
        else {
            n = notification.build();
        }
        // The flags are OR-ed into the built Notification after build, on top of what the builder
        // already set.
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // The ID goes 1, 2, … 999, 0, 1, so at most 1000 notifications stay distinct; the 1001st
        // reuses an ID and replaces the older one.
        mNotificationId = (mNotificationId+1)%1000;
        mNotificationManager.notify(mNotificationId, n);
    }

    /**
     * リポジトリ上のデータをダウンロードするためのUrlを作成する
     * @param major メジャー値
     * @param minor マイナー値
     * @return ダウンロードURL
     */
    private String getDownloadUrl(String major, String minor) {
        return "http://" + getString(R.string.repository_fqdn) + "/" + major + minor;
    }
}
