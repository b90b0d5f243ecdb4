/*
 * Carries the major and minor pair that BeaconHistoryDao stores.
 */
package jp.ralnovio.abook.abv.bl.dto;

/**
 * ビーコン受信履歴。
 */
public class BeaconHistoryDto {
    public int major;
    public int minor;
}
