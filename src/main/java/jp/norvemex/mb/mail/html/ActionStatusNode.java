/*
 * Stores one undo/redo step for a RichTextEditor: a text edit at a position (old text to new
 * text), a list of span additions and removals, or both. recordTextChange and recordSpanChange
 * reset the step and start a new one, while recordTextReplace and appendSpanChange add to the
 * current step and mark it as type 3. undo removes added spans, reverts the text, reattaches spans
 * and then restores removed spans; redo runs the mirror order. Both work directly on
 * editor.getText(), so position must still match the editor's current text when they run.
 */
package jp.norvemex.mb.mail.html;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;

import mail.util.MailLog;

import java.util.ArrayList;

public class ActionStatusNode {
    private static final boolean DEBUG = Log.isLoggable("ActionStatusNode", Log.DEBUG);
    // 0: reset, 1: text change recorded, 2: span change recorded, 3: change appended
    private int actionType;

    /**
     * -1 after reset, until a text change is recorded.
     */
    private int position;

    /**
     * Null oldText means an insertion and null newText a deletion; when both are set, the step is
     * a replacement.
     */
    private CharSequence oldText;
    private CharSequence newText;
    private RichTextEditor editor;

    /**
     * Kept across resets and only cleared, so SpanChange entries always read the editor's current
     * text.
     */
    private ArrayList<SpanChange> changedSpans;

    public ActionStatusNode(RichTextEditor editor) {
        this.editor = editor;
        // reset creates the span list, so the list is never null after construction.
        reset();
    }

    /**
     * For each TextAppearanceSpan carried in the restored text that is not among the spans found
     * in the editor over the range, the span's editor position is looked up. If that position
     * touches the restored range, the span is widened to cover it. For example, a span at 0..5 in
     * the editor, with restored text at 5 holding the span over 0..3, gives a range of 5..8, so
     * the span is set to 0..8. Spans not attached to the editor are skipped.
     */
    private void restoreSpans(final CharSequence show, final int start, final int end) {
        if (2 == actionType) {
            return;
        }

        final Editable edit = editor.getText();
        if (TextUtils.isEmpty(edit) || TextUtils.isEmpty(show)) {
            return;
        }

        if (!(show instanceof SpannableStringBuilder)) {
            return;
        }

        SpannableStringBuilder builder = ((SpannableStringBuilder) show);
        final TextAppearanceSpan[] originateSpans = builder.getSpans(0, show.length(), TextAppearanceSpan.class);
        final TextAppearanceSpan[] editSpans = edit.getSpans(start, end, TextAppearanceSpan.class);

        for (TextAppearanceSpan originSpan : originateSpans) {
            boolean find = false;
            for (TextAppearanceSpan editSpan : editSpans) {
                if (editSpan == originSpan) {
                    find = true;
                }
            }
            if (!find) {
                int editSpanStart = edit.getSpanStart(originSpan);
                int editSpanEnd = edit.getSpanEnd(originSpan);
                if (editSpanStart == -1 || editSpanEnd == -1) {
                    continue;
                }

                int originFlags = edit.getSpanFlags(originSpan);

                int fixSpanStart = start + builder.getSpanStart(originSpan);
                int fixSpanEnd = start + builder.getSpanEnd(originSpan);

                if (editSpanEnd == fixSpanStart) {
                    edit.setSpan(originSpan, editSpanStart, fixSpanEnd, originFlags);
                } else if (editSpanStart == fixSpanEnd) {
                    edit.setSpan(originSpan, fixSpanStart, editSpanEnd, originFlags);
                }
            }
        }
    }

    /**
     * Redoes the recorded span changes.
     *
     * @param addSpan
     *            添加或减少Span
     */
    private void applySpanChanges(boolean addSpan) {
        // A text-only step (type 1) skips the span list.
        if (1 != actionType) {
            for (SpanChange span : changedSpans) {
                if (addSpan == span.isAddSpan()) {
                    span.redo();
                }
            }
        }
    }

    /**
     * Undoes the recorded span changes.
     *
     * @param addSpan
     *            添加或减少Span
     */
    private void revertSpanChanges(boolean addSpan) {
        // Filtering by direction lets undo remove added spans before the text is reverted and put
        // back removed spans afterwards.
        if (1 != actionType) {
            for (SpanChange span : changedSpans) {
                if (addSpan == span.isAddSpan()) {
                    span.undo();
                }
            }
        }
    }

    private void logSpans(String message, CharSequence text) {
        // Only Spanned text is dumped; anything else logs nothing.
        if (text instanceof Spanned) {
            Log.d("ActionStatusNode", message + text);
            final Spanned spanned = (Spanned) text;
            final int length = text.length();
            final TextAppearanceSpan[] spans = spanned.getSpans(0, length, TextAppearanceSpan.class);
            for (TextAppearanceSpan span : spans) {
                final int start = spanned.getSpanStart(span);
                final int end = spanned.getSpanEnd(span);
                Log.d("ActionStatusNode", "    " + span + " start=" + start + " end =" + end);
            }
            Log.d("ActionStatusNode", "------------------------------------------------------------------");
        }
    }

    public int getActionType() {
        return actionType;
    }

    /**
     * Package-private, so the editor can reuse a node for a new step; the span list is cleared
     * rather than replaced.
     */
    void reset() {
        actionType = 0;
        position = -1;
        oldText = null;
        newText = null;
        if (null == changedSpans) {
            changedSpans = new ArrayList<SpanChange>();
        } else {
            changedSpans.clear();
        }
    }

    public void redo() {
        if (DEBUG) {
            Log.d("ActionStatusNode", "\n\n" + this);
            logSpans("before redo: mEditor.getText()=", editor.getText());
        }
        // Span removals are replayed before the text and span additions after it, so added spans
        // land on text that exists again.
        applySpanChanges(false);
        if (DEBUG) {
            logSpans("    ----after redo span changes(false): mEditor.getText()=", editor.getText());
        }
        // A span-only step, or a step with no text on either side, leaves the text alone.
        if (2 != actionType && (null != oldText || null != newText)) {
            if (null == oldText) {
                if (DEBUG) {
                    logSpans(" redo: mNew=", newText);
                }
                try {
                    // Only the insertion catches an out-of-range position and logs it; delete and
                    // replace let IndexOutOfBoundsException propagate.
                    editor.getText().insert(position, newText);
                } catch (IndexOutOfBoundsException e) {
                    MailLog.logWarnWithThrowable("ActionStatusNode", "", e);
                }
            } else {
                if (null == newText) {
                    // Removes as many characters as oldText holds: position 4 with "abc" deletes
                    // 4..7.
                    editor.getText().delete(position, position + oldText.length());
                } else {
                    if (DEBUG) {
                        logSpans(" redo: mOld=", oldText);
                        logSpans(" redo: mNew=", newText);
                    }
                    editor.getText().replace(position, position + oldText.length(), newText);
                }
            }
        }
        if (DEBUG) {
            logSpans("    ----before redo span changes(true): mEditor.getText()=", editor.getText());
        }
        applySpanChanges(true);
        if (DEBUG) {
            logSpans("after redo: mEditor.getText()=", editor.getText());
        }
    }

    /**
     *
     * @param cursor
     *            光标位置
     * @param old
     *            旧文本
     * @param fresh
     *            新文本
     */
    public void recordTextChange(int cursor, CharSequence old, CharSequence fresh) {
        // Starts a new step, which clears any span changes recorded earlier.
        reset();
        actionType = 1;
        this.position = cursor;
        this.oldText = old;
        this.newText = fresh;
    }

    /**
     * Starts a step holding exactly one span change; action is stored as the span flags later
     * passed to setSpan.
     */
    public void recordSpanChange(Object type, int selectStart, int selectEnd, int action, boolean isAddSpan) {
        reset();
        actionType = 2;
        changedSpans.add(new SpanChange(type, selectStart, selectEnd, action, isAddSpan));
    }

    public void setEditor(RichTextEditor editor) {
        this.editor = editor;
    }

    public void undo() {
        if (DEBUG) {
            Log.d("ActionStatusNode", "\n\n" + this);
            logSpans("\nbefore undo: mEditor.getText()=", editor.getText());
        }
        // Added spans come off first, and removed spans go back only after the text is restored
        // (the mirror of redo).
        revertSpanChanges(true);
        if (DEBUG) {
            logSpans("    ----after undo span changes(true): mEditor.getText()=", editor.getText());
        }
        if (2 != actionType && (null != oldText || null != newText)) {
            if (null == oldText) {
                // Undoing an insertion deletes newText's length starting at position.
                editor.getText().delete(position, position + newText.length());
            } else {
                if (null == newText) {
                    if (DEBUG) {
                        logSpans(" undo: mOld=", oldText);
                    }
                    try {
                        editor.getText().insert(position, oldText);
                    } catch (IndexOutOfBoundsException e) {
                        MailLog.logWarnWithThrowable("ActionStatusNode", "", e);
                    }
                } else {
                    if (DEBUG) {
                        logSpans(" undo: mNew=", newText);
                        logSpans(" undo: mOld=", oldText);
                    }
                    // For example, position 2, newText "xy" and oldText "abcd" replace 2..4 with
                    // "abcd".
                    editor.getText().replace(position, position + newText.length(), oldText);
                }
                // Reattach text appearance spans of the restored text to neighbouring spans
                restoreSpans(oldText, position, position + oldText.length());
            }
        }

        if (DEBUG) {
            logSpans("    ----before undo span changes(false): mEditor.getText()=", editor.getText());
        }
        revertSpanChanges(false);
        if (DEBUG) {
            logSpans("after undo: mEditor.getText()=", editor.getText());
        }
    }

    /**
     * Unlike recordTextChange, this does not reset, so span changes already recorded stay in the
     * step, and type 3 lets both the text and the spans be replayed.
     */
    public void recordTextReplace(int cursor, CharSequence old, CharSequence fresh) {
        actionType = 3;
        this.position = cursor;
        this.oldText = old;
        this.newText = fresh;
    }

    public void appendSpanChange(Object type, int selectStart, int selectEnd, int action, boolean isAddSpan) {
        // Adds to the current step instead of starting a new one; the text fields are left as they
        // are.
        actionType = 3;
        changedSpans.add(new SpanChange(type, selectStart, selectEnd, action, isAddSpan));
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(super.toString());
        builder.append(":\n  mActionType=").append(actionType).append(" mPosition=").append(position);
        builder.append("\n  mOld=").append(oldText).append("\n  mNew=").append(newText);
        builder.append("\n  mChangedSpans=").append(changedSpans);
        return builder.toString();
    }

    /**
     * Records span changes
     */
    private class SpanChange {

        private Object span;
        /**
         * Start and end are offsets in the editor's text at the time of recording.
         */
        private int start;

        private int end;

        /**
         * Passed unchanged to setSpan when the span is reattached.
         */
        private int flags;

        private boolean isAddSpan;

        public SpanChange(Object span, int start, int end, int flags, boolean isAddSpan) {
            this.span = span;
            this.start = start;
            this.end = end;
            this.flags = flags;
            this.isAddSpan = isAddSpan;
        }

        /**
         * @return whether the span was added
         */
        public boolean isAddSpan() {
            return isAddSpan;
        }

        public void redo() {
            if (DEBUG) {
                Log.d("ActionStatusNode", "    " + this + "\n          redo mIsAddSpan=" + isAddSpan);
            }
            if (isAddSpan) {
                editor.getText().setSpan(span, start, end, flags);
                if (DEBUG) {
                    Log.d("ActionStatusNode", "            -->setSpan:" + span + " mSpanStart=" + start + " mSpanEnd="
                            + end + " mSpanFlags=" + flags);
                }
            } else {
                editor.getText().removeSpan(span);
                if (DEBUG) {
                    Log.d("ActionStatusNode", "            -->removeSpan:" + span);
                }
            }
        }

        public void undo() {
            if (DEBUG) {
                Log.d("ActionStatusNode", "    " + this + "\n          undo mIsAddSpan=" + isAddSpan);
            }
            if (isAddSpan) {
                editor.getText().removeSpan(span);
                if (DEBUG) {
                    Log.d("ActionStatusNode", "            -->removeSpan:" + span);
                }
            } else {
                editor.getText().setSpan(span, start, end, flags);
                if (DEBUG) {
                    Log.d("ActionStatusNode", "            -->setSpan:" + span + " mSpanStart=" + start + " mSpanEnd="
                            + end + " mSpanFlags=" + flags);
                }
            }
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder(super.toString());
            builder.append(":\n    mSpan=").append(span);
            builder.append(" mSpanStart=").append(start).append(" mSpanEnd=").append(end);
            builder.append(" mSpanFlags=").append(flags).append(" mIsAddSpan=").append(isAddSpan);
            return builder.toString();
        }

    }
}
