/*
 * Lets the user browse template files in a gallery and pick one. The user can also rename, inspect
 * or delete a template. Picking one either opens ComposeActivity with its path or returns the path
 * to the caller. initViews builds the gallery adapter, reusing a Cursor retained across a
 * configuration change if there is one, then either queries the template table at once or first
 * requests external storage write permission; QueryHandler gives the resulting cursor to the
 * adapter and starts the preinstall detector service, whose finish broadcast hides the progress
 * indicator. The fields position, currentPath and templateReady hold the shared selection state,
 * kept in step by the gallery selection listener, the adapter callbacks, deletion and saved
 * instance state. Managed dialogs (1 edit, 2 info, 3 delete) record the selected item id, so a
 * change of selection or a vanished file removes them.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.database.ContentHelper;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.preinstall.PreinstallService;
import jp.norvemex.mb.mail.provider.MailContract;
import app.resources2.ResourceManager;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;
import mail.util.StorageUtil;

public class TemplateActivity extends CustomTitleActivity  {
    private TemplateGallery gallery;
    private TemplateGalleryAdapter adapter;
    /**
     * Index of the selected template in the adapter; every menu action and dialog reads it, and it
     * is saved under current_position.
     */
    private int position;
    /**
     * Captured in initViews; only in portrait is there a templatePreview view, and only then is
     * the next template previewed after a delete.
     */
    private int orientation;
    private TextView templatePreview;
    private TextView sizeView;
    private TextView emptyView;
    /**
     * File path of the selected template; in onResume a non-empty path whose file no longer exists
     * causes all managed dialogs to be removed.
     */
    private String currentPath;
    /**
     * True only when the adapter reports the selected position as rendered; the select menu item
     * does nothing until then.
     */
    private boolean templateReady;
    private QueryHandler queryHandler;
    /**
     * Adapter item id recorded when a managed dialog is created or prepared and reset to -1 on
     * dismiss; -1 means no dialog is tied to an item.
     */
    private long selectedItemId = -1;

    /**
     * True while the permission request started in initViews is pending; it is saved in the
     * instance state so a recreated activity does not issue a second request.
     */
    private boolean requestingPermission;
    /**
     * Set when permission was denied, or is missing after recreation with no request pending;
     * onResume then retries the query once the permission is held.
     */
    private boolean awaitingPermission;

    /**
     * Registered from onCreate to onDestroy; it only reacts to the detector-finished action, by
     * hiding the progress indicator.
     */
    private BroadcastReceiver detectorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.norvemex.mb.mail.preinstall.TEMPLATE_DETECTOR_FINISHED".equals(action)) {
                setProgressVisible(false);
            }
        }
    };
    private TemplateGalleryAdapter.OnPositionBoundListener positionListener =
        new TemplateGalleryAdapter.OnPositionBoundListener() {
            @Override
            public void onPositionBound(int position) {
                // Only the selected position updates templateReady, so binding of neighbouring
                // gallery items leaves the flag alone.
                if (position == TemplateActivity.this.position) {
                    if (adapter != null) {
                        templateReady = adapter.isRendered(position);
                    }
                }
            }
        };

    private TemplateGalleryAdapter.OnContentChangedListener contentListener =
        new TemplateGalleryAdapter.OnContentChangedListener() {
            @Override
            public void onContentChanged() {
                invalidateOptionsMenu();

                // Clamps the selection when rows disappear: with 5 rows and position 4, a change
                // to 4 rows moves position to 3 and currentPath to that row's file.
                int count = adapter.getCount();
                if (position >= count) {
                    position = count - 1;
                    currentPath = adapter.getFilePath(position);
                }

                // With no rows left this switches to the empty view and its message.
                updateViewState();
            }
        };

    /**
     * Marks the adapter as loading when a fling starts; the selection listener clears it when the
     * gallery settles on an item.
     */
    private class GalleryFlingListener implements TemplateGallery.FlingListener {
        @Override
        public void onGalleryFling() {
            adapter.setLoading(true);
        }
    }

    /**
     * Without storage it shows a toast and finishes. With no templates it does nothing. Otherwise
     * action_type picks the outcome; any other value does neither, yet the row is still stamped
     * and the activity finishes.
     */
    private void useTemplate() {
        if (!StorageUtil.isStorageAvailable()) {
            Toast.makeText(this, R.string.sdcard_not_found_for_template,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (adapter.getCount() > 0) {
            int actionType = getIntent().getIntExtra("action_type", 1);
            // 1: start composing with the template, 2: hand the template path back to the caller
            if (1 == actionType) {
                Intent intent = new Intent(this, ComposeActivity.class);
                intent.putExtra("message_type", 1);
                intent.putExtra("action_type", 6);
                intent.putExtra("templatePath",
                        adapter.getFilePath(position));
                startActivity(intent);
            } else if (2 == actionType) {
                Intent intent = new Intent();
                intent.putExtra("templatePath",
                        adapter.getFilePath(position));
                setResult(RESULT_OK, intent);
            }

            // Stamping last_used_time moves this template to the front of the next query, which
            // sorts by last_used_time DESC.
            ContentValues cv = new ContentValues(1);
            cv.put("last_used_time", System.currentTimeMillis());
            Uri uri = adapter.getUri(position);
            ContentHelper.update(this, getContentResolver(), uri, cv,
                    null, null);
            finish();
        }
    }

    /**
     * Confirming calls deleteCurrentTemplate; the cancel button only dismisses.
     */
    private AlertDialog createDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode()));
        builder.setTitle(R.string.alert_dialog_delete_title);
        builder.setMessage(R.string.delete_template_message);
        builder.setPositiveButton(R.string.alert_dialog_delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCurrentTemplate();
                    }
                });
        builder.setNegativeButton(R.string.alert_dialog_Cancel, null);
        return builder.create();
    }

    /**
     * The edit dialog's positive button writes the new title to the template row and updates the
     * action bar title and size label at once.
     */
    private AlertDialog createEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_edit", isSimpleMode()));
        builder.setTitle(R.string.template_edit_title);

        View view = LayoutInflater.from(this)
                .inflate(R.layout.input_dialog_layout, null);
        final EditText editText = (EditText) view.findViewById(
                R.id.input_dialog_editor);
        MessageUtil.setImeActionForShortScreen(editText);
        editText.setBackgroundDrawable(ResourceManager.getDrawable("editbox_background_dialog", true));
        builder.setView(view);

        editText.setText(adapter.getTitle(position));
        // Id 1 lets onPrepareDialog find this editor with findViewById(1) and refill it from the
        // bundle passed to showDialog.
        editText.setId(1);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent event) {
                // Returns false, letting the IME action proceed, only when the editor's IME
                // options equal IME_ACTION_DONE exactly; otherwise the action is consumed here.
                return EditorInfo.IME_ACTION_DONE != editText.getImeOptions();
            }
        });

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = editText.getText().toString();

                        setActionBarTitle(title);
                        sizeView.setText(adapter.getSizeLabel(position));

                        Uri uri = adapter.getUri(position);
                        ContentValues cv = new ContentValues(1);
                        cv.put("title", title);
                        ContentHelper.update(TemplateActivity.this, getContentResolver(), uri, cv,
                                null, null);
                        // Clearing the text leaves no stale value in the editor; onPrepareDialog
                        // sets the title again whenever the dialog is shown.
                        editText.setText(null);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText(null);
                    }
                });

        return builder.create();
    }

    private AlertDialog createInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info", true));
        builder.setTitle(R.string.template_title);
        // A placeholder message; onPrepareDialog replaces it with the current template's
        // properties each time the dialog is shown.
        builder.setMessage(" ");

        builder.setNegativeButton(android.R.string.ok, null);

        return builder.create();
    }

    private void deleteCurrentTemplate() {
        // Title, preview cache and URI are taken before the delete, while the row is still in the
        // adapter.
        String title = adapter.getTitle(position);
        adapter.evictPreview(position);

        Uri uri = adapter.getUri(position);
        // Deleting the last entry moves the selection back one, e.g. deleting index 2 of 3 leaves
        // position 1; deleting any other entry keeps the index unchanged.
        if (position == adapter.getCount() - 1) {
            position--;
            currentPath = adapter.getFilePath(position);
        }

        ContentHelper.delete(this, getContentResolver(), uri, null, null);

        MessageUtil.makeToast(this,
                getString(R.string.template_delete_toast, title),
                Toast.LENGTH_SHORT).show();

        // Only portrait has templatePreview, so the next-template preview runs only there.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            showNextTemplate();
        }
    }

    /**
     * Text for the empty view: the permission explanation while write permission is missing,
     * otherwise the generic template error message.
     */
    private String getStorageErrorMessage() {
        String message = "";
        if (!PermissionUtil.hasPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            message = PermissionUtil.getPermissionMessage(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    PermissionUtil.PermissionKey.USING_TEMPLATE);
        } else {
            message = getString(R.string.template_error_msg);
        }
        return message;
    }

    /**
     * The adapter and its listeners are set up before any query starts, because onQueryComplete
     * hands its cursor straight to the adapter.
     */
    private void initViews(Bundle savedState) {
        orientation = getResources().getConfiguration().orientation;
        gallery = (TemplateGallery) findViewById(R.id.thumbnails);
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            templatePreview = (TextView) findViewById(R.id.template);
        }

        // A missing saved state means first launch, so no request can be pending yet.
        requestingPermission = null == savedState ? false :
                savedState.getBoolean("is_requesting_permission", false);
        Object object = getLastNonConfigurationInstance();
        // Only a retained object that is a Cursor is reused; otherwise the adapter starts without
        // one until the query completes.
        if (object instanceof Cursor) {
            adapter = new TemplateGalleryAdapter(this, (Cursor)object);
        } else {
            adapter = new TemplateGalleryAdapter(this, null);
        }
        adapter.setPositionListener(positionListener);
        adapter.setContentListener(contentListener);
        gallery.setAdapter(adapter);
        gallery.setOnItemSelectedListener(itemSelectedListener);
        gallery.setOnFlingListener(new GalleryFlingListener());
        // With callbacks off during a fling, selection events arrive only when the gallery
        // settles, which is where the loading flag is cleared.
        gallery.setCallbackDuringFling(false);
        emptyView = (TextView) findViewById(R.id.empty_view);
        queryHandler = new QueryHandler(getContentResolver());

        // Three branches return early. With permission and no pending request, the query starts at
        // once. On a first launch without permission, request code 1 is sent. On recreation
        // without permission and with no request pending, the empty state is shown. In the
        // remaining cases a request is still pending, so execution falls through and hides the
        // gallery until the result arrives.
        if (PermissionUtil.hasPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (!requestingPermission) {
                queryTemplates();
                return;
            }
        } else if (null == savedState) {
            requestingPermission = true;
            PermissionUtil.requestPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    1);
            return;
        } else if (!requestingPermission) {
            awaitingPermission = true;
            updateViewState();
            return;
        }

        gallery.setVisibility(View.GONE);
    }

    /**
     * The index wraps: with 3 items, position 2 gives nextPos 0 and position 0 gives 1; with one
     * item or none the preview is hidden instead.
     */
    private void showNextTemplate() {
        int count = adapter.getCount();
        int nextPos = (position < count - 1) ? position + 1 : 0;

        if (count > 1) {
            templatePreview.setVisibility(View.VISIBLE);
            adapter.renderPreviewAt(nextPos, templatePreview);
            setActionBarTitle(adapter.getTitle(nextPos));
            sizeView.setText(adapter.getSizeLabel(nextPos));
        } else {
            templatePreview.setVisibility(View.GONE);
        }
    }

    private void queryTemplates() {
        // Paired with detectorReceiver, which calls setProgressVisible(false) when detection
        // completes.
        setProgressVisible(true);

        // Token 1 is the only token QueryHandler acts on; rows come most recently used first, and
        // ties are ordered by title.
        queryHandler.startQuery(1,
                null,
                MailContract.Template.contentUri,
                MailContract.Template.columns,
                null,
                null,
                "last_used_time DESC, title");
    }

    /**
     * The adapter count alone decides between the list and the empty view; templatePreview is null
     * in landscape, hence the null checks.
     */
    private void updateViewState() {
        if (adapter.getCount() > 0) {
            setActionBarTitle(adapter.getTitle(position));
            emptyView.setVisibility(View.GONE);
            gallery.setVisibility(View.VISIBLE);
            if (null != templatePreview) {
                templatePreview.setVisibility(View.VISIBLE);
            }
        } else {
            setActionBarTitle(getAppTitle());
            sizeView.setText("");
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getStorageErrorMessage());
            gallery.setVisibility(View.GONE);
            if (null != templatePreview) {
                templatePreview.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean showTitleWhenEmpty() {
        return true;
    }

    @Override
    protected CharSequence getAppTitle() {
        return getString(R.string.template);
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this)
                .inflate(R.layout.template_activity_layout, null);
    }

    @Override
    protected void setupTitle() {
        super.setupTitle();

        // The size label is placed as the action bar's custom view, right-aligned, and the
        // selection listener rewrites it on every selection.
        sizeView = (TextView) getLayoutInflater()
                .inflate(R.layout.template_size_info, null);
        final ActionBar actionBar = getActionBar();
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        actionBar.setCustomView(sizeView, layoutParams);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    public boolean shouldPreventBack() {
        // True when the activity was started to return a template path to its caller (action_type
        // 2).
        return 2 == getIntent()
                .getIntExtra("action_type", 1);
    }

    @Override
    protected void onHomePressed() {
        finish();
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void setupListeners() {
        findViewById(R.id.thumbnails).setBackgroundColor(
                ResourceManager.getColor("template_gallery_background_color"));
    }

    @Override
    public boolean finishIfNotBusy() {
        // Finishes without checking any state and always reports true.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.norvemex.mb.mail.preinstall.TEMPLATE_DETECTOR_FINISHED");
        // On the newer platform level the receiver is registered as not exported, so broadcasts
        // from other apps do not reach it.
        if (MessageUtil.isAndroid14OrLater()) {
            registerReceiver(detectorReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(detectorReceiver, filter, null, null);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog ids 1, 2 and 3 (edit, info, delete) are opened by menu items 2, 3 and 4.
        switch (id) {
        case 1:
            dialog = createEditDialog();
            break;
        case 2:
            dialog = createInfoDialog();
            break;
        case 3:
            dialog = createDeleteDialog();
            break;
        }

        // Each dialog records the current item id while shown; on dismiss the id resets to -1, and
        // the edit dialog is also removed so it is built fresh next time.
        if (null != dialog) {
            selectedItemId = adapter.getItemId(position);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    selectedItemId = -1;
                    if (1 == id) {
                        removeDialog(1);
                    }
                }
            });
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Menu id 1 selects; ids 2 to 4 open dialogs 1 to 3 in onOptionsItemSelected.
        menu.add(0, 1, 1, R.string.template_select)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 2, R.string.template_edit_title)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 3, 3, R.string.template_property)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 4, 4, R.string.template_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(detectorReceiver);

        // Detaching the listeners stops adapter callbacks from reaching this destroyed instance.
        adapter.setPositionListener(null);
        adapter.setContentListener(null);
        // The cursor is replaced with null only when finishing, so on a configuration change it
        // stays available to the retained object passed to the next instance.
        if (isFinishing()) {
            adapter.changeCursor(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            // Selecting works only once the current item is rendered; otherwise it falls through
            // to the base class.
            if (templateReady) {
                useTemplate();
                return true;
            }
            break;
        case 2:
            String title = adapter.getTitle(position);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            // The current title travels in the bundle that onPrepareDialog reads to fill the
            // editor.
            showDialog(1, bundle);
            break;
        case 3:
            showDialog(2);
            break;
        case 4:
            showDialog(3);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so storage events are handled only while the
        // activity is resumed.
        unregisterReceiver(mediaReceiver);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The item id is refreshed on every showing, not only on creation, so the selection
        // listener compares against the item actually displayed.
        selectedItemId = adapter.getItemId(position);
        switch (id) {
        case 1:
            EditText editor = (EditText) dialog.findViewById(1);
            if (null != editor) {
                editor.setText(args.getString("title"));
                // The cursor is placed at the end of the restored title.
                editor.setSelection(editor.getText().length());
            }
            break;
        case 2:
            String title = adapter.getTitle(position);
            String size = adapter.getSizeLabel(position);
            CharSequence date = adapter.getDateLabel(position);
            // The property text joins name, size and date labels of the current position, each
            // after its own caption string.
            String message = getString(R.string.template_property_name) + title
                    + getString(R.string.template_property_size) + size
                    + getString(R.string.template_property_date) + date;

            AlertDialog alert = (AlertDialog) dialog;
            alert.setMessage(message);
            break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is shown only when a cursor is loaded and holds at least one row.
        if (null != adapter.getCursor() && adapter.getCount() != 0) {
            return super.onPrepareOptionsMenu(menu);
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Cleared for any request code, so recreation after this point does not treat a request as
        // pending.
        requestingPermission = false;
        if (1 == requestCode) {
            // Granted starts the query; denied sets awaitingPermission so onResume can retry once
            // the permission is later held.
            if (PermissionUtil.isAllGranted(grantResults)) {
                queryTemplates();
            } else {
                awaitingPermission = true;
                updateViewState();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Runs after onCreate, so initViews has already built the adapter with the default
        // position 0 before these values are applied.
        position = savedState.getInt("current_position", 0);
        currentPath = savedState.getString("current_path", "");
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_NOFS);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        if (MessageUtil.isAndroid14OrLater()) {
            registerReceiver(mediaReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mediaReceiver, filter, null, null);
        }

        // isStop is true when write permission is missing or currentPath names a file that no
        // longer exists; an empty path alone never sets it.
        boolean isStop = !PermissionUtil.hasPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        isStop = isStop || ((TextUtils.isEmpty(currentPath)
                || new File(currentPath).exists()) ? false : true);
        if (isStop) {
            removeDialog(3);
            removeDialog(1);
            removeDialog(2);
        }

        // The flag is cleared after the query starts, so the retry happens once.
        if (awaitingPermission && PermissionUtil.hasPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            queryTemplates();
            awaitingPermission = false;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns the adapter's item at position; initViews in the next instance reuses it only if
        // it is a Cursor.
        return adapter.getItem(position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // is_requesting_permission is read back in initViews, the other two keys in
        // onRestoreInstanceState.
        outState.putBoolean("is_requesting_permission", requestingPermission);
        outState.putInt("current_position", position);
        outState.putString("current_path", currentPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * AsyncQueryHandler runs the query off the UI thread and delivers onQueryComplete on the
     * thread that created the handler.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            if (1 == token) {
                // The gallery is shown only if the cursor has rows. With write permission, the
                // template detector service is also started. The menu is then refreshed so
                // onPrepareOptionsMenu sees the new cursor.
                adapter.changeCursor(cursor);

                if (null != cursor && cursor.getCount() > 0) {
                    gallery.setVisibility(View.VISIBLE);
                }

                if (PermissionUtil.hasPermission(TemplateActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(TemplateActivity.this,
                            PreinstallService.class);
                    intent.setAction("jp.norvemex.mb.mail.preinstall.TEMPLATE_DETECTOR");
                    ServiceStarter.startService2(TemplateActivity.this, intent);
                }

                invalidateOptionsMenu();
            }
        }
    }

    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any of the six storage removal or unmount actions ends the activity after a toast,
            // since templates cannot be used without storage.
            if (Intent.ACTION_MEDIA_REMOVED.equals(action)
                    || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
                    || Intent.ACTION_MEDIA_NOFS.equals(action)
                    || Intent.ACTION_MEDIA_SHARED.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTABLE.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                Toast.makeText(TemplateActivity.this,
                        R.string.sdcard_not_found_for_template,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    private AdapterView.OnItemSelectedListener itemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // Updates the selection state first: position, readiness and file path.
            TemplateActivity.this.position = position;
            templateReady = adapter.isRendered(position);
            currentPath = adapter.getFilePath(TemplateActivity.this.position);

            // A dialog tied to a different item is stale, so all three managed dialogs are
            // removed.
            if (-1 != selectedItemId
                    && selectedItemId != adapter.getItemId(TemplateActivity.this.position)) {
                removeDialog(3);
                removeDialog(1);
                removeDialog(2);
            }

            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                adapter.renderPreviewAt(position, templatePreview);
            }
            setActionBarTitle(adapter.getTitle(position));
            sizeView.setText(adapter.getSizeLabel(position));
            sizeView.setTextColor(ResourceManager.getColor("template_size_text_color"));
            // Marks the selected row as viewed (flag_view 1) in the template table.
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("flag_view", 1);
            Uri uri = adapter.getUri(position);
            ContentHelper.update(TemplateActivity.this, getContentResolver(), uri, contentValues,
                null, null);
            // Clears the loading flag set by GalleryFlingListener now that the gallery has
            // settled.
            adapter.setLoading(false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // With nothing selected the select action stays disabled; any item-bound dialog is
            // removed and the title and size fall back to their empty-state values.
            templateReady = false;

            if (-1 != selectedItemId) {
                removeDialog(3);
                removeDialog(1);
                removeDialog(2);
            }

            setActionBarTitle(getAppTitle());
            sizeView.setText("");
        }
    };
}
