/*
 * Shows mail body text that reacts both to taps on links and to long-press selection. On each
 * touch-down, onTouchEvent records a character range: the bounds of a touched clickable span, or a
 * span of text ending at the touch point. onLongClick later uses that range to collect URLs and
 * report them, either to an OnLinkClickListener or in a link dialog. The selection action-mode
 * callback keeps actionModeActive and the link movement method in step. A multi-select handler,
 * while its own mode is active, suppresses both long presses and link clicks.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import mail.util.ListMultiSelector;
import mail.util.MessageUtil;

public class BodyTextView extends TextView implements View.OnLongClickListener {
    /**
     * While this is non-null and reports its action mode as active, long presses and span clicks
     * are ignored.
     */
    ListMultiSelector multiCheckHandler;
    private boolean textSelectable;
    private boolean longClickFired;
    private boolean longPressActive;
    private boolean actionModeActive;
    private ActionMode.Callback externalActionCallback;
    OnLinkClickListener linkClickListener;
    LinkSpanMovementMethod linkMovement;
    private int selectionEnd;
    /**
     * When true, touches that land off any clickable span are reported as unhandled, so a parent
     * can take them; the return rule is at the end of onTouchEvent.
     */
    private boolean touchSelectEnabled;
    /**
     * Set on ACTION_DOWN when the touch lands inside a ClickableSpan; it lets onTouchEvent report
     * the event as handled even when touch selection is enabled.
     */
    private boolean spanTouched;
    private boolean touchDown;
    /**
     * Together with selectionEnd, this is the range captured on each ACTION_DOWN. Both are reset
     * to -1 first and stay -1 when no span is hit and the text is not selectable. onLongClick
     * reads this range, not the widget's live selection.
     */
    private int selectionStart;

    public BodyTextView(Context context, AttributeSet attribute) {
        super(context, attribute);

        textSelectable = true;
        linkMovement = new LinkSpanMovementMethod();
        setMovementMethod(linkMovement);

        // The listener mirrors the selection mode into actionModeActive and linkMovement and
        // forwards both events to externalActionCallback when one was taken from the context.
        setCustomSelectionActionModeCallback(new TextSelectionActionCallback(getContext().getApplicationContext(), this, new TextSelectionActionCallback.ActionModeListener() {
            @Override
            public void onActionModeDestroy(ActionMode mode) {
                actionModeActive = false;
                linkMovement.setSelectionActive(false);
                longClickFired = true;
                if (externalActionCallback != null) {
                    externalActionCallback.onDestroyActionMode(mode);
                }
            }

            @Override
            public void onActionModeCreate(ActionMode mode) {
                actionModeActive = true;
                linkMovement.setSelectionActive(true);
                if (externalActionCallback != null) {
                    // The external callback gets a null Menu here, so it must not rely on that
                    // argument.
                    externalActionCallback.onCreateActionMode(mode, null);
                }
                setFocusableInTouchMode(false);
            }
        }));

        setOnLongClickListener(this);
        setFocusableInTouchMode(false);

        touchSelectEnabled = false;
        // A hosting context that implements ActionMode.Callback is notified of selection mode
        // creation and destruction.
        if (context instanceof ActionMode.Callback) {
            externalActionCallback = (ActionMode.Callback) context;
        }
    }

    private boolean isMultiCheckActive() {
        return multiCheckHandler != null && multiCheckHandler.isActionModeActive();
    }

    /**
     * Offsets 0 and 1 give 0. Otherwise the start is the offset minus the length of
     * MessageUtil.getLastSentence of the text before it, for example offset 10 with a 4-char
     * result gives 6. If the offset is past the text or there is no result, it falls back to
     * offset - 1.
     */
    private int findWordStart(int offset) {
        if (offset <= 1) {
            return 0;
        }

        if(offset <= getText().length()) {
            String str = getText().subSequence(0, offset).toString();
            String lastSentence = MessageUtil.getLastSentence(str);
            if (lastSentence != null) {
                return offset - lastSentence.length();
            }
        }

        return offset - 1;
    }

    public void setTouchSelectEnabled(boolean enable) {
        touchSelectEnabled = enable;
    }

    public boolean isTouchSelectInProgress() {
        return touchSelectEnabled && touchDown;
    }

    public boolean isActionModeActive() {
        return actionModeActive;
    }

    @Override
    public boolean onLongClick(View v) {
        longClickFired = true;
        if (isMultiCheckActive()) {
            return false;
        }

        TextView tv = (TextView) v;
        CharSequence line = tv.getText();
        int selStart = tv.getSelectionStart();
        int selEnd = tv.getSelectionEnd();
        longPressActive = true;
        setFocusableInTouchMode(true);
        // This only proceeds when the widget holds a real, non-empty selection; the URL spans
        // themselves are then looked up in the range captured on touch-down.
        if ((selStart >= 0 && selEnd <= line.length()) && (selStart != selEnd)) {
            SpannableString strText = new SpannableString(line);
            URLSpan[] urlSpans = strText.getSpans(selectionStart, selectionEnd, URLSpan.class);
            ArrayList<String> urls = MessageUtil.getUrls(urlSpans);
            if (urls.size() > 0) {
                // 0: link text, 1: image link, 2: link whose text differs from its target
                int type = 0;
                ReplacementSpan[] replacementSpanArr = strText.getSpans(selectionStart, selectionEnd, ReplacementSpan.class);
                if (replacementSpanArr != null && replacementSpanArr.length > 0) {
                    type = 1;
                } else {
                    String selText = strText.subSequence(selectionStart, selectionEnd).toString();
                    for (String url : urls) {
                        if (!(url.equals(selText) || url.equals("mailto:" + selText) || url.equals("tel:" + selText))) {
                            type = 2;
                            break;
                        }
                    }
                }

                // With no listener set, a link dialog is built and shown and then styled, so the
                // panels are styled only after show().
                if (linkClickListener == null) {
                    Dialog linkDialog = MessageUtil.createLinkDialog(v.getContext(), urls, false, type);
                    linkDialog.show();
                    MessageUtil.styleDialogPanels(getContext(), linkDialog);
                } else {
                    linkClickListener.onLinkClick(urls, type);
                }
                return true;
            }
        }
        // Returning false leaves the long press to TextView's own handling, such as starting text
        // selection.
        return false;
    }

    @Override
    public void onStartTemporaryDetach() {
        // The superclass handling is skipped while the selection action mode is active, so the
        // detach does not act on that mode.
        if (!actionModeActive) {
            super.onStartTemporaryDetach();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                touchDown = true;
                spanTouched = false;
                longClickFired = false;
                selectionStart = -1;
                selectionEnd = -1;
                // The touch point is turned into layout coordinates by removing the total padding
                // and adding the scroll, so getOffsetForHorizontal gets the character under the
                // finger.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();
                x += getScrollX();
                y += getScrollY();
                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, (float) x);
                // Only the first ClickableSpan at the offset is used for the range when several
                // overlap.
                ClickableSpan[] extClickSpan = ((Spannable) getText()).getSpans(off, off, ClickableSpan.class);
                if (extClickSpan.length == 0) {
                    if (textSelectable) {
                        selectionStart = findWordStart(off);
                        selectionEnd = off;
                    }
                } else {
                    selectionStart = ((Spannable) getText()).getSpanStart(extClickSpan[0]);
                    selectionEnd = ((Spannable) getText()).getSpanEnd(extClickSpan[0]);
                    spanTouched = true;
                }
            }

            // The superclass runs after the range is recorded, so a long press it triggers sees
            // this touch's range.
            boolean handled = super.onTouchEvent(event);
            if (action == MotionEvent.ACTION_UP) {
                touchDown = false;
                longPressActive = false;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                touchDown = false;
                longPressActive = false;
                setFocusableInTouchMode(false);
                if (!actionModeActive) {
                    Selection.removeSelection((Spannable) getText());
                }
            }
            // A handled event is reported as consumed only when a span was hit or touch selection
            // is off. Otherwise false is returned, so the event can go to the parent.
            if ((spanTouched || !touchSelectEnabled) && handled) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return super.onTouchEvent(event);
        }
    }

    public void setIsTextSelectable(boolean isSelectable){
        textSelectable = isSelectable;
    }

    public void setMultiCheckHandler(ListMultiSelector listMultiSelector) {
        multiCheckHandler = listMultiSelector;
    }

    public void setOnLinkClickListener(OnLinkClickListener Listener) {
        linkClickListener = Listener;
    }

    public interface OnLinkClickListener {
        void onLinkClick(ArrayList<String> arrayList, int i);
    }

    private class LinkSpanMovementMethod extends SpanMovementMethod {
        LinkSpanMovementMethod() {
            super(false);
        }

        @Override
        protected void onSpanClicked(ClickableSpan span, int linkType, TextView tv) {
            // While multi-select is active, clicks are dropped. A URLSpan with a listener set
            // reports its single URL with the movement method's link type, and every other case
            // goes to the base handling.
            if (!isMultiCheckActive()) {
                if (linkClickListener != null && (span instanceof URLSpan)) {
                    ArrayList<String> t = new ArrayList<>();
                    t.add(((URLSpan) span).getURL());
                    linkClickListener.onLinkClick(t, linkType);
                } else {
                    super.onSpanClicked(span, linkType, tv);
                }
            }
        }
    }
}
