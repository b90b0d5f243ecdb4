package jp.ralnovio.abook.abv.bl.common.log;

import android.util.Log;

/**
 * android.util.Log へログを出力する。
 */
public class Logger {

    /**
     * デバッグログを出力する。
     * @param tag タグ
     * @param message メッセージ
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * 書式を整形してデバッグログを出力する。
     * @param tag タグ
     * @param format 書式
     * @param args 引数
     */
    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    /**
     * 情報ログを出力する。
     * @param tag タグ
     * @param message メッセージ
     */
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * エラーログを出力する。
     * @param tag タグ
     * @param message メッセージ
     */
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
