/*
 * Callback interface reporting a switch turned on or off.
 */
package jp.norvemex.mb.mail.preference;

public interface ToggleListener {
    void onToggled(boolean on);
}
