/*
 * Uploads crash reports and drains stored ones. uploadLog sends one report through HttpPostTask. A
 * 200 or 400 reply ends it, while any other outcome, including -1 for no response, puts the report
 * back in LogStorage and sets stopRequested. When built with stored reports and the environment
 * flag set, it starts uploadTask. Every five seconds that task takes the oldest stored report and
 * uploads it, until storage empties, retryCount reaches five, or a stop is requested.
 */
package app.crashreport;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import app.config.ConfigManager;
import common.DebugLogger;

class LogUploader {
    private static LogUploader instance;

    private DebugLogger logger;
    private ConfigManager config;
    private LogStorage storage;

    private int retryCount = 0;

    private LogUploader(Context context) {
        config = ConfigManager.getInstance();
        config.init(context);
        logger = DebugLogger.getInstance();
        storage = LogStorage.getInstance(context);
        logger.logInfo("GNSConnectionManager", "StoredLogs=" + storage.getLogCount());
        logger.logInfo("GNSConnectionManager", "GnsEnv=" + config.isGnsEnv());
        if(storage.getLogCount() > 0 && config.isGnsEnv()) {
            logger.logInfo("GNSConnectionManager", "thread start");
            new Thread(uploadTask).start();
        }
    }

    static synchronized LogUploader getInstance(Context context) {
        if(instance == null) {
            instance = new LogUploader(context);
        }
        return instance;
    }

    void uploadLog(final String log) {
        try {
            final HttpPostTask task = new HttpPostTask();
            task.setBody(log);

            String url = "https://sdklog.privonia.co.jp/androidCrashReport";
            if (config.isTestServer()) url = "https://sdklog-test.privonia.co.jp/androidCrashReport";

            task.setUrl(url);
            task.setCallback(new HttpPostTask.Callback() {
                @Override
                public void onComplete() {
                    int responseCode = task.getResponseCode();
                    logger.logInfo("GNSConnectionManager", "callback responseCode=" + responseCode);

                    if (responseCode == HttpURLConnection.HTTP_OK  || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        // アップロード終了
                        if(responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            stopRequested = true;
                        } else {
                            // 400 replies count toward the drain loop's cap of five; retryCount is
                            // never reset.
                            if(responseCode != HttpURLConnection.HTTP_OK) {
                                retryCount++;
                            }
                        }
                    } else {
                        // 送信に失敗したので保存し、送信を中断
                        storage.addLog(log);
                        stopRequested = true;
                    }
                }
            });

            // task.run only posts to the shared HTTP thread, so this thread ends at once and the
            // callback runs on that HTTP thread.
            new Thread(task).start();
        } catch(Exception e) {
            logger.logWarn("GNSConnectionManager", "ignore=" + e.getMessage());
        }
    }

    /**
     * Cleared each time the drain loop starts.
     */
    private boolean stopRequested = false;
    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            stopRequested = false;
            // The loop does not wait for each callback, so a stopRequested or retryCount change
            // set by a reply is seen only at a later check.
            while(storage.getLogCount() > 0 && retryCount < 5 && !stopRequested) {
                try {
                    TimeUnit.MILLISECONDS.sleep(5000);
                } catch(InterruptedException e) {
                }

                String log = storage.pollLog();
                uploadLog(log);
            }
        }
    };
}
