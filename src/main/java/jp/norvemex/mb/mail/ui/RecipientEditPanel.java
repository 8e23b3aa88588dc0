/*
 * Shows mail recipients as tappable chips, laid out in wrapping rows, with a text editor as the
 * last child; most methods treat every child before the editor as a chip whose tag is its
 * ContactCache. onMeasure computes each child's rectangle into childBounds and onLayout applies
 * it. Tapping a chip opens a ListPopupWindow menu to change the recipient type or delete it; the
 * chip's listener, its adapter and a shared RecipientPopupController pass a numeric state (0–3),
 * the popup and a focus-restore view between them across two delayed handler steps.
 * setRecipientsManager and setRecipientEditor must be called before chips are added, clicked or
 * deleted, since those paths use both fields without null checks.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.norvemex.mb.mail.R;
import app.mail.compose.ContactCache;
import app.resources2.ResourceManager;
import app.device.SecretManager;
import theme.ThemeDrawables;

public class RecipientEditPanel extends ViewGroup implements View.OnClickListener, View.OnFocusChangeListener {

	public RecipientEditPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public RecipientEditPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecipientEditPanel(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Only read here: while this dialog is showing, backspace deletion of chips is skipped.
	 */
	private AlertDialog recipientDialog;

	private EditRecipientsEditor recipientEditor;

	/**
	 * Receives every add, delete, type change and focus event; must be set before addRecipient,
	 * onFocusChange or any chip click, which dereference it directly.
	 */
	private RecipientPopupController recipientsManager;

	private Context context;

	private int recipientsType;

	private int messageType;

	/**
	 * Gates onFocusChange entirely, including forwarding to focusChangeListener; init sets it
	 * true.
	 */
	private boolean focusChangeEnabled;

	/**
	 * Filled by onMeasure and read by onLayout, keyed by child view.
	 */
	private HashMap<View, ChildBounds> childBounds;

	private View.OnFocusChangeListener focusChangeListener;

	/**
	 * Recipient whose chip popup is currently open; set when the popup is shown and cleared 200 ms
	 * after it is dismissed or when updateRecipients reopens it. It blocks reopening the same chip
	 * and arms the avatar delete button.
	 */
	private ContactCache anchoredRecipient;

	private boolean darkTheme;

	// Deleting in an empty editor (text is only " ") removes the last recipient chip.
	private EditRecipientsEditor.DeleteRecipientCallback deleteRecipientCallback = new EditRecipientsEditor.DeleteRecipientCallback() {

		// The editor holds a single space as its empty placeholder, so text equal to " " means
		// nothing was typed; at least two children are required (one chip plus the editor), and
		// the placeholder is put back so the next delete removes the next chip.
		@Override
		public void onRecipientDeleted() {
			if ((recipientEditor != null) && recipientEditor.hasFocus()
					&& ((recipientDialog == null) || (!recipientDialog.isShowing()))) {

				if (" ".equals(recipientEditor.getText().toString())) {
					if (getChildCount() >= 2) {
						removeLastRecipient();
						recipientEditor.setText(" ");
					}
				}
			}
		}
	};

	/**
	 * One instance per chip, created in addRecipient, owning that chip's popup and adapter; the
	 * popup width is 320 dp converted to pixels, e.g. density 2.0 gives 640 px.
	 */
	private class RecipientChipListener implements View.OnClickListener {

		private PopupMenuAdapter adapter;
		private ListPopupWindow popupWindow;
		private ContactCache recipient;
		private boolean darkTheme;

		public RecipientChipListener(ContactCache recipient) {
			this.recipient = recipient;
			darkTheme = ThemeDrawables.isDarkTheme(context);
			popupWindow = new ListPopupWindow(context);
			adapter = new PopupMenuAdapter(recipient);
			popupWindow.setAdapter(adapter);
			popupWindow.setOnItemClickListener(new ChipItemClickListener());
			popupWindow.setContentWidth((int)(context.getResources()
											 .getDisplayMetrics().density * 320));
			popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
		}

		/**
		 * Acts only while this chip's own popup is anchored; otherwise the tap is ignored.
		 */
		private View.OnClickListener deleteClickListener = new View.OnClickListener() {
			public void onClick(View avatar) {
				if (anchoredRecipient != null && anchoredRecipient == recipient) {
					recipientsManager.deleteRecipient(recipient);
					return;
				}
			}
		};

	    /**
	     * Ignores the tap if the controller already has a popup showing or this chip is already
	     * anchored; otherwise hides the keyboard, hands the popup to the controller, advances the
	     * state, records where focus should return, focuses the chip, and shows the popup after
	     * 160 ms.
	     */
	    public void onClick(final View anchor) {

			if ( !recipientsManager.isPopupShowing()){
				recipientsManager.onFocusGained(recipientsType);
			}else{
				return;
			}

			if((anchoredRecipient != null) && (anchoredRecipient == recipient)){
				return;
			}

			hideKeyboard();

			popupWindow.setAnchorView(anchor);
			recipientsManager.setPopup(popupWindow, adapter);

			// State 2 is what dismissal (and updateRecipients) leave behind, so opening a chip
			// right after another closes moves to 3 instead of 1; the pending 200 ms dismiss step
			// then sees a state other than 2 and skips restoring focus.
			if(2 == recipientsManager.getState()) {
				recipientsManager.setState(3);

			} else {
				recipientsManager.setState(1);
			}

			// Only the first focus view is kept, so chained popups still return focus to the field
			// focused before the first one opened.
			if( null == recipientsManager.getFocusRestoreView()) {
				recipientsManager.setFocusRestoreView(getCurrentFocusView());
			}
			recipientsManager.setSuppressFocus(false);
			anchor.setFocusableInTouchMode(true);
			anchor.requestFocus();
			final View view = anchor;
			new Handler().postDelayed (new Runnable() {
				public void run() {
					anchoredRecipient = recipient;
					popupWindow.show();

					// While the popup is shown, the avatar acts as a delete button.
					final ImageView img = (ImageView) view.findViewById(R.id.avatar_image);
					String resId = "btn_sendmail_delete";
					Drawable da = ThemeDrawables.getDrawable(darkTheme, resId);
					img.setImageDrawable(da);
					img.setClickable(true);
					img.setOnClickListener(deleteClickListener);

					// On dismiss the avatar is restored (the default image when the address is
					// secret-blocked), the controller's popup is cleared and the state set to 2
					// before the delayed cleanup runs.
					popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						public void onDismiss() {
							final ImageView img = (ImageView) view.findViewById(R.id.avatar_image);
							String resId;
							Drawable da;
							boolean secretMode = (SecretManager.isSecretBlocked()) &&
								(SecretManager.isSecretAddress(recipient.getDisplayName()));
							if (secretMode) {
								resId = "ic_recipient_no_avatar";
								da = ThemeDrawables.getDrawable(darkTheme, resId);
							}
							else {
								resId = "ic_recipient_no_avatar";
								Drawable defDraw = ThemeDrawables.getDrawable(darkTheme, resId);
								da = recipient.getAvatar(defDraw);
							}
							img.setImageDrawable(da);
							recipientsManager.setPopup(null, null);
							recipientsManager.setState(2);
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {

									// Focus is restored and the state reset to 0 only if no other
									// chip opened in the 200 ms window.
									if(2 == recipientsManager.getState()) {
										View restoreView = recipientsManager.getFocusRestoreView();
										if( null != restoreView) {
											restoreView.requestFocus();
											recipientsManager.onFocusRestored(restoreView);
										}

											recipientsManager.setSuppressFocus(true);
											recipientsManager.setState(0);
											recipientsManager.setFocusRestoreView(null);
									}
									// These run whether or not focus was restored, so the chip
									// stops being focusable and its avatar stops deleting.
									anchor.setFocusable(false);
									img.setClickable(false);
									anchoredRecipient = null;
									if (2 == messageType) {
										recipientsManager.onPopupClosed();
									}
								}
							}, 200);

						}
					});
				}
			}, 160);
	    }

		/**
		 * Row 0 is the title and only dismisses. Row 1 deletes unless messageType is 1; then it
		 * flips type 0 to 1 and any other type to 0, e.g. recipientsType 2 calls
		 * applyRecipientType(2, 0, name). Row 2 moves to type 2, or from 2 to 1. Row 3 deletes.
		 * The popup is dismissed after every row.
		 */
		private class ChipItemClickListener implements AdapterView.OnItemClickListener {

			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view,
					int position,
					long id) {

				String value = recipient.getDisplayName();
				if (1 == position) {
					if (1 != messageType) {
						recipientsManager.deleteRecipient(recipient);
					}
					else {
						if (0 != recipientsType) {
							recipientsManager.applyRecipientType(recipientsType, 0, value);
						}
						else {
							recipientsManager.applyRecipientType(recipientsType, 1, value);
						}
					}
				}
				else if (2 == position) {
					if (2 != recipientsType) {
						recipientsManager.applyRecipientType(recipientsType, 2, value);
					}
					else {
						recipientsManager.applyRecipientType(recipientsType, 1, value);
					}
				}
				else if (3 == position) {
					recipientsManager.deleteRecipient(recipient);
				}
				popupWindow.dismiss();
			}
		}

		/**
		 * Has 4 rows when messageType is 1 and 2 rows otherwise, so rows 2 and 3 appear only in
		 * that case; getItem and getItemId return the position.
		 */
		private class PopupMenuAdapter extends BaseAdapter {

			private ContactCache recipient;

			public PopupMenuAdapter(ContactCache recipient) {
				this.recipient = recipient;
			}

			@Override
			public int getCount() {
				int count = 2;
				if (1 == messageType) {
					count = 4;
				}
				return count;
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
			 * Builds a new view on every call without reusing convertView; positions outside 0–3
			 * return null.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (0 == position) {
					view = View.inflate(context, R.layout.recipient_popup_view_item_title, null);
					TextView textView = null;
					Integer textColor;
					boolean secretMode = SecretManager.isSecretBlocked() && SecretManager.isSecretAddress(recipient.getDisplayName());

					textView = (TextView)view.findViewById(R.id.name);
					// The name field shows the address only when the recipient is not
					// secret-blocked and the address differs from the display name; otherwise it
					// is hidden.
					if (secretMode || TextUtils.equals(recipient.getAddress(), recipient.getDisplayName())) {
						textView.setVisibility(View.GONE);
					} else {
						textView.setVisibility(View.VISIBLE);
						textView.setText(recipient.getAddress());
					}

					textView = (TextView)view.findViewById(R.id.address);
					textView.setText(recipient.getDisplayName());

					ImageView imageView = (ImageView)view.findViewById(R.id.avatar_image);
					String defaultAvatarId = "ic_recipient_no_avatar";
					Drawable da = ThemeDrawables.getDrawable(darkTheme, defaultAvatarId);
					imageView.setImageDrawable(secretMode ? da : recipient.getAvatar(da));
					view.setClickable(false);

					// Theme colors are optional: a null lookup keeps the layout's own text and
					// background colors.
					textColor = ResourceManager.getColor("compose_message_search_address_text_color");
					if(textColor != null) {
						((TextView)view.findViewById(R.id.name)).setTextColor(textColor.intValue());
						((TextView)view.findViewById(R.id.address)).setTextColor(textColor.intValue());
					}
					Integer bcolor = ResourceManager.getColor("compose_message_search_address_background_color");
					if(bcolor != null) {
						view.setBackgroundColor(bcolor.intValue());
					}

				} else if (1 == position || 3 == position) {
					view = View.inflate(context, R.layout.recipient_popup_view_item_menu, null);
					Integer textColor;
					TextView textView = (TextView) view.findViewById(R.id.change_recipient_type);

					// Row 3 is always delete; row 1 reads delete for messageType 2, else offers
					// the type it would switch to (Cc from type 0, To otherwise).
					if ((2 == messageType) || (3 == position)) {
						textView.setText(R.string.delete_recipient);
					} else {
						if (RecipientEditPanel.this.recipientsType == 0) {
							textView.setText(R.string.change_type_Cc);
						} else {
							textView.setText(R.string.change_type_To);
						}
					}
					textColor = ResourceManager.getColor("compose_message_search_address_text_color");
					if(textColor != null) {
						textView.setTextColor(textColor.intValue());
					}
					Integer bcolor = ResourceManager.getColor("compose_message_search_address_background_color");
					if(bcolor != null) {
						view.setBackgroundColor(bcolor.intValue());
					}

				} else if (2 == position) {
					view = View.inflate(context, R.layout.recipient_popup_view_item_menu, null);
					Integer textColor;
					TextView textView = (TextView) view.findViewById(R.id.change_recipient_type);
					// Label mirrors the row 2 action: from type 2 it offers Cc, otherwise Bcc.
					if (2 == RecipientEditPanel.this.recipientsType) {
						textView.setText(R.string.change_type_Cc);
					} else {
						textView.setText(R.string.change_type_Bcc);
					}

					textColor = ResourceManager.getColor("compose_message_search_address_text_color");
					if(textColor != null) {
						textView.setTextColor(textColor.intValue());
					}
					Integer bcolor = ResourceManager.getColor("compose_message_search_address_background_color");
					if(bcolor != null) {
						view.setBackgroundColor(bcolor.intValue());
					}

				} else {
					return null;
				}
				return view;
			}

		}
	}

	/**
	 * Pixel rectangle of a child relative to this panel, as passed to View.layout.
	 */
	private class ChildBounds {
		public int left;
		public int top;
		public int right;
		public int bottom;
	}

	/**
	 * Shared by all three constructors; tapping the panel itself goes to onClick, which focuses
	 * the editor.
	 */
	private void init(Context context) {
		this.context = context;

		childBounds = new HashMap<View, ChildBounds>();

		darkTheme = ThemeDrawables.isDarkTheme(context);
		setFocusChangeEnabled(true);

		setOnClickListener(this);
		anchoredRecipient = null;
	}

	public int getMessageType() {
		return messageType;
	}

	public int getRecipientsType() {
		return recipientsType;
	}

	// Adds a recipient chip at the given index, or before the editor (the last child).
	public void addRecipient(ContactCache recipient, int index) {
		if (getChildCount() > 0) {
			LinearLayout view = (LinearLayout) View.inflate(context, R.layout.recipient_item_layout, null);
			view.setBackgroundDrawable(ThemeDrawables.getDrawable(darkTheme, "recipient_background"));
			boolean secretMode = SecretManager.isSecretBlocked() && SecretManager.isSecretAddress(recipient.getDisplayName());

			TextView textView = (TextView) view.findViewById(R.id.display_name);
			textView.setText(secretMode ? recipient.getDisplayName() : recipient.getAddress());
			Integer textColor = ResourceManager.getColor("compose_message_address_text_color");
			if (textColor != null) {
				textView.setTextColor(textColor.intValue());
			}

			ImageView imageView = (ImageView) view.findViewById(R.id.avatar_image);
			Drawable da = ThemeDrawables.getDrawable(darkTheme, "ic_recipient_no_avatar");
			imageView.setImageDrawable(!secretMode ? recipient.getAvatar(da) : da);

			view.setTag(recipient);
			view.setOnClickListener(new RecipientChipListener(recipient));
			recipientsManager.onRecipientAdded(recipient, secretMode);

			if (index >= 0 && index < getChildCount()) {
				addView(view, index);
			} else {
				addView(view, getChildCount() - 1);
			}
		}
	}

	/**
	 * Restores the single-space placeholder that the delete callback tests for.
	 */
	public void resetEditorText() {
		TextView editor = recipientEditor;
		if (editor != null) {
			editor.setText(" ");
		}
	}

	@Override
	public void onClick(View v) {
		recipientEditor.requestFocus();
	}

	/**
	 * The last chip sits just before the editor at count-2; callers ensure at least two children.
	 * Deletion goes through the controller rather than removing the view here.
	 */
	private void removeLastRecipient() {

		ContactCache recipient = (ContactCache)getChildAt(getChildCount() - 2).getTag();

		if (recipient != null) {
			recipientsManager.deleteRecipient(recipient);
		}
	}

	// Lays the children out in rows; the last child (the editor) wraps when less than 80px remain.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures each child first so getMeasuredWidth/Height are current before positions are
		// computed.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentH = 0;
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int l, t, r, b;
		l = t = 5;
		r = b = parentH;


		int viewS = 0;
		int updateIndex = 0;
		int count = getChildCount();

		for (int i = 0; i < count; i++) {

			final View childView = getChildAt(i);

			if (childView.getVisibility() != GONE) {
				final ChildBounds rect = new ChildBounds();
				final int consumption = 10;

				// l is the widths of the children since the current row start plus a 10 px gap
				// after each, computed by sumChildWidths.
				l = 0 + sumChildWidths(i - updateIndex, i);
				if (i != (count - 1)) {
					r = l + childView.getMeasuredWidth();
				} else {
					r = 0 + widthSize;
				}

				// A non-last child that reaches the right edge always starts a new row; the editor
				// does so only if under 80 px remain. Example: width 500, chips 200 and 220 wide:
				// the editor's l is 440, only 60 px remain, so it moves down to l 0 with its
				// measured width. With a 200 px second chip, l is 420 and 80 px remain, so it
				// stays and stretches to 500.
				if ((r >= 0 + widthSize) && (i > 0)) {
					if ((i != count -1) || ((widthSize - l) < 80)) {

						l = 0;
						r = 0 + childView.getMeasuredWidth();
						// The row step uses the wrapping child's own height plus 10, not the
						// tallest child in the row above.
						t += getChildAt(i).getMeasuredHeight() + consumption;
						b = t + childView.getMeasuredHeight();
						updateIndex = i;
					}
				}

				b = t + childView.getMeasuredHeight();

				rect.left = l;
				rect.top = t;
				rect.right = r;
				rect.bottom = b;

				childBounds.put(childView, rect);

			}
		}
		// Height is the last visible child's bottom plus 5; with no visible children b is still 0,
		// giving 5.
		setMeasuredDimension(widthSize, b + 5);
	}

	/**
	 * Recursively sums the widths of the calcNum children just before index updateIndex, adding 10
	 * per child, e.g. (2, 3) gives width(2) + 10 + width(1) + 10; zero or negative calcNum gives
	 * 0.
	 */
	private int sumChildWidths(int calcNum, int updateIndex) {
		if (calcNum > 0) {
			final int consume = 10;
			return getChildAt(updateIndex - 1).getMeasuredWidth() +
				   consume +
				   sumChildWidths(calcNum - 1, updateIndex - 1);
		} else {
			return 0;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View childView = getChildAt(i);
			final ChildBounds rect = childBounds.get(childView);

			if (rect != null) {
				childView.layout(rect.left, rect.top, rect.right, rect.bottom);
			}
		}
	}

	public boolean hasRecipients() {
		// True when anything besides the editor is present.
		return getChildCount() > 1;
	}

	/**
	 * Acts only when the list size equals the chip count, matching addresses to chips by position.
	 * Each chip is re-tagged with the ContactCache entry for its address, and a chip whose label
	 * changes is removed and re-added at the same index. The avatar of the chip anchoring an open
	 * popup is left alone, since it shows the delete icon.
	 */
	public void updateRecipients(ArrayList<String> recipients) {
		int childViewCount = (getChildCount() - 1);

		if ((recipients != null) && !(recipients.isEmpty()) && (childViewCount == recipients.size())) {
			if (childViewCount > 0) {
				boolean isRefreshDisplayName = false;
				View anchorView = null;
				final String resIdNum = "ic_recipient_no_avatar";

				for (int i = 0; i < childViewCount; i++) {
					final ContactCache recipient = ContactCache.get(recipients.get(i), true);
					LinearLayout childView = (LinearLayout) getChildAt(i);

					boolean refreshDisplayName = false;
					boolean refreshAvatar = false;

					boolean secretMode = (SecretManager.isSecretBlocked()) &&
										 (SecretManager.isSecretAddress(recipient.getDisplayName()));

					TextView tv = (TextView) childView.findViewById(R.id.display_name);

					String name = secretMode ? recipient.getDisplayName() : recipient.getAddress();

					if (!(name.equals(tv.getText()))) {
						tv.setText(name);
						refreshDisplayName = true;
						isRefreshDisplayName = true;
					}

					if (recipientsManager.isPopupShowing() && (recipientsManager.getPopupWindow().getAnchorView() == childView)) {
						refreshAvatar = true;
					}

					if (!refreshAvatar) {
						ImageView img = (ImageView) childView.findViewById(R.id.avatar_image);
						Drawable da;
						if (secretMode) {
							String resIdS = "ic_recipient_no_avatar";
							da = ThemeDrawables.getDrawable(darkTheme, resIdS);
						}
						else {
							Drawable defDraw = ThemeDrawables.getDrawable(darkTheme, resIdNum);
							da = recipient.getAvatar(defDraw);
						}
						img.setImageDrawable(da);
					}

					childView.setTag(recipient);

					if (refreshDisplayName) {
						removeView(childView);
						addView(childView, i);
					}

					// isRefreshDisplayName accumulates over the pass, so the anchored chip is
					// chosen once any label at or before it has changed.
					if (isRefreshDisplayName && refreshAvatar) {
						anchorView = childView;
					}
				}

				if (recipientsManager.isPopupShowing()) {
					if (anchorView != null) {
						// Reopen the popup on the re-added chip.
						ListPopupWindow popupWindow = recipientsManager.getPopupWindow();
						popupWindow.setAnchorView(anchorView);
						// The dismiss listener is cleared first so the normal dismiss path (avatar
						// reset, delayed focus cleanup) does not run; setting state 2 makes the
						// following click take the 2-to-3 path.
						popupWindow.setOnDismissListener(null);
						popupWindow.dismiss();
						recipientsManager.setPopup(null, null);
						anchoredRecipient = null;

						recipientsManager.setState(2);
						anchorView.performClick();
					} else {
						// With no reopen, the open menu's rows are rebuilt to show the new data.
						BaseAdapter adapter = recipientsManager.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

				}
			}
		}
	}


	public void setFocusChangeEnabled(boolean enable) {
		focusChangeEnabled = enable;
	}

	public void setMessageType(int msgType) {
		messageType = msgType;
	}

	/**
	 * Called from onFocusChange after the controller has been told.
	 */
	public void setOnRecipientsFocusChangeListener(OnFocusChangeListener listener) {
		focusChangeListener = listener;
	}

	/**
	 * Enter in the editor commits its text, and deleting in an empty editor removes the last chip;
	 * the editor itself is not added as a child here.
	 */
	public void setRecipientEditor(EditRecipientsEditor editor) {
		recipientEditor = editor;
		recipientEditor.setOnKeyListener(enterKeyListener);
		recipientEditor.setDeleteRecipientCallBack(deleteRecipientCallback);
	}

	public void setRecipientsManager(RecipientPopupController manager) {
		recipientsManager = manager;
	}

	public void setRecipientsType(int type) {
		recipientsType = type;
	}

	/**
	 * With forceAddress true the chip shows getDisplayName(), otherwise getAddress(); every chip
	 * whose tag equals the contact is updated.
	 */
	public void refreshDisplayName(ContactCache contact, boolean forceAddress) {
		int childNum = getChildCount() - 1;
		for (int i = 0; i < childNum; i++) {
			final LinearLayout childView = (LinearLayout) getChildAt(i);
			final ContactCache tag = (ContactCache) childView.getTag();
			final TextView tv = (TextView) childView.findViewById(R.id.display_name);

			if (tag != null && tag.equals(contact)) {
				String text = forceAddress ? contact.getDisplayName() : contact.getAddress();
				if (!(text.equals(tv.getText()))) {
					tv.setText(text);
				}
			}
		}
	}

	/**
	 * Removes every child except the last, which is kept as the editor.
	 */
	public void clearRecipients(){
		int childNum = getChildCount();
		if(childNum > 1)
			removeViews(0, childNum -1);
	}

	/**
	 * Removes only the first chip whose tag equals the contact, directly and without notifying the
	 * controller.
	 */
	public void removeRecipient(ContactCache contact) {
		int childNum = getChildCount() - 1;
		for (int i = 0; i < childNum; i++) {
			final LinearLayout childView = (LinearLayout) getChildAt(i);
			final ContactCache tag = (ContactCache) childView.getTag();

			if (tag.equals(contact)) {
				removeView(childView);
				break;
			}
		}
	}

	/**
	 * Consumes only the key-down of Enter, committing the editor text; the key-up and other keys
	 * pass through.
	 */
	private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				recipientEditor.commitText();
				return true;
			}
			return false;
		}
	};

	/**
	 * Without an Activity context no window token is available, so the keyboard is left as it is.
	 */
	private void hideKeyboard() {
		if (context instanceof Activity){
			InputMethodManager imm = (InputMethodManager) context.getSystemService(	Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * Returns null for a non-Activity context, which leaves the controller without a view to
	 * restore focus to.
	 */
	private View getCurrentFocusView() {
		if(context instanceof Activity) {
			return ((Activity) context).getCurrentFocus();
		}
		else {
			return null;
		}
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		if (focusChangeEnabled) {
			if (!hasFocus) {
				recipientsManager.onFocusLost();
			} else {
				recipientsManager.onFocusGained(recipientsType);
			}

			if (focusChangeListener != null) {
				focusChangeListener.onFocusChange(v, hasFocus);
			}
		}
	}

}
