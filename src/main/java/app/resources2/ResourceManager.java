/*
 * Resolves Android resources (strings, text, string arrays, colors, color state lists, drawables
 * and their IDs) by trying the selected skin's package first and then this app's own resources.
 * init must run first: it stores the application context and builds the single instance, whose
 * constructor loads the skins declared in the app's own package and then picks one in selectSkin.
 * Skin lookups build resource names from the lowercased skin name, an optional lowercased color
 * style read from the profile, and the key. The package receiver hands installs, updates and
 * removals to propagatePackageChange, which rebuilds the skin list for that package and reselects
 * when the current choice may be affected.
 */
package app.resources2;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import app.prefs.ProfileSettingManager;

import app.resources2.SkinPackageInfo.Skin;

import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.OperatorManager;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.preinstall.PreinstallService;

public class ResourceManager {

    /**
     * Single instance built by init; the static getters dereference it, so they need init to have
     * run and must not be called after reset.
     */
    private static ResourceManager instance;

    /**
     * Application context used for profile access, package queries, broadcasts and the default
     * resource lookups.
     */
    private static Context appContext;

    /**
     * オペレータ毎に使用するスキン名
     */
    private static final HashMap<String, String> carrierPrefixes = new HashMap<String, String>();
    static {
        // Maps a saved operator string to a skin name; selectSkin compares both exactly, case
        // included, so a skin is forced only when its name equals the value here.
        carrierPrefixes.put("EMOBILE", "emobile");
        carrierPrefixes.put("WILLCOM", "willcom");
        carrierPrefixes.put("Disney", "disney");
        carrierPrefixes.put("Ymobile", "ymobile");
    }

    /**
     * 全スキン情報
     */
    private List<Skin> skins;

    /**
     * 現在選択されているスキン
     */
    private Skin currentSkin;

    /**
     * 応用アプリインストール受信
     */
    private static BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An uninstall flagged EXTRA_REPLACING is ignored, since it is one step of an update
            // that also arrives as a replacement.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)
                    || (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent
                            .getBooleanExtra(Intent.EXTRA_REPLACING, false))) {
                if (!DecoreMailApp.useBackgroundTasks) {
                    // オーナー以外なので何もせず終わる
                    MailLog.logDebug("ResourceManager", "Not owner, abort: " + intent);
                    return;
                }

                // パッケージ更新処理を呼び出す
                instance.onPackageChanged(intent.getDataString(), action);
            }
        }
    };

    /**
     * Order matters: skins is null until loadSkins runs, and selectSkin iterates it.
     */
    private ResourceManager() {
        loadSkins();
        selectSkin();
    }

    /**
     * スキンのリソースを書式付きで取得し、無ければデフォルトのリソースを取得する
     * 
     * @param key
     * @param resFormat
     * @param isText true の場合はスキンを参照しない
     * @param args
     * @return
     */
    private static Object getResourceFromSkin(String key, String resFormat, boolean isText,
            Object... args) {
        Object res = null;
        // Unlike getResource, this path applies no color style: with skin "Blue" and key "msg" it
        // looks for string "blue_msg" in the skin package, otherwise "msg" in the app, formatting
        // either with args.
        if (!isText) {
            Skin skin = getCurrentSkin();
            if (skin != null && !isHoneyBee(skin)) {
                Context skinContext = skin.getContext();
                Resources resources = skinContext.getResources();
                int id = resources.getIdentifier(skin.getSkinName().toLowerCase() + "_" + key,
                        toResourceType(resFormat), skinContext.getPackageName());
                if (id != 0) {
                    res = getFormattedValue(resources, id, resFormat, args);
                }
            }
        }
        // Reached when there is no usable skin, the skin lacks the name, or the format yields
        // null.
        if (res == null) {
            res = getDefaultResource(key, resFormat, args);
        }
        return res;
    }

    public static CharSequence getText(String key) {
        return (CharSequence) getResource(key, "text", false);
    }

    /**
     * Replaces any earlier instance and rescans the skins, so a second call starts selection over.
     */
    public static void init(Context applicationContext) {
        appContext = applicationContext;
        instance = new ResourceManager();
    }

    /**
     * スキンをインストールする
     */
    private void installPreinstall() {
        // Nothing to preinstall without a selected skin.
        if (currentSkin == null) {
            return;
        }
        ProfileSettingManager prof = new ProfileSettingManager(appContext);

        // The service starts only when background tasks are on, the profile rejects either the
        // finish key or the reset key of this skin, and external storage write permission is
        // granted; both keys include package, skin name and version, so a new skin version yields
        // new keys.
        if (DecoreMailApp.useBackgroundTasks
                && (!prof.isHostAllowed(currentSkin.getPreinstallFinishAction()) || !prof
                        .isMailAddressAllowed(currentSkin.getPreinstallResetAction()))
                && PermissionUtil.hasPermission(appContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // インストール処理
            Intent intentPreinstall = new Intent(appContext, PreinstallService.class);
            intentPreinstall.setAction("jp.norvemex.mb.mail.preinstall.INSTALL_CUSTOM");
            ServiceStarter.startService2(appContext, intentPreinstall);
        }
    }

    public static boolean isHoneyBee(Skin skin) {
        if (skin == null) {
            return false;
        }
        // Skins named exactly "HONEY_BEE2" are skipped by every lookup here, so their resources
        // always come from the app defaults, though selectSkin may still choose them.
        return TextUtils.equals(skin.getSkinName(), "HONEY_BEE2");
    }

    private void loadSkins() {

        // Rebuilt from scratch so repeated loads don't duplicate entries; only the app's own
        // package is read here, and skins from other packages join through propagatePackageChange.
        skins = new ArrayList<Skin>();

        SkinPackageInfo spi = new SkinPackageInfo(appContext);
        skins.addAll(spi.getSkins());
    }

    /**
     * two branches of the logic -- 1) carrier specific built -- 2) default build
     */
    private void selectSkin() {

        MessageUtil.clearDefaultDrawable();

        ProfileSettingManager profSettManager = new ProfileSettingManager(appContext);

        String carrier = OperatorManager.getInstance(appContext).getSavedOperator();

        // first of all, if carrier specific, select the carrier skin
        if (carrierPrefixes.containsKey(carrier)) {

            // try to find out the matching skin
            for (Skin skin : skins) {
                // The first skin whose name equals the carrier's mapped name wins; if none does,
                // selection continues as for a default build.
                if (TextUtils.equals(skin.getSkinName(), carrierPrefixes.get(carrier))) {
                    currentSkin = skin;
                    // carrier specific does not care the config. reset
                    profSettManager.setSkinName(null);
                    // Listeners are told on this early return too, as at the end of the method.
                    appContext.sendBroadcast(new Intent("jp.norvemex.mb.mail.ACTION_SKIN_CHANGED"));
                    return;
                }
            }
        }

        // May be null; equalsIgnoreCase then matches no skin, so settingSkin stays null.
        String skinSettings = profSettManager.getSkinName();

        String currentDefaultHome = MessageUtil.getDefaultHomePackage(appContext);

        List<Skin> skinAppMatches = new ArrayList<Skin>();
        List<Skin> deviceMatches = new ArrayList<Skin>();

        // On these models only a skin that is both device-matched and of default type is used;
        // with none, currentSkin stays null and the stored setting is kept.
        if (MessageUtil.isModel202K() || MessageUtil.isDm015kModel()) {
            // 端末指定のデフォルトスキンのみを使う
            currentSkin = null;
            for (Skin skin : skins) {
                if (skin.isDeviceMatch() && skin.isDefault()) {
                    currentSkin = skin;
                    profSettManager.setSkinName(null);
                    break;
                }
            }
        } else {
            // skin.apkに対するデフォルトスキン
            Skin homeDefaultSkin = null;
            // デバイス指定に一致するデフォルトスキン
            Skin deviceDefaultSkin = null;
            // 設定済みスキン
            Skin settingSkin = null;
            // One pass collects candidates for every rule; a home-app default skin ends the pass
            // at once, so skins after it are not checked for device or setting matches.
            for (Skin skin : skins) {
                // skin.apk起動
                if (skin.isHomeAppMatch(currentDefaultHome)) {
                    if (skin.isDefault()) {
                        // skin.apkに対するデフォルトを選択済みの場合は無条件で使う
                        homeDefaultSkin = skin;
                        break;
                    } else {
                        skinAppMatches.add(skin);
                    }

                }
                // アプリ名記述が無い場合はデバイス指定をチェックする
                if (TextUtils.isEmpty(currentDefaultHome)) {
                    // デバイス指定マッチング
                    if (skin.isDeviceMatch()) {
                        // Keeps the first device-matched default skin, while later device matches
                        // still join deviceMatches.
                        if (deviceDefaultSkin == null && skin.isDefault()) {
                            deviceDefaultSkin = skin;
                        }
                        deviceMatches.add(skin);
                    }
                }

                // 設定済みスキンとのマッチング
                if (settingSkin == null
                        && skin.getSkinName().equalsIgnoreCase(skinSettings)) {
                    settingSkin = skin;
                }
            }
            // Priority is home default, first home match, device default, first device match, then
            // the stored setting; for example two home matches plus a device default pick the
            // first home match and clear the stored setting.
            boolean keepSetting = false;
            if (homeDefaultSkin != null) {
                currentSkin = homeDefaultSkin;
            } else if (skinAppMatches.size() == 1) {
                // skinapp一致が1つのみ無条件で使う
                currentSkin = skinAppMatches.get(0);
            } else if (skinAppMatches.size() > 1) {
                // skinapp一致が複数あるなら、その中の代表1つが無条件で使う(標準)
                currentSkin = skinAppMatches.get(0);
            } else if (deviceDefaultSkin != null) {
                // デバイス一致のデフォルトスキンを使う
                currentSkin = deviceDefaultSkin;
            } else if (deviceMatches.size() == 1) {
                // デバイス一致が1つのみ無条件で使う
                currentSkin = deviceMatches.get(0);
            } else if (deviceMatches.size() > 1) {
                // デバイス一致が複数ある場合はその中の代表1つが無条件で使う
                currentSkin = deviceMatches.get(0);
            } else {
                // どれにも一致しない場合は設定済みスキンを使い、設定は残す
                currentSkin = settingSkin;
                // Only this last rule keeps the stored name; currentSkin may be null here if no
                // skin has that name.
                keepSetting = true;
            }

            if (!keepSetting) {
                profSettManager.setSkinName(null);
            }
        }

        // Sent after every selection, including one that leaves currentSkin null.
        appContext.sendBroadcast(new Intent("jp.norvemex.mb.mail.ACTION_SKIN_CHANGED"));
    }

    /**
     * Drops both statics; reselectSkin, getCurrentSkin and the receiver dereference instance, so
     * init must run again before they are used.
     */
    public static void reset() {
        appContext = null;
        instance = null;
    }

    public static void reselectSkin() {
        // Recomputes the choice from the current skin list without rescanning any package.
        instance.selectSkin();
    }

    private void onPackageChanged(String dataString, String action) {
        if (dataString == null) {
            return;
        }
        // Intent data has the form "package:<name>", so dropping the prefix length leaves the
        // name, e.g. "package:a.b" gives "a.b".
        String packageName = dataString.substring("package:".length());

        propagatePackageChange(packageName, action);
    }

    /**
     * <ul>
     * <li>current skin will try re-find itself
     * <li>any new installed or updated skins will be retrieved
     * <li>any removed of uninstalled skins will be removed
     * </ul>
     * 
     * @param packageName
     */
    private void propagatePackageChange(String packageName, String action) {

        // マッチするものがあるかどうか
        boolean matched = false;

        // 現在のスキンの削除、追加フラグ
        boolean isChangeCurrentSkin = false;

        // With no skin selected, any change to a skin package triggers a fresh selection.
        if (currentSkin == null) {
            // 現在のスキンが無い場合は選び直す
            isChangeCurrentSkin = true;
        }
        // まず、該当Skinが今現在存在しているか？
        for (int i = skins.size() - 1; i > -1; i--) {
            // Walking from the end keeps unvisited indexes valid while removing; every skin of the
            // package goes whatever the action, and added or updated ones are read back below.
            if (skins.get(i).getContext().getPackageName().equals(packageName)) {
                if (skins.get(i) == currentSkin) { // 現在のスキンが変更された
                    isChangeCurrentSkin = true;
                }
                skins.remove(i); // どこから来ても、まずは削る
                matched = true;
            }
        }

        // A package with no known skins is checked further only on install: it counts as a skin
        // package if it has a receiver for the discovery action.
        if (!matched) {
            // 該当無し
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                final Intent skinIntent = new Intent("jp.norvemex.mb.mail.ACTION_DISCOVERY_SBM_CUSTOM_SKIN");
                List<ResolveInfo> resolveInfos =
                        appContext.getPackageManager().queryBroadcastReceivers(skinIntent, 512);
                for (ResolveInfo info : resolveInfos) {
                    if (info.activityInfo.packageName.equals(packageName)) {
                        matched = true;
                        break;
                    }
                }
            }
            if (!matched) {
                // まったくスキン情報を持ったアプリではないので何もせず終わる
                return;
            }
        }

        try {
            // Try to find skin settings in installing just now package
            if (!Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // Reads the skin declarations from the other package's own resources; throws
                // NameNotFoundException if the package cannot be found.
                Context context = appContext.createPackageContext(packageName, 2);
                SkinPackageInfo skinPkg = new SkinPackageInfo(context);
                List<Skin> installedSkins = skinPkg.getSkins();

                // New skins go to the end, so they rank after existing ones wherever selectSkin
                // takes the first match.
                skins.addAll(installedSkins);

                String defHomeApp = MessageUtil.getDefaultHomePackage(appContext);

                // 現在のスキンがデフォルトHomeに一致していなければ、追加されたスキンを調べる
                if (!isChangeCurrentSkin && (currentSkin == null
                        || !currentSkin.isHomeAppMatch(defHomeApp))) {
                    // アプリがインストールされた
                    for (Skin skin : installedSkins) {
                        // One new skin aimed at the default home is enough to reselect, since home
                        // matches outrank device and setting matches.
                        if (skin.isHomeAppMatch(defHomeApp)) {
                            // ついでにインストール後のデフォルトHomeだったら、切り替え
                            isChangeCurrentSkin = true;
                            break;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ResourceManager", "packageName not found ", e);
        } finally {
            // Runs even when the package context lookup failed, so a removed current skin is still
            // replaced.
            if (isChangeCurrentSkin) {
                selectSkin();
                // Preinstall follows selection so it works with the newly chosen skin.
                installPreinstall();
            }
        }
    }

    public static void checkCurrentSkin() {
        // A current skin without a target home app never matches, so in that case each call
        // reselects, which can also clear the stored skin name.
        if (instance.currentSkin == null
                || !instance.currentSkin.isHomeAppMatch(MessageUtil
                        .getDefaultHomePackage(appContext))) {
            // re-build if no current skin found or home app changed
            instance.selectSkin();
        }
    }

    public static Integer getColor(String key) {
        return (Integer) getResource(key, "color", false);
    }

    public static Integer getColor(String key, boolean isSkinCheck) {
        return (Integer) getResource(key, "color", isSkinCheck);
    }

    public static ColorStateList getColorStateList(String key) {
        return (ColorStateList) getResource(key, "color_state_list", false);
    }

    public static ColorStateList getColorStateList(String key, boolean isSkinCheck) {
        return (ColorStateList) getResource(key, "color_state_list", isSkinCheck);
    }

    public static Skin getCurrentSkin() {
        return instance.currentSkin;
    }

    public static int getColorStyleNamesRes(String colorStyle) {
        return R.array.color_style_names;
    }

    public static int getColorStyleValuesRes(String colorStyle) {
        return R.array.color_style_values;
    }

    private static int getResourceId(Skin currentSkin, String key, String resFormat,
            String colorStyleName) {
        int id = 0;
        Context skinContext = currentSkin.getContext();
        Resources resources = skinContext.getResources();
        // With skin "Blue", color style "Red" and key "bg" this tries "blue_red_bg" then "blue_bg"
        // in the skin package; a null or "black" style goes straight to the second.
        if (colorStyleName != null && !colorStyleName.equals("black")) {
            id = resources.getIdentifier(
                    currentSkin.getSkinName().toLowerCase() + "_"
                            + colorStyleName.toLowerCase() + "_" + key,
                    toResourceType(resFormat), skinContext.getPackageName());
        }

        if (id == 0) {
            // skinにカラースタイル対応のリソースがなかったら、Default無修飾に
            id = resources.getIdentifier(
                    currentSkin.getSkinName().toLowerCase() + "_" + key,
                    toResourceType(resFormat), skinContext.getPackageName());
        }

        return id;
    }

    private static Object getResourceFromDefault(String key, String resFormat, String colorStyleName) {
        Resources resources = appContext.getResources();

        Object res = null;
        // Zero when neither the styled nor the plain name exists in the app, and null is returned.
        int id = getDefaultResourceId(key, resFormat, colorStyleName);
        if (id != 0) {
            res = getResourceValue(resources, id, resFormat);
        }
        return res;
    }

    private static int getDefaultResourceId(String key, String resFormat, String colorStyleName) {
        Resources resources = appContext.getResources();
        int id = 0;
        // Style "Red" and key "bg" try "red_bg" then "bg" in the app package.
        if (colorStyleName != null && !colorStyleName.equals("black")) {
            // まずカラースタイルが該当する場合のその識別子を取得
            try {
                id = resources.getIdentifier(colorStyleName.toLowerCase() + "_" + key,
                        toResourceType(resFormat), appContext.getPackageName());
                if (id != 0) { return id; }
            } catch (Resources.NotFoundException ne) {
            }
        }
        id = resources.getIdentifier(key, toResourceType(resFormat), appContext.getPackageName());
        return id;
    }

    private static Object getDefaultResource(String key, String resFormat, Object... args) {
        Resources resources = appContext.getResources();
        Object res = null;
        // Unlike getResourceFromDefault, no color style prefix is tried.
        int id = resources.getIdentifier(key, toResourceType(resFormat), appContext.getPackageName());
        if (id != 0) {
            res = getFormattedValue(resources, id, resFormat, args);
        }
        return res;
    }

    public static Drawable getDrawable(String key) {
        return (Drawable) getResource(key, "drawable", false);
    }

    public static Drawable getDrawable(String key, boolean isSkinCheck) {
        return (Drawable) getResource(key, "drawable", isSkinCheck);
    }

    /**
     * The drawable of the light or the dark style: for the light one, the "white_" variant of the
     * key where it exists.
     */
    public static Drawable getThemedDrawable(String key, boolean darkTheme) {
        // A dark theme skips the white_ variant; on a light theme key "icon" tries "white_icon"
        // then "icon", each through skin then defaults.
        Drawable drawable = darkTheme ? null : getDrawable("white_" + key);
        return drawable != null ? drawable : getDrawable(key);
    }

    public static Integer getThemedColor(String key, boolean darkTheme) {
        Integer color = darkTheme ? null : getColor("white_" + key);
        return color != null ? color : getColor(key);
    }

    public static int getThemedDrawableId(String key, boolean darkTheme) {
        // Here 0 means no resource, so the light lookup falls back to the plain key.
        int id = darkTheme ? 0 : getDrawableId("white_" + key);
        return id != 0 ? id : getDrawableId(key);
    }

    /**
     * drawableのIDを取得する
     * 
     * @param key
     * @return Drawable ID
     */
    public static int getDrawableId(String key) {
        return getResourceId(key, "drawable", false);
    }

    /**
     * drawableのidを取得する
     * 
     * @param key
     * @param isCheckSkin true = スキンを参照せずデフォルトのみ false = skin優先
     * @return drawableID
     */
    public static int getDrawableId(String key, boolean isCheckSkin) {
        return getResourceId(key, "drawable", isCheckSkin);
    }

    private static Object getResourceValue(Resources resources, int id, String resFormat) {
        // Picks the getter for the format; an unknown format yields null, which callers treat as
        // not found, and color is returned boxed.
        if ("string".equals(resFormat)) {
            return resources.getString(id);
        } else if ("array".equals(resFormat)) {
            return resources.getStringArray(id);
        } else if ("drawable".equals(resFormat)) {
            return resources.getDrawable(id, null);
        } else if ("color_state_list".equals(resFormat)) {
            return resources.getColorStateList(id, null);
        } else if ("color".equals(resFormat)) {
            return Integer.valueOf(resources.getColor(id, null));
        } else if ("text".equals(resFormat)) {
            return resources.getText(id);
        }

        return null;
    }

    /**
     * 現在使用するカラースタイルとスキンを反映したリソースを取得する
     * 
     * @param key
     * @param resFormat
     * @param isText 参照しない
     * @return
     */
    private static Object getResource(String key, String resFormat, boolean isText) {
        // Profileから設定されたカラースタイルを取得
        ProfileSettingManager profSettManager = new ProfileSettingManager(appContext);
        // Read on every call, so a style change in the profile takes effect on the next lookup
        // without reselecting the skin.
        String colorStyle = profSettManager.getColorStyleName();

        Object res = null;
        Skin currentSkin = ResourceManager.getCurrentSkin();
        if (currentSkin != null && !isHoneyBee(currentSkin)) {
            // The value is read through the skin package's Resources because the id found belongs
            // to that package.
            Resources resources = currentSkin.getContext().getResources();
            int id = getResourceId(currentSkin, key, resFormat, colorStyle);
            if (id != 0) {
                res = getResourceValue(resources, id, resFormat);
            }
        }

        if (res == null) {
            res = getResourceFromDefault(key, resFormat, colorStyle);
        }
        return res;
    }

    private static String toResourceType(String resFormat) {
        // Maps a format to an Android resource type: color_state_list lives under color and text
        // under string, while others such as drawable pass through.
        if ("color_state_list".equals(resFormat)) {
            return "color";
        } else if ("text".equals(resFormat)) {
            return "string";
        }
        return resFormat;
    }

    /**
     * カラースタイルとスキンを反映したリソースの識別子を取得する
     * 
     * @param key
     * @param resFormat
     * @param isText true の場合はスキンを参照しない
     * @return リソースの識別子
     */
    private static int getResourceId(String key, String resFormat, boolean isText) {
        // Profileから設定されたカラースタイルを取得
        ProfileSettingManager profSettManager = new ProfileSettingManager(appContext);
        String colorStyle = profSettManager.getColorStyleName();

        int id = 0;
        Skin currentSkin = null;
        // The assignment in the condition runs only when isText is false, so a true flag leaves
        // currentSkin null and goes straight to the app defaults.
        if (!isText && (currentSkin = ResourceManager.getCurrentSkin()) != null
                && !isHoneyBee(currentSkin)) {
            id = getResourceId(currentSkin, key, resFormat, colorStyle);
        }

        // データがない場合はキーで検索
        if (id == 0) {
            // Zero from the skin means neither the styled nor the plain skin name exists there.
            id = getDefaultResourceId(key, resFormat, colorStyle);
        }

        return id;
    }

    public static String getString(String key) {
        return (String) getResource(key, "string", false);
    }

    public static String getString(String key, boolean requireSkin) {
        return (String) getResource(key, "string", requireSkin);
    }

    public static String getFormattedString(String key, boolean requireSkin, Object... args) {
        // Formatting goes through getResourceFromSkin, which ignores the color style.
        return (String) getResourceFromSkin(key, "string", requireSkin, args);
    }

    public static String[] getStringArray(String key) {
        return (String[]) getResource(key, "array", false);
    }

    private static Object getFormattedValue(Resources resources, int id, String resFormat,
            Object... args) {
        // Only string is formatted, through getString(id, args); text and the other formats come
        // back unformatted.
        if ("string".equals(resFormat)) {
            return resources.getString(id, args);
        } else {
            return getResourceValue(resources, id, resFormat);
        }
    }

}
