/*
 * Holds one received beacon signal with string identifiers. It judges nearness by signal strength
 * and identity by UUID, major and minor.
 */
package jp.ralnovio.abook.abv.cl.beacon;

/**
 * 受信したiBeacon信号。
 */
public class Beacon {

    /** 近いと見なす受信信号強度の下限 */
    public static final int NEAR_RSSI = -80;

    public String uuid;
    public String major;
    public String minor;
    public int rssi;
    public long receiveTime;

    /**
     * 受信信号強度が近いと見なせるか。
     * @return 近ければtrue
     */
    public boolean isNear() {
        // The bound is inclusive: -80 counts as near, -81 does not.
        return rssi >= NEAR_RSSI;
    }

    /**
     * UUID、major、minorが同じビーコンか。
     * @param beacon 比較するビーコン
     * @return 同じならtrue
     */
    public boolean isSameBeacon(Beacon beacon) {
        // rssi and receiveTime play no part in this comparison.
        return uuid.equals(beacon.uuid) && major.equals(beacon.major) && minor.equals(beacon.minor);
    }
}
