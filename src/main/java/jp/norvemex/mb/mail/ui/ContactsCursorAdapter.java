/*
 * An abstract cursor adapter for choosing contact phone numbers and email addresses; subclasses
 * decide how the name, the info line and the checked state are shown. Searches go through the
 * widget Filter. filter2 starts a text search and startPhoneticFilter starts a search by leading
 * phonetic characters. Both record the mode and arguments that runQueryOnBackgroundThread later
 * turns into a selection over the phone and email data tables. The queryPending flag ties these
 * calls to refreshFilter, which the content observer triggers so the current search runs again
 * when contacts change. bindView also reflects action-mode selection from the inherited
 * selectionModel.
 */
package jp.norvemex.mb.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import jp.norvemex.mb.mail.R;
import app.resources2.ResourceManager;
import theme.ThemeDrawables;
import mail.util.JpPhoneticMatcher;
import mail.util.PermissionUtil;

public abstract class ContactsCursorAdapter
       extends BaseSelectionCursorAdapter {

    /**
     * Cache of quoted lists keyed by the array object itself. Java arrays compare by identity, so
     * two arrays holding the same strings get separate entries, and a cached string is not rebuilt
     * if the same array is later modified.
     */
    private static HashMap<String[], String> quotedCache = new HashMap<String[], String>();

    /**
     * Shared result for a text search with no text, giving the list zero rows without running a
     * query.
     */
    private static MatrixCursor emptyCursor = new MatrixCursor(new String[]{ "_id" });

    /**
     * The Handler is created on the constructing thread, so onChange is delivered on that thread.
     */
    private ContentObserver contactsObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshFilter();
        }
    };

    private final Context context;
    private Filter.FilterListener filterListener;
    private int listType;
    // 1 filters by text; 2, 3 and 4 filter by phonetic prefixes
    private int filterMode;
    private String[] prefixes;
    protected ContentResolver contentResolver;
    /**
     * When set, the phone query result is dropped and only email rows are listed.
     */
    private boolean skipPhones;
    /**
     * Stays true while the current filter request stands. While it is set, a repeat request with
     * unchanged arguments only reports the count, and refreshFilter runs a search again only when
     * it is set.
     */
    private boolean queryPending;
    private String filterText;
    private boolean hideCheckBox;

    public ContactsCursorAdapter(Context context,
            int listType, Filter.FilterListener filterListener, Uri[] uris,
            boolean isToList, boolean startFiltering, boolean hideCheckBox) {
        super(context, null, false);
        this.listType = listType;
        this.context = context;
        this.filterListener = filterListener;
        contentResolver = context.getContentResolver();
        this.skipPhones = isToList;
        this.hideCheckBox = hideCheckBox;
        registerObservers(uris);

        // Running filter2 with null text in text mode makes the background query return the empty
        // cursor, so the list starts empty, but queryPending is now armed for refreshFilter.
        if (startFiltering) {
            this.filter2(null);
        }
    }

    /**
     * Phone and email data URIs are registered through PermissionUtil together with the contacts
     * read permission, and any other URI is registered on the resolver directly. Each registration
     * also watches descendant URIs.
     */
    private void registerObservers(Uri[] uris) {
        if (uris == null) return;
        // Register content observers
        for (Uri uri : uris) {
            String uriString = uri.toString();
            if (uriString.startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())
                    || uriString.startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                PermissionUtil.registerContactsObserver(context, "android.permission.READ_CONTACTS", uri, true, contactsObserver);
            } else {
                contentResolver.registerContentObserver(uri, true, contactsObserver);
            }
        }
    }

    /**
     * Builds the body of a SQL IN list: {"a","b"} gives 'a','b'. The trailing comma is cut only
     * when the buffer holds more than one character, so an empty array yields an empty string. The
     * method is synchronized because the static cache is also reached from the filter's background
     * thread.
     */
    private static synchronized String joinQuoted(String[] array) {
        String result = quotedCache.get(array);
        if (result == null) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < array.length; i++) {
                buffer.append("\'");
                buffer.append(array[i]);
                buffer.append("\',");
            }
            if (buffer.length() > 1)
                buffer.deleteCharAt(buffer.length() - 1);
            result = buffer.toString();
            quotedCache.put(array, result);
        }
        return result;
    }

    /**
     * Null prefixes return a null selection, so the query is not filtered. Any mode other than 2,
     * 3 or 4 is treated as 2.
     */
    private static String buildSelection(int mode, String[] prefixes) {
        if (prefixes == null) {
            return null;
        }
        int validModes[] = new int[] { 2, 3, 4 };
        boolean isValid = false;
        for (int m:validModes) {
            if (mode == m) {
                isValid = true;
                break;
            }
        }
        if (!isValid) {
            mode = 2;
        }

        String quoted = joinQuoted(prefixes);
        // A row matches when one of the prefixes equals either the first character or the first
        // two characters of its phonetic name; with prefixes {"x","yz"}, a phonetic name "yzw"
        // matches through the two-character test.
        if (mode == 2) {
            StringBuilder selection = new StringBuilder();
            selection.append("SUBSTR(phonetic_name, 1, 1) IN (").append(quoted)
                    .append(") OR SUBSTR(phonetic_name, 1, 2) IN (").append(quoted)
                    .append(")");
            return selection.toString();
        } else if (mode == 3) {
            StringBuilder selection = new StringBuilder();

            // contacts without a phonetic name are matched by the first letter of a structured display name
            selection.append("(phonetic_name is NULL AND display_name_source = 40 AND SUBSTR(display_name, 1, 1) IN (")
                    .append(quoted)
                    .append(")) OR (SUBSTR(phonetic_name, 1, 1) IN (").append(quoted)
                    .append("))");
            return selection.toString();
        } else {
            // Mode 4 collects the rest. It takes phonetic names whose first character is in none
            // of JpPhoneticMatcher's rows and whose first two characters are not one of the
            // prefixes. It also takes rows without a phonetic name whose display name source is
            // not 40, whose display name is null, or whose display name does not start with an
            // alphabet-row character.
            String exQuoted = joinQuoted(JpPhoneticMatcher.getAllRows());
            String alphaQuoted = joinQuoted(JpPhoneticMatcher.getAlphabetRow());

            StringBuilder selection = new StringBuilder();
            selection.append("(phonetic_name is NOT NULL AND SUBSTR(phonetic_name, 1, 1) NOT IN (")
                    .append(exQuoted)
                    .append(") AND SUBSTR(phonetic_name, 1, 2) NOT IN (").append(quoted)
                    .append(")) OR (phonetic_name is NULL AND (display_name_source != 40 OR display_name is NULL OR SUBSTR(display_name, 1, 1) NOT IN (")
                    .append(alphaQuoted)
                    .append(")))");
            return selection.toString();
        }
    }

    private void unregisterObserver() {
        contentResolver.unregisterContentObserver(contactsObserver);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        View selectedBg = view.findViewById(R.id.selected_background);
        TextView index = (TextView) view.findViewById(R.id.recipient_index);
        TextView name = (TextView) view.findViewById(R.id.recipient_name);
        TextView recipientInfo = (TextView) view.findViewById(R.id.recipient_info);
        ImageView ringtone = (ImageView) view.findViewById(R.id.ringtone_image);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.recipient_list_checkbox);

        // The theme colour, the checkbox drawable and the selected background are applied on every
        // bind, so recycled views pick up the current theme resources.
        Integer textColor = ResourceManager.getColor("select_recipient_item_text_color");
        if (textColor != null) {
            name.setTextColor(textColor);
            recipientInfo.setTextColor(textColor);
        }

        Drawable checkboxDrawable = ThemeDrawables.getDrawable(
                ThemeDrawables.isDarkTheme(this.context),
                "checkbox_background");
        if (checkboxDrawable != null) {
            checkBox.setButtonDrawable(checkboxDrawable);
        }

        if (selectedBg != null) {
            Drawable selectedBgDrawable = ResourceManager.getDrawable("list_selector_background_selected");
            if (selectedBgDrawable != null) {
                selectedBg.setBackgroundDrawable(selectedBgDrawable);
            }
        }

        // The three subclass hooks run before the branches below, so the texts are filled in even
        // on the early returns.
        bindIndex(cursor, index);

        bindName(cursor, name);

        bindInfo(cursor, recipientInfo);

        // With the checkbox hidden no selection is shown at all, and the ringtone hook is called
        // only when the subclass left the name visible.
        if (hideCheckBox) {
            checkBox.setVisibility(View.GONE);

            if (name.getVisibility() == View.VISIBLE) {
                bindRingtone(cursor, ringtone);
            } else {
                ringtone.setVisibility(View.GONE);
            }
            return;
        }

        // In action mode the checked state comes from the selection model by cursor position, and
        // the selected background is shown only on checked rows.
        if (selectionModel != null && selectionModel.isActionModeActive()) {
            int position = cursor.getPosition();
            boolean isChecked = selectionModel.isItemChecked(position);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(isChecked);
            if (selectedBg == null) {
                return;
            }
            selectedBg.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        } else {

            // For list type 2 the checkbox is set to INVISIBLE rather than GONE, so it keeps its
            // space in the layout but is never shown.
            if (listType == 2) {
                checkBox.setVisibility(View.INVISIBLE);
                if (selectedBg == null) {
                    return;
                }
                selectedBg.setVisibility(View.GONE);

            } else {
                checkBox.setVisibility(View.VISIBLE);

                // Outside action mode the subclass decides the checked state from the row's data.
                boolean isChecked = isChecked(cursor);
                checkBox.setChecked(isChecked);
                if (selectedBg == null) {
                    return;
                }
                selectedBg.setVisibility(View.GONE);
            }
        }
    }

    protected abstract void bindInfo(Cursor cursor, TextView info);

    /**
     * These default hooks do nothing; subclasses override them to show an index label or a
     * ringtone icon.
     */
    protected void bindIndex(Cursor cursor, TextView index) {
    }

    protected abstract void bindName(Cursor cursor, TextView name);

    protected void bindRingtone(Cursor cursor, ImageView ringtone) {
        ;
    }

    protected abstract boolean isChecked(Cursor cursor);

    protected String getFilterText() {
        return filterText;
    }

    public void startPhoneticFilter(int mode, String[] prefixes) {
        // Once a query has started, later calls with the same mode and prefixes only report the
        // current count. This lasts until refreshFilter clears the flag.
        if (filterMode != ((mode == 3 || mode == 4) ? mode : 2)
                || !Arrays.equals(this.prefixes, prefixes)) {
            queryPending = false;
        }
        if (!queryPending) {
            queryPending = true;
        } else {
            if (filterListener != null)
                filterListener.onFilterComplete(this.getCount());
            return;
        }
        // Any other mode is stored as 2, which matches the comparison above: mode 7 after mode 2
        // with equal prefixes counts as a repeat.
        if (mode != 2 &&
            mode != 3 &&
            mode != 4) {
            mode = 2;
        }
        this.filterMode = mode;
        this.prefixes = prefixes;
        // The constraint is null because runQueryOnBackgroundThread reads the mode and prefixes
        // from the fields set just before.
        getFilter().filter(null, filterListener);
    }

    /**
     * Wraps whichever cursors are non-null, so callers always get a MergeCursor; rows from left
     * come before rows from right.
     */
    protected Cursor mergeCursors(Cursor left, Cursor right) {
        if (right == null) {
            return new MergeCursor(new Cursor[] { left });
        } else if (left == null) {
            return new MergeCursor(new Cursor[] { right });
        } else {
            return new MergeCursor(new Cursor[] { left, right });
        }
    }

    /**
     * Switches to text mode and runs the search only when the text differs from the last one or no
     * request is pending; an unchanged text with a pending request only reports the current count
     * to the listener.
     */
    public void filter2(String text) {
        filterMode = 1;
        if (!TextUtils.equals(filterText, text)){
            filterText = text;
            queryPending = false;
        }

        if (!queryPending) {
            queryPending = true;
        } else {
            if (filterListener != null)
                filterListener.onFilterComplete(this.getCount());
            return;
        }

        getFilter().filter(text, filterListener);
    }

    protected void releaseObserver() {
        // Detaches contactsObserver, after which contact changes no longer reach refreshFilter.
        unregisterObserver();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // While action mode is active, this keeps the select-all state in step with the new set of
        // rows.
        if (selectionModel != null && selectionModel.isActionModeActive()) {
            selectionModel.refreshSelectAll();
        }
    }

    /**
     * Called from the content observer, and does nothing when no request is pending. Clearing the
     * flag first makes filter2 or startPhoneticFilter treat the same arguments as new, so the last
     * search runs again against fresh data.
     */
    public void refreshFilter() {
        if (!queryPending) {
            return;
        }
        queryPending = false;
        if (filterMode == 1) {
            filter2(filterText);
        } else {
            startPhoneticFilter(filterMode, prefixes);
        }
    }
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Uri emailContentUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        Uri phoneContentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        // Text mode with empty text returns the shared empty cursor instead of listing every
        // contact.
        if (filterMode == 1 &&
                    TextUtils.isEmpty(constraint)) {
            return emptyCursor;
        }

        String selectionVal = null;
        String[] selectionArgs = null;
        // Text mode matches the typed text anywhere in the name or in the number or address.
        if (filterMode == 1) {
            selectionVal = "display_name LIKE ? OR data1 LIKE ?";
            // The text is passed as a bound argument wrapped in %, so "ab" matches a name such as
            // "Tabby"; a % or _ typed by the user still acts as a LIKE wildcard.
            selectionArgs = new String[] { "%" + constraint + "%", "%" + constraint + "%" };
        }
        if (filterMode == 2 ||
            filterMode == 3 ||
            filterMode == 4) {
            selectionVal = buildSelection(filterMode, prefixes);
        }

        // Rows are ordered by contact_id, so the entries of one contact sit together within each
        // part of the merge.
        Cursor base = contentResolver.query(phoneContentUri,
                ContactProjection.DATA_PROJECTION,
                selectionVal, selectionArgs, "contact_id");
        // List type 2 shows phone rows only and never runs the email query.
        if (listType == 2) {
            return mergeCursors(base, null);
        }

        Cursor email = contentResolver.query(emailContentUri,
                ContactProjection.DATA_PROJECTION_COPY,
                selectionVal, selectionArgs, "contact_id");

        // With skipPhones only email rows are kept; the phone cursor is closed here because it is
        // not passed on.
        if (skipPhones) {
            if (base != null) {
                base.close();
            }
            return mergeCursors(null, email);
        }
        return mergeCursors(base, email);
    }
}
