/*
 * Initializes the shared database helper when the process starts, before any activity or service
 * is created.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;

/**
 * アプリ起動時にデータベースを初期化する。
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AbstractDao.init(this);
    }
}
