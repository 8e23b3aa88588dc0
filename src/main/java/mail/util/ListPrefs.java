/*
 * Saves and loads Integer lists as Gson JSON strings in the default SharedPreferences, and
 * converts between ArrayList<Long> and long[].
 */
package mail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class ListPrefs {
  public static ArrayList<Integer> loadIntegerList(Context context, String key) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing key gives null JSON, for which Gson returns null, so callers must handle a null
    // list.
    String json = prefs.getString(key, null);
    ArrayList<Integer> list = new Gson().fromJson(json, new TypeToken<ArrayList<Integer>>() {}.getType());
    return list;
  }

  public static void saveIntegerList(Context context, ArrayList<Integer> list, String key) {
    String json = new Gson().toJson(list);
    // apply() updates the in-memory preferences at once and writes to disk in the background.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, json).apply();
  }

  public static long[] toLongArray(ArrayList<Long> list) {
    // A null list yields null, whereas toLongList turns a null array into an empty list; a null
    // element throws NullPointerException when unboxed.
    long[] ret = null;
    if (list != null) {
      int size = list.size();
      ret = new long[size];
      for (int i = 0; i < size; i++) {
        ret[i] = list.get(i);
      }
    }
    return ret;
  }

  public static ArrayList<Long> toLongList(long[] array) {
    ArrayList<Long> list = new ArrayList<Long>();
    if (array != null) {
      for (long elem : array) {
        list.add(elem);
      }
    }
    return list;
  }

}
