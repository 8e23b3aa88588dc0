/*
 * Holds one parsed line: its name, an ordered list of values and its parameters keyed by name.
 */
package app.restore;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class VProperty {

    private String name;

    private ArrayList<String> values = new ArrayList<String>();

    private HashMap<String, String> parameters = new HashMap<String, String>();

    public VProperty(String name) {
        super();
        this.name = name;
    }

    /**
     * A parameter with a null or empty value is not stored, and a repeated name replaces the
     * earlier value.
     */
    public void addParameter(String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            parameters.put(name, value);
        }
    }

    /**
     * Null is skipped, but an empty string is kept.
     */
    public void addValue(String value) {
        if (value != null) {
            values.add(value);
        }
    }

    public void clearValues() {
        values.clear();
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getValues() {
        return values;
    }

}
