/*
 * The launch screen, which starts BeaconPeriodicService every time the activity is created.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.ralnovio.abook.abv.cl.beacon.BeaconPeriodicService;

/**
 * 起動画面。ビーコンの定時処理を開始する。
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This also runs when the activity is recreated, so the service's start command can be
        // reached more than once.
        startService(new Intent(this, BeaconPeriodicService.class));
    }
}
