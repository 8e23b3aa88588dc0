/*
 * Helpers for phone numbers and mail addresses: parsing "Name <addr>" forms, normalizing and
 * comparing numbers, deciding whether an address is the local user's, trimming recipient lists and
 * formatting dates. The local phone number is read from TelephonyManager when a permission allows
 * and kept in a static cache; saveLocalNumber copies it into profile settings. Listeners added
 * through addListener are notified when the cache is filled, or when the saved manual number
 * changes and no longer equals the cache. The SharedPreferences the change listener uses are set
 * only by initContext, which saveLocalNumber calls. So saveLocalNumber or refreshLocalNumber has
 * to run before addListener or removeListener.
 */
package mail.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.prefs.ProfileSettingManager;

public class AddressUtil {
    public static final Pattern addressPattern = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
    /**
     * Set once by initContext together with prefs; the change listener only acts when both are
     * non-null.
     */
    private static Context appContext;
    /**
     * Last value read from TelephonyManager; null or empty makes the next getLocalNumber call read
     * it again.
     */
    private static String localNumberCache;
    private static ArrayList<LocalNumberListener> listeners;
    /**
     * Makes sure preferenceListener is registered with prefs once, however many listeners are
     * added.
     */
    private static boolean listenerRegistered;
    private static SharedPreferences prefs;
    // Separator characters that stripNonDialChars skips
    private static final char[] dialChars = {'-', '.', ',', '(', ')', ' ', '/', '\\', '*', '#', '+'};
    /**
     * Used as a set: keys and values are the same boxed Character, and stripNonDialChars only
     * tests a lookup for non-null.
     */
    private static HashMap dialCharMap;
    /**
     * Does not update localNumberCache; it only notifies listeners, which then re-read the number
     * through the getters.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                LogUtil.traceOut("==AddressUtil==", "onSharedPreferenceChanged");
                // A null or empty key is only logged and triggers nothing.
                if (TextUtils.isEmpty(key)) {
                    LogUtil.debug("==AddressUtil==", "key is empty.");
                } else if (appContext != null
                        && prefs != null
                        && "pref_key_local_phone_number".equals(key)) {
                    // notify only when the saved number differs from the cached one
                    String curNumber = prefs.getString("pref_key_local_phone_number",
                            null);
                    if (TextUtils.equals(curNumber, localNumberCache) == false) {
                        AddressUtil.notifyListeners();
                    }
                }
                LogUtil.traceIn("==AddressUtil==", "onSharedPreferenceChanged");
            }

        };

    static {
        // Filled in the static initializer so the map is ready before any stripNonDialChars call.
        dialCharMap = new HashMap(dialChars.length);
        for (int i = 0; i < dialChars.length; i++) {
            dialCharMap.put(dialChars[i], dialChars[i]);
        }
        listeners = new ArrayList<>();

    }

    public static void addListener(LocalNumberListener listener) {
        // Duplicate listeners are ignored; the first add registers with prefs, so initContext must
        // already have run.
        if (listeners.contains(listener) == false) {
            listeners.add(listener);
        }
        if (listenerRegistered == false && listeners.isEmpty() == false) {
            listenerRegistered = true;
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    public static boolean acceptsAnything(String str) {
        return true;
    }

    /**
     * Returns null for null input.
     */
    public static String digitsOnly(String str) {
        if (str == null) {
            return null;
        }
        int sz = str.length();
        StringBuilder builder = new StringBuilder(sz);
        for (int i = 0; i < sz; i++) {
            char c = str.charAt(i);
            int radix = 10;
            // Character.digit also accepts non-ASCII decimal digits and appends their numeric
            // value, e.g. a full-width one becomes "1".
            int digit = Character.digit(c, radix);
            if (digit != -1) {
                builder.append(digit);
            } else if (PhoneNumberUtils.isReallyDialable(c) == true) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * delete addresses from the lists while their total size is larger than 20.
     * 删除to和cc列表中的地址,使总数不超过20。
     * to列表优先（先删除cc列表的）。
     * @param to
     * @param cc
     */
    public static boolean trimLists(ArrayList<String> to, ArrayList<String> cc) {
        // Both lists are modified in place. Null lists count as size zero, and true is returned
        // only when something was removed.
        final int maxNum = 20;
        int toSz = (to == null) ? 0 : to.size();
        int ccSz = (cc == null) ? 0 : cc.size();
        int total = toSz + ccSz;
        if (total > maxNum) {
            int delNum = total - maxNum;
            //delete indeed num
            int delCount = 0;
            //delete the last num to/cc address, the last cc address is first delete target.
            for(int i = ccSz - 1; i >= 0; --i) {
                // The cc list is emptied from the end first; e.g. 22 to plus 1 cc gives delNum 3:
                // the single cc goes, then the last two to entries.
                cc.remove(i);
                ++delCount;
                if(delCount == delNum) {
                    return true;
                }
            }
            for(int i = toSz - 1; i >= 0; --i) {
                to.remove(i);
                ++delCount;
                if(delCount == delNum) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取最后10位的手机号码。
     */
    public static String lastTenDigits(String number) {
        // Needs a phone-pattern match of at least ten characters, e.g. "+819012345678" gives
        // "9012345678". The length counts every character, so callers pass normalized digits.
        if (isFullNumber(number) == true) {
            return number.substring(number.length() - 10, number.length());
        }
        return null;
    }

    public static void removeListener(LocalNumberListener listener) {
        // Unregisters whenever the list ends up empty, so prefs must already be set here as well.
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            listenerRegistered = false;
        }
    }

    public static String extractAddress(String addr) {
        Matcher match = addressPattern.matcher(addr);
        return (match.matches()) ? match.group(2) : addr;
    }

    public static String formatDate(Context context, long xMilliseconds, int datetimeformat) {
        String format;
        // Codes 0, 1 and 3 use fixed DateFormat patterns. Every other code, 2 included, takes the
        // default branch.
        switch (datetimeformat) {
            case 0: {
                format = "yyyy/MM/dd kk:mm";
                break;
            }
            case 1: {
                format = "MM/dd kk:mm";
                break;
            }
            case 3: {
                format = "M/d kk:mm";
                break;
            }
            default: {
                // Time uses the default time zone, so the year and same-day checks are made in
                // local time; each case picks its own DateUtils flag set.
                Time smsTime = new Time();
                smsTime.set(xMilliseconds);
                Time now = new Time();
                now.setToNow();
                // DateUtils flag sets for another year, another day and the same day
                int flags;
                if (smsTime.year != now.year) {
                    flags = 527124;
                } else if (smsTime.yearDay != now.yearDay) {
                    flags = 527120;
                } else {
                    flags = 527105;
                }
                return DateUtils.formatDateTime(context, xMilliseconds, flags);
            }
        }
        return (String) DateFormat.format(format, xMilliseconds);
    }

    public static String getLocalMailAddress(Context context) {
        // Reads only the saved setting; returns null when none was stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String addr = prefs.getString("pref_key_local_mail_address", null);

        return addr;
    }

    /**
     * Returns the cached local number, reading it from the telephony service
     * when nothing is cached yet.
     * <p>
     * This may return empty values if the number is not available.
     */
    public static String getCachedLocalNumber(Context context) {
        return getLocalNumber(false, context);
    }

    /**
     * Returns the local number if it is non-empty or can optionally
     * return the manually saved number
     * in case the local number is empty.
     * <p>
     * 返回非空的本机号码，或者在本机号码为空的情况下返回手动保存的号码(如果selectManually为true)。
     */
    public static String getLocalPhoneNumber(Context context, boolean selectManually) {
        String localNumber = getCachedLocalNumber(context);
        if (TextUtils.isEmpty(localNumber) && selectManually) {
            // The manual fallback reads the default preferences directly, so it works even before
            // initContext has run.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String manual = prefs.getString("pref_key_local_phone_number",
                    null);
            return manual;
        }
        return localNumber;
    }

    public static String getLocalNumber(boolean refresh, Context context) {
        LogUtil.traceOut("==AddressUtil==", "getLocalNumber");
        // a refresh drops the cached number
        if (refresh == true) {
            localNumberCache = null;
        }

        if (TextUtils.isEmpty(localNumberCache)) {
            boolean hasPermission = false;
            // On Android R or later, READ_PHONE_NUMBERS or READ_SMS allows the read; on earlier
            // versions READ_PHONE_STATE or READ_SMS does. Without any of them the cache stays
            // empty.
            if (MessageUtil.isAndroidROrLater()) {
                if (PermissionUtil.hasPermission(context,
                        Manifest.permission.READ_PHONE_NUMBERS) == true) {
                    hasPermission = true;
                } else {
                    if (PermissionUtil.hasPermission(context,
                            Manifest.permission.READ_SMS)) {
                        hasPermission = true;
                    }
                }
            } else {
                if (PermissionUtil.hasPermission(context,
                        Manifest.permission.READ_PHONE_STATE)) {
                    hasPermission = true;
                } else {
                    if (PermissionUtil.hasPermission(context,
                            Manifest.permission.READ_SMS)) {
                        hasPermission = true;
                    }
                }
            }
            if (hasPermission == true) {
                // getLine1Number may give null or empty; the cache then stays empty and the next
                // call reads it again.
                localNumberCache = ((TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                // Listeners are notified on every non-empty read, including a re-read after a
                // refresh that returns the same number.
                if (TextUtils.isEmpty(localNumberCache) == false) {
                    notifyListeners();
                }
            }
        }
        LogUtil.traceOut("==AddressUtil==", "getLocalNumber sLocalNumber = " + localNumberCache);
        return localNumberCache;
    }

    /**
     * Empty or null input is never acceptable; with includeEmail true a mail address is also
     * accepted.
     */
    public static boolean isAcceptableNumber(CharSequence str, boolean includeEmail) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        if (includeEmail) {
            return isPhoneNumber(str.toString()) || isEmailAddress(str.toString());
        } else {
            return isPhoneNumber(str.toString());
        }
    }

    /**
     * remove addresses of the local user from given lists
     *
     * @return a list of "others" (non-local addresses)
     */
    public static ArrayList<String> excludeOwnAddresses(Context context,
            ArrayList<String> ccAddrs, ArrayList<String> toAddrs) {
        // Merging into a HashSet drops exact duplicates across both lists, and the result order is
        // unspecified. Each address is tested with the manual number allowed as a fallback.
        ArrayList<String> sendTo = new ArrayList<String>();
        HashSet<String> addrSet = new HashSet<String>();
        if (ccAddrs != null) {
            addrSet.addAll(ccAddrs);
        }
        if (toAddrs != null) {
            addrSet.addAll(toAddrs);
        }
        if (addrSet.isEmpty() == false) {
            for (String addr : addrSet) {
                if (isLocalAddress(context, addr, true) == false) {
                    sendTo.add(addr);
                }
            }
        }
        return sendTo;
    }

    public static boolean isEmailAddress(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // Dequote the address before matching
        String addr = extractAddress(str);
        // Match against the actual pattern
        return Patterns.EMAIL_ADDRESS.matcher(addr).matches();
    }

    public static boolean isFullNumber(String str) {
        // The length test counts every character, separators included.
        return isPhoneNumber(str) && str != null && str.length() >= 10;
    }

    public static boolean isLocalAddress(Context context, String str, boolean preferManual) {
        return isLocalMailAddress(context, str) || matchesLocalPhoneWith(context, str, preferManual);
    }

    public static boolean isLocalMailAddress(Context context, String str) {
        String localMailAddress = getLocalMailAddress(context);

        // Case-insensitive; false whenever no local address is saved.
        return !TextUtils.isEmpty(localMailAddress) && localMailAddress.equalsIgnoreCase(str);
    }

    public static boolean isSameNumberByTail(String number1, String number2) {
        // E.g. "+81 90-1234-5678" normalizes to "+819012345678" and "090-1234-5678" to
        // "09012345678". Both end in "9012345678", so they are equal. If either side is shorter
        // than ten digits, the normalized forms must match exactly, and empty never matches.
        String normalized1 = (number1 == null ? null : normalizeDigits(number1));
        String normalized2 = (number2 == null ? null : normalizeDigits(number2));
        String lastTenDigits1 = lastTenDigits(normalized1);
        String lastTenDigits2 = lastTenDigits(normalized2);
        return (lastTenDigits1 != null && lastTenDigits2 != null) ? lastTenDigits1
                .equals(lastTenDigits2) : (!TextUtils.isEmpty(normalized1)
                && !TextUtils.isEmpty(normalized2) && normalized1.equals(normalized2));
    }

    public static boolean isSameDialedNumber(String number1, String number2) {
        // Requires exact equality after normalizing, so a number with and without a country prefix
        // differs.
        String normalized1 = (number1 == null ? null : normalizeDigits(number1));
        String normalized2 = (number2 == null ? null : normalizeDigits(number2));
        return (!TextUtils.isEmpty(normalized1)
                && !TextUtils.isEmpty(normalized2) && normalized1.equals(normalized2));    }

    public static boolean isSameNumber(String number1, String number2) {
        return isSameNumberByTail(number1, number2);
    }

    public static String joinAddresses(ArrayList<String> addrs) {
        // E.g. ["a", "b"] gives "a,b"; an empty list gives "".
        if (addrs.isEmpty()) {
            return "";
        }
        int size = addrs.size();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < size; i++) {
            String addr = addrs.get(i);
            buf.append(addr);
            buf.append(",");
        }
        String ret = buf.length() > 0 ?
                buf.substring(0,buf.length() - 1).toString() : null;
        return ret;
    }

    public static boolean matchesLocalPhone(Context context, String strPhoneNumber) {
        return matchesLocalPhoneWith(context, strPhoneNumber, false);
    }

    private static void initContext(Context context) {
        // Only the first context passed is kept, and it is stored as given.
        if (appContext == null) {
            appContext = context;
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
    }

    /**
     * Keeps the digits and a '+' at the first position, drops all other characters.
     */
    public static String normalizeDigits(String digits) {
        // E.g. "+81-90" gives "+8190", but "(+81)" gives "81" because the '+' is not at offset 0.
        StringBuffer buffer = new StringBuffer();
        int numberDigits = digits.length();
        for (int offset = 0; offset < numberDigits; offset++) {
            char digitChar = digits.charAt(offset);
            if (!Character.isDigit(digitChar)) {
                if (offset == 0 && digitChar == '+') {
                    buffer.append(digitChar);
                }
            } else {
                buffer.append(digitChar);
            }
        }
        return buffer.toString();
    }

    public static String normalizeNumber(String strNumber) {
        // Mail addresses are returned unchanged.
        if (isEmailAddress(strNumber)) {
            return strNumber;
        }

        String newVal = stripNonDialChars(strNumber);
        if (newVal != null) {
            return newVal;
        }

        // acceptsAnything always returns true, so text with characters outside the dial set comes
        // back unchanged.
        if (acceptsAnything(strNumber) == true) {
            return strNumber;
        }
        return null;
    }

    public static void notifyListeners() {
        // Callbacks run synchronously on the calling thread, from getLocalNumber or the preference
        // listener.
        for (LocalNumberListener listener : listeners) {
            listener.onLocalNumberChanged();
        }
    }

    public static void refreshLocalNumber(Context context) {
        // Passing false means a cached number is saved without querying TelephonyManager again.
        saveLocalNumber(false, context);
    }

    public static void saveLocalNumber(boolean refresh, Context context) {
        // initContext runs first so the preference listener has its SharedPreferences; an empty
        // number leaves the saved setting unchanged.
        initContext(context);
        String localNumber = getLocalNumber(refresh, context);
        if (TextUtils.isEmpty(localNumber)) {
            return;
        }
        ProfileSettingManager prefManager = ProfileSettingManager.getInstance(context);
        prefManager.setLocalPhoneNumber(localNumber);
    }

    private static String stripNonDialChars(String input) {
        final StringBuilder retVal = new StringBuilder();
        // In order to strip non-dial-able chars and get the final phone
        // number, the following need to loop through the
        // input and strip at once.
        final int len = input.length();
        // E.g. "+81 (90) 1234-5678" gives "+819012345678", while "090-abc" gives null. A '+' after
        // the first kept character is in dialCharMap and is silently dropped.
        for (int i = 0; i < len; ++i) {
            final char c = input.charAt(i);
            // A '+' is only kept at the beginning of the string.
            if (c == '+' && retVal.length() == 0) {
                // A leading '+' is still kept after separators, e.g. " +81" gives "+81", because
                // only kept characters count.
                retVal.append(c);
            } else if (Character.isDigit(c) == true) {
                retVal.append(c);
            } else if (dialCharMap.get(c) != null) {
                // Do nothing;
            } else {
                // If there is any char other than digit, +, or acceptable
                // punctuation, return null
                return null;
            }
        }
        return retVal.toString();
    }

    public static String toPlmnFormat(String strNumber) {
        if (isPhoneNumber(strNumber) == true) {
            // E.g. "090-1234-5678" becomes "09012345678/TYPE=PLMN"; non-phone text is returned
            // unchanged.
            return normalizeDigits(strNumber) + "/TYPE=PLMN";
        }
        return strNumber;
    }

    public static boolean matchesLocalPhoneWith(Context context, String strPhoneNumber,
            boolean selectManually) {
        String phoneNumber = getLocalPhoneNumber(context, selectManually);
        // Both sides must first match Patterns.PHONE; PhoneNumberUtils.compare then applies its
        // own loose comparison.
        return phoneNumber != null && isPhoneNumber(phoneNumber) && isPhoneNumber(strPhoneNumber)
                && PhoneNumberUtils.compare(phoneNumber, strPhoneNumber);
    }


    public static boolean isPhoneNumber(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // The whole string must match Patterns.PHONE, not just a part of it.
        return Patterns.PHONE.matcher(str).matches();
    }

    public interface LocalNumberListener {
        /**
         * Carries no value; listeners read the new number through the getters.
         */
        void onLocalNumberChanged();
    }

}
