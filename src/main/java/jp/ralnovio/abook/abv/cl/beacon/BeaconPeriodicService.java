/*
 * Scans for beacon advertisements over BLE and forwards the nearest newly seen one. Each start
 * command calls execTask, which looks up the BLE scanner and hands leScan to CommonExecutor.
 * leScan scans for 500 ms into a fresh beaconList. sendBeaconBroadcast then picks the beacon with
 * the strongest RSSI, broadcasts its major and minor to BeaconBroadcastReceiver once, records it
 * through BeaconHistoryDao and prunes sentBeaconList. Both the scan path and the Bluetooth-off
 * path end in makeNextPlan, which sets an AlarmManager alarm to restart this service after the
 * beacon_scan_interval resource; stopResident cancels that alarm.
 */
package jp.ralnovio.abook.abv.cl.beacon;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.BeaconHistoryDao;
import jp.ralnovio.abook.abv.bl.dto.BeaconHistoryDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;

/**
 * 定期的にBLEからBeacon信号を受信するための定時処理。
 */
public class BeaconPeriodicService extends Service {

    /**
     * Points to the last instance that ran execTask; nothing shown here ever clears it.
     */
    public static BeaconPeriodicService activeService;
    private final String TAG = "BeaconPeriodicService";
    /**
     * Replaced by a new CopyOnWriteArrayList on each leScan, so scan callbacks can append while
     * sendBeaconBroadcast iterates it. It is null until the first leScan.
     */
    private List<Beacon> beaconList;
    /**
     * Beacons already broadcast. Each entry blocks another broadcast of the same beacon until
     * resetSentBeaconList drops it.
     */
    private List<Beacon> sentBeaconList = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * In milliseconds (20 s): how long a sent beacon must go unseen before it can be broadcast
     * again.
     */
    private int containInterval = 20000;

    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Called for each advertisement received while leScan's scan window is open.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Logger.d(TAG, "callbackType " + callbackType);
            ScanRecord scanRecord = result.getScanRecord();
            // Only records that carry manufacturer data under ID 76 go on; all others return at
            // once.
            byte[] data = scanRecord.getManufacturerSpecificData(76);
            if (data == null) {
                return;
            }
            String iBeaconMessage = "";
            //iBeaconディバイスのすべてのデータを一旦オクテットごとに16進数に変換して出力
            for (int n=2;n<data.length;n++) {
                // The mask turns a negative byte into 0..255, so 0xF0 becomes 240 and not -16.
                int value = 0x00FF&data[n];
                String hex = IntToHex(0x000000FF&value)+" ";
                iBeaconMessage += hex;
            }
            Logger.d("ibeacon msg", iBeaconMessage);
            if (result.getScanRecord() != null) {
                //スキャンレコードのバイト列を取り出す
                byte[] bb = result.getScanRecord().getBytes();
                // The whole raw scan record is parsed, not just the manufacturer data, together
                // with this result's RSSI.
                findBeaconPattern(bb, result.getRssi());
            }
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Iterator<ScanResult> iterator = results.iterator();
            while (iterator.hasNext()) {
                Logger.d(TAG, "ScanResult - Results" + iterator.next().toString());
            }
        }
        @Override
        public void onScanFailed(int errorCode) {
            Logger.e(TAG, "Scan Failed Error Code: " + errorCode);
        }
    }; //ここまでがnew ScanCallback()


    /**
     * BLEスキャンを開始する。
     */
    protected void execTask() {
        // Set before any scan starts, including when Bluetooth is off.
        activeService = this;
        iBeaconScan();
    }

    /**
     * 次回の定時処理時間を登録する。
     */
    protected void makeNextPlan() {
        scheduleNextTime();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG,"onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand %s,%s",flags,startId);
        // The scan is started before startForeground is called.
        execTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The channel ID is the bare package name, separate from the "001"-suffixed
                // channel in BeaconIntentService.
                String channelId = getApplicationContext().getPackageName();
                NotificationChannel chan = new NotificationChannel(channelId,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                chan.enableVibration(false);
                chan.enableLights(false);
                chan.setShowBadge(false);
                notificationManager.createNotificationChannel(chan);

                Notification.Builder builder = new Notification.Builder(this, channelId);
                builder.setSmallIcon(R.drawable.icon)
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.backgroud_service_running_getits))
                        .setChannelId(channelId);
                startForeground(1, builder.build());
            }
        }
        // START_STICKY lets the system recreate the service after it is killed; the intent is not
        // read, so a null intent does not matter here.
        return START_STICKY;
    }

    /**
     * 次回のBeacon受信タイムイベントを登録する。
     */
    public void scheduleNextTime() {
        long startTime = System.currentTimeMillis();

        Intent nextIntent = new Intent(this, this.getClass());
        // The intent and request code match those in stopResident, so both resolve to the same
        // PendingIntent.
        PendingIntent nextSender = PendingIntent.getService(this,
                0, nextIntent, 0);

        AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
        if(manager != null) {
            // The alarm fires once, so each pass must set the next one. Setting it again with the
            // same PendingIntent replaces any alarm still pending rather than adding a second one.
            manager.set(AlarmManager.RTC_WAKEUP,
                    startTime+getResources().getInteger(R.integer.beacon_scan_interval), nextSender);
        }
    }

    /**
     * 次回のBeacon受信タイムイベントを解除する。
     * @param context コンテキスト
     */
    public void stopResident(Context context){
        Intent intent = new Intent(context, getClass());
        // This PendingIntent matches the one from scheduleNextTime because intent matching ignores
        // FLAG_UPDATE_CURRENT, so cancel removes that alarm.
        PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        if (am != null) {
            am.cancel(sender);
        }
        // Both the alarm and the running instance have to stop, or the next alarm would start the
        // service again.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(TAG,"onDestroy");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void iBeaconScan(){
        //LEサポートチェック
        BluetoothManager bluetoothManager = (BluetoothManager)getApplicationContext().getSystemService (Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }
        // With no adapter or Bluetooth off the scan is skipped, but the next alarm is still set so
        // scanning resumes later.
        if (mBluetoothAdapter == null ||!mBluetoothAdapter.isEnabled() ) {
            makeNextPlan();
            return;
        }
        // leScan sleeps for the scan window, so it runs on CommonExecutor rather than the thread
        // that called onStartCommand.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                leScan();
            }
        });
    }



    /**
     * Returns two lowercase hex digits for the low byte of n and ignores higher bits; for example,
     * 0xAB gives "ab" and 0x0A gives "0a".
     */
    private String IntToHex(int n) {
        char[] ch = new char[2];
        int nTmp;
        nTmp = n>>4 & 0x0000000F;
        ch[0] = Character.forDigit(nTmp, 16);
        // 2桁目（16進数として）
        nTmp = n & 0x0000000F;
        ch[1] = Character.forDigit(nTmp, 16);
        return new String(ch);
    }


    /**
     * 受信したbyte列の中からパターンを探す。
     * @param cd 受信信号項目
     * @param Rssi 受信信号強度
     */
    private void findBeaconPattern(byte[] cd, int Rssi){

        if (cd == null) {
            return;
        }
        int offset = 0;
        boolean is_found = false;
        // 各オクテットを整数に変換し、iBeaconパターン0x02,0x15が入ってるかを調べる
        for (int n=2;n<6;n++) {
            // Stops before reading past the end of a short record.
            if (n + 3 >= cd.length) {
                break;
            }
            int vb1 = cd[n+2]&0x000000FF;
            int vb2 = cd[n+3]&0x000000FF;
            if ((vb1 == 0x02) && (vb2 == 0x15)) {
                is_found = true;
                offset = n;
                break;//このfor文を外にでる。
            }
        }
        // offset+23 is the last minor byte, so a record that is too short to hold UUID, major and
        // minor is ignored.
        if (is_found && offset + 23 < cd.length) {//もし0x02,0x15が見つかったら
            byte[] uuid_bin = new byte[16];

            // The 16 UUID bytes follow the 0x02,0x15 pair at offset+2 and offset+3, so they run
            // from offset+4 to offset+19.
            System.arraycopy(cd, offset+4, uuid_bin, 0, 16);

            String iBeaconUUID = bytesToHex(uuid_bin);

            // Splits the 32 uppercase hex characters 8-4-4-4-12, in the usual UUID text form.
            String iBeaconUUID2 = iBeaconUUID.substring(0,8)+"-"+
                    iBeaconUUID.substring(8,12)+"-"+
                    iBeaconUUID.substring(12,16)+"-"+
                    iBeaconUUID.substring(16,20)+"-"+
                    iBeaconUUID.substring(20,32);

            // Major is taken from bytes offset+20 and offset+21, and minor from offset+22 and
            // offset+23, each as four lowercase hex characters; for example, 0x00,0x0A gives
            // "000a".
            String MajorS = IntToHex(cd[offset+20]&0x000000FF)+IntToHex(cd[offset+21]&0x000000FF);
            String MinorS = IntToHex(cd[offset+22]&0x000000FF)+IntToHex(cd[offset+23]&0x000000FF);

            Beacon beacon = new Beacon();
            beacon.uuid = iBeaconUUID2;
            beacon.major = MajorS;
            beacon.minor = MinorS;
            beacon.rssi = Rssi;
            // resetSentBeaconList copies this time onto the matching entry in sentBeaconList.
            beacon.receiveTime = System.currentTimeMillis();
            Logger.d(TAG, "Beacon received UUID:" + beacon.uuid + ", Major:" + beacon.major + ", Minor: " + beacon.minor + ", Rssi: " + beacon.rssi);

            // A beacon is kept only if its UUID is in the Beacon_UUID resource, it is not already
            // in this scan's list and isNear passes. Because of the duplicate check, the first
            // sighting wins even if a later one has a stronger RSSI.
            if (isAvailableServiceUUID(beacon.uuid) && !isBeaconListContains(beaconList, beacon) && beacon.isNear()) {
                beaconList.add(beacon);
                Logger.d(TAG, "beaconList.add(beacon)");
            } else {
                Logger.d(TAG, "not beaconList.add(beacon)");
            }
        }
    }

    static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex characters, so 16 bytes give 32 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void leScan(){
        // Each pass starts from an empty list, so beacons seen in earlier scans do not count here.
        beaconList = new CopyOnWriteArrayList<>();

        Logger.d(TAG, "startLeScan");
        //LEスキャンの開始
        mBluetoothLeScanner.startScan(mScanCallback);

        //LEスキャンの時間を実機ユーザーの利用状況に応じて調整するのが大切。
        //場所ごとに異なるiBeaconへの露出具合をこのスリープで調整する。0.5秒にしている。
        try {
            // The scan window is 500 ms. If the sleep is interrupted, the window ends early and
            // the scan still stops.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        mBluetoothLeScanner.stopScan(mScanCallback);

        sendBeaconBroadcast();
        makeNextPlan();
    }

    /**
     * スキャンしたbeaconList を精査し、ビーコンメッセージを送信する。
     */
    private void sendBeaconBroadcast() {
        // While the splash screen is in front, resetSentBeaconList is also skipped, so sent
        // entries are not pruned in that pass.
        if (isSplashScreenForground(this)) {
            return; //Splash画面を表示中の場合、ビーコンメッセージの送信をしないようにする。
        }
        Beacon nearestBeacon = getNearestBeacon();
        if (nearestBeacon != null && isUnSentBeacon(nearestBeacon)) {
            sendBroadcastBeaconMessage(nearestBeacon);
            saveBeaconHistory(nearestBeacon);
        }
        // Runs whether or not anything was sent, so timeouts keep advancing.
        resetSentBeaconList();
    }

    /*
     * RSSI値 (受信信号強度) を見て一番近いものを指定する
     * RSSI値は0または負の数で表現させる
     * マイナス値では0に近いほど強い信号
     */
    private Beacon getNearestBeacon() {
        Beacon nearestBeacon = null;
        for (Beacon beacon : beaconList) {
            // A higher (less negative) RSSI wins, so -60 beats -75. The strict < means that on a
            // tie the first one found is kept.
            if (nearestBeacon == null || nearestBeacon.rssi < beacon.rssi) {
                nearestBeacon = beacon;
            }
        }
        return nearestBeacon;
    }

    private boolean isBeaconListContains(List<Beacon> beaconList, Beacon beacon) {
        for (Beacon b : beaconList) {
            if (beacon.isSameBeacon(b)) {
                return true;
            }
        }
        return false;
    }

    private boolean isUnSentBeacon(Beacon beacon) {
        return !isBeaconListContains(sentBeaconList, beacon);
    }

    private void sendBroadcastBeaconMessage(Beacon beacon) {
        Logger.d(TAG, "SendBroadcastBeaconMessage UUID:" + beacon.uuid + ", Major:" + beacon.major + ", Minor: " + beacon.minor + ", Rssi: " + beacon.rssi);
        Intent intent = new Intent(this, BeaconBroadcastReceiver.class);
        intent.setAction("jp.ralnovio.abook.action.Receive_iBeacon_Message");
        // IntToHex gives lowercase, so this turns "000a" into "000A".
        intent.putExtra("major", beacon.major.toUpperCase());
        intent.putExtra("minor", beacon.minor.toUpperCase());
        sendBroadcast(intent);
        // Added only after the broadcast, which blocks this beacon in the following passes until
        // it times out.
        sentBeaconList.add(beacon);
    }

    private void saveBeaconHistory(Beacon beacon) {
        BeaconHistoryDto beaconHistoryDto = new BeaconHistoryDto();
        // Parsed as base 16, so "000A" becomes 10; four hex digits always fit in an int.
        beaconHistoryDto.major = Integer.parseInt(beacon.major, 16);
        beaconHistoryDto.minor= Integer.parseInt(beacon.minor, 16);
        AbstractDao.getDao(BeaconHistoryDao.class).insertOrUpdate(beaconHistoryDto);
    }

    /**
     * 送信済みbeaconList を精査し、今回のスキャンで受信されず、最終受信から
     * containInterval（20 秒）経過したものは、配列から外している。
     */
    private void resetSentBeaconList() {
        // Iterating backwards keeps remove(i) from shifting entries that have not been visited
        // yet.
        for (int i=sentBeaconList.size()-1; i >= 0; i--) {
            Beacon beacon = sentBeaconList.get(i);
            boolean isNotContained = true;
            for (Beacon b : beaconList) {
                if (beacon.isSameBeacon(b)) {
                    isNotContained = false;
                    // Refreshing receiveTime makes the 20 s timeout count from the latest
                    // sighting.
                    beacon.receiveTime = b.receiveTime;
                    break;
                }
            }
            // For example, a beacon last seen at 100000 ms is removed only in a pass after 120000
            // ms in which it was not seen, and it can then be broadcast again.
            if (isNotContained && beacon.receiveTime + containInterval < System.currentTimeMillis()) {
                Logger.d(TAG, "Remove UUID:" + beacon.uuid + ", Major:" + beacon.major + ", Minor: " + beacon.minor + ", Rssi: " + beacon.rssi);
                sentBeaconList.remove(i);
            }
        }
    }

    /**
     * 登録された UUID に含まれるか否かチェックし、含まれていればtrue、含まれていなければfalseを
     * 返す
     *
     * @param serviceUUID iBeacon機器からみえるUUID
     * @return UUIDを発見したらtrue falseだったらfalse
     */
    private boolean isAvailableServiceUUID(String serviceUUID) {

        String[] uuids;
        // The array is loaded again on every call. The case-insensitive compare matches lowercase
        // entries against the uppercase UUID built from bytesToHex.
        uuids = getResources().getStringArray(R.array.Beacon_UUID);
        for (String uuid : uuids) {
            if (serviceUUID.toUpperCase().equals(uuid.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    private boolean isSplashScreenForground(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);

        // Only the top task is checked; if its top activity belongs to another package, the result
        // is false.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        if (runningTaskInfo.size() > 0) {
            ComponentName componentName = runningTaskInfo.get(0).topActivity;
            String packageName = componentName.getPackageName();
            if (packageName.equals(context.getPackageName())) {
                return componentName.getClassName().equals(SplashScreenActivity.class.getName());
            }

        }
        return false;
    }

    /**
     * A plain Binder whose onTransact only defers to the default, so binding exposes no extra
     * calls.
     */
    protected final IBinder binder = new Binder(){


        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }

    };
}
