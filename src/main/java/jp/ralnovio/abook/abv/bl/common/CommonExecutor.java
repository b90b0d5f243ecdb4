/*
 * Runs submitted tasks in submission order on one shared background thread, so each task starts
 * only after the previous one finishes.
 */
package jp.ralnovio.abook.abv.bl.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 処理を1本のバックグラウンドスレッドで順に実行する。
 */
public class CommonExecutor {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 処理をバックグラウンドで実行する。
     * @param task 処理
     */
    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
