/*
 * Keeps one process-wide SQLiteOpenHelper that every DAO subclass reaches through getDatabase, and
 * creates DAOs by reflection. init must run before any database access, because dbHelper stays
 * null until then.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * アプリのSQLiteデータベースを扱うDAOの基底クラス。
 */
public abstract class AbstractDao {

    private static final String DATABASE_NAME = "abv.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper dbHelper;

    /**
     * データベースを初期化する。アプリ起動時に呼ぶ。
     * @param context コンテキスト
     */
    public static void init(Context context) {
        dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file is first created. The composite primary key
                // gives each major and minor pair one row, which BeaconHistoryDao relies on to
                // replace a row on conflict.
                db.execSQL("CREATE TABLE t_beacon_history ("
                        + "major INTEGER NOT NULL, "
                        + "minor INTEGER NOT NULL, "
                        + "update_date INTEGER NOT NULL, "
                        + "PRIMARY KEY (major, minor))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * 指定したクラスのDAOを返す。
     * @param clazz DAOのクラス
     * @return DAO
     */
    public static <T extends AbstractDao> T getDao(Class<T> clazz) {
        try {
            // newInstance needs an accessible no-argument constructor. Each call returns a new DAO
            // object, but all DAOs share the static helper.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }

    protected SQLiteDatabase getDatabase() {
        return dbHelper.getWritableDatabase();
    }
}
