/*
 * Records each received major and minor pair once, together with the time it was last written.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import jp.ralnovio.abook.abv.bl.dto.BeaconHistoryDto;

/**
 * ビーコン受信履歴のDAO。
 */
public class BeaconHistoryDao extends AbstractDao {

    /**
     * 受信履歴を登録する。同じmajor、minorの履歴があれば更新する。
     * @param dto 受信履歴
     */
    public void insertOrUpdate(BeaconHistoryDto dto) {
        ContentValues values = new ContentValues();
        values.put("major", dto.major);
        values.put("minor", dto.minor);
        values.put("update_date", System.currentTimeMillis());
        // CONFLICT_REPLACE removes the row that clashes on the primary key and inserts the new
        // one. update_date therefore holds the latest call's time in milliseconds.
        getDatabase().insertWithOnConflict("t_beacon_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
