/*
 * Copies preference values defined in an XML resource of a separate settings package into the
 * app's default SharedPreferences and into a private "preset_prefs" store. init registers a
 * receiver for package added and replaced broadcasts, opens the preset store and applies presets
 * once. The receiver applies them again when the settings package is installed or replaced.
 * applyPresets walks the XML with expectStartTag and skipToNextTag and writes each typed entry
 * through putPresetValue. All state is static, so init must run before applyPresets,
 * getPresetPrefs or unregister.
 */
package mail.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.prefs.ProfileSettingManager;

public class PresetPrefs {

    /**
     * Keys listed here are copied into the preset store on every apply, even when the default
     * preferences already hold them. The set holds one key.
     */
    private static final HashSet<String> allowedKeys;
    
    private static SharedPreferences defaultPrefs;
    private static SharedPreferences presetPrefs;
    
    private static Context appContext;
    
    /**
     * Created in the static block but registered only by init.
     */
    private static BroadcastReceiver packageReceiver;
    
    static {
        allowedKeys = new HashSet<String>();
        allowedKeys.add("pref_key_color_style_name");
        
        packageReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                        || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    Context usbContext;
                    
                    try {
                        // The settings package is resolved on every broadcast, since it may have
                        // just been installed. If it still cannot be found, the broadcast is
                        // ignored.
                        usbContext = appContext.createPackageContext(
                                ProfileSettingManager.getSettingsPackage(appContext),
                                Context.CONTEXT_IGNORE_SECURITY);
                    } catch (PackageManager.NameNotFoundException e) {
                        return;
                    }
                    
                    String usbPackage = intent.getDataString();
                    if (usbPackage != null) {
                        // The data string has the form "package:<name>"; substring(8) drops the
                        // eight-character "package:" prefix so the name can be compared.
                        usbPackage = usbPackage.substring(8);
                        
                        // A match reapplies presets from that package context; other packages are
                        // ignored.
                        if (usbPackage.equals(usbContext.getPackageName())) {
                            applyPresets(usbContext);
                        }
                    }
                }
            }
        };
    }
    
    private static final void expectStartTag(XmlPullParser parser, String tag)
            throws IOException, XmlPullParserException {
        // Scans forward to the next start tag and throws if the document ends first or the tag
        // name differs. It is used once, to require the root element.
        int eventType = parser.next();
        
        while (eventType != parser.START_TAG && eventType != parser.END_DOCUMENT) {
            eventType = parser.next();
        }
        
        if (eventType != parser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        String name = parser.getName();
        if (!name.equals(tag)) {
            throw new XmlPullParserException("Unexpected start tag: found " + name + ", expected "
                    + tag);
        }
    }
    
    public static SharedPreferences getPresetPrefs() {
        return presetPrefs;
    }
    
    public static void init(Context appContext) {
        PresetPrefs.appContext = appContext;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        // When isAndroid14OrLater is true, the receiver is registered with RECEIVER_NOT_EXPORTED.
        // Both branches use the same filter, limited to package-scheme data.
        if (MessageUtil.isAndroid14OrLater())
            PresetPrefs.appContext.registerReceiver(PresetPrefs.packageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            PresetPrefs.appContext.registerReceiver(PresetPrefs.packageReceiver, intentFilter);
        
        // Must be opened before applyPresets runs, because applyPresets edits this store.
        presetPrefs = PresetPrefs.appContext.getSharedPreferences("preset_prefs",
                Context.MODE_PRIVATE);
        applyPresets(null);
    }
    
    /**
     * A null argument makes this method resolve the settings package itself; if that package is
     * missing, nothing is read or written. A non-null context is used directly as the source.
     */
    public static void applyPresets(final Context customContext) {
        Context usbContext;
        if (customContext == null) {
            try {
                usbContext = appContext.createPackageContext(
                        ProfileSettingManager.getSettingsPackage(appContext),
                        Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
        } else {
            usbContext = customContext;
        }
        
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor defaultEditor = defaultPrefs.edit();
        SharedPreferences.Editor presetEditor = presetPrefs.edit();
        
        XmlResourceParser parser = null;
        
        try {
            // The resource is found by name in the source package, so that package must ship
            // xml/preset_prefs.
            int resId = usbContext.getResources().getIdentifier("preset_prefs",
                    "xml", usbContext.getPackageName());
            parser = usbContext.getResources().getXml(resId);
            
            // A root element other than map throws before any entry is read.
            expectStartTag(parser, "map");
            
            String tag;
            int numAttrs;
            String curName;
            String curType;
            String curValue;
            HashSet<String> valueSet;
            
            String newPrefName;
            String newPrefType;
            String newPrefValue;
            HashSet<String> newPrefValueSet;
            
            boolean addToDefaultPrefs;
            boolean addToPresetPrefs;
            
            // Each pass moves to the next start tag. At END_DOCUMENT getName returns null and the
            // loop ends. Tags nested inside an entry are visited as entries themselves.
            loop: while (true) {
                skipToNextTag(parser);
                
                tag = parser.getName();
                
                if (tag == null) {
                    break loop;
                }
                
                curType = tag;
                
                // The tag name gives the value type. Tags other than these six, compared ignoring
                // case, are skipped.
                if (!"string".equalsIgnoreCase(curType)
                        && !"boolean".equalsIgnoreCase(curType)
                        && !"int".equalsIgnoreCase(curType)
                        && !"float".equalsIgnoreCase(curType)
                        && !"long".equalsIgnoreCase(curType)
                        && !"set".equalsIgnoreCase(curType)) {
                    continue;
                }
                
                numAttrs = parser.getAttributeCount();
                valueSet = new HashSet<String>();
                curName = null;
                curValue = null;
                addToDefaultPrefs = false;
                addToPresetPrefs = false;
                
                // For set entries every attribute except name becomes a set element, including
                // value. For the other types only the value attribute is kept.
                fillAttrAndValues: for (int i = 0; i < numAttrs; ++i) {
                    String attrName = parser.getAttributeName(i);
                    
                    if ("name".equalsIgnoreCase(attrName)) {
                        curName = parser.getAttributeValue(i);
                        
                        // Keys that are not allowed and already set are left alone.
                        if (!allowedKeys.contains(curName) && defaultPrefs.contains(curName)) {
                            break fillAttrAndValues;
                        }
                        
                        if (allowedKeys.contains(curName)) {
                            addToPresetPrefs = true;
                        }
                        
                        // Example: pref_key_color_style_name already present in the defaults goes
                        // only to the preset store, while a new key of any other name goes only to
                        // the defaults.
                        if (!defaultPrefs.contains(curName)) {
                            addToDefaultPrefs = true;
                        }
                    } else if ("set".equalsIgnoreCase(curType)) {
                        String elementValue = parser.getAttributeValue(i);
                        valueSet.add(elementValue);
                    } else if ("value".equalsIgnoreCase(attrName)) {
                        curValue = parser.getAttributeValue(i);
                    }
                }
                
                // Only keys not yet in the defaults reach this branch, so a value the defaults
                // already hold is never replaced here. The thread-mode flag below is written
                // before the key itself.
                if (addToDefaultPrefs) {
                    // Records thread mode preset value.
                    if ("message_thread_mode".equals(curName)) {
                        String reservedPrefsKey = "pref_key_thread_mode_set_by_preset";
                        String reservedPrefsType = "boolean";
                        String reservedPrefsValue = "true";
                        
                        putPresetValue(defaultEditor, reservedPrefsType, reservedPrefsKey,
                                reservedPrefsValue, null);
                    }
                    
                    newPrefName = curName;
                    newPrefType = curType;
                    newPrefValue = curValue;
                    newPrefValueSet = valueSet;
                    putPresetValue(defaultEditor, newPrefType, newPrefName, newPrefValue,
                            newPrefValueSet);
                }
                
                if (addToPresetPrefs) {
                    newPrefName = curName;
                    newPrefType = curType;
                    newPrefValue = curValue;
                    newPrefValueSet = valueSet;
                    putPresetValue(presetEditor, newPrefType, newPrefName, newPrefValue,
                            newPrefValueSet);
                }
            }
        } catch (Exception e) {
        } finally {
            // Any exception, including a number parse failure inside putPresetValue, ends the
            // loop. The edits queued so far are still committed, but only when a parser was
            // obtained.
            if (parser != null) {
                parser.close();
                defaultEditor.commit();
                presetEditor.commit();
            }
        }
    }
    
    private static final void skipToNextTag(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Same scan as expectStartTag, without the name check.
        int eventType = parser.next();
        
        while (eventType != parser.START_TAG && eventType != parser.END_DOCUMENT) {
            eventType = parser.next();
        }

    }

    /**
     * appContext is null until init runs.
     */
    public static void unregister() {
        appContext.unregisterReceiver(packageReceiver);
    }
    
    private static void putPresetValue(SharedPreferences.Editor editor, String prefsType, String prefsKey,
            String prefsValue, HashSet<String> prefsValueSet) {
        if (prefsKey != null) {
            // Nothing is written without a key, or without a value or at least one set element.
            // Other types are parsed from the text value, so "abc" for an int throws
            // NumberFormatException up to the caller's catch.
            if (prefsValue != null || (prefsValueSet != null && prefsValueSet.size() > 0)) {
                if ("string".equalsIgnoreCase(prefsType)) {
                    editor.putString(prefsKey, prefsValue);
                } else if ("boolean".equalsIgnoreCase(prefsType)) {
                    // Boolean.valueOf yields true only for "true" in any case; any other text
                    // stores false.
                    editor.putBoolean(prefsKey, Boolean.valueOf(prefsValue));
                } else if ("int".equalsIgnoreCase(prefsType)) {
                    editor.putInt(prefsKey, Integer.valueOf(prefsValue));
                } else if ("float".equalsIgnoreCase(prefsType)) {
                    editor.putFloat(prefsKey, Float.valueOf(prefsValue));
                } else if ("long".equalsIgnoreCase(prefsType)) {
                    editor.putLong(prefsKey, Long.valueOf(prefsValue));
                } else if ("set".equalsIgnoreCase(prefsType)) {
                    editor.putStringSet(prefsKey, prefsValueSet);
                }
            }
        }
    }
}
