/*
 * An inbox message list covering all folders except the ids -2, -3 and -5, sorted by getSortOrder
 * and loaded through the inherited query handler. In simple mode it handles intent extras on
 * create and on each new intent, and adds two icon-only menu items: one opens the spam folder, the
 * other opens dialog 0 unless MailService is active, in which case a "request ongoing" toast is
 * shown. Each time the menu is prepared, the mark-all-as-read item is shown only when an unread
 * message exists.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract.Message2;
import jp.norvemex.mb.mail.transaction.MailService;

public class InboxAllMessageListActivity extends InboxMessageListActivity {
    /**
     * These are bound in order to the three placeholders: flagRead = 0, and folderId not -3 and
     * not -2.
     */
    private static final String[] queryArgs = { 
            String.valueOf(0),
            String.valueOf(-3L),
            String.valueOf(-2L)
    };
    
    /**
     * Returns true when at least one matching row exists, and false for a null cursor or no rows;
     * the cursor is closed in every case.
     */
    private boolean hasUnreadMessages() {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Message2.allSecurityMessageListUri,
                    Message2.idColumns,
                    "flagRead =? and folderId != ? and folderId != ?", 
                    queryArgs, null);
            if (cursor != null) {
                return cursor.getCount() > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    
    private void handleIntent(Intent intent) {
        if (isSimpleMode()) {
            handleIntentExtras(intent);
        }
    }

    @Override
    protected void reloadList() {
        showLoading(true);
        // Token 0 and a null cookie are passed; the handler inherited from the superclass receives
        // the result.
        queryHandler.startQuery(0, null, Message2.allMessageUri, Message2.messageColumns,
                "folderId not in (-2, -3, -5)", null, getSortOrder());
    }

    @Override
    protected CharSequence getTitleText() {
        return isSimpleMode() ?
                getString(R.string.list_folder_simple) :
                    getString(R.string.list_folder);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The ids 16 and 17 must match the cases in onOptionsItemSelected, and the titles are null
        // so the items show only icons.
        if (isSimpleMode()) {
            int position = 0;
            Drawable drawable = ResourceManager.getDrawable("ic_menu_spam_mail_simple", true);
            menu.add(0, 16, position++, null).setIcon(drawable);
            
            drawable = ResourceManager.getDrawable("ic_menu_server_mail_simple", true);
            menu.add(0, 17, position++, null).setIcon(drawable);
        }
        return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 16: {
                gotoSpamFolder(null);
            return true;
            }

            case 17:
                // While MailService is active, a toast appears in place of dialog 0.
                if (MailService.active) {
                    Toast.makeText(this, ResourceManager.getString("request_ongoing"),
                            Toast.LENGTH_LONG).show();
                } else {
                    showDialog(0);
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        boolean unread = hasUnreadMessages();
        
        // Relies on the superclass menu holding an item with id 6; without it findItem returns
        // null and setVisible would throw.
        MenuItem markAllAsReadItem = menu.findItem(6);
        markAllAsReadItem.setVisible(unread);
        
        return true;
    }
}
