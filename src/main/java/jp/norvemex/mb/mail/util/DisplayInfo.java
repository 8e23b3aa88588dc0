/*
 * Carries text to be shown, in one of four forms: a single string resource id, a single resource
 * name, up to five ids, or up to five names. It turns that into display text, a parcel, or a
 * prefixed string. toString writes the first form that is set as "i: ", "s: ", "is: " or "ss: "
 * followed by its values, and the String constructor reads that text back, so the two must change
 * together. getDisplayText checks the forms in the same order: intValue, then stringValue, then
 * intValues, then stringValues.
 */
package jp.norvemex.mb.mail.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.resources2.ResourceManager;

public class DisplayInfo implements Parcelable {
    /**
     * createFromParcel relies on the private constructor reading the fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Creator<DisplayInfo> CREATOR = new Creator<DisplayInfo>() {
        public DisplayInfo createFromParcel(Parcel parcel) {
            return new DisplayInfo(parcel);
        }

        public DisplayInfo[] newArray(int size) {
            return new DisplayInfo[size];
        }
    };
    private int intValue;
    /**
     * Always five slots, with 0 marking an unused one; setIntValues and the parser copy into this
     * array instead of replacing it, so its length stays five when parceled.
     */
    private int[] intValues = new int[5];
    private String stringValue;
    /**
     * Five slots; the first null ends the list for joinStrings and getDisplayText.
     */
    private String[] stringValues = new String[5];

    public DisplayInfo() {
    }

    /**
     * The two arrays are read into the existing five-slot arrays, after the int and the string.
     */
    private DisplayInfo(Parcel in) {
        this.intValue = in.readInt();
        this.stringValue = in.readString();
        in.readIntArray(this.intValues);
        in.readStringArray(this.stringValues);
    }

    /**
     * Sets exactly one form, chosen by the prefix; null or an unknown prefix leaves everything at
     * its default. A non-numeric value after "i: " or "is: " makes Integer.valueOf throw
     * NumberFormatException. For example, "is: 5 7" gives intValues 5, 7, 0, 0, 0.
     */
    public DisplayInfo(String extraString) {
        if (extraString != null) {
            int i;
            if (extraString.startsWith("i: ")) {
                this.intValue = Integer.valueOf(extraString.substring(3));
            } else if (extraString.startsWith("s: ")) {
                this.stringValue = extraString.substring(3);
            } else if (extraString.startsWith("is: ")) {
                // split drops trailing empty strings, so the space toString leaves after the last
                // value adds no entry; values past the fifth are ignored.
                String[] strValues = extraString.substring(4).split(" ");
                for (i = 0; i < this.intValues.length && i < strValues.length; i++) {
                    this.intValues[i] = Integer.valueOf(strValues[i]);
                }
            } else if (extraString.startsWith("ss: ")) {
                String[] strValues2 = extraString.substring(4).split(" ");
                for (i = 0; i < this.stringValues.length && i < strValues2.length; i++) {
                    this.stringValues[i] = strValues2[i];
                }
            }
        }
    }

    /**
     * Writes every slot, zeros included, each followed by a space: 5, 7, 0, 0, 0 gives "5 7 0 0 0
     * ".
     */
    private String joinInts(int[] values) {
        String result = new String();
        int length = values.length;
        for (int i = 0; i < length; i++) {
            result = result.concat(String.valueOf(values[i]) + " ");
        }
        return result;
    }

    /**
     * Stops at the first null, so names after a gap are not written.
     */
    private String joinStrings(String[] values) {
        String result = new String();
        int length = values.length;
        for (int i = 0; i < length && values[i] != null; i++) {
            result = result.concat(values[i] + " ");
        }
        return result;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public int getIntValue() {
        return this.intValue;
    }

    /**
     * Ids are resolved through context.getString and names through ResourceManager.getString. In
     * the list forms, a newline follows each entry unless its index is 4, the last slot, so ids 5
     * and 7 give the text for 5, a newline, the text for 7 and a newline.
     */
    public String getDisplayText(Context context) {
        String result = null;
        if (this.intValue != 0) {
            return context.getString(this.intValue);
        } else if (this.stringValue != null) {
            return ResourceManager.getString(this.stringValue);
        } else {
            int i;
            // A zero first id means the int list is unused, and control falls through to the name
            // list.
            if (this.intValues != null && this.intValues[0] != 0) {
                result = new String();
                for (i = 0; i < this.intValues.length && this.intValues[i] != 0; i++) {
                    result = result.concat(context.getString(this.intValues[i]));
                    if (i != this.intValues.length - 1) {
                        result = result.concat("\n");
                    }
                }
                return result;
            } else if (this.stringValues == null) {
                return result;
            } else {
                result = new String();
                // If the first name is null, nothing is appended and the result is empty.
                for (i = 0; i < this.stringValues.length && this.stringValues[i] != null; i++) {
                    result = result.concat(ResourceManager.getString(this.stringValues[i]));
                    if (i != this.stringValues.length - 1) {
                        result = result.concat("\n");
                    }
                }
                return result;
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The setters return this so calls can be chained. They do not clear the other forms, and both
     * getDisplayText and toString let a non-zero intValue win over everything else.
     */
    public DisplayInfo setIntValue(int value) {
        this.intValue = value;
        return this;
    }

    /**
     * Copies at most five values into the existing array; slots past the length of values keep
     * their old contents.
     */
    public DisplayInfo setIntValues(int[] values) {
        int i = 0;
        while (true) {
            if (i < this.intValues.length && i < values.length) {
                this.intValues[i] = values[i];
                i++;
            } else {
                return this;
            }
        }
    }

    public DisplayInfo setStringValue(String value) {
        this.stringValue = value;
        return this;
    }

    public String toString() {
        if (this.intValue != 0) {
            return new StringBuilder()
                    .append("i: ")
                    .append(Integer.toString(this.intValue))
                    .toString();
        }
        if (this.stringValue != null) {
            return new StringBuilder()
                    .append("s: ")
                    .append(this.stringValue)
                    .toString();
        }
        // An object with nothing set lands here because stringValues[0] is null. It gives "is: 0 0
        // 0 0 0 ", which the String constructor parses back to all zeros.
        if (this.intValues != null && (this.intValues[0] != 0 || this.stringValues[0] == null)) {
            return new StringBuilder()
                    .append("is: ")
                    .append(joinInts(this.intValues))
                    .toString();
        }
        if (this.stringValues != null) {
            return new StringBuilder()
                    .append("ss: ")
                    .append(joinStrings(this.stringValues))
                    .toString();
        }
        return null;
    }

    /**
     * The write order here must match the read order of the private Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.intValue);
        dest.writeString(this.stringValue);
        dest.writeIntArray(this.intValues);
        dest.writeStringArray(this.stringValues);
    }
}
