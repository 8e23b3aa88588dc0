/*
 * Shows message search results in the inherited message list, driven by an ACTION_SEARCH intent
 * whose app_data bundle supplies the folder id and search mode. handleIntent stores the query,
 * folder and mode. runSearch builds a folder selection and searches subject and body text, or
 * locked messages, or, for a name search, contact names resolved to stored address ids by a
 * background task. Query results arrive in onQueryComplete2, which sets the title and swaps the
 * list with the empty view. A content observer and the local-number listener call refreshOrDefer,
 * which searches now or sets needsRefresh for onResume while paused.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import app.mail.compose.ContactCache;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.provider.SecretNotificationProvider;
import app.resources2.ResourceManager;
import mail.util.AddressUtil;
import mail.util.FolderCache;
import mail.util.JpPhoneticMatcher;
import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;

public class SearchActivity extends InboxMessageListActivity {
    /**
     * Column 0 is the stored address id and column 1 the address; readEntries reads them by these
     * indices.
     */
    private static final String[] ADDRESS_PROJECTION = new String[]{BaseColumns._ID,
        "address"};
    /**
     * The phone and email projections share one order (id, number or address, display name), so
     * the MergeCursor of both is read with index 1 for the address and 2 for the name.
     */
    private static final String[] PHONE_PROJECTION = new String[]{BaseColumns._ID,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
    private static final String[] EMAIL_PROJECTION = new String[]{BaseColumns._ID,
        ContactsContract.CommonDataKinds.Email.DATA,
        ContactsContract.Contacts.DISPLAY_NAME};
    /**
     * Set when a search is requested while paused or after contacts permission is granted;
     * onResume runs the search and clears it.
     */
    private boolean needsRefresh;
    /**
     * True between onPause and onResume; refreshOrDefer checks it to choose between searching now
     * and deferring.
     */
    private boolean paused;

    /**
     * Forwards each change notification to refreshOrDefer; the Handler is created on the main
     * thread, so onChange is delivered there.
     */
    private class SearchContentObserver extends ContentObserver {
        public SearchContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            refreshOrDefer();
        }
    }

    /**
     * Shows text with every case-insensitive occurrence of the highlight styled, cut down to a
     * snippet around the first match that fits the view. The snippet is rebuilt in onLayout
     * because the view width is only known there.
     */
    public static class TextViewSnippet extends PictogramsEllipsizeEndTextView {
        private String text;
        private String highlight;
        private static String ELLIPSIS = "\u2026";
        private static int highlightStyle = 1;

        public TextViewSnippet(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            CharSequence charSequence;
            // Matches are found in lowercase copies, but substrings are cut from the original text
            // at those same indices so the original casing is shown; text must be set through
            // setText(String, String) before layout.
            String lowerText = this.text.toLowerCase();
            String snippet = null;
            int index = -1;
            String lowerHighlight = this.highlight != null ? this.highlight.toLowerCase() : null;
            if (this.highlight != null) {
                index = lowerText.indexOf(lowerHighlight);
            }
            // Without a highlight, or when it does not occur, the whole text is formatted with no
            // spans.
            if (TextUtils.isEmpty(this.highlight) || index < 0) {
                charSequence = TextFormatter.getInstance(getContext()).format(this.text);
            } else {
                int length = lowerHighlight.length();
                int textLength = lowerText.length();
                Paint paint = getPaint();
                float measureText = paint.measureText(this.highlight);
                float width = (float) getWidth();
                // A highlight wider than the view gets no ellipses; the snippet is just the
                // matched substring.
                if (measureText > width) {
                    snippet = this.text.substring(index, length + index);
                } else {
                    // Widen the snippet around the match until it no longer fits beside two ellipses
                    float availableWidth = width - (paint.measureText(ELLIPSIS) * 2.0f);
                    // Starting at -1 makes the first pass use step 0, the bare match; each later
                    // pass widens the range by one character on each side, clamped to the text.
                    // For "hello world" and "wor", step 0 gives "wor" and step 1 gives " worl",
                    // each fitting candidate stored with an ellipsis on any side that stops short
                    // of the text's edge.
                    int step = -1;
                    int prevStart = -1;
                    int prevEnd = -1;
                    while (true) {
                        step++;
                        int max = Math.max(0, index - step);
                        int min = Math.min(textLength, length + index + step);
                        // Both ends clamped to the same range as the last pass means the whole
                        // text already fits, so widening further changes nothing.
                        if (max == prevStart && min == prevEnd) {
                            break;
                        } else if (paint.measureText(this.text.substring(max, min)) > availableWidth) {
                            break;
                        } else {
                            snippet = String.format("%s%s%s", new Object[]{max == 0 ? "" : ELLIPSIS, this.text.substring(max, min), min == textLength ? "" : ELLIPSIS});
                            prevStart = max;
                            prevEnd = min;
                        }
                    }
                    // Stays null only when even the bare match exceeds the width left after the
                    // two ellipses.
                    if (snippet == null) {
                        snippet = this.text.substring(index, length + index);
                    }
                }
                // Each pass resumes after the previous match, so occurrences do not overlap: "aaa"
                // with "aa" styles only the first two characters.
                String lowerSnippet = snippet.toLowerCase();
                SpannableString spannableString = new SpannableString(snippet);
                int searchFrom = 0;
                while (true) {
                    int indexOf = lowerSnippet.indexOf(lowerHighlight, searchFrom);
                    if (indexOf == -1) {
                        charSequence = TextFormatter.getInstance(getContext()).format(spannableString);
                        break;
                    }
                    spannableString.setSpan(new StyleSpan(highlightStyle), indexOf, indexOf + length, 0);
                    searchFrom = indexOf + length;
                }
            }
            setText(charSequence);
            super.onLayout(changed, left, top, right, bottom);
        }

        /**
         * Stores both strings and requests layout, so the snippet is rebuilt by onLayout at the
         * current width.
         */
        public void setText(String text2, String highlight2) {
            this.text = text2;
            this.highlight = highlight2;
            requestLayout();
        }
    }

    /**
     * Whether READ_CONTACTS was seen as granted; saved in instance state, and onStart compares it
     * with the live permission to call checkPermissions once.
     */
    private boolean hasContactPermission;

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Swipe state is reset only when the list's width or height changed, not when it only
            // moved.
            if ((right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) ? false : true) {
                resetSwipeState();
            }
        }
    };

    /**
     * Read from app_data. runSearch treats 1 as a subject and body search, 2 as locked messages,
     * and any other value as a name search.
     */
    int searchMode;
    /**
     * Folder to search. runSearch maps -4 to every folder of type 1; -2 or a folder of type 2 gets
     * the lock-box handling here and in the action-mode menu.
     */
    long folderId2;
    /**
     * Non-null while registered; registerContactsObserver creates and registers it only when null.
     */
    private ContentObserver contactsObserver;
    private CharSequence title = "";
    private String query;

    /**
     * A null cursor counts as zero results. With results the list is VISIBLE and the empty view
     * GONE; with none it is the other way round.
     */
    private void showResults(Cursor cursor) {
        int i = 0;
        int count = cursor == null ? 0 : cursor.getCount();
        updateTitle(count);
        View listView = getListView();
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        listView.requestFocus();
        listView.setVisibility(count != 0 ? 0 : 8);
        View view = emptyView;
        if (count != 0) {
            i = 8;
        }
        view.setVisibility(i);
    }

    // Escapes LIKE wildcards so the query is matched literally
    private String escapeLikeQuery(String arg) {
        String str = arg;
        StringBuilder sb = new StringBuilder();
        char[] charArray = str.toCharArray();
        for (char c : charArray) {
            // Each wildcard and the escape character gets a backslash: "50%_off" becomes
            // "50\%\_off", which runSearch pairs with escape '\'.
            if (c == '\\' || c == '_' || c == '%') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Finishes in thread mode or for any action other than SEARCH; otherwise it expects an
     * app_data bundle holding the folder id and search mode.
     */
    private void handleIntent(Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("message_thread_mode", false)) {
            finish();
        } else if (!"android.intent.action.SEARCH".equals(intent.getAction())) {
            finish();
        } else {
            this.query = intent.getStringExtra("query");
            ListView listView = getListView();
            // The list is made focusable and clickable so results can be navigated and opened.
            listView.setSelector(17301602);
            listView.setItemsCanFocus(true);
            listView.setFocusable(true);
            listView.setClickable(true);
            Bundle bundleExtra = intent.getBundleExtra("app_data");
            this.folderId2 = bundleExtra.getLong("key_search_folder_id");
            this.searchMode = bundleExtra.getInt("key_search_mode");
            int folderType = FolderCache.getFolderType(getApplicationContext(), this.folderId2);
            // For the lock-box case it caches lockBoxMessageCount, which the action-mode menu and
            // prepareShortcutBars read.
            if (-2L == this.folderId2 || 2 == folderType) {
                this.lockBoxMessageCount = MessageUtil.getFolderMessageCount(this, 2);
            }
        }
    }

    /**
     * In mode 2 the query is replaced by a fixed resource string before formatting. The plural
     * form is chosen by the count and filled with count and query, so 3 results for "abc" use the
     * form for 3.
     */
    private void updateTitle(int i) {
        if (this.searchMode == 2) {
            this.query = getString(R.string.search_result_title_by_lock);
        }
        this.title = TextFormatter.getInstance(this).format(getResources().getQuantityString(R.plurals.search_results_title, i, new Object[]{Integer.valueOf(i), this.query}));
        setTitleText(this.title);
    }

    // Runs the search now, or marks it pending while the activity is paused
    private void refreshOrDefer() {
        boolean z = false;
        if (this.paused) {
            z = true;
        } else {
            runSearch();
        }
        // A search run now also clears any pending one; while paused the request is kept for
        // onResume.
        this.needsRefresh = z;
    }

    /**
     * Does nothing without an action bar or for empty text. Otherwise the standard title is
     * replaced by an inflated ellipsizing view that fills the bar (-1 is MATCH_PARENT).
     */
    protected void setTitleText(CharSequence charSequence) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && !TextUtils.isEmpty(charSequence)) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            PictogramsEllipsizeEndTextView pictogramsEllipsizeEndTextView = (PictogramsEllipsizeEndTextView) getLayoutInflater().inflate(R.layout.search_activity_title_layout, null);
            pictogramsEllipsizeEndTextView.setTextColor(ResourceManager.getColor("search_result_actionbar_text_color").intValue());
            pictogramsEllipsizeEndTextView.setEllipsizeEnabled(true);
            pictogramsEllipsizeEndTextView.setNewText(charSequence);
            actionBar.setCustomView(pictogramsEllipsizeEndTextView, new ActionBar.LayoutParams(-1, -1));
        }
    }

    /**
     * Registration happens only on the first call, so the URIs watched are fixed by that call. The
     * secret contacts URI is always watched; contacts data only when the first call passes true.
     */
    private void registerContactsObserver(boolean runSearchOnChange) {
        if (this.contactsObserver == null) {
            this.contactsObserver = new SearchContentObserver(new Handler());
            if (runSearchOnChange) {
                getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, this.contactsObserver);
            }
            getContentResolver().registerContentObserver(SecretNotificationProvider.secretContactsUri, false, this.contactsObserver);
        }
    }

    /**
     * Every query uses token 0 on queryHandler, and results come back through onQueryComplete2.
     */
    private void runSearch() {
        final ContentResolver contentResolver = getContentResolver();
        // For folder id 5 the selection is "(folderId = 5)"; the id is a long, so it is
        // concatenated directly.
        String folderSelection = "(folderId = " + this.folderId2 + ")";
        if (-4L == this.folderId2) {
            folderSelection = "(folderId IN (select _id from Folder where folderType = 1 ))";
        }
        if (this.searchMode == 1) {
            // Subject and body text search
            registerContactsObserver(false);
            // Query "a_b" becomes "%a\_b%" and is bound to both the textContent and subject
            // placeholders.
            String likePattern = "%" + escapeLikeQuery(this.query) + "%";
            this.queryHandler.startQuery(0, null, MailContract.Message2.allSecurityMessageUri, MailContract.Message2.messageColumns, "(" + folderSelection + " and ((textContent like ? escape '\\') or (subject like ? escape '\\')))", new String[]{likePattern, likePattern}, null);
        } else if (this.searchMode == 2) {
            // Locked messages only
            registerContactsObserver(false);
            this.queryHandler.startQuery(0, null, MailContract.Message2.allSecurityMessageUri, MailContract.Message2.messageColumns, folderSelection + " and " + "locked", null, null);
        } else {
            // Name search: resolve matching contacts to stored address ids in the background
            registerContactsObserver(true);
            // The task turns folderSelection into a full selection limited to matching address
            // ids, or null when nothing matches.
            new AsyncTask<String, Void, String>() {
                // Addresses are lowercased so removeMatch compares them case-insensitively with
                // the lowercased contact values.
                private ArrayList<Map.Entry<Long, String>> readEntries(Cursor cursor) {
                    ArrayList<Map.Entry<Long, String>> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new AbstractMap.SimpleEntry<Long, String>(Long.valueOf(cursor.getLong(0)), cursor.getString(1).toLowerCase()));
                    }
                    return arrayList;
                }

                // Removes and returns the id of the first address equal to the given one
                private Long removeMatch(ArrayList<Map.Entry<Long, String>> arrayList, String address) {
                    for (int i = 0; i < arrayList.size(); i++) {
                        Map.Entry<Long, String> entry = arrayList.get(i);
                        String value = entry.getValue();
                        // Two phone numbers also match when AddressUtil judges their tails the
                        // same. Removing the matched entry means each stored address id is
                        // collected at most once, even when several contacts share it.
                        if (value.equals(address) || (AddressUtil.isPhoneNumber(address) && AddressUtil.isPhoneNumber(value) && AddressUtil.isSameNumberByTail(address, value))) {
                            arrayList.remove(i);
                            return entry.getKey();
                        }
                    }
                    return null;
                }

                @Override
                protected String doInBackground(String... selections) {
                    Cursor cursor;
                    Cursor cursor2;
                    // Without READ_CONTACTS both cursors are null, the MergeCursor count is 0, and
                    // the task returns null, so showResults shows the empty view.
                    if (PermissionUtil.hasPermission(SearchActivity.this, Manifest.permission.READ_CONTACTS)) {
                        cursor = contentResolver.query(Phone.CONTENT_URI, SearchActivity.PHONE_PROJECTION, "display_name IS NOT NULL", null, null);
                        cursor2 = contentResolver.query(Email.CONTENT_URI, SearchActivity.EMAIL_PROJECTION, "display_name IS NOT NULL", null, null);
                    } else {
                        cursor = null;
                        cursor2 = null;
                    }
                    MergeCursor mergeCursor = new MergeCursor(new Cursor[]{cursor, cursor2});
                    Cursor addressCursor = contentResolver.query(MailContract.CanonicalAddress.contentUri, SearchActivity.ADDRESS_PROJECTION, null, null, null);
                    // Every early return closes both cursors first.
                    if (addressCursor == null || addressCursor.getCount() == 0 || mergeCursor.getCount() == 0) {
                        mergeCursor.close();
                        if (addressCursor != null) {
                            addressCursor.close();
                        }
                        return null;
                    }
                    try {
                        JpPhoneticMatcher matcher = JpPhoneticMatcher.getInstance(SearchActivity.this.getApplicationContext());
                        // The query and each contact name are turned into lowercased phonetic
                        // keys, and a contact matches when its key contains the query's key.
                        String nameKey = matcher.toPhoneticKey(SearchActivity.this.query).toLowerCase();
                        ArrayList<Map.Entry<Long, String>> entries = readEntries(addressCursor);
                        StringBuilder sb = new StringBuilder();
                        while (mergeCursor.moveToNext()) {
                            if (matcher.toPhoneticKey(mergeCursor.getString(2)).toLowerCase().contains(nameKey)) {
                                Long addressId = removeMatch(entries, mergeCursor.getString(1).toLowerCase());
                                if (addressId != null) {
                                    if (sb.length() > 0) {
                                        sb.append(", ");
                                    }
                                    sb.append(addressId);
                                    // Stops early once every stored address has been claimed,
                                    // since none is left to match.
                                    if (entries.size() == 0) {
                                        break;
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                        if (sb.length() != 0) {
                            // With folder selection "(folderId = 5)" and ids 3 and 7 this gives
                            // "((folderId = 5) and (address_id in (3, 7)))".
                            String selection = "(" + selections[0] + " and (address_id in (" + sb.toString() + ")))";
                            mergeCursor.close();
                            addressCursor.close();
                            return selection;
                        }
                        mergeCursor.close();
                        addressCursor.close();
                        return null;
                    } catch (Throwable th) {
                        mergeCursor.close();
                        addressCursor.close();
                        throw th;
                    }
                }

                @Override
                protected void onPostExecute(String selection) {
                    if (selection == null) {
                        SearchActivity.this.showResults(null);
                    } else {
                        SearchActivity.this.queryHandler.startQuery(0, null, MailContract.Message2.searchByNameUri, MailContract.Message2.messageColumns, selection, null, null);
                    }
                }
            }.execute(new String[]{folderSelection});
        }
    }

    /**
     * Marks a search as pending so the next onResume reruns it, now able to use contact names.
     */
    private void checkPermissions() {
        PermissionUtil.onContactsGranted(this);
        this.needsRefresh = true;
        this.hasContactPermission = true;
    }

    private void unregisterContactsObserver() {
        if (this.contactsObserver != null) {
            getContentResolver().unregisterContentObserver(this.contactsObserver);
            this.contactsObserver = null;
        }
    }

    /**
     * The inherited reload path reruns the search rather than reloading a folder.
     */
    @Override
    protected void reloadList() {
        runSearch();
    }

    /**
     * Finishes the search screen instead of restyling it.
     */
    @Override
    protected void applyTheme() {
        finish();
    }

    /**
     * In the lock-box case it adds shortcut 3 when lockBoxMessageCount is positive, and shortcut 4
     * when column 14 of the row is not 1. Other folders use the inherited shortcuts.
     */
    @Override
    protected void prepareShortcutBars(int i, ShortcutActionBar shortcutActionBar, ShortcutActionBar shortcutActionBar2) {
        int folderType = FolderCache.getFolderType(getApplicationContext(), this.folderId2);
        if (-2L == this.folderId2 || 2 == folderType) {
            if (this.lockBoxMessageCount > 0) {
                shortcutActionBar2.addShortcut(3);
            }
            if (((Cursor) this.listAdapter.getItem(i)).getInt(14) != 1) {
                shortcutActionBar2.addShortcut(4);
                return;
            }
            return;
        }
        super.prepareShortcutBars(i, shortcutActionBar, shortcutActionBar2);
    }

    @Override
    protected void initFolderHeader() {
    }

    @Override
    protected void applyDividerColor() {
    }

    @Override
    protected MessageListAdapter.ListSelectionCallback createSelectionCallback() {
        // The returned callback adds the search-specific menu visibility rules.
        return new SearchActionModeCallback(this, this, getListView(), getAdapter());
    }

    @Override
    protected CharSequence getTitleText() {
        return this.title;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogUtil.traceOut("==SearchActivity==", "onCreate");
        // Guest users skip all setup; onDestroy, onNewIntent and onResume check the same flag.
        if (isGuestUser) {
            LogUtil.debug("==SearchActivity==", "This app is running as guest user.");
        } else {
            AddressUtil.addListener(this);
            handleIntent(getIntent());
            this.hasContactPermission = PermissionUtil.hasPermission(this, Manifest.permission.READ_CONTACTS);
            // The saved permission flag is used only when a non-configuration instance was
            // retained, i.e. on recreation after a configuration change.
            if (!(bundle == null || getLastNonConfigurationInstance() == null)) {
                this.hasContactPermission = bundle.getBoolean("has_contact_permission", this.hasContactPermission);
            }
            // Permission is requested only on a fresh start, not when restored from a saved state.
            if (!this.hasContactPermission && bundle == null) {
                PermissionUtil.requestPermission(this, Manifest.permission.READ_CONTACTS, 1);
            }
            this.emptyView.setGravity(Gravity.CENTER);
            this.emptyView.setText(R.string.search_empty);
            getListView().addOnLayoutChangeListener(this.layoutChangeListener);
        }
        LogUtil.traceIn("==SearchActivity==", "onCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu arg) {
        // Returns true without adding items, so no options menu entries come from this screen.
        return true;
    }

    @Override
    protected void onDestroy() {
        if (isGuestUser) {
            super.onDestroy();
            return;
        }
        if (isFinishing()) {
            // The adapter's cursor is cleared only when the activity is really finishing.
            MessageUtil.clearAdapterCursor((CursorAdapter) getListAdapter());
        }
        AddressUtil.removeListener(this);
        unregisterContactsObserver();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!isGuestUser) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu arg) {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the permission request made in onCreate.
        if (requestCode == 1) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                ContactCache.refresh(this);
                DecoreMailApp.registerContactObservers();
                checkPermissions();
            } else {
                PermissionUtil.makePermissionToast(this, Manifest.permission.READ_CONTACTS, PermissionUtil.PermissionKey.READ_CONTACTS).show();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isGuestUser) {
            // The title view is reapplied on each resume, and a search deferred while paused runs
            // here.
            setTitleText(this.title);
            this.paused = false;
            AddressUtil.refreshLocalNumber(this);
            if (this.needsRefresh) {
                runSearch();
                this.needsRefresh = false;
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Any non-null object works: onCreate only checks getLastNonConfigurationInstance for null
        // to detect a configuration change.
        return new Object();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("has_contact_permission", this.hasContactPermission);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs checkPermissions once if the permission became granted after the flag was last set.
        if (!(this.hasContactPermission || !PermissionUtil.hasPermission(this, Manifest.permission.READ_CONTACTS))) {
            checkPermissions();
        }
    }

    @Override
    public void onLocalNumberChanged() {
        // A change in the local number reruns the search, or defers it while paused.
        refreshOrDefer();
    }

    @Override
    protected void onItemIdChanged(long id) {
    }

    @Override
    protected void onQueryComplete2(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete2(token, cookie, cursor);
        // After the inherited handling, the title count and the list or empty view follow the new
        // cursor.
        showResults(cursor);
    }

    @Override
    protected void refreshFolder() {
        super.refreshFolder();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Enables up navigation on the action bar after each inherited folder refresh.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
