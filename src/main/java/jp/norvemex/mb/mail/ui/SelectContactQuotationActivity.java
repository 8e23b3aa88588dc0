/*
 * Lets the user pick one detail of a contact or of the device owner (display name, phonetic name,
 * own phone number, phone number, email or postal address) and hands the chosen text back to the
 * caller as the "quotation_value" result extra. The activity only hosts a list fragment, whose
 * onActivityCreated checks READ_CONTACTS and then loads through two cursor loaders. Loader 0 finds
 * the profile contact's id and restarts loader 1, which reads one contact's Data rows; buildItems
 * turns those rows into items sorted into label groups. Items are kept in a retained fragment so
 * they survive re-creation, and the activity passes the contacts permission result back into the
 * fragment so loading can begin. While started, the fragment closes the screen if SecretManager
 * reports secrets blocked and a listed phone number is a secret address.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.mail.compose.ContactCache;
import app.device.SecretManager;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.SecretNotificationProvider;
import mail.util.AddressUtil;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;

/**
 * Thin host that places the list fragment, offers an up button that finishes, and routes the
 * permission result with request code 1 into the fragment.
 */
public class SelectContactQuotationActivity extends CustomTitleActivity {

    /**
     * Kept so onRequestPermissionsResult can reach the fragment; after re-creation onCreate sets
     * it to the instance the fragment manager restored.
     */
    private ContactQutationListFragment listFragment;

    @Override
    protected View createContentView() {
        // The screen's list comes from the fragment that onCreate adds to android.R.id.content, so
        // no view is built here.
        return null;
    }

    @Override
    protected void setupTitle() {
        super.setupTitle();

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onHomePressed() {
        // Up navigation closes the screen without calling setResult, so the caller receives no
        // quotation value.
        finish();
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void setupListeners() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();

        // After re-creation the fragment manager has already restored the fragment into
        // android.R.id.content; looking it up first keeps a second copy from being added.
        listFragment = (ContactQutationListFragment) fm.findFragmentById(android.R.id.content);
        if (listFragment == null) {
            listFragment = new ContactQutationListFragment();
            Intent intent = getIntent();
            // The intent extras become the fragment arguments, from which the fragment reads
            // "quotation_type" and, outside profile mode, "contact_id".
            Bundle args = intent.getExtras();
            listFragment.setArguments(args);
            fm.beginTransaction().add(android.R.id.content, listFragment).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1 is the request code used for the READ_CONTACTS request
        if (requestCode == 1) {
            // Clearing the flag tells the fragment's onStart and its saved state that the request
            // is over.
            listFragment.requestingPermission = false;
            // On grant, the contact cache and observers are set up before loading starts; when the
            // permission is still missing, the empty view explains why, and loading is skipped.
            if (PermissionUtil.isAllGranted(grantResults)) {
                ContactCache.refresh(this);
                DecoreMailApp.registerContactObservers();
            } else if (listFragment == null) {
                return;
            } else if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
                listFragment.setEmptyText(PermissionUtil.getPermissionMessage(this, Manifest.permission.READ_CONTACTS, PermissionUtil.PermissionKey.READ_CONTACTS));
                int size = getResources().getDimensionPixelSize(R.dimen.empty_text_size);
                listFragment.setEmptyTextSize(size);
                return;
            }
            // Loading starts with the original arguments, so outside profile mode loader 1
            // receives the caller's "contact_id".
            listFragment.startLoading(listFragment.getArguments());
        } else {
            // Any other request code is left to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * One list row: label is a string resource id from labelResIds, or null when the row continues
     * the group of the row above it; value is both the text shown and the text returned.
     */
    public static class QuotationItem {
        Integer label;
        String value;

        QuotationItem(Integer mLabel, String mValue) {
            label = mLabel;
            value = mValue;
        }
    }

    /**
     * Builds and shows the quotation rows, and owns the loaders, the permission state and the
     * observer for secret-contact changes.
     */
    public static class ContactQutationListFragment extends ListFragment implements
            LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * The type of quotation to select.  "profile" retrieves the owner's
         * personal info; any other value retrieves info of the contact given
         * in the arguments.
         */
        private String quotationType;

        /**
         * Columns read from StructuredName rows. buildItems relies on this order: it sees
         * PHONETIC_NAME before the family and given parts, and drops those parts once a full
         * phonetic name has been found.
         */
        private static final String[] nameProjection = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, // 表示名
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_NAME, // フリガナ
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, // フリガナ(名字)
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, // フリガナ(名前)
        };

        private static final String[] phoneProjection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER, // 電話番号
        };

        /**
         * "PHONE_OWN_NUMBER" is never queried; it serves only as a key prefix, so that
         * initMappings can give the owner's own number a label separate from other numbers.
         */
        private static final String[] ownPhoneProjection = new String[]{
                "PHONE_OWN_NUMBER"
                , ContactsContract.CommonDataKinds.Phone.NUMBER // 電話番号
        };

        private static final String[] emailProjection = new String[]{
                ContactsContract.CommonDataKinds.Email.DATA      // メールアドレス
        };

        private static final String[] addressProjection = new String[]{
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, // 整形済み住所
        };

        /**
         * Every column any row type needs, plus MIMETYPE, which buildItems reads first to pick the
         * projection for each row; lengths 4 + 1 + 1 + 1 + 1 give 8 names.
         */
        private static final String[] allProjection = concatArrays(nameProjection, new String[][]{
                phoneProjection,
                emailProjection,
                addressProjection,
                new String[]{ContactsContract.Data.MIMETYPE},
        });

        /**
         * The order of these labels is the sort order of the list. Indexes 2 and 3 (own phone
         * number and phone number) are the groups that finishIfMatched checks.
         */
        private static Integer[] labelResIds = {
                R.string.quotation_display_name,
                R.string.quotation_name,
                R.string.quotation_own_phone_number,
                R.string.quotation_phone_number,
                R.string.quotation_email,
                R.string.quotation_address,
        };

        /**
         * Maps a key made of a column name followed by a MIME type to a label id, so each label is
         * tied to both the column and the row type.
         */
        private HashMap<String, Integer> columnLabels = new HashMap<String, Integer>();
        /**
         * Maps a Data MIME type to the columns that buildItems reads from a row of that type.
         */
        private HashMap<String, String[]> projectionsByMime = new HashMap<String, String[]>();

        /**
         * Arrays.copyOf sizes the result to the summed length and copies origin, then each extra
         * array is copied in after the previous one; for allProjection, lengths 4, 1, 1, 1 and 1
         * give an 8-element array.
         */
        public static <T> T[] concatArrays(T[] origin, T[]... plus) {
            int length = origin.length;
            for (T[] anArray : plus) {
                length += anArray.length;
            }
            T[] result = Arrays.copyOf(origin, length);
            int index = origin.length;

            for (T[] anArray : plus) {
                System.arraycopy(anArray, 0, result, index, anArray.length);
                index += anArray.length;
            }
            return result;
        }

        /**
         * Builds column-plus-MIME keys in the same form that buildItems produces with
         * projectionColumn + mime, keeping the input order.
         */
        public static String[] appendSuffix(String[] src, String append) {
            List<String> suffixSet = new ArrayList<String>();
            for (String projection : src) {
                suffixSet.add(projection.concat(append));
            }
            return suffixSet.toArray(new String[suffixSet.size()]);
        }

        /**
         * Set by initMappings; buildItems sorts with it, so initMappings must run first.
         */
        Comparator<QuotationItem> comparator;
        private class QuotationAdapter extends BaseAdapter {
            ArrayList<QuotationItem> items = new ArrayList<QuotationItem>();

            /**
             * Runs after sorting, so repeats of a label follow its first row. The first row of
             * each group keeps its label and shows a header; the rest get null and show only a
             * value.
             */
            private void clearDuplicateLabels() {
                Set<Integer> ref = new HashSet<Integer>();
                for (QuotationItem item : items) {
                    if (!ref.add(item.label)) {
                        item.label = null;
                    }
                }
            }

            public ArrayList<QuotationItem> getItems() {
                return items;
            }

            /**
             * A null list becomes empty, so getCount and getView never see null. The same list
             * object is handed to the retained fragment so it outlives activity re-creation.
             */
            public void setItems(ArrayList<QuotationItem> mItems) {
                if (mItems == null) {
                    mItems = new ArrayList<QuotationItem>();
                }
                items = mItems;
                retainedFragment.items = mItems;
                clearDuplicateLabels();
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * A row with a label uses the layout that has a header in text1; both layouts show the
             * value in text2.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (null != items.get(position).label) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.quotation_item_with_label, null);
                    TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    text1.setText(getString(items.get(position).label));
                } else {
                    view = getActivity().getLayoutInflater().inflate(R.layout.quotation_item, null);
                }
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                text2.setText(items.get(position).value);
                return view;
            }
        }

        /**
         * True between onStart and onStop; the observer acts only in that window.
         */
        private boolean started = false;
        private QuotationAdapter adapter = new QuotationAdapter();

        /**
         * Found or created in onActivityCreated; setItems writes into it, so it must exist before
         * any items are shown.
         */
        RetainedFragment retainedFragment;

        /**
         * This fragment persists across activity re-creation.
         */
        public static class RetainedFragment extends Fragment {
            /**
             * The item list for the adapter.
             */
            public ArrayList<QuotationItem> items;

            /** This method is called only once when the Fragment is first created. */
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Retain this fragment across activity re-instantiations.
                setRetainInstance(true);
            }
        }

        /**
         * Whether a phone-number permission was held (READ_PHONE_NUMBERS on Android R or later,
         * otherwise READ_PHONE_STATE, or READ_SMS in either case); onStart reloads the profile if
         * this appears later.
         */
        private boolean phonePermitted;
        /**
         * Set once loading has started, so onStart does not start it a second time.
         */
        private boolean contactsPermitted;
        /**
         * True while the READ_CONTACTS request is pending. It is saved under
         * "is_requesting_permission" so a re-created fragment neither asks again nor shows the
         * denial text too early.
         */
        public boolean requestingPermission = false;

        /**
         * Watches SecretNotificationProvider.secretContactsUri; it is registered in
         * onActivityCreated and removed in onDestroy, and its Handler delivers onChange on the
         * thread that created the fragment.
         */
        private ContentObserver contactObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // 画面が開始済みの場合のみチェックする
                if (started) {
                    finishIfMatched();
                }
            }
        };

        /**
         * Acts only when SecretManager reports secrets blocked. It walks the rows and finishes the
         * activity if any value in the own-phone or phone group is a secret address. For example,
         * with rows [phone label "A", null label "B"], both A and B are checked, because B
         * inherits the phone group.
         */
        private void finishIfMatched() {
            if (getActivity() != null) {
                if (SecretManager.isSecretBlocked()) {
                    Integer groupLabel = null;
                    for (QuotationItem item : adapter.getItems()) {
                        if (item != null) {
                            // Items are sorted by label, and a null label left by
                            // clearDuplicateLabels belongs to the group above it.
                            if (item.label != null) {
                                groupLabel = item.label;
                            }
                            if (groupLabel == labelResIds[2] || groupLabel == labelResIds[3]) {
                                if (SecretManager.isSecretAddress(item.value)) {
                                    getActivity().finish();
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Fills both maps and the comparator. It must run before buildItems and before any loader
         * result arrives; onActivityCreated calls it before startLoading.
         */
        private void initMappings() {
            projectionsByMime.put(
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    nameProjection);
            projectionsByMime.put(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    phoneProjection
            );
            projectionsByMime.put(
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    emailProjection
            );
            projectionsByMime.put(
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    addressProjection
            );

            // suffixProjection holds 8 keys: the four name columns, then the own-number pseudo
            // column and NUMBER for phones, then email, then address, each followed by its MIME
            // type.
            String[] suffixProjection = concatArrays(appendSuffix(nameProjection, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE), new String[][]{
                    appendSuffix(ownPhoneProjection, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
                    appendSuffix(emailProjection, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),
                    appendSuffix(addressProjection, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE),
            });
            // 表示項目に付ける名称を設定する
            // ソート時に押し回されないように項目とラベルを紐づける(phonetic系の項目はすべて同じ名称)
            for (int index = 0, offset = 0; index < labelResIds.length; index++) {
                // Six labels are spread over eight keys. Index 0 gives the display name label 0.
                // At index 1 the phonetic name matches, so keys 1, 2 and 3 all get label 1 and
                // offset becomes 2. Indexes 2 to 5 then map keys 4 to 7 (own number, number,
                // email, address).
                columnLabels.put(suffixProjection[index + offset], labelResIds[index]);
                // The test reads suffixProjection[index] without the offset; it matches at index
                // 1, while offset is still 0, so it names the key just stored.
                if (suffixProjection[index].equals(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_NAME + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    columnLabels.put(suffixProjection[index + ++offset], labelResIds[index]);
                    columnLabels.put(suffixProjection[index + ++offset], labelResIds[index]);
                }
            }

            // ラベルでソートする
            comparator = new Comparator<QuotationItem>() {
                @Override
                public int compare(QuotationItem lhs, QuotationItem rhs) {
                    // Each side becomes its position in labelResIds, or -1 for a null or unknown
                    // label, which sorts first. Collections.sort is stable, so rows sharing a
                    // label keep their cursor order.
                    int l = -1, r = -1;
                    for (int i = 0; i < labelResIds.length; i++) {
                        if (labelResIds[i].equals(lhs.label)) {
                            l = i;
                        }
                        if (labelResIds[i].equals(rhs.label)) {
                            r = i;
                        }
                    }
                    return l - r;
                }
            };
        }

        /**
         * Turns one contact's Data rows into items and sorts them by label; a null or closed
         * cursor gives an empty list.
         */
        ArrayList<QuotationItem> buildItems(Cursor results) {
            ArrayList<QuotationItem> items = new ArrayList<QuotationItem>();
            if (results == null || results.isClosed()) {
                return items;
            }
            boolean isProfile = "profile".equals(quotationType);
            boolean foundOwn = false;
            String localNumber = AddressUtil.getCachedLocalNumber(getActivity());

            for (results.moveToPosition(-1); results.moveToNext(); ) {
                String mime = results.getString(results.getColumnIndex(ContactsContract.Data.MIMETYPE));
                // The loader's selection limits MIMETYPE to the four types mapped in initMappings,
                // so a projection is always found here, and each row reads only its own type's
                // columns.
                String[] projection = projectionsByMime.get(mime);
                String family = new String();
                // family holds the phonetic family name until the given name arrives. excludeName
                // becomes true once a full phonetic name is seen, after which the family and given
                // parts are skipped.
                boolean excludeName = false;
                for (String projectionColumn : projection) {
                    String value = results.getString(results.getColumnIndex(projectionColumn));
                    if (value != null) {
                        if (projectionColumn.equals(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_NAME)) {
                            excludeName = true;
                        }
                        // Example without a phonetic name: family "F" is held, then given "G"
                        // becomes "F G", giving one item under the name label. A family name with
                        // no given name adds no item.
                        if ((!projectionColumn.equals(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME) && !projectionColumn.equals(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)) || !excludeName) {
                            if (projectionColumn.equals(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)) {
                                family = value;
                            } else  {
                                if (projectionColumn.equals(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)) {
                                    value = family.concat(" " + value);
                                }
                                // select phone number used in this profile record, as opposed to any other number
                                boolean isLocal = isProfile && Phone.NUMBER.equals(projectionColumn) && !TextUtils.isEmpty(localNumber) && AddressUtil.matchesLocalPhone(getActivity(), value);
                                // A NUMBER value can count as the owner's own only in profile
                                // mode. It then takes the own-number label through the
                                // "PHONE_OWN_NUMBER" key, and foundOwn records that a match was
                                // found.
                                foundOwn |= isLocal;
                                items.add(new QuotationItem(columnLabels.get(isLocal ? "PHONE_OWN_NUMBER" + mime : projectionColumn + mime), value));
                            }
                        }
                    }
                }
            }

            // When no profile number matched, the cached local number is still added, so a known
            // local number always appears in profile mode.
            if (isProfile && !foundOwn && !TextUtils.isEmpty(localNumber)) {
                // insert a local number entry
                items.add(new QuotationItem(columnLabels.get("PHONE_OWN_NUMBER" + Phone.CONTENT_ITEM_TYPE), localNumber));
            }

            // Sorting groups rows by label before setItems clears the repeated labels.
            Collections.sort(items, this.comparator);

            return items;
        }

        /**
         * Profile mode starts loader 0 to find the owner's contact id; otherwise loader 1 reads
         * the contact named in args. initLoader reuses an existing loader with the same id, so a
         * re-created fragment gets the last result instead of a new query.
         */
        public void startLoading(Bundle args) {
            if ("profile".equals(quotationType)) {
                getLoaderManager().initLoader(0, null, this);
            } else {
                getLoaderManager().initLoader(1, args, this);
            }
            contactsPermitted = true;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == 0) {     // get user's owned contact
                // An empty profile still yields the cached local number when one is known;
                // otherwise showItems(null) shows the no-data text.
                if (data.getCount() == 0) {
                    // no user-owned contact record, fail if no local number
                    String localNumber = AddressUtil.getCachedLocalNumber(getActivity());
                    if (!TextUtils.isEmpty(localNumber)) {
                        // insert a local number entry
                        ArrayList<QuotationItem> items = new ArrayList<>();
                        items.add(new QuotationItem(columnLabels.get("PHONE_OWN_NUMBER" + Phone.CONTENT_ITEM_TYPE), localNumber));
                        showItems(items);
                    } else {
                        showItems(null);
                    }
                    return;
                }

                // The first profile row's _ID is passed to loader 1. restartLoader, unlike
                // initLoader, replaces any earlier query with these new arguments.
                if (data.moveToNext()) {
                    // get owner id
                    long id = data.getLong(data.getColumnIndex(BaseColumns._ID));
                    // setup loader for content items for owner contact
                    Bundle args = new Bundle();
                    args.putLong("contact_id", id);
                    getLoaderManager().restartLoader(1, args, this);
                }
            } else {
                // Loader 1 results go straight to the list.
                showItems(buildItems(data));
            }
        }

        /**
         * The empty view's size is set in pixels, matching the getDimensionPixelSize values the
         * callers pass in.
         */
        public void setEmptyTextSize(int emptyTextSize) {
            View emptyView = getListView().getEmptyView();
            if (emptyView != null && emptyView instanceof TextView) {
                ((TextView) emptyView).setTextSize(TypedValue.COMPLEX_UNIT_PX, emptyTextSize);
            }
        }

        /**
         * Called for every load result. It unhides the list, with animation only when the fragment
         * is resumed.
         */
        protected void showItems(ArrayList<QuotationItem> items) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();

            if (items == null || items.size() == 0) {
                setEmptyText(getString(R.string.quotation_nodata));
                int emptyTextSize = getResources().getDimensionPixelSize(R.dimen.empty_text_size);
                setEmptyTextSize(emptyTextSize);
            }

            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            FragmentManager fm = getFragmentManager();

            // Get the retained fragment if it already exists.
            retainedFragment = (RetainedFragment) fm.findFragmentByTag("state");
            if (retainedFragment == null) {
                // If not retained, create it and hide the list until loading finishes.
                retainedFragment = new RetainedFragment();
                retainedFragment.setTargetFragment(this, 0);
                fm.beginTransaction().add(retainedFragment, "state").commit();
                // Hiding the list shows the ListFragment progress state until showItems runs.
                setListShown(false);
            } else {
                // Show the list right away with the retained items.
                setListShown(true);

                // Restore the retained items into the adapter.
                adapter.setItems(retainedFragment.items);

                // Show a message when there are no items.
                if (adapter.getCount() == 0) {
                    setEmptyText(getString(R.string.quotation_nodata));
                    int emptyTextSize = getResources().getDimensionPixelSize(R.dimen.empty_text_size);
                    setEmptyTextSize(emptyTextSize);
                }
            }

            Bundle args = getArguments();
            if (args != null) {
                // quotationType must be read before startLoading and onStart, since both branch on
                // "profile".
                quotationType = getArguments().getString("quotation_type");
            }

            // Fills the maps and comparator that buildItems needs.
            initMappings();

            setListAdapter(adapter);

            // notifyForDescendants is false, so only changes to this exact URI trigger the check.
            getActivity().getContentResolver().registerContentObserver(SecretNotificationProvider.secretContactsUri, false, contactObserver);

            contactsPermitted = PermissionUtil.hasPermission(getActivity(),
                    Manifest.permission.READ_CONTACTS);
            // The phone-number permission differs by version: READ_PHONE_NUMBERS from Android R
            // on, READ_PHONE_STATE before it, and READ_SMS on either.
            if (MessageUtil.isAndroidROrLater()) {
                phonePermitted = PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_PHONE_NUMBERS) || PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_SMS);
            } else {
                phonePermitted = PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) || PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_SMS);
            }

            // Only a fresh start asks for the permission, so a re-created fragment does not repeat
            // a pending request. Request code 1 is the one the activity's
            // onRequestPermissionsResult checks.
            if (!contactsPermitted && savedInstanceState == null) {
                PermissionUtil.requestPermission(getActivity(),
                        Manifest.permission.READ_CONTACTS,
                        1);
                requestingPermission = true;
            }

            if (contactsPermitted) {
                startLoading(args);
            } else {
                // After re-creation without the permission, the denial text is shown only if no
                // request was still pending.
                if (savedInstanceState != null) {
                    requestingPermission = savedInstanceState.getBoolean("is_requesting_permission");
                    if (!requestingPermission) {
                        setEmptyText(PermissionUtil.getPermissionMessage(getActivity(), Manifest.permission.READ_CONTACTS, PermissionUtil.PermissionKey.READ_CONTACTS));
                        int size = getResources().getDimensionPixelSize(R.dimen.empty_text_size);
                        setEmptyTextSize(size);
                    }
                }
            }
        }

        /**
         * Loader 0 reads only _ID from the profile. Loader 1 reads one contact's Data rows,
         * limited to the four MIME types that are handled.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == 0) {
                return new CursorLoader(getActivity(),
                        ContactsContract.Profile.CONTENT_URI,
                        new String[]{BaseColumns._ID},
                        null,
                        null,
                        null
                );
            } else if (1 == id) {
                long contactId;
                if (args != null) {
                    contactId = args.getLong("contact_id");
                } else {
                    // Without args, the fragment arguments supply "contact_id"; Bundle.getLong
                    // returns 0 when the key is missing.
                    contactId = getArguments().getLong("contact_id");
                }

                // Example: with contactId 42 the selection reads ((contact_id=42) AND (mimetype in
                // (...))), listing the name, phone, email and postal item types.
                String selection = "("
                        + "(" + ContactsContract.Data.CONTACT_ID + "=" + contactId + ")"
                        + " AND "
                        + "(" + ContactsContract.Data.MIMETYPE + " in ('"
                        + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "','"
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "','"
                        + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "','"
                        + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'"
                        + "))"
                        + ")";

                // The set drops any column name listed twice. Its order is arbitrary, which does
                // not matter because buildItems finds columns by name.
                Set<String> projectionSet = new HashSet<String>(Arrays.asList(allProjection));
                String[] projection = projectionSet.toArray(new String[projectionSet.size()]);
                CursorLoader loader;
                // Profile contact ids are read through the profile's data directory instead of the
                // shared Data table.
                if (ContactsContract.isProfileId(contactId)) {
                    loader = new CursorLoader(getActivity(),
                            ContactsContract.Profile.CONTENT_URI.buildUpon().appendPath(ContactsContract.Contacts.Data.CONTENT_DIRECTORY).build(),
                            projection,
                            selection,
                            null,
                            null
                    );
                } else {
                    // 検索条件付きで検索する
                    loader = new CursorLoader(getActivity(),
                            ContactsContract.Data.CONTENT_URI,
                            // 指定されたカラムを取得して返す
                            projection,
                            // 検索条件 
                            selection,
                            // 選択引数なし
                            null,
                            // 指定しない
                            null
                    );
                }
                return loader;
            }
            // Any other id has no loader.
            return null;
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pairs with the registration in onActivityCreated.
            getActivity().getContentResolver()
                    .unregisterContentObserver(contactObserver);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The chosen row's value is sent back as "quotation_value" with RESULT_OK, and the
            // screen closes.
            Intent intent = new Intent();
            intent.putExtra("quotation_value",
                    ((QuotationItem) adapter.getItems().get(position)).value);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saved so that onActivityCreated can tell a still-pending request from a finished
            // one.
            outState.putBoolean("is_requesting_permission", requestingPermission);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onStart() {
            // started is set before the checks, so observer changes from now on trigger
            // finishIfMatched.
            started = true;
            super.onStart();

            if (PermissionUtil.hasPermission(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                // Starts loading if READ_CONTACTS was granted while the screen was stopped and no
                // request is pending.
                if (!contactsPermitted && !requestingPermission) {
                    startLoading(getArguments());
                } else {
                    // In profile mode, a phone permission gained since the last check restarts
                    // loader 0, so the profile and the own number are built again.
                    if (!phonePermitted && "profile".equals(quotationType)) {
                        boolean hasPermission = false;
                        if (MessageUtil.isAndroidROrLater()) {
                            hasPermission = PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_PHONE_NUMBERS);
                        } else {
                            hasPermission = PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                        }
                        if (hasPermission || PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_SMS)) {
                            getLoaderManager().restartLoader(0, null, this);
                            phonePermitted = true;
                        }
                    }
                }
            }

            // Checks once on every start, because observer changes made while stopped were
            // ignored.
            finishIfMatched();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Cleared after stopping, so observer changes are ignored until the next onStart.
            started = false;
        }
    }
}
