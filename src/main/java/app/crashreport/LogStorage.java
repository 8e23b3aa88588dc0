/*
 * Keeps a queue of crash report strings, oldest first, capped at ten and mirrored as a JSON array
 * under one key in a private SharedPreferences file. The one shared instance loads the array once
 * at construction, and addLog and pollLog rewrite the stored copy after each change.
 */
package app.crashreport;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * クラッシュログをSharedPreferencesに保持するキュー
 */
class LogStorage {
    private static LogStorage instance;
    private SharedPreferences prefs;
    private ArrayList<String> logs;

    private LogStorage(Context context) {
        prefs = context.getSharedPreferences("privonia_crashlogs.dat", Context.MODE_PRIVATE);

        logs = new ArrayList<>();

        try {
            // A missing key yields the empty default, which JSONArray rejects, so the queue starts
            // empty.
            JSONArray storedLogs = new JSONArray(prefs.getString("GN_KEY_LOGS", ""));
            for(int i = 0; i < storedLogs.length(); i++) {
                logs.add(String.valueOf(storedLogs.get(i)));
            }
        } catch(JSONException e) {
            // ignore
        }
    }

    static synchronized LogStorage getInstance(Context context) {
        if(instance == null) {
            instance = new LogStorage(context);
        }
        return instance;
    }

    private void saveLogs() {
        JSONArray data = new JSONArray();
        for(String log : logs) {
            data.put(log);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GN_KEY_LOGS", String.valueOf(data));
        // apply returns before the write reaches disk.
        editor.apply();
    }

    synchronized String pollLog() {
        if(logs.isEmpty()) return null;
        String log = logs.get(0);
        logs.remove(0);

        saveLogs();

        return log;
    }

    synchronized void addLog(String log) {
        if(log == null || log.equals("")) return;
        // 10件以上は古いものから削除
        if(logs.size() >= 10) logs.remove(0);

        logs.add(log);
        saveLogs();
    }

    synchronized int getLogCount() {
        return logs.size();
    }
}
