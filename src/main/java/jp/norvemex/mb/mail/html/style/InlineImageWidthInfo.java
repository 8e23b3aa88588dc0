/*
 * Parses an HTML-style width value into a type code: 0 for a percentage, 1 for pixels, and -1 for
 * anything unrecognised. The percent or pixel number sits in its own field, and toString renders
 * it back. The class is parcelled as type, percent, pixels.
 */
package jp.norvemex.mb.mail.html.style;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class InlineImageWidthInfo implements Parcelable {

    /**
     * One to three integer digits, an optional fraction and a trailing percent sign: "50%" and
     * "12.5%" match, but "1000%" and "50 %" do not.
     */
    private final static Pattern PERCENT_PATTERN = Pattern
            .compile("^\\d{1,3}(\\.\\d+)?%$");

    /**
     * Digits with an optional "px" suffix. Callers lowercase first, so "120PX" matches.
     */
    private final static Pattern PIXELS_PATTERN = Pattern
            .compile("^\\d+(px)?$");

    private int type;

    private float percent;

    private int pixels;

    public InlineImageWidthInfo(String widthValue) {

        // A null, empty or unmatched value leaves type at -1.
        type = -1;

        try {
            if (isPercentValue(widthValue)) {
                type = 0;
                percent = Float.valueOf(widthValue.substring(0, widthValue
                        .length() - 1));
            } else if (isPixelValue(widthValue)) {
                type = 1;
                String value = widthValue;
                if (value.toLowerCase().endsWith("px")) {
                    value = value.substring(0, value.length() - 2);
                }
                // A long digit string can still overflow int; the resulting NumberFormatException
                // resets type to -1.
                pixels = Integer.valueOf(value);
            }

        } catch (NumberFormatException e) {
            type = -1;
        }
    }

    protected InlineImageWidthInfo(Parcel in) {
        type = in.readInt();
        percent = in.readFloat();
        pixels = in.readInt();
    }

    private boolean isPixelValue(String widthValue) {
        if (TextUtils.isEmpty(widthValue)) {
            return false;
        }
        return PIXELS_PATTERN.matcher(widthValue.toLowerCase()).matches();
    }

    private boolean isPercentValue(String widthValue) {
        if (TextUtils.isEmpty(widthValue)) {
            return false;
        }
        return PERCENT_PATTERN.matcher(widthValue).matches();
    }

    public int getPixels() {
        return pixels;
    }

    public float getPercent() {
        return percent;
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Returns null for type -1. A percentage comes back in float form, so "50%" becomes
        // "50.0%".
        String text = null;
        if (0 == type) {
            text = percent + "%";
        } else if (1 == type) {
            text = pixels + "px";
        }
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeFloat(percent);
        dest.writeInt(pixels);
    }

    public static final Creator<InlineImageWidthInfo> CREATOR = new Creator<InlineImageWidthInfo>() {
        @Override
        public InlineImageWidthInfo createFromParcel(Parcel in) {
            return new InlineImageWidthInfo(in);
        }

        @Override
        public InlineImageWidthInfo[] newArray(int size) {
            return new InlineImageWidthInfo[size];
        }
    };
}
