/*
 * A file picker that browses external storage, starting at its root, and returns the chosen file's
 * URI together with a MIME type taken from the file's extension. Write-storage permission is
 * requested only on a fresh start, when it is not already held and no request is pending. The
 * pending flag survives recreation, so onResume only sets the title while a request is
 * outstanding. Otherwise onResume either reloads the current directory into a new adapter or
 * clears the list and shows dialog 1. Navigating replaces currentDir, refills the shared items
 * list and notifies the adapter. Below the storage root, the first row is an icon-only "up" entry.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import mail.util.PermissionUtil;
import mail.util.StorageUtil;

public class SelectFileActivity extends CustomTitleListActivity {
	/**
	 * True from the moment the permission request is sent until onRequestPermissionsResult runs.
	 * It is saved in onSaveInstanceState, so a recreated activity neither requests again nor loads
	 * the list in the meantime.
	 */
	private boolean requestingPermission;

	/**
	 * Keys are lowercase extensions without the dot. Any extension not listed here is reported as
	 * application/octet-stream by getMimeType.
	 */
	static private final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("txt", "text/plain");

		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("html", "text/html");
		
		MIME_TYPES.put("vcf", "text/x-vcard");
		MIME_TYPES.put("vcs", "text/x-vcalendar");
		MIME_TYPES.put("vmg", "text/x-vmessage");

		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("jpe", "image/jpeg");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("png", "image/png");

		MIME_TYPES.put("mid", "audio/midi");
		MIME_TYPES.put("midi", "audio/midi");
		MIME_TYPES.put("amr", "audio/amr");

		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("mp4", "video/mp4");
		
		MIME_TYPES.put("pdf", "application/pdf");
		
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/msword");
		
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.ms-excel");
		
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pptx", "application/vnd.ms-powerpoint");
		
		MIME_TYPES.put("hmt", "application/x-htmlmail-template");
	}

	/**
	 * Path of the storage root captured in onCreate. isNotRootDir compares paths as plain strings,
	 * so this is where upward navigation stops.
	 */
	private String storageRoot;
	private File currentDir;
	/**
	 * Rows shown by the SimpleAdapter, keyed by icon, name, len and date. loadItems clears and
	 * refills this same list, so notifyDataSetChanged works on the adapter already bound to it.
	 */
	ArrayList<HashMap<String, Object>> items;
	SimpleAdapter adapter;

	private Comparator<? super File> fileComparator = new FileComparator();

	@Override
	protected void setupListView() {
	}

	@Override
	protected void onHomeSelected() {
		finish();
	}

	/**
	 * Puts directories before files and orders two entries of the same kind with File.compareTo,
	 * which compares paths. For example, a directory "z" sorts ahead of a file "a" because the
	 * directory branch returns -1.
	 */
	class FileComparator implements Comparator<File> {
		@Override
		public int compare(File fileA, File fileB) {
			if ((fileA.isFile() && fileB.isFile()) || (fileA.isDirectory() && fileB.isDirectory())) {
				return fileA.compareTo(fileB);
			} else {
				if (fileA.isDirectory()) {
					return -1;
				} else {
					return +1;
				}
			}
		}
	}

	@Override
	protected void applyDividerColor() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restoring the pending-request flag keeps the check below from sending a second request
		// after recreation.
		this.requestingPermission = savedInstanceState != null && savedInstanceState.getBoolean(KEY_IS_REQUESTING_PERMISSION, false);
		
		// Every new instance starts at the external storage root, whatever directory a previous
		// instance showed.
		currentDir = Environment.getExternalStorageDirectory();
		storageRoot = currentDir.getPath();

		if (items == null) {
			items = new ArrayList<HashMap<String, Object>>();
		}

		if(savedInstanceState == null
				&& !this.requestingPermission
				&& !PermissionUtil.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			this.requestingPermission = true;
			// Request code 1 is the case that onRequestPermissionsResult consumes without passing
			// it to the base class.
			PermissionUtil.requestPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Dialog 1 covers both missing storage and missing permission, and onPrepareDialog picks
		// the title and message each time it is shown. The dialog cannot be cancelled, and OK
		// finishes the activity.
		if (id == 1) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_no_sdcard);
			builder.setMessage(R.string.msg_no_sdcard);
			builder.setCancelable(false);
			builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info"));

			builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			return builder.create();
		}

		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// SimpleAdapter reports a row's position as its id, so id 0 is the first row. That row is
		// the "up" entry only below the root; at the root it is a real entry and falls through.
		if (id == 0 && isNotRootDir(currentDir)) {
			navigateUp();
			return;
		}

		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) l.getItemAtPosition(position);

		// The row stores only the name, so the File is rebuilt against the directory currently
		// shown.
		File file = new File(currentDir.getPath(), (String) map.get("name"));

		// A regular file ends the activity with a result; anything else is treated as a directory
		// to open.
		if (file.isFile()) {
			returnFileResult(file);
			return;
		}

		navigateTo(file);
	}

	private void navigateUp() {
		// navigateUp is reached only below the root, so getParent is not null here.
		File up = new File(currentDir.getParent());

		currentDir = up;

		updateTitle(currentDir.getPath());

		loadItems(currentDir);
		adapter.notifyDataSetChanged();
	}

	private void returnFileResult(File file) {
		// The result carries the file URI as its data and the MIME type in the "mime_type" extra.
		if (getMimeType(file) != null) {
			Intent retIntent = new Intent();

			retIntent.setData(Uri.fromFile(file));
			retIntent.putExtra("mime_type", getMimeType(file));

			setResult(RESULT_OK, retIntent);
		} else {
			setResult(RESULT_CANCELED);
		}

		finish();
	}

	private String getMimeType(File file) {
		String name = file.getName();

		// Example: "Report.PDF" gives suffix "pdf", which maps to application/pdf. "a.tar.gz"
		// gives "gz", which is unmapped, and a name with no dot or ending in a dot also falls
		// through to the default.
		if (!TextUtils.isEmpty(name)) {
			int index = name.lastIndexOf(".");

			if (index != -1) {
				String suffix = name.substring(index + 1).toLowerCase();

				if (MIME_TYPES.containsKey(suffix)) {
					return MIME_TYPES.get(suffix);
				}
			}
		}

		return "application/octet-stream";
	}

	private void navigateTo(File dir) {
		currentDir = dir;

		updateTitle(currentDir.getPath());

		loadItems(currentDir);
		adapter.notifyDataSetChanged();
	}

	private boolean isNotRootDir(File dir) {
		return !storageRoot.equals(dir.getPath());
	}

	/**
	 * The millisecond timestamp is run through Time in the current timezone, then formatted with
	 * the given DateFormat pattern.
	 */
	private String formatTime(long time, String format) {
		Time tempTime = new Time(Time.getCurrentTimezone());
		tempTime.set(time);
		return DateFormat.format(format, tempTime.toMillis(true)).toString();
	}

	/**
	 * When storage is unusable, this resets to the root and empties the list, rebuilding the
	 * adapter only if something was cleared. Otherwise it reloads the current directory if it
	 * still exists; if it does not, the list and title are left as they were. Each rebuild binds a
	 * new adapter.
	 */
	private void refreshList(boolean isSDCardNotMounted) {
		boolean needUpdateAdapter = false;
		if (isSDCardNotMounted) {
			setTitleText("Select file");
			currentDir = Environment.getExternalStorageDirectory();
			if (!items.isEmpty()) {
				items.clear();
				needUpdateAdapter = true;
			}
		} else {
			if (currentDir != null && currentDir.exists()) {
				loadItems(currentDir);
				updateTitle(currentDir.getPath());
				needUpdateAdapter = true;
			}
		}

		if (needUpdateAdapter) {
			// Create the file list adapter.
			adapter = new SimpleAdapter(this, items, R.layout.file_item,
					new String[] { "icon", "name", "len", "date" }, new int[] {
							R.id.file_icon, R.id.file_name, R.id.file_len, R.id.last_modified });
			// Null values become empty text; the "up" row, for example, has no name, size or date.
			// Text takes the themed color, and image views get the Drawable stored under "icon".
			// Returning true tells SimpleAdapter the view is fully bound.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					if (view instanceof TextView) {
						TextView textView = (TextView) view;
						textView.setText(data == null ? "" : data.toString());

						// update text color
						int textColor = ResourceManager.getColor("file_item_text_color", isSimpleMode()).intValue();
						textView.setTextColor(textColor);
					} else if (view instanceof ImageView) {
						ImageView imageView = (ImageView) view;
						imageView.setImageDrawable((Drawable) data);
					}
					return true;
				}
			});
			setListAdapter(adapter);
		}
	}

	private void updateTitle(CharSequence subTitle) {
		setTitleText(subTitle);
	}

	private void loadItems(File dir) {
		// listFiles returns null for an unreadable directory. The "up" row is still added before
		// that case returns.
		File[] files = dir.listFiles();

		items.clear();

		// The "up" row holds only an icon and lands at position 0, which onListItemClick treats as
		// navigate-up.
		if (isNotRootDir(dir)) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("icon", ResourceManager.getDrawable("ic_folder_up"));

			items.add(map);
		}

		if (files == null || files.length == 0) {
			return;
		}

		HashMap<String, Object> map = null;
		Arrays.sort(files, fileComparator);
		// The timestamp pattern follows the device's 24-hour setting and is read once per load,
		// not once per file.
		String fmt = DateFormat.is24HourFormat(getApplicationContext()) ?
				getResources().getString(R.string.time_format_24h) :
				getResources().getString(R.string.time_format_12h);

		for (File f : files) {
			map = new HashMap<String, Object>();
			map.put("name", f.getName());
			map.put("date", formatTime(f.lastModified(), fmt));

			String len = null;
			if (f.isDirectory()) {
				map.put("icon", ResourceManager.getDrawable("ic_folder_at_file_selector"));

				// A directory's size column shows its count of direct entries; a directory that
				// cannot be listed shows 0.
				final String[] list = f.list();
				len = getString(R.string.items, Integer.valueOf(list == null ? 0 : list.length));
			} else {
				map.put("icon", ResourceManager.getDrawable("ic_file_at_file_selector"));

				len = Formatter.formatFileSize(this, f.length());
			}
			map.put("len", len);

			items.add(map);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 1) {
			// Whether the permission is held decides which explanation dialog 1 shows.
			if (PermissionUtil.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				dialog.setTitle(R.string.title_no_sdcard);
				((AlertDialog) dialog).setMessage(getString(R.string.msg_no_sdcard));
			} else {
				dialog.setTitle(R.string.dialog_no_storage_permission_title);
				((AlertDialog) dialog).setMessage(PermissionUtil.getPermissionMessage(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionUtil.PermissionKey.SELECT_FILE));
			}
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The flag is cleared for any result. Code 1 needs no handling here because onResume
		// checks storage and permission again, then either loads the list or shows dialog 1.
		this.requestingPermission = false;
		switch (requestCode) {
			case 1:
				// nop
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While a request is outstanding, only the title is set: no list is loaded and no dialog
		// is shown.
		if (this.requestingPermission) {
			setTitleText(getString(R.string.select_file));
			return;
		}

		// Both storage availability and the permission are required. removeDialog discards a
		// dialog 1 left from an earlier failed check.
		if (StorageUtil.isStorageAvailable()
				&& PermissionUtil.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			refreshList(false);
			removeDialog(1);
		} else {
			refreshList(true);
			showDialog(1);
		}
	}

	private static final String KEY_IS_REQUESTING_PERMISSION = "is_requesting_permission";
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_IS_REQUESTING_PERMISSION, this.requestingPermission);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean shouldPreventBack() {
		return true;
	}

	@Override
	protected View createContentView() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.file_selector, null);
		contentView.setBackgroundDrawable(ResourceManager.getDrawable("list_background"));
		return contentView;
	}

	@Override
	protected void setupTitle() {
		super.setupTitle();
		// The home button finishes the activity through onHomeSelected without setting a result.
		ActionBar aBar = getActionBar();
		aBar.setDisplayHomeAsUpEnabled(true);
	}
}
