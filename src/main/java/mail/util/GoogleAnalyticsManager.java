/*
 * Reports usage settings to Firebase Analytics as one custom event, at most once per thirty days,
 * with an optional second schedule for testing. A single lazily created instance holds the
 * preferences and the analytics handle; callers obtain it through getInstance and then call
 * sendHitsIfDue. generateHitsMap builds the event payload from the current settings. Last-sent
 * timestamps kept in shared preferences decide whether each schedule fires. The test schedule is
 * switched on with setTestingEnabled, and its period is stored in seconds with setTestDuration.
 */
package mail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import app.prefs.ProfileSettingManager;

public class GoogleAnalyticsManager {
    private static final long THIRTY_DAYS = 2592000000L;
    private static GoogleAnalyticsManager instance;
    private FirebaseAnalytics analytics;
    private Context context;
    private SharedPreferences prefs;

    private GoogleAnalyticsManager(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Builds three payload values. DisplayMode comes from the thread-mode preference and
     * Advertisement from the profile's ad setting. DefaultSMS maps the default SMS package to one
     * of three labels and is left out when the platform reports no default SMS app.
     */
    private Map<String, Bundle> generateHitsMap() {
        LogUtil.flowOut("==GoogleAnalyticsManager==", "generateHitsMap");
        Map<String, Bundle> hitsMap = new HashMap<>();
        boolean isThreadModeEnabled = this.prefs.getBoolean("message_thread_mode", false);
        boolean isAdsDisplay = new ProfileSettingManager(this.context).isAdsDisplay();
        String DISPLAY_MODE = "ThreadMode";
        Bundle bundle = new Bundle();
        if (!isThreadModeEnabled) {
            DISPLAY_MODE = "FolderMode";
        }

        bundle.putString("DisplayMode", DISPLAY_MODE);

        String ADVERTISEMENT = "AD_ON";
        if (!isAdsDisplay) {
            ADVERTISEMENT = "AD_OFF";
        }
        bundle.putString("Advertisement", ADVERTISEMENT);

        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this.context);
        if (defaultSmsPackageName == null) {
            LogUtil.debug("==GoogleAnalyticsManager==", "Don't send DefaultSMS because defaultSmsPackageName is null.");
        } else {
            String defaultApp = "Other";
            if (defaultSmsPackageName.equals("jp.norvemex.mb.plusmessage")) {
                defaultApp = "PlusMessage";
            } else if (defaultSmsPackageName.equals("jp.norvemex.mb.mail")) {
                defaultApp = "SoftBankMail";
            }
            LogUtil.debug("==GoogleAnalyticsManager==", "defaultApp = " + defaultApp);
            bundle.putString("DefaultSMS", defaultApp);
        }
        // Everything goes under the single event name custom_event, and callers log each map entry
        // as one event.
        hitsMap.put("custom_event", bundle);
        LogUtil.flowIn("==GoogleAnalyticsManager==", "generateHitsMap");
        return hitsMap;
    }

    public static synchronized GoogleAnalyticsManager getInstance(Context context) {
        GoogleAnalyticsManager googleAnalyticsManager;
        synchronized (GoogleAnalyticsManager.class) {
            init(context);
            googleAnalyticsManager = instance;
        }
        return googleAnalyticsManager;
    }

    private synchronized long getLastTestSentTime() {
        return this.prefs.getLong("ga_test_last_sent_time", 0);
    }

    /**
     * The first context passed is kept for the instance's lifetime; contexts passed on later calls
     * are ignored.
     */
    public static synchronized void init(Context context) {
        synchronized (GoogleAnalyticsManager.class) {
            if (instance == null) {
                instance = new GoogleAnalyticsManager(context);
            }
        }
    }

    private synchronized void saveLastSentTime(long now) {
        Editor editor = this.prefs.edit();
        editor.putLong("ga_last_sent_time", now);
        editor.commit();
    }

    private synchronized void saveLastTestSentTime(long now) {
        Editor editor = this.prefs.edit();
        editor.putLong("ga_test_last_sent_time", now);
        editor.commit();
    }

    public synchronized long getLastSentTime() {
        // Defaulting to minus thirty days makes the first sendHitsIfDue call send at once, since
        // now minus that value is at least thirty days.
        return this.prefs.getLong("ga_last_sent_time", -2592000000L);
    }

    // duration in seconds
    public synchronized long getTestDuration() {
        // The default of 2592000 seconds equals thirty days, matching the regular schedule.
        return this.prefs.getLong("ga_test_duration", 2592000);
    }

    public synchronized boolean isTestingEnabled() {
        return this.prefs.getBoolean("ga_enable_testing", false);
    }

    public synchronized void sendHitsIfDue() {
        long now = System.currentTimeMillis();
        Map<String, Bundle> gaHits = null;
        // For example, if the last send was on day 0, a call on day 29 does nothing, while a call
        // on day 30 or later sends and stores now as the new mark.
        if (now - getLastSentTime() >= THIRTY_DAYS) {
            gaHits = generateHitsMap();
            for (Entry<String, Bundle> entry : gaHits.entrySet()) {
                this.analytics.logEvent(entry.getKey(), entry.getValue());
            }
            saveLastSentTime(now);
        }
        // Seconds are converted to milliseconds here. The test schedule runs independently of the
        // regular one and reuses the payload if this call already built it, so both schedules may
        // fire in one call and log the same events twice.
        if (isTestingEnabled() && now - getLastTestSentTime() >= getTestDuration() * 1000) {
            if (gaHits == null) {
                gaHits = generateHitsMap();
            }
            for (Entry<String, Bundle> entry2 : gaHits.entrySet()) {
                this.analytics.logEvent(entry2.getKey(), entry2.getValue());
            }
            saveLastTestSentTime(now);
        }
    }

    /**
     * Logs immediately with no throttling, unlike sendHitsIfDue.
     */
    public void sendSelectContent(String itemName) {
        LogUtil.traceOut("==GoogleAnalyticsManager==", "sendSelectContent itemName = " + itemName);
        Bundle bundle = new Bundle();
        bundle.putString("Plusmessage", itemName);
        this.analytics.logEvent("select_content", bundle);
        LogUtil.traceIn("==GoogleAnalyticsManager==", "sendSelectContent");
    }

    public synchronized void setTestingEnabled(boolean enabled) {
        Editor editor = this.prefs.edit();
        editor.putBoolean("ga_enable_testing", enabled);
        editor.commit();
    }

    public synchronized void setTestDuration(long duration) {
        Editor editor = this.prefs.edit();
        editor.putLong("ga_test_duration", duration);
        editor.commit();
    }
}
