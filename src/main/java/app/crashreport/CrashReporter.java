/*
 * Catches uncaught exceptions for the whole process and, when the config reports its environment
 * flag, turns crashes whose stack trace carries a fixed package prefix into a JSON report that
 * LogUploader sends. getInstance builds the one shared reporter. Its constructor initialises the
 * logger and config, captures the default handler in place at that moment, creates the uploader,
 * and starts filling aaid on a new thread and userAgent on the main looper. install must be called
 * to register the handler; getInstance alone only builds it. A crash before the background lookups
 * finish reports an empty user agent and no aaid.
 */
package app.crashreport;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;
import app.config.NetworkUtil;
import common.AdvertisingIdHelper;
import app.log.AppInfo;
import common.DebugLogger;

public class CrashReporter {
    private static CrashReporter instance;

    private WeakReference<Context> contextRef;
    private DebugLogger logger;
    private ConfigManager config;
    private CrashHandler uncaughtHandler;
    private LogUploader logUploader;

    private String userAgent = "";
    private String aaid = "";

    /**
     * Chains to the previously installed handler, so the process still gets its usual crash
     * handling after the report is handed off.
     */
    private class CrashHandler implements Thread.UncaughtExceptionHandler{
        /**
         * Set on the first crash and never cleared, so every later call, including one thrown
         * while building or sending a report, skips straight to the default handler.
         */
        private boolean handling = false;
        private Thread.UncaughtExceptionHandler defaultHandler;

        CrashHandler() {
            // Captured when the reporter is constructed, not when install runs.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if(handling) {
                logger.logInfo("GNSCrashReporter", "crash caused by handler, ignoring");
            } else {
                logger.logInfo("GNSCrashReporter", "crash detected.");
                handling = true;
                if(config.isGnsEnv()) {
                    StringWriter trace = new StringWriter();
                    ex.printStackTrace(new PrintWriter(trace));
                    String stacktrace = trace.toString();

                    // Only crashes whose trace names the fixed package prefix and contains neither
                    // spelling of the excluded word are reported; the others still reach the
                    // default handler below.
                    if(stacktrace.contains("jp.co.privonia")
                        && !stacktrace.contains("Unity")
                        && !stacktrace.contains("unity")) {
                        String crashLog = buildCrashLog(ex);
                        if(crashLog == null) {
                            // ログ生成失敗
                            logger.logInfo("GNSCrashReporter", "Error while generating log, calling default exception handler");
                        } else {
                            // uploadLog starts the request on other threads and returns without
                            // waiting for the response.
                            logUploader.uploadLog(crashLog);
                            logger.logInfo("GNSCrashReporter", "Calling default uncaught exception handler");
                        }
                    } else {
                        logger.logInfo("GNSCrashReporter", "Crash suspected not to be caused by GNAdSDK, ignoring crash");
                    }
                }
            }
            // Runs on every path, whether a report was made or not.
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Runs on its own thread, started from the constructor. It leaves aaid empty when tracking is
     * limited, and buildCrashLog then omits the field.
     */
    private Runnable aaidFetcher = new Runnable() {
        @Override
        public void run() {
            if(contextRef != null) {
                aaid = NetworkUtil.isTrackingLimited(contextRef.get()) ? "" : NetworkUtil.getAaid(contextRef.get());
            }
        }
    };

    private CrashReporter(Context context) {
        contextRef = new WeakReference<>(context);

        // log
        logger = DebugLogger.getInstance();
        logger.init(context);

        // config
        config = ConfigManager.getInstance();
        config.init(context);

        // crash handler
        uncaughtHandler = new CrashHandler();

        logUploader = LogUploader.getInstance(context);

        new Thread(aaidFetcher).start();

        // The user agent lookup is posted to the main looper so it runs on the main thread; until
        // it runs, userAgent stays empty.
        new Handler(contextRef.get().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(contextRef != null) {
                    userAgent = WebSettings.getDefaultUserAgent(contextRef.get());
                }
            }
        });
    }

    /**
     * Returns the report as a JSON string, or null if building the JSON throws, in which case the
     * caller uploads nothing.
     */
    private String buildCrashLog(Throwable ex) {
        // Build exception trace
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String stacktrace = sw.toString();

        Date date = new java.util.Date();
        SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

        String timestamp = format.format(date);

        String crashLog = null;
        try {
            Context context = contextRef.get();
            JSONObject data = new JSONObject();
            // crash_name holds the exception's cause, or JSON null when there is none, and
            // crash_detail holds its message. aaid is added only when the background lookup
            // produced a non-empty value.
            data.put("api_ver", "1.0.1")
                    .put("os", "Android")
                    .put("sdk_ver", "8.5.0")
                    .put("crash_name", ex.getCause() == null ? JSONObject.NULL : ex.getCause())
                    .put("crash_detail", ex.getMessage())
                    .put("log", stacktrace)
                    .put("app_name", AppInfo.getAppName(context))
                    .put("package_name", AppInfo.getPackageName(context))
                    .put("user_agent", userAgent)
                    .put("model", Build.DEVICE + " " + Build.MODEL)
                    .put("crash_time", timestamp)
            ;
            if(!aaid.equals("")) {
                data.put("aaid", aaid);
            }

            crashLog = data.toString();
            logger.logInfo("GNSCrashReporter", "Created crash log:\n" + data.toString(4));
        } catch(JSONException e) {
            // ignore
        }

        return crashLog;
    }

    /**
     * Synchronized so concurrent first calls build only one reporter; the context passed on later
     * calls is ignored.
     */
    public static synchronized CrashReporter getInstance(Context context) {
        if(instance == null) instance = new CrashReporter(context);
        return instance;
    }

    private void installHandler() {
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    public static void install(Context context) {
        CrashReporter reporter = getInstance(context);
        reporter.installHandler();
    }
}
