/*
 * Horizontal bar of shortcut image buttons shown for one list item. All five buttons are built
 * once per instance and indexed by their code, but only those passed to addShortcut are attached.
 * A click reports the button's code with the position last set through setPosition. Touches on the
 * bar itself are reported before default handling, and both events go to the one listener, if any.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.norvemex.mb.mail.R;
import app.resources2.ResourceManager;

public class ShortcutActionBar extends LinearLayout {
    /** アクションバーに配置できる最大ボタン数 */
    private static final int MAX_SHORTCUT_BUTTONS = 5;

    /** ボタンコードの定義 */
    public static final int SHORTCUT_REPLY = 0;
    public static final int SHORTCUT_REPLY_ALL = 1;
    public static final int SHORTCUT_FORWARD = 2;
    public static final int SHORTCUT_MOVE = 3;
    public static final int SHORTCUT_DELETE = 4;

    private ShortcutActionBarListener listener;
    /**
     * List item the bar currently stands for. It is read on each click, so a reused bar must get
     * setPosition before its buttons report the right item.
     */
    private int position;
    private ImageButton[] shortcutButtons;

    public interface ShortcutActionBarListener {
        /**
         * ボタン押下通知
         * @param buttonCode 押下されたボタンのコード
         * @param position 関連するリストアイテムの位置
         */
        public void onShortcutClick(int buttonCode, int position);

        /**
         * ボタン以外のエリアがタッチされたことを通知
         * @param view このインスタンス
         * @param ev MotionEvent
         */
        public void onShortcutTouch(ShortcutActionBar view, MotionEvent ev);
    }

    public ShortcutActionBar(Context context) {
        super(context);
        initButtons();
    }

    public ShortcutActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButtons();
    }

    public ShortcutActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons();
    }

    private ImageButton createButton(int code, String drawable) {
        // Inflated with no parent, so layout params from the item layout's root are not applied;
        // addShortcut supplies its own.
        ImageButton button = (ImageButton)LayoutInflater.from(getContext()).inflate(R.layout.shortcut_item_layout, null);
        // The code is stored as an Integer tag and read back on click, so one listener class
        // serves all five buttons.
        button.setTag(code);
        button.setImageDrawable(ResourceManager.getDrawable(drawable));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onShortcutClick((Integer)view.getTag(), position);
                }
            }
        });
        return button;
    }

    private void initButtons() {
        // Array slot equals button code, which is why the code constants run from 0 to
        // MAX_SHORTCUT_BUTTONS minus 1.
        shortcutButtons = new ImageButton[MAX_SHORTCUT_BUTTONS];
        shortcutButtons[SHORTCUT_REPLY] = createButton(SHORTCUT_REPLY, "ic_flick_reply");
        shortcutButtons[SHORTCUT_REPLY_ALL] = createButton(SHORTCUT_REPLY_ALL, "ic_flick_reply_all");
        shortcutButtons[SHORTCUT_FORWARD] = createButton(SHORTCUT_FORWARD, "ic_flick_forward");
        shortcutButtons[SHORTCUT_MOVE] = createButton(SHORTCUT_MOVE, "ic_flick_move");
        shortcutButtons[SHORTCUT_DELETE] = createButton(SHORTCUT_DELETE, "ic_flick_delete");
    }

    /**
     * 指定コードに対応するボタンを配置する
     * @param code ボタンコード
     */
    public void addShortcut(int code) {
        // Codes outside 0..4 are ignored. Each button exists once per bar, so adding the same code
        // again passes a view that already has a parent, which addView rejects with an exception.
        if (code >= 0 && code < MAX_SHORTCUT_BUTTONS) {
            addView(shortcutButtons[code], new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * ボタン関連のリストアイテムの位置を設定する
     * 実際にはリストアイテム自体のアイテム番号を指定するものである
     * @param position リストアイテムの位置
     */
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listener != null) {
            listener.onShortcutTouch(this, ev);
        }
        // The listener sees the event first and cannot consume it; the result still comes from the
        // default LinearLayout handling.
        return super.onTouchEvent(ev);
    }

    /**
     * アクションバーのイベントに対して処理を行うリスナを設定する
     * @param listener イベントリスナ
     */
    public void setShortcutActionBarListener(ShortcutActionBarListener listener) {
        this.listener = listener;
    }
}
