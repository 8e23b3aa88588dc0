/*
 * Spam folder list that extends the inbox list with its own background, title, options menu,
 * action mode and shortcut bars. On a fresh start it can show a confirmation dialog, controlled by
 * a ProfileSettingManager flag. The dialog's buttons close it or open the spam settings, and
 * cancelling leaves the screen. Deletes here never request a server delete, and the shortcut bars
 * offer only move and delete.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import jp.norvemex.mb.mail.R;
import mail.util.MessageUtil;
import app.resources2.ResourceManager;
import app.prefs.ProfileSettingManager;

/**
 * 迷惑メールフォルダ画面
 */
public class SpamMessageListActivity extends InboxMessageListActivity {

    /**
     * Tracks whether the confirmation dialog is on screen. Its show and dismiss listeners set it,
     * and onResume reads it.
     */
    private boolean dialogShowing;
    private ProfileSettingManager mailSettings;

    @Override
    protected Drawable createListBackgroundDrawable() {
        return ResourceManager.getDrawable("spam_list_background", isSimpleMode());
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.spam_box_folder);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select all, multi-select and delete all are hidden while the list is empty.
        boolean isNotEmpty = listAdapter.getCount() > 0;
        menu.findItem(17).setVisible(listAdapter.getCount() > 0);
        menu.findItem(15).setVisible(isNotEmpty);
        menu.findItem(16).setVisible(isNotEmpty);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In simple mode no items are added and false is returned, so no options menu is shown.
        if (!isSimpleMode()) {
            menu.add(Menu.NONE, 17, 0, R.string.menu_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, 15, 1, R.string.menu_multi_select).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, 16, 2, R.string.menu_delete_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, 5, 3, getString(R.string.menu_sort_message)).setIcon(ResourceManager.getDrawable("ic_menu_sort"));
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 16:
            performDeleteAll();
            break;
        case 17:
            // Select all does nothing on an empty list, even if the item is reached.
            if (listAdapter.getCount() > 0) {
                selectionCallback.startCheckAll();
            }
            break;
        case 5:
            sort(null);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected MessageListAdapter.ListSelectionCallback createSelectionCallback() {
        return new SpamActionModeCallback(this, this, getListView(), getAdapter());
    }

    @Override
    protected boolean needsServerDelete(ArrayList<Long> ids) {
        // Answers false for any id list, so the inherited delete path is told no server delete is
        // needed.
        return false;
    }

    @Override
    protected void prepareShortcutBars(int position, ShortcutActionBar leftBar, ShortcutActionBar rightBar) {
        Cursor c = (Cursor)listAdapter.getItem(position);
        // Column 14 of the cursor row holds the read flag. Only the right bar receives buttons;
        // the left bar is left empty.
        int flagRead = c.getInt(14);
        if (folderCount > 0) {
            rightBar.addShortcut(ShortcutActionBar.SHORTCUT_MOVE);
        }
        // A flag value of exactly 1 hides delete; any other value, such as 0, shows it.
        if (flagRead != 1) {
            rightBar.addShortcut(ShortcutActionBar.SHORTCUT_DELETE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mailSettings = new ProfileSettingManager(this);
        // A null retained instance means this is not a recreation after a configuration change, so
        // the dialog is not shown again on rotation. It also shows only while the spam-confirm
        // setting is on.
        if (getLastNonConfigurationInstance() == null && mailSettings.isSpamConfirmDialog()) {
            showDialog(12289);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (12289 == id) {
            Dialog dialog = MessageUtil.buildSpamConfirmDialog(SpamMessageListActivity.this, new Runnable() {
                @Override
                public void run() {
                    // removeDialog both dismisses and drops the cached dialog, so onCreateDialog
                    // builds it anew the next time id 12289 is shown.
                    removeDialog(12289);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Opens the spam settings first, then removes the dialog.
                    startSpamSettings();
                    removeDialog(12289);
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog closes the whole screen, not just the dialog.
                    finish();
                }
            }, isSimpleMode());
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dialogShowing = true;
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes a dialog that is still showing when the confirm setting has been turned off
        // since it appeared, for example from the settings screen.
        if (dialogShowing && !mailSettings.isSpamConfirmDialog()) {
            removeDialog(12289);
        }
    }

    private void startSpamSettings() {
        Intent intent = new Intent(this, PreferenceCommonActivity.class);
        // SINGLE_TOP reuses a settings screen already on top, and the extra set to true goes along
        // with the request.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_spam_mail_setting", true);
        startActivity(intent);
    }

    @Override
    protected void onShortcutAction(int buttonCode, int position) {
        Cursor c = (Cursor)listAdapter.getItem(position);
        switch (buttonCode) {
        case ShortcutActionBar.SHORTCUT_MOVE:
            // Column 0 of the row is passed as the message id to move.
            moveSingle(c.getLong(0));
            break;
        case ShortcutActionBar.SHORTCUT_DELETE:
            deleteMessageAt(position);
            break;
        }
        // The swipe state is reset after every button code, including codes not handled above.
        resetSwipeState();
    }
}
