/*
 * Robolectric tests for BeaconPeriodicService and the beacon history table. Each start command
 * must schedule the next run with AlarmManager and, when Bluetooth is on, scan in the background.
 * The strongest near advert that carries the registered UUID is broadcast to
 * BeaconBroadcastReceiver, and its major and minor are saved. Scan results are injected into the
 * shadow LE scanner, and the test waits for CommonExecutor to drain. It then reads broadcasts from
 * the shadow application and rows straight from the database file.
 */
package jp.ralnovio.abook.abv.cl.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.BeaconHistoryDao;
import jp.ralnovio.abook.abv.bl.dto.BeaconHistoryDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeaconPeriodicServiceTest {

    /**
     * The action of the beacon broadcast; sent() counts only intents that carry it.
     */
    private static final String ACTION = "jp.ralnovio.abook.action.Receive_iBeacon_Message";

    private Application app;
    private BluetoothAdapter adapter;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts enabled in every test, and the tests of the off path switch it back
        // off.
        shadowOf(adapter).setEnabled(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void launcherStartsServiceThatScansAndPlansNextRun() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs onCreate, which must start BeaconPeriodicService. That start is only
        // recorded, so the test replays it below.
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconPeriodicService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BeaconPeriodicService.class, started).create().startCommand(0, 1);
        awaitScan();
        // One alarm shows that the next run was planned, even though no scan result was injected.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void startGoesForegroundStaysStickyAndSetsAlarm() throws Exception {
        BeaconPeriodicService service = Robolectric.setupService(BeaconPeriodicService.class);
        long before = System.currentTimeMillis();
        // START_STICKY asks the system to recreate the service if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        awaitScan();

        assertEquals(app.getString(R.string.backgroud_service_running_getits),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long interval = app.getResources().getInteger(R.integer.beacon_scan_interval);
        // The trigger must fall one interval after the call. For example, with an interval of
        // 60000 and before at 1000, the trigger must be at least 61000 and at most the current
        // time plus 60000.
        assertTrue(alarm.getTriggerAtMs() >= before + interval);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + interval);
        // The alarm's PendingIntent restarts this same service, which keeps the periodic cycle
        // going.
        assertEquals(BeaconPeriodicService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffOnlySetsAlarm() {
        // With Bluetooth off, a near registered beacon is available but must not be reported.
        shadowOf(adapter).setEnabled(false);
        addResult(iBeacon(0x1F2E, 0x3A4B), -50);
        // There is no awaitScan here: the alarm must already be set when startCommand returns.
        Robolectric.buildService(BeaconPeriodicService.class).create().startCommand(0, 1);

        assertEquals(1, alarms.getScheduledAlarms().size());
        // Idling delivers any pending broadcast before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sent().size());
    }

    @Test
    public void stopResidentCancelsAlarmAndStops() {
        shadowOf(adapter).setEnabled(false);
        BeaconPeriodicService service = Robolectric.buildService(BeaconPeriodicService.class)
                .create().startCommand(0, 1).get();
        // onBind must return the service's own binder field.
        assertSame(service.binder, service.onBind(new Intent()));

        // stopResident must cancel the scheduled alarm and call stopSelf.
        service.stopResident(app);
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void scanBroadcastsNearestNearIBeaconAndSavesIt() throws Exception {
        addResult(iBeacon(0x0001, 0x0002), -70);
        addResult(iBeacon(0x1F2E, 0x3A4B), -50);
        // At -81, one below NEAR_RSSI, this registered beacon is not near and must be skipped.
        addResult(iBeacon(0x0003, 0x0004), Beacon.NEAR_RSSI - 1);
        // These two nine-byte frames end where the UUID would begin. They are the strongest
        // results at -30, yet both must be ignored.
        addResult(new byte[] {0x02, 0x01, 0x06, 0x05, (byte) 0xFF, 0x4C, 0x00, 0x10, 0x02}, -30);
        addResult(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x06, 0x00, 0x02, 0x15}, -30);
        byte[] unregistered = iBeacon(0x0005, 0x0006);
        // Changing the first UUID byte makes this -40 beacon unregistered, so it must be ignored
        // even though it is stronger than the expected winner.
        unregistered[9]++;
        addResult(unregistered, -40);
        // The near registered candidates are at -70 and -50, so only the stronger -50 beacon, with
        // major 0x1F2E and minor 0x3A4B, may be broadcast.
        scan(Robolectric.buildService(BeaconPeriodicService.class).create());

        List<Intent> sent = sent();
        assertEquals(1, sent.size());
        assertEquals(BeaconBroadcastReceiver.class.getName(), sent.get(0).getComponent().getClassName());
        // The extras carry major and minor as the hex strings 1F2E and 3A4B.
        assertEquals("1F2E", sent.get(0).getStringExtra("major"));
        assertEquals("3A4B", sent.get(0).getStringExtra("minor"));
        // The history table stores them as integers: 0x1F2E is 7982 and 0x3A4B is 14923.
        assertEquals(Collections.singletonList("7982,14923"), history());
    }

    /**
     * instrumentedPackages makes Robolectric route clock reads in the beacon package to
     * ShadowSystemClock, so advanceBy also moves time for the service.
     */
    @Test
    @Config(instrumentedPackages = "jp.ralnovio.abook.abv.cl.beacon")
    public void sentBeaconIsResentOnlyAfterTwentySecondsUnseen() throws Exception {
        ServiceController<BeaconPeriodicService> controller =
                Robolectric.buildService(BeaconPeriodicService.class).create();
        addResult(iBeacon(0x0001, 0x0002), -60);
        scan(controller);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        // The beacon is still visible 21 seconds later, so it must not be broadcast again, which
        // leaves one send.
        scan(controller);
        assertEquals(1, sent().size());

        // Removes every injected result, so the next scan sees no beacon.
        clearResults();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        // This scan, 21 seconds on, sees nothing, so the beacon has been unseen for over twenty
        // seconds. Adding it back must then produce a second broadcast.
        scan(controller);
        addResult(iBeacon(0x0001, 0x0002), -60);
        scan(controller);
        assertEquals(2, sent().size());
    }

    @Test
    public void nothingIsSentWhileSplashIsOnTop() throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, SplashScreenActivity.class);
        // Makes SplashScreenActivity the top activity of the only running task. The service must
        // then send no broadcast, even for a near registered beacon.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        addResult(iBeacon(0x0001, 0x0002), -60);
        scan(Robolectric.buildService(BeaconPeriodicService.class).create());

        assertEquals(0, sent().size());
    }

    @Test
    public void historyKeepsEachPairOnce() {
        BeaconHistoryDao dao = AbstractDao.getDao(BeaconHistoryDao.class);
        dao.insertOrUpdate(history(1, 2));
        dao.insertOrUpdate(history(3, 4));
        // Inserting 1,2 again replaces its row, so only two rows remain.
        dao.insertOrUpdate(history(1, 2));

        assertEquals(List.of("1,2", "3,4"), history());
    }

    /** 登録UUIDのiBeacon広告データ（フラグ、Apple社の製造者データ、UUID、major、minor、送信強度）を作る。 */
    private byte[] iBeacon(int major, int minor) {
        // Frame layout: nine header bytes copied from head, the UUID at offsets 9 to 24, major at
        // 25 and 26, minor at 27 and 28 (each high byte first), and a final byte at 29.
        byte[] frame = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, frame, 0, head.length);
        // Takes the first UUID in Beacon_UUID with its hyphens removed. The loop reads 32 hex
        // digits from it to fill 16 bytes.
        String uuid = app.getResources().getStringArray(R.array.Beacon_UUID)[0].replace("-", "");
        for (int i = 0; i < 16; i++) {
            frame[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // High byte first: major 0x1F2E writes 0x1F, then 0x2E.
        frame[25] = (byte) (major >> 8);
        frame[26] = (byte) major;
        frame[27] = (byte) (minor >> 8);
        frame[28] = (byte) minor;
        frame[29] = (byte) 0xC5;
        return frame;
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private void addResult(byte[] advert, int rssi) {
        // The device address ends in the low byte of the RSSI; for example, -50 gives CE. The
        // differing RSSI values used here therefore come from differing devices.
        String address = String.format("00:11:22:33:44:%02X", rssi & 0xFF);
        scanner().addScanResult(new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(advert), rssi, 0));
    }

    private void clearResults() {
        // The shadow scanner keeps injected results in a private set named scanResults; clearing
        // that set removes them all.
        Set<?> results = ReflectionHelpers.getField(scanner(), "scanResults");
        results.clear();
    }

    private void scan(ServiceController<BeaconPeriodicService> controller) throws Exception {
        // Each call is a new start command on the same service instance, like an alarm firing
        // again.
        controller.startCommand(0, 1);
        awaitScan();
    }

    /** バックグラウンドのスキャンが終わるのを待ち、送信されたブロードキャストを配る。 */
    private static void awaitScan() throws InterruptedException {
        // CommonExecutor runs tasks one at a time in order, so the latch opens only after every
        // task queued before it has finished. The wait is bounded at ten seconds.
        CountDownLatch done = new CountDownLatch(1);
        CommonExecutor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Delivers the broadcasts posted to the main looper in the meantime, so that sent() can
        // see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent() {
        List<Intent> sent = new ArrayList<>();
        // The shadow application records every broadcast, whatever its action, so filtering by
        // ACTION keeps only beacon messages.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ACTION.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private static BeaconHistoryDto history(int major, int minor) {
        BeaconHistoryDto dto = new BeaconHistoryDto();
        dto.major = major;
        dto.minor = minor;
        return dto;
    }

    private List<String> history() {
        List<String> rows = new ArrayList<>();
        // Opens the same abv.db file that AbstractDao uses, read-only, without going through a
        // DAO.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("abv.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // Rows are ordered by major and rendered as major,minor, for example 7982,14923.
        try (Cursor c = db.rawQuery("SELECT major, minor FROM t_beacon_history ORDER BY major", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + "," + c.getInt(1));
            }
        }
        db.close();
        return rows;
    }
}
