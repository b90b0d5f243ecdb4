/*
 * Copies each received broadcast's extras into an intent for BeaconIntentService and starts that
 * service through WakefulBroadcastReceiver, which holds a wake lock for it.
 */
package jp.ralnovio.abook.abv.cl.beacon;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * ビーコンメッセージを受け取り、BeaconIntentServiceに渡す。
 */
public class BeaconBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BeaconIntentService.class);
        service.putExtras(intent);
        startWakefulService(context, service);
    }
}
