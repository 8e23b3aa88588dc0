/*
 * Reads skin declarations from the xml resource "skin_package_info" of the package whose context
 * is given, turning each Skin element into a Skin object. The constructor parses at once, so
 * getSkins returns the finished list. The document must begin with a SkinPackageInfo element;
 * after that every Skin start tag at any depth counts and other tags are skipped. Read or parse
 * errors are logged and end parsing, keeping the skins added before; each Skin keeps the context
 * so ResourceManager can look up resources in that package.
 */
package app.resources2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import mail.util.PreinstallUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SkinPackageInfo {

    /**
     * Attributes of one Skin element plus the context of the package its resources come from; the
     * derived names combine skin name, package and version.
     */
    public static class Skin {

        private String skinName;

        /** default or normal */
        private String skinType;

        private Context context;

        /** version of the skin */
        private int version;

        /** package name of the target home app */
        private String targetHomeApp;

        /** target device model */
        private String targetDeviceModel;

        public Skin(Context context) {
            this.context = context;
        }

        /**
         * this method is simply a shortcut of attaching skin name and key names.
         * 
         * @param key
         * @return qualified key name
         */
        private String qualify(String key) {
            // E.g. skin "blue" and "_template" give "blue_template".
            return skinName + key;
        }

        public Context getContext() {
            return context;
        }

        public String getDecorePictureName() {
            return qualify("_decore_picture");
        }

        public String getDecorePictureUri() {
            return PreinstallUtil.pictureDir + context.getPackageName() + "/" + skinName;
        }

        public String getMyPictureName() {
            return qualify("_mypict");
        }

        public String buildUri(String preUri) {

            // Adds a slash only when missing, so "a/b" and "a/b/" both give
            // "a/b/<package>/<skin>".
            return (preUri.endsWith("/") ? preUri : (preUri + "/")) + context.getPackageName() + "/"
                    + skinName;
        }

        /**
         * Key telling that the preinstall of this skin has finished
         * 
         * @return action
         */
        public String getPreinstallFinishAction() {
            // E.g. package "p", skin "s", version 3 give "finish_preinstall_p_s_3"; version is 0
            // when the attribute is absent, and a new version gives a new key.
            return "finish_preinstall_" + context.getPackageName() + "_" + skinName + "_" + version;
        }

        public String getPreinstallResetAction() {
            return "finish_reset_preinstall_" + context.getPackageName() + "_" + skinName + "_"
                    + version;
        }

        public String getSkinName() {
            return skinName;
        }

        public String getTemplateName() {
            return qualify("_template");
        }

        public String getTemplateUri() {
            return PreinstallUtil.templateDir + context.getPackageName() + "/" + skinName;
        }

        /**
         * is this skin of the default type.
         * 
         * @return default?
         */
        public boolean isDefault() {
            // Case-insensitive; a missing skinType is not default.
            return "default".equalsIgnoreCase(skinType);
        }

        /**
         * is this skin for the current device model
         * 
         * @return current device?
         */
        public boolean isDeviceMatch() {
            // A missing targetDeviceModel never matches, since Build.MODEL is compared against it.
            return Build.MODEL.equals(targetDeviceModel);
        }

        public boolean isHomeAppMatch(String targetHomeAppName) {
            // A null target never matches, even when the argument is null too.
            return targetHomeApp != null && targetHomeApp.equals(targetHomeAppName);
        }

        void setSkinName(String skinName) {
            // Null or empty names are rejected, and loadSkins does not catch
            // IllegalArgumentException, so it reaches the constructor's caller.
            if (TextUtils.isEmpty(skinName)) { throw new IllegalArgumentException(
                    "SkinName can not be empty string"); }

            this.skinName = skinName;
        }

        void setSkinType(String skinType) {
            // Only these two values are accepted, in any letter case.
            if (!("default".equalsIgnoreCase(skinType) || "normal"
                    .equalsIgnoreCase(skinType))) { throw new IllegalArgumentException(
                    "SkinType can only be default or normal"); }
            this.skinType = skinType;
        }

        void setTargetDeviceModel(String targetDeviceModel) {
            this.targetDeviceModel = targetDeviceModel;
        }

        void setTargetHomeApp(String targetHomeApp) {
            this.targetHomeApp = targetHomeApp;
        }

        void setVersion(int version) {
            this.version = version;
        }
    }

    private Context context;

    private ArrayList<Skin> skins;

    public SkinPackageInfo(Context context) {
        this.context = context;
        skins = new ArrayList<Skin>();
        loadSkins();
    }

    private final void expectStartTag(XmlPullParser parser, String startTagName)
            throws IOException, XmlPullParserException {
        int eventType;
        do {
            eventType = parser.next();
        } while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT);
        // The root must be the first start tag and be named exactly as given; otherwise the
        // exception ends loading with no skins.
        if (eventType != XmlPullParser.START_TAG) { throw new XmlPullParserException(
                "No start tag found"); }
        if (!parser.getName().equals(startTagName)) { throw new XmlPullParserException(
                "Unexpected start tag: found " + parser.getName() + ", expected " + startTagName); }
    }

    private void loadSkins() {
        XmlResourceParser parser = null;
        try {
            // getIdentifier returns 0 when the package has no such xml, and getXml then throws
            // NotFoundException, caught below.
            parser =
                    context.getResources().getXml(
                            context.getResources().getIdentifier("skin_package_info", "xml",
                                    context.getPackageName()));

            expectStartTag(parser, "SkinPackageInfo");

            while (true) {
                // At document end getName returns null, which ends the loop.
                skipToStartTag(parser);
                String tag = parser.getName();
                if (tag == null) {
                    break;
                } else if ("Skin".equalsIgnoreCase(tag)) {
                    Skin skin = new Skin(context);

                    // Attribute names match case-insensitively and unknown ones are ignored;
                    // version must parse as an int, else NumberFormatException ends loading.
                    int attrCount = parser.getAttributeCount();
                    for (int i = 0; i < attrCount; i++) {
                        String attrName = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        if ("skinName".equalsIgnoreCase(attrName)) {
                            skin.setSkinName(value);
                        } else if ("skinType".equalsIgnoreCase(attrName)) {
                            skin.setSkinType(value);
                        } else if ("version".equalsIgnoreCase(attrName)) {
                            skin.setVersion(Integer.parseInt(value));
                        } else if ("targetHomeApp".equalsIgnoreCase(attrName)) {
                            skin.setTargetHomeApp(value);
                        } else if ("targetDeviceModel".equalsIgnoreCase(attrName)) {
                            skin.setTargetDeviceModel(value);
                        }
                    }
                    // Added only after all attributes are read, so a failing element is left out.
                    skins.add(skin);
                }
            }

        } catch (Resources.NotFoundException e) {
            Log.e("SkinPackageInfo", "loadSkinInfo caught", e);
            return;
        } catch (XmlPullParserException e) {
            Log.e("SkinPackageInfo", "loadSkinInfo caught", e);
            return;
        } catch (IOException e) {
            Log.e("SkinPackageInfo", "loadSkinInfo caught", e);
            return;
        } catch (NumberFormatException e) {
            Log.e("SkinPackageInfo", "loadSkinInfo caught", e);
            return;
        } finally {
            // Closed on every exit, including the early returns.
            if (parser != null) {
                parser.close();
            }
        }
    }

    private final void skipToStartTag(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        int eventType;
        do {
            eventType = parser.next();
        } while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT);
    }

    public List<Skin> getSkins() {
        return skins;
    }

}
