/*
 * Keeps a composer's recipient popup and its focus bookkeeping in one place. Panels store the
 * popup and its adapter with setPopup, move the state field through its values and record the view
 * to refocus; onPopupClosed resets both once the popup goes away. Recipient removals, type moves
 * and additions are passed to the composer rather than handled here.
 */
package jp.norvemex.mb.mail.ui;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;

import app.mail.compose.ContactCache;

/**
 * The recipients manager shared by a composer's RecipientEditPanels: holds the one chip popup
 * that may be open, where focus returns after it closes, and hands recipient edits to the composer.
 * States: 0 idle, 1 popup opened, 2 dismissed awaiting focus restore, 3 reopened while 2.
 */
public class RecipientPopupController {
    private final ComposeActivity composer;
    private ListPopupWindow popupWindow;
    private BaseAdapter adapter;
    /**
     * Holds one of 0 to 3 as listed above; only setState and onPopupClosed change it, and neither
     * checks the range.
     */
    private int state;
    private View focusRestoreView;
    private boolean suppressFocus;
    private int focusedType = -1;

    public RecipientPopupController(ComposeActivity composer) {
        this.composer = composer;
    }

    public boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void setPopup(ListPopupWindow popupWindow, BaseAdapter adapter) {
        this.popupWindow = popupWindow;
        this.adapter = adapter;
    }

    public ListPopupWindow getPopupWindow() {
        return popupWindow;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public View getFocusRestoreView() {
        return focusRestoreView;
    }

    public void setFocusRestoreView(View view) {
        focusRestoreView = view;
    }

    public void setSuppressFocus(boolean suppress) {
        suppressFocus = suppress;
    }

    /**
     * While focus is suppressed, a gained focus is ignored, so the last recorded type (or -1 after
     * onFocusLost) stays.
     */
    public void onFocusGained(int type) {
        if (!suppressFocus) {
            focusedType = type;
        }
    }

    public void onFocusLost() {
        focusedType = -1;
    }

    public int getFocusedType() {
        return focusedType;
    }

    public void onFocusRestored(View view) {
        view.requestFocus();
    }

    public void onPopupClosed() {
        state = 0;
        focusRestoreView = null;
    }

    public void deleteRecipient(ContactCache recipient) {
        composer.removeRecipient(recipient);
    }

    public void applyRecipientType(int from, int to, String value) {
        composer.moveRecipient(from, to, value);
    }

    /**
     * Both arguments are unused: adding a recipient only refreshes the composer's options menu.
     */
    public void onRecipientAdded(ContactCache recipient, boolean secret) {
        composer.invalidateOptionsMenu();
    }
}
