/*
 * A horizontally scrolling decoration toolbar for the rich-text composer: it sends button taps
 * either to a DecorationListener or to numbered dialogs shown by the compose activity, and it
 * builds the grid pickers shown inside those dialogs. After inflation, onFinishInflate binds the
 * buttons, styles them from two parallel resource arrays, and hides the scroll arrows when every
 * button fits on screen. The font size, font color and alignment buttons save the editor's
 * selection before their dialog opens. createDialog then builds the grid for a menu type and
 * stores the dialog. A tap in the grid restores the selection, calls the listener and closes that
 * stored dialog.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.html.RichTextEditor;
import mail.util.MessageUtil;

/**
 * Registers itself with the ScrollMenu so that onScrollChanged can enable or disable the arrows
 * whenever the scroll position moves.
 */
public class DecorationMenu extends LinearLayout implements ScrollMenu.OnScrollChangedListener {
	
	/**
	 * Edit actions the menu forwards to its implementer; setButtonStateListener gives the
	 * implementer the callback it uses to enable or disable undo and redo.
	 */
	public interface DecorationListener {
		
		// font
		void setFontSize(float size);
		void setFontColor(int color);
		void setBackgroundColor(int color);
		
		void setAlignment(Layout.Alignment align);
		
		// image
		void insertImage();
		
		// actions
		void close();
		void showPreview();
		
		// other effect
		void setBlinkStyle(boolean isBlink);
		/**
		 * Grid taps in this class pass isMarquee as direction != 0, so a zero direction always
		 * arrives with isMarquee false.
		 */
		void setMarqueeStyle(boolean isMarquee, int direction);
		void setHighlightColor(int color);
		void setButtonStateListener(ButtonStateListener listener);
		
		// undo/redo
		void undo();
		void redo();
		
		void cancel();
	}
	
	/**
	 * The implementation built in the constructor treats index 1 as undo and 2 as redo; any other
	 * index is ignored.
	 */
	public interface ButtonStateListener {
		void setButtonEnabled(int buttonIndex, boolean enabled);
	}
	
	private Context context;
	private ScrollMenu scrollMenu;
	
	private View closeButton;
	private View fontSizeButton;
	private View fontColorButton;
	private View backgroundColorButton;
	private View alignButton;
	private View hrButton;
	private View imageButton;
	private View templateButton;
	private View previewButton;
	private View undoButton;
	private View redoButton;
	private View cancelButton;
	private View[] toolbarButtons;
	private ImageView leftArrow;
	private ImageView rightArrow;
	
	private RichTextEditor editor;
	private DecorationListener listener;
	
	private Dialog fontColorDialog;
	private Dialog backgroundColorDialog;
	private Dialog alignDialog;
	private Dialog fontSizeDialog;
	
	private Dialog blinkDialog;
	private Dialog marqueeDialog;
	private Dialog highlightDialog;
	
	private ComposeActivity composeActivity;
	
	private ButtonStateListener buttonStateListener;
	
	/**
	 * Parallel to toolbarIconNames and to the toolbarButtons array built in onFinishInflate;
	 * applyButtonStyles reads all three with the same index, so entry i of each must describe the
	 * same button and the lengths must match.
	 */
	private static int[] toolbarLabelIds = new int[] {
		R.string.close,
		R.string.deco_menu_font_size,
		R.string.deco_menu_font_color,
		R.string.deco_menu_background_color,
		R.string.deco_menu_align,
		R.string.deco_menu_insert_hr,
		R.string.deco_menu_insert_image,
		R.string.template,
		R.string.button_preview,
		R.string.deco_menu_undo,
		R.string.deco_menu_redo,
		R.string.deco_menu_cancel,
	};
	
	private static String[] toolbarIconNames = new String[] {
		"ic_deco_close",
		"ic_deco_font_size",
		"ic_deco_font_color",
		"ic_deco_bg_color",
		"ic_deco_align",
		"ic_deco_insert_line",
		"ic_deco_insert_image",
		"ic_deco_template",
		"ic_deco_preview",
		"ic_deco_undo",
		"ic_deco_redo",
		"ic_deco_cancel",
	};
	
	/**
	 * Set by saveSelection and cleared by restoreSelection or by cancelling a dialog, so a saved
	 * range is applied at most once.
	 */
	private boolean hasSelection;
	private int selectionStart;
	private int selectionEnd;
	/**
	 * Largest horizontal scroll offset of the ScrollMenu, recomputed in onLayout; it is 0 when all
	 * buttons fit.
	 */
	private int scrollRange;

	public DecorationMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.scrollRange = 0;
		// The null checks are needed because the buttons are bound only in onFinishInflate, which
		// runs after this constructor; a state change that arrives before then is dropped.
		buttonStateListener = new ButtonStateListener() {
			public void setButtonEnabled(int buttonIndex, boolean enabled) {
				View button = null;
				switch (buttonIndex) {
				case 1:
					// undo
					if (undoButton == null) return;
					button = undoButton;
					break;
				case 2:
					// redo
					if (redoButton == null) return;
					button = redoButton;
					break;
				default:
					return;
				}
				button.setEnabled(enabled);
			}
		};
	}
	
	/**
	 * Types 1 to 7 are kept. These fields are the dialogs that the matching grid click handlers
	 * dismiss.
	 */
	private void storeDialog(Dialog dialog, int menuType) {
		// A type outside 1 to 7 leaves every field unchanged, and creating a second dialog of the
		// same type replaces the earlier reference.
		switch (menuType) {
		case 1: // font size
			fontSizeDialog = dialog;
			break;
		case 2: // font color
			fontColorDialog = dialog;
			break;
		case 3: // background color
			backgroundColorDialog = dialog;
			break;
		case 4: // alignment
			alignDialog = dialog;
			break;
		case 5: // blink
			blinkDialog = dialog;
			break;
		case 6: // marquee
			marqueeDialog = dialog;
			break;
		case 7: // highlight
			highlightDialog = dialog;
			break;
		}
	}
	
	/**
	 * Returns null for any type outside 1 to 7. The three color types (2, 3 and 7) share one
	 * builder, which picks the listener call and the dialog by type.
	 */
	private GridView createGridView(int menuType) {
		GridView gridView = new GridView(context);
		gridView.setBackgroundColor(Color.WHITE);
		gridView.setGravity(Gravity.CENTER);
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		
		switch (menuType) {
		case 1: // font size
			setFontSizeGridView(gridView);
			break;
			
		case 2: // font color
		case 3: // background color
		case 7: // highlight
			setColorGridView(gridView, menuType);
			break;
			
		case 4: // alignment
			setAlignGridView(gridView);
			break;
            
		case 5: // blink
			setBlinkGridView(gridView);
			break;
			
		case 6: // marquee
			setMarqueeGridView(gridView);
			break;
		default:
			return null;
		}
		
		return gridView;
	}
	
	/**
	 * The close button and the arrows are bound separately in bindScrollButtons. Undo and redo
	 * start disabled until the listener reports through ButtonStateListener.
	 */
	private void bindButtons() {
		fontSizeButton = findViewById(R.id.deco_menu_font_size);
		fontColorButton = findViewById(R.id.deco_menu_font_color);
		backgroundColorButton = findViewById(R.id.deco_menu_background_color);
		alignButton = findViewById(R.id.deco_menu_align);
		hrButton = findViewById(R.id.deco_menu_hr);
		imageButton = findViewById(R.id.deco_menu_image);
		templateButton = findViewById(R.id.deco_menu_template);
		previewButton = findViewById(R.id.deco_menu_preview);
		undoButton = findViewById(R.id.deco_menu_undo);
		redoButton = findViewById(R.id.deco_menu_redo);
		undoButton.setEnabled(false);
		redoButton.setEnabled(false);
		cancelButton = findViewById(R.id.deco_menu_cancel);
		
		ProfileSettingManager settings = new ProfileSettingManager(this.getContext());
		// The template button is hidden on Android R or later, and also when the external APK
		// version reads as 0.
		templateButton.setVisibility((MessageUtil.isAndroidROrLater() || settings.getExternalApkVersion() == 0) ? GONE : VISIBLE);
		
		previewButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.showPreview();
				}
			}
		});
		
		fontSizeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The selection is stored before the dialog takes over, so that the grid tap can
				// reapply it through restoreSelection before the size is set.
				saveSelection();
				composeActivity.showDialog(21); // font size dialog
			}
		});
		
		fontColorButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveSelection();
				composeActivity.showDialog(22); // font color dialog
			}
		});
		
		backgroundColorButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// No selection is saved here. The color grid still calls restoreSelection, which
				// only acts if an earlier saved selection is still flagged.
				composeActivity.showDialog(23); // background color dialog
			}
		});

		alignButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveSelection();
				composeActivity.showDialog(24); // align dialog
			}
		});
		
		hrButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				composeActivity.showDialog(25); // horizontal rule dialog
			}
		});
		
		imageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.insertImage();
				}
			}
		});
		
		templateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				composeActivity.selectTemplate(v);
			}
		});
		
		undoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.undo();
				}
			}
		});
		
		redoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.redo();
				}
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.cancel();
				}
			}
		});
	}
	
	private void setAlignGridView(GridView gridView) {
		// The column count equals the item count, so every option sits in a single row. The tapped
		// position indexes DecoIconAdapter.alignments directly.
		final DecoIconAdapter adapter = new DecoIconAdapter(context, 4);
		gridView.setAdapter(adapter);
		gridView.setNumColumns(adapter.getCount());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (listener != null) {
					restoreSelection();
					listener.setAlignment(DecoIconAdapter.alignments[position]);
				}
				// The dialog closes even when no listener is set.
				alignDialog.dismiss();
			}
		});
	}
	
	private void setBlinkGridView(GridView gridView) {
		final DecoIconAdapter adapter = new DecoIconAdapter(context, 5);
		gridView.setAdapter(adapter);
		gridView.setNumColumns(adapter.getCount());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (listener != null) {
					restoreSelection();
					listener.setBlinkStyle(DecoIconAdapter.blinkValues[position]);
				}
				// hide() keeps the same Dialog instance for reuse without dismissing it, so no
				// dismiss callbacks run.
				blinkDialog.hide();
			}
		});
	}
	
	private void setFontSizeGridView(GridView gridView) {
		final DecoIconAdapter adapter = new DecoIconAdapter(context, 1);
		gridView.setAdapter(adapter);
		gridView.setNumColumns(adapter.getCount());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (listener != null) {
					restoreSelection();
					listener.setFontSize(adapter.getFontSize(position));
				}
				fontSizeDialog.dismiss();
			}
		});
	}
	
	private void setMarqueeGridView(GridView gridView) {
		final DecoIconAdapter adapter = new DecoIconAdapter(context, 6);
		gridView.setAdapter(adapter);
		gridView.setNumColumns(adapter.getCount());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (listener != null) {
					restoreSelection();
					// A value of 0 turns the marquee off; any nonzero value turns it on and is
					// also passed along as the direction.
					int direction = DecoIconAdapter.marqueeValues[position];
					listener.setMarqueeStyle(direction != 0, direction);
				}
				marqueeDialog.hide();
			}
		});		
	}
	
	/**
	 * The arrows move the ScrollMenu by arrowScroll rather than to a fixed offset. Their enabled
	 * state is kept in step through the listener registered here.
	 */
	private void bindScrollButtons() {
		closeButton = findViewById(R.id.deco_menu_close);
		leftArrow = (ImageView) findViewById(R.id.deco_menu_left);
		leftArrow.setBackgroundDrawable(ResourceManager.getDrawable("toolbar_button_background"));
		rightArrow = (ImageView) findViewById(R.id.deco_menu_right);
		rightArrow.setBackgroundDrawable(ResourceManager.getDrawable("toolbar_button_background"));
		scrollMenu = (ScrollMenu) findViewById(R.id.deco_menu_scroll_view);
		scrollMenu.setSmoothScrollingEnabled(true);
		scrollMenu.setOnScrollChangedListener(this);
		
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.close();
				}
			}
		});
		
		leftArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scrollMenu.arrowScroll(FOCUS_LEFT);
			}
		});

		rightArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scrollMenu.arrowScroll(FOCUS_RIGHT);
			}
		});
		

	}

	/**
	 * One-shot: the flag is cleared so that a later pick in another dialog cannot reapply a stale
	 * range.
	 */
	private void restoreSelection() {
		if (hasSelection) {
			editor.setSelection(selectionStart, selectionEnd);
			hasSelection = false;
		}
	}

	/**
	 * When there is no selection, the old start and end values remain but are ignored because the
	 * flag is false.
	 */
	private void saveSelection() {
		hasSelection = editor.hasSelection();
		if (hasSelection) {
			selectionStart = editor.getSelectionStart();
			selectionEnd = editor.getSelectionEnd();
		}
	}
	
	/**
	 * Measures each toolbar button and sums their widths. For example, 12 buttons of 80 px give
	 * 960, which is at most a 1080 px screen, so both arrows are hidden. This code only ever hides
	 * the arrows; it never makes them visible again.
	 */
	private void hideArrowsIfFit() {
		int screenWidth = MessageUtil.getScreenWidth(context);
		int measuredWidth = this.getWidth();
		final int height = this.getHeight();
		int totalWidth = 0;
		for (int i = 0; i < toolbarButtons.length; i++) {
			toolbarButtons[i].measure(measuredWidth, height);
			totalWidth += toolbarButtons[i].getMeasuredWidth();
		}
		
		if (totalWidth <= screenWidth) {
			leftArrow.setVisibility(GONE);
			rightArrow.setVisibility(GONE);
		}
	}
	
	/**
	 * Always five columns. The position indexes DecoIconAdapter.colorResIds, and that resource is
	 * resolved to an ARGB int.
	 */
	private void setColorGridView(GridView gridView, final int type) {
		gridView.setAdapter(new DecoIconAdapter(context, type));
		gridView.setNumColumns(5);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// With no listener the tap returns before dismissing anything, so the dialog stays
				// open.
				if (listener == null) return;
				restoreSelection();
				int color = getResources().getColor(DecoIconAdapter.colorResIds[position]);
				Dialog dialog = null;
				if (2 == type) {
					listener.setFontColor(color);
					dialog = fontColorDialog;
				} else if (7 == type) {
					listener.setHighlightColor(color);
					dialog = highlightDialog;
				} else if (3 == type) {
					listener.setBackgroundColor(color);
					dialog = backgroundColorDialog;
				} else {
					// Any type other than 2, 3 or 7 returns without applying a color or closing a
					// dialog.
					return;
				}
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Each button must contain child views with ids image and text; index i selects its icon name
	 * and label from the parallel static arrays.
	 */
	private void applyButtonStyles() {
		for (int i = 0; i < toolbarButtons.length; i++) {
			View button = toolbarButtons[i];
			button.setBackgroundDrawable(ResourceManager.getDrawable("toolbar_button_background"));
			ImageView image = (ImageView) button.findViewById(R.id.image);
			image.setImageDrawable(ResourceManager.getDrawable(toolbarIconNames[i]));
			TextView text = (TextView) button.findViewById(R.id.text);
			text.setText(toolbarLabelIds[i]);
		}
		ImageView leftArrow = (ImageView) findViewById(R.id.deco_menu_left);
		leftArrow.setImageDrawable(ResourceManager.getDrawable("ic_deco_left_arrow"));
		ImageView rightArrow = (ImageView) findViewById(R.id.deco_menu_right);
		rightArrow.setImageDrawable(ResourceManager.getDrawable("ic_deco_right_arrow"));
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Binding must come first, because the array below holds the references it fills. Styling
		// must come before hideArrowsIfFit so the measured widths include each icon and label.
		bindButtons();
		bindScrollButtons();
		
		toolbarButtons = new View[] {
			closeButton,
			fontSizeButton,
			fontColorButton,
			backgroundColorButton,
			alignButton,
			hrButton,
			imageButton,
			templateButton,
			previewButton,
			undoButton,
			redoButton,
			cancelButton,
		};
		
		applyButtonStyles();
		
		hideArrowsIfFit();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The scroll range is total child width minus the visible width, clamped at 0. For
		// example, children of 960 px in a 720 px view give 240, so at scrollX 0 the left arrow is
		// disabled and the right arrow enabled.
		if (changed) {
			scrollRange = 0;
			for (int i = 0; i < scrollMenu.getChildCount(); i++) {
				scrollRange += scrollMenu.getChildAt(i).getWidth();
			}
			scrollRange -= scrollMenu.getWidth();
			if (scrollRange < 0) {
				scrollRange = 0;
			}
			// Refreshes the arrow states at once, since a layout change can alter the range
			// without any scroll event.
			onScrollChanged();
		}
	}
	
	public void setEditor(RichTextEditor richTextEditor) {
		editor = richTextEditor;
	}
	
	public Dialog createDialog(int type) {
		GridView gridView = createGridView(type);
		// The grid is the only content. Its dialog is stored by type so the grid's click handler
		// can close it.
		Dialog dialog = new Dialog(context, R.style.Theme_DecorationSubMenu);
		dialog.addContentView(gridView, new AbsListView.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT,
				1));
		// Cancelling the dialog, for example with back, drops the saved selection, so a later pick
		// from a different dialog does not restore it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				hasSelection = false;
			}
		});
			
		storeDialog(dialog, type);
		return dialog;
	}

	public void setComposerActivity(ComposeActivity composeActivity) {
		this.composeActivity = composeActivity;
	}
	
	/**
	 * Labels show only in portrait; any other orientation hides them. This needs onFinishInflate
	 * to have built toolbarButtons.
	 */
	public void setDecoBtnTextAccordingOrientation(int orientation) {
		boolean isOrientationPortrait = Configuration.ORIENTATION_PORTRAIT == orientation;
		int visibility = isOrientationPortrait ? View.VISIBLE : View.GONE;
		for (int i = 0; i < toolbarButtons.length; i++) {
			View text = toolbarButtons[i].findViewById(R.id.text);
			text.setVisibility(visibility);
		}
	}

	@Override
	public void onScrollChanged() {
		// The left arrow is enabled once scrolled past 0, and the right arrow while scrollX is
		// still below scrollRange.
		leftArrow.setEnabled(scrollMenu.getScrollX() > 0);
		rightArrow.setEnabled(scrollMenu.getScrollX() < scrollRange);
	}
	
	/**
	 * Only id 2 is checked, against the font-size button's label. When that label is hidden, case
	 * 2 falls through to default and returns false, as does every other id.
	 */
	public boolean isTextLabelVisible(int id) {
		switch (id) {
		case 2:
			View text = fontSizeButton.findViewById(R.id.text);
			if (text.getVisibility() == View.VISIBLE) {
				return true;
			}
		default:
			return false;
		}
	}
	
	public void setDecorationActionListener(DecorationListener listener){
		this.listener = listener;
		// The listener must not be null, since it is called at once to receive the undo/redo state
		// callback.
		this.listener.setButtonStateListener(buttonStateListener);
	}
}
