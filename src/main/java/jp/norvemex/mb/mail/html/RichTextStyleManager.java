/*
 * Applies and removes rich-text styling on a RichTextEditor's Editable: color and size
 * TextAppearanceSpans, alignment, paragraph styles, blink emphasis, inline images, GIFs and line
 * separators. It also keeps a 500-slot circular undo/redo history of ActionStatusNode entries.
 * Styling goes through applySpan and removeSpanWithRecord, which change the span and, while
 * recording is enabled, either push a new entry or append to the current one, so several span
 * changes can undo as one step. The editor's callbacks onTextInserted, onTextRemoved and
 * onCompositionChanged carry styles onto typed text, drop spans inside deleted text and record
 * text edits. undo and redo set suspended, unless the entry's action type is 2, so these callbacks
 * ignore the edits a node replays; a color or size picked with an empty selection waits as pending
 * at the caret until text is typed there.
 */
package jp.norvemex.mb.mail.html;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import gif.GifDecoder;

import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.html.style.GifSpan;
import jp.norvemex.mb.mail.html.style.InlineImageSpan;
import jp.norvemex.mb.mail.html.style.LineSeparatorSpan;
import jp.norvemex.mb.mail.ui.DecorationMenu;
import jp.norvemex.mb.mail.ui.PictogramInputFilter;

import mail.util.MessageUtil;

import span.BlinkSpan;
import span.CustomCharacterStyle;

public class RichTextStyleManager {
	/**
	 * Off by default, so pushHistoryEntry returns null and applySpan records nothing until
	 * setRecordingEnabled(true) is called.
	 */
	private boolean recordingEnabled = false;

    /**
     * Ring buffer of undo entries; slots are created lazily in pushHistoryEntry and reused through
     * reset() afterwards, never discarded.
     */
    private ActionStatusNode[] history;

    /**
     * Slot of the oldest entry still undoable; undo clears canUndo after undoing this slot, and
     * pushHistoryEntry moves it forward once the ring wraps onto it.
     */
    private int historyStart;

    /**
     * Slot of the most recently applied entry; append operations write into it, and it may point
     * at a still-null slot before the first push, hence the null checks at each use.
     */
    private int historyIndex;

    /**
     * Last slot redo may reach; every push sets it to the new index, which throws away any redo
     * tail.
     */
    private int historyEnd;

    private boolean canUndo;

    private boolean canRedo;

    /**
     * True while an undo or redo replays an entry, so edit callbacks neither restyle text nor open
     * new entries and span removals are not recorded; pushHistoryEntry, undo, redo and reset set
     * it back to false.
     */
    private boolean suspended;

    /**
     * Set by removeAppearanceSpans so the next onCompositionChanged adds its text replace to the
     * entry holding the span removals instead of pushing a new one.
     */
    private boolean suppressNextChange;

    /**
     * colorPending and sizePending mark a style chosen with an empty selection that should apply
     * to the next text typed at pendingStart.
     */
    private boolean colorPending;

    private boolean sizePending;

    /**
     * Caret offset of the pending style; resetPendingStart sets it to -1 once neither color nor
     * size is pending.
     */
    private int pendingStart;

    private int pendingColor;

    private int pendingSize;

    private DecorationMenu.ButtonStateListener listener;

    private RichTextEditor editor;

    /**
     * Switched off by onTextInserted while it restyles freshly typed text, so applySpan does not
     * start the size-check task for each of those span changes.
     */
    private boolean sizeCheckEnabled = true;

    public RichTextStyleManager(RichTextEditor editor) {
        this.editor = editor;
        // The capacity of 500 has to match the wrap values hard-coded in nextIndex, previousIndex,
        // resetHistory and reset.
        this.history = new ActionStatusNode[500];
        this.resetHistory();
    }

    /**
     * With forceRemoval false only spans with an invalid range (detached, or start not before end)
     * are removed. With true, spans not starting at offset 0 whose first character is no longer
     * '\n' also go, because setAlignment starts each span on the newline found by findLineStart.
     * Removals join the current history entry.
     */
    private void removeAlignmentSpans(int start, int end, boolean forceRemoval, boolean record) {
        AlignmentSpan.Standard[] spans = this.getEditable().getSpans(start, end, AlignmentSpan.Standard.class);

        if (spans == null || spans.length <= 0) {
            return;
        }

        for (AlignmentSpan.Standard span : spans) {
            int spanStart = this.getEditable().getSpanStart(span);
            int spanEnd = this.getEditable().getSpanEnd(span);
            boolean isInvalid = (-1 == spanStart || -1 == spanEnd || !(spanStart < spanEnd));
            if (forceRemoval ? (isInvalid || spanStart > 0 && this.getEditable().charAt(spanStart) != '\n') : isInvalid) {
                this.removeSpanWithRecord(span, true, record);
            }
        }
    }

    private void removeSpan(Object span) {
        this.removeSpanWithRecord(span, false, true);
    }

    /**
     * The span's bounds and flags must be read before removeSpan, since a detached span reports -1
     * for its start and end. Nothing is recorded while suspended, when record is false, or with
     * recording disabled, but the span is still removed.
     */
    private void removeSpanWithRecord(Object span, boolean appendToCurrent, boolean record) {
        if (!this.suspended && record) {
            int spanStart = this.getEditable().getSpanStart(span);
            int spanEnd = this.getEditable().getSpanEnd(span);
            int spanFlags = this.getEditable().getSpanFlags(span);

            if (this.recordingEnabled) {
                ActionStatusNode node;
                if (!appendToCurrent) {
                    node = this.pushHistoryEntry();
                    if (node != null) {
                        node.recordSpanChange(span, spanStart, spanEnd, spanFlags, false);
                    }
                } else {
                    node = this.history[this.historyIndex];
                    if (node != null) {
                        node.appendSpanChange(span, spanStart, spanEnd, spanFlags, false);
                    }
                }
            }
        }

        this.getEditable().removeSpan(span);
    }

    /**
     * Removes only TextAppearanceSpans lying wholly inside start..end. The first such span pushes
     * one new entry and later ones append to it, so one delete undoes as one step; with recording
     * off, pushed stays false and the removals are not recorded.
     */
    private void removeAppearanceSpans(int start, int end) {
        if (this.getEditable() == null) {
            return;
        }

        TextAppearanceSpan[] spans = this.getSpans(start, end, TextAppearanceSpan.class);
        boolean pushed = false;

        for (TextAppearanceSpan span : spans) {
            if (this.getEditable().getSpanStart(span) >= start && this.getEditable().getSpanEnd(span) <= end) {
                if (!pushed) {
                    ActionStatusNode node = this.pushHistoryEntry();
                    pushed = node != null;
                    // the following text change is recorded into this same history entry
                    this.suppressNextChange = pushed;
                }

                this.removeSpanWithRecord(span, true, pushed);
            }
        }
    }

    private void resetPendingStart() {
        if (!this.colorPending && !this.sizePending) {
            this.pendingStart = -1;
        }
    }

    /**
     * An empty range only stores the color as pending at the caret; setColorPending(true) runs
     * first so its resetPendingStart call cannot reset pendingStart. Otherwise each existing color
     * span (a TextAppearanceSpan with a text color) is cut out of the range before the new span is
     * added.
     */
    private void applyTextColor(int start, int end, int color, boolean appendToCurrent) {
        if (start == end) {
            this.setColorPending(true);
            this.pendingStart = start;
            this.pendingColor = color;
        } else {

            final ColorStateList mixedColor = ColorStateList.valueOf(color);
            final TextAppearanceSpan[] spans = this.getSpans(start, end, TextAppearanceSpan.class);
            // After the first split every later split and the final applySpan append to the same
            // entry, so the whole recolor undoes as one step.
            boolean flag = appendToCurrent;

            for (final TextAppearanceSpan span : spans) {
                if (span.getTextColor() != null) {
                    this.splitSpan(span, start, end, flag);
                    flag = true;
                }
            }

            this.applySpan(new TextAppearanceSpan(null, 0, 0, mixedColor, null), start, end,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, flag);
        }
    }

    /**
     * Size spans are the TextAppearanceSpans without a text color, the inverse of the test in
     * applyTextColor, so color and size spans can overlap without one splitting the other.
     */
    private void applyTextSize(int start, int end, int size, boolean appendToCurrent) {
        if (start == end) {
            this.setSizePending(true);
            this.pendingStart = start;
            this.pendingSize = size;
        } else {
            final TextAppearanceSpan[] spans = this.getSpans(start, end, TextAppearanceSpan.class);
            boolean flag = appendToCurrent;

            for (final TextAppearanceSpan span : spans) {
                if (span.getTextColor() == null) {
                    this.splitSpan(span, start, end, flag);
                    flag = true;
                }
            }

            this.applySpan(new TextAppearanceSpan(null, 0, size, null, null), start, end,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, flag);
        }
        // Runs even when the size was only stored as pending.
        this.refreshTextColor();
    }

    /**
     * A one-line selection is first made into its own paragraph by adding newlines around it.
     * Example: in "abcd" with 1..3 selected, '\n' goes in at 3 giving "abc\nd", then at 1 giving
     * "a\nbc\nd", and s and e move to 2..4 so the span covers "bc". A selection with newlines gets
     * one span per line, with newlines added only before the first line and after the last.
     */
    private void applyParagraphStyle(int start, int end, int type) {
        int s = Math.min(start, end);
        int e = Math.max(start, end);
        String selectedText = this.getEditable().toString().substring(s, e);
        boolean multipleParagraph = selectedText.contains("\n");

        if (!multipleParagraph) {
            if (canStyleRange(s, e)) {
                boolean endNewlineAdded = false;
                // The end newline is inserted first so s stays valid; inserting at s afterwards
                // shifts the text, which is why s and e are both moved by one.
                if ((e < this.getEditable().length() && this.getEditable().charAt(e) != '\n')
                        || this.getEditable().length() == e) {
                    if (!this.insertText(e, "\n")) {
                        return;
                    }
                    endNewlineAdded = true;
                }

                if ((s > 0 && this.getEditable().charAt(s - 1) != '\n')) {
                    if (!this.insertText(s, "\n")) {
                        // Takes back the newline already added at e so a failed insert leaves the
                        // text as it was.
                        if (endNewlineAdded) {
                            this.getEditable().delete(e, e + 1);
                        }
                        return;
                    }
                    s++;
                    e++;
                }

                this.setSpan(new CustomCharacterStyle(this.editor, type), s, e,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            // split drops trailing empty strings, so a selection ending in '\n' yields no empty
            // last line.
            String[] paragraphs = selectedText.split("\n");

            for (int i = 0; i < paragraphs.length; i++) {
                String paragraph = paragraphs[i];
                // Searching from s, the end of the previous line, finds each line even when an
                // identical line occurs earlier in the text, and it copes with the offsets shifted
                // by an inserted newline.
                int paraStart = this.getEditable().toString().indexOf(paragraph, s);
                int paraEnd = paraStart + paragraph.length();

                if (canStyleRange(paraStart, paraEnd)) {
                    if (i == 0 && paraStart > 0 && this.getEditable().charAt(paraStart - 1) != '\n') {
                        if (!this.insertText(paraStart, "\n")) {
                            return;
                        }
                        paraStart++;
                        paraEnd++;
                    }

                    if (i == paragraphs.length - 1
                            && ((paraEnd < this.getEditable().length() && this.getEditable().charAt(paraEnd) != '\n')
                                    || this.getEditable().length() == paraEnd)) {

                        if (!this.insertText(paraEnd, "\n")) {
                            return;
                        }
                    }

                    this.setSpan(new CustomCharacterStyle(this.editor, type), paraStart,
                            paraStart + paragraph.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Moves forward even when canStyleRange refused the line, so later lines are still
                // searched after it.
                s = paraStart + paragraph.length();
            }
        }
    }

    private void setCanRedo(boolean canRedo) {
        this.canRedo = canRedo;
        if (this.listener != null) {
            // Button id 2 is redo, as in notifyStateChanged.
            this.listener.setButtonEnabled(2, canRedo);
        }
    }

    private void setSpan(Object span, int start, int end, int flag) {
        this.applySpan(span, start, end, flag, false);
    }

    private void setCanUndo(boolean canUndo) {
        this.canUndo = canUndo;
        if (this.listener != null) {
            // Button id 1 is undo.
            this.listener.setButtonEnabled(1, canUndo);
        }
    }

    /**
     * Here pendingStart and pendingEnd are the span's own bounds, not the field. Re-setting an
     * attached span moves it, so the origin is shrunk in place. Example: origin 2..10 and range
     * 4..6 become origin 2..4 plus a wrapped copy at 6..10. An origin wholly inside the range is
     * removed, and one that does not overlap it is left alone.
     */
    private void splitSpan(TextAppearanceSpan origin, int start, int end, boolean appendToCurrent) {
        int s = Math.min(start, end);
        int e = Math.max(start, end);
        int pendingStart = this.getEditable().getSpanStart(origin);
        int pendingEnd = this.getEditable().getSpanEnd(origin);

        if (pendingStart < s) {
            if (pendingEnd <= e) {
                if (pendingEnd > s) {
                    this.applySpan(origin, pendingStart, s,
                            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, appendToCurrent);
                }
            } else {
                this.applySpan(origin, pendingStart, s,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, appendToCurrent);
                // The copy always appends, since the origin change just before it already sits in
                // the entry it belongs with.
                this.applySpan(CharacterStyle.wrap(origin), e, pendingEnd,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, true);
            }
        } else {
            if (pendingEnd <= e) {
                this.removeSpanWithRecord(origin, appendToCurrent, true);
            } else if (pendingStart < e) {
                this.applySpan(origin, e, pendingEnd,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, appendToCurrent);
            }
        }
    }

    /**
     * Refuses any range touched by a line separator, inline image or GIF span, so paragraph styles
     * never wrap those placeholders.
     */
    private boolean canStyleRange(int start, int end) {
        LineSeparatorSpan[] lineSeparatorSpans = getSpans(start, end, LineSeparatorSpan.class);
        if (lineSeparatorSpans != null && lineSeparatorSpans.length > 0) {
            return false;
        }

        // judge whether the range contains image
        InlineImageSpan[] inlineImageSpans = getSpans(start, end, InlineImageSpan.class);
        if (inlineImageSpans != null && inlineImageSpans.length > 0) {
            return false;
        }

        GifSpan[] gifSpans = getSpans(start, end, GifSpan.class);
        if (gifSpans != null && gifSpans.length > 0) {
            return false;
        }

        return true;
    }

    /**
     * Called before a node replays; for action types other than 2 it suspends the edit callbacks,
     * and undo or redo clear the flag again afterwards.
     */
    private void resetPendingStyles(int type) {
        this.setColorPending(false);
        this.setSizePending(false);
        if (2 != type) {
            this.suspended = true;
        }
    }

    /**
     * With a pending color, the color is applied from pendingStart to the end of the inserted text
     * only if the insertion covers pendingStart, and the pending state ends on any non-empty
     * insert. Otherwise typed text takes the color of the character before it, or of the character
     * just after it at offset 0. Example: "x" typed at 5 after red text gives getPendingColor(4,
     * 5, origin) = red, so 5..6 is made red.
     */
    private void applyColorOnEdit(int start, int lengthAfter, int originColor) {
        if (this.colorPending) {
            if (lengthAfter > 0 && start <= this.pendingStart
                    && this.pendingStart < start + lengthAfter) {
                this.applyTextColor(pendingStart, start + lengthAfter, this.pendingColor, true);
            }

            if (lengthAfter > 0) {
                this.setColorPending(false);
            }
        } else {
            // get last character text color and apply adjusted text color to if any
            // insertion is not performed
            int pendingColor = 0;
            if (start == 0) {
                pendingColor = this.getPendingColor(lengthAfter, lengthAfter + 1, originColor);
            } else {
                pendingColor = this.getPendingColor(start - 1, start, originColor);
            }
            if (originColor != pendingColor) {
                applyTextColor(start, start + lengthAfter, pendingColor, true);
            }
        }
    }

    /**
     * Steps back around the ring: previousIndex(0) is 499.
     */
    private int previousIndex(int index) {
        int i = index - 1;
        if (i < 0) {
            i = 499;
        }
        return i;
    }

    /**
     * Mirrors applyColorOnEdit for size spans, taking the size of the neighbouring character when
     * nothing is pending.
     */
    private void applySizeOnEdit(int start, int lengthAfter, int originSize) {
        if (this.sizePending) {
            if (lengthAfter > 0 && start <= this.pendingStart
                    && this.pendingStart < start + lengthAfter) {
                this.applyTextSize(pendingStart, start + lengthAfter, this.pendingSize, true);
            }

            if (lengthAfter > 0) {
                this.setSizePending(false);
            }
        } else {
            // get last character text size and apply adjusted text size to if any
            // insertion is not performed
            int pendingSize = 0;
            if (start == 0) {
                pendingSize = this.getPendingSize(lengthAfter, lengthAfter + 1, originSize);
            } else {
                pendingSize = this.getPendingSize(start - 1, start, originSize);
            }
            if (originSize != pendingSize) {
                applyTextSize(start, start + lengthAfter, pendingSize, true);
            }
        }
    }

    /**
     * Returns the offset of the next '\n' at or after offset, or the text length on the last line.
     */
    private int findLineEnd(int offset) {
        final int end = this.getEditable().toString().indexOf('\n', offset);
        return (-1 == end ? this.getEditable().length() : end);
    }

    /**
     * Returns the offset of the '\n' itself before the line, not the first character after it, or
     * 0 on the first line. Example: in "ab\ncd" offset 4 gives 2, and findLineEnd(4) gives 5, so a
     * line range is 2..5.
     */
    private int findLineStart(int offset) {
        final CharSequence charSeq = this.getEditable();
        final int length = charSeq.length();
        final CharSequence subSequence = charSeq.subSequence(0, (offset > length ? length : offset));
        final int start = subSequence.toString().lastIndexOf('\n');
        return (-1 != start ? start : 0);
    }

    /**
     * Switching to a color one step away and then back to the original list makes the view see a
     * real color change. For black, adding 1 gives 0xFF000001 where subtracting would borrow into
     * the alpha byte.
     */
    private void refreshTextColor() {
        final ColorStateList list = this.editor.getTextColors();
        final int defaultColor = list.getDefaultColor();
        if (Color.BLACK == defaultColor) {
            this.editor.setTextColor(defaultColor + 1);
        } else {
            this.editor.setTextColor(defaultColor - 1);
        }

        this.editor.setTextColor(list);
    }

    private Editable getEditable() {
        return this.editor.getText();
    }

    /**
     * Skips the newline that wrapWithNewlines may have put before the placeholder.
     */
    private int skipLeadingNewline(int start, String targetString) {
        return (('\n' == targetString.charAt(0)) ? start + 1 : start);
    }

    /**
     * Adds '\n' before the placeholder unless it already starts a line, and after it unless a
     * newline already follows, so the placeholder ends up alone on its line. Example: at 1 in "ab"
     * this gives "\n", the placeholder and "\n".
     */
    private String wrapWithNewlines(int start, String targetSpanString) {
        final StringBuilder builder = new StringBuilder();
        if (start > 0 && this.getEditable().charAt(start - 1) != '\n') {
            builder.append("\n");
        }
        builder.append(targetSpanString);
        if ((start < this.getEditable().length() && this.getEditable().charAt(start) != '\n')
                || this.getEditable().length() == start) {
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Accepts start and end in either order.
     */
    private <T> T[] getSpans(int start, int end, Class<T> type) {
        return this.getEditable().getSpans(Math.min(start, end), Math.max(start, end), type);
    }

    /**
     * Steps forward around the ring: nextIndex(499) is 0.
     */
    private int nextIndex(int index) {
        int i = index + 1;
        if (i >= 500) {
            i = 0;
        }
        return i;
    }

    /**
     * Size checks and the pictogram filter are off only for this insert. The length test returns
     * false if the editable did not grow by exactly the string's length, as when an input filter
     * drops or changes characters, and callers then abandon the styling.
     */
    private boolean insertText(int where, String newString) {
        final int oldLength = this.getEditable().length();

        // disable size check when adding span
        this.editor.setNeedCheckSize(false);

        PictogramInputFilter.getInstance(this.editor.getContext()).setEnabled(false);
        this.getEditable().insert(where, newString);
        PictogramInputFilter.getInstance(this.editor.getContext()).setEnabled(true);

        this.editor.setNeedCheckSize(true); // enable size check after adding span

        return (oldLength + newString.length()) == this.getEditable().length();
    }

    private ActionStatusNode pushHistoryEntry() {
        if (!this.recordingEnabled) {
            return null;
        }

        // Moving historyEnd with historyIndex drops every redo entry beyond the new one.
        this.historyIndex = this.historyEnd = this.nextIndex(this.historyIndex);
        if (this.history[this.historyIndex] == null) {
            this.history[this.historyIndex] = new ActionStatusNode(this.editor);
        } else {
            this.history[this.historyIndex].reset();
        }

        // The ring is full when the new slot reaches historyStart while entries exist, so the
        // oldest entry is overwritten and start moves on; after a reset, canUndo is false and the
        // first push into slot 0 leaves start at 0.
        if (this.canUndo && this.historyIndex == this.historyStart) {
            this.historyStart = this.nextIndex(this.historyStart);
        }
        this.setCanUndo(true);
        this.setCanRedo(false);
        this.suspended = false;
        return this.history[this.historyIndex];
    }

    public void removeAlignment(int start, int end, boolean record) {
        this.removeAlignmentSpans(start, end, false, record);
    }

    public void resetAlignment(int start, int end, boolean record) {
        this.removeAlignmentSpans(start, end, true, record);
    }

    /**
     * The range is widened to whole lines. Recorded, each removed AlignmentSpan and the new span
     * become separate history entries through removeSpan and setSpan; unrecorded, the Editable is
     * changed directly with no history and no size check. INCLUSIVE_INCLUSIVE lets text typed at
     * either edge extend the alignment.
     */
    public void setAlignment(int start, int end, Layout.Alignment alignment, boolean record) {
        int s_start = Math.min(start, end);
        int e_end = Math.max(start, end);
        s_start = this.findLineStart(s_start);
        e_end = this.findLineEnd(e_end);

        if (record) {
            final AlignmentSpan[] spans = this.getSpans(s_start, e_end, AlignmentSpan.class);
            if (spans != null) {
                for (AlignmentSpan span : spans) {
                    this.removeSpan(span);
                }
            }

            final AlignmentSpan.Standard span = new AlignmentSpan.Standard(alignment);
            this.setSpan(span, s_start, e_end,
                    android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            final Editable editable = this.getEditable();
            final AlignmentSpan[] spans = editable.getSpans(s_start, e_end, AlignmentSpan.class);
            if (spans != null) {
                for (AlignmentSpan span : spans) {
                    editable.removeSpan(span);
                }
            }
            editable.setSpan(new AlignmentSpan.Standard(alignment), s_start, e_end,
                    android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Turning emphasis off removes every BlinkSpan touching the range whole, without splitting
     * spans that reach beyond it, and each removal is its own history entry.
     */
    public void setEmphasis(int start, int end, boolean isEmphasis) {
        BlinkSpan[] blinkSpans;
        if (isEmphasis) {
            this.setSpan(new BlinkSpan(this.editor), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            blinkSpans = this.getSpans(start, end, BlinkSpan.class);
            for (BlinkSpan blinkSpan : blinkSpans) {
                this.removeSpan(blinkSpan);
            }
        }
    }

    public void setColorPending(boolean pending) {
        this.colorPending = pending;
        this.resetPendingStart(); // reset pendingStart
    }

    public void setSizePending(boolean pending) {
        this.sizePending = pending;
        this.resetPendingStart();
    }

    public void applyColor(int start, int end, int color) {
        this.applyTextColor(start, end, color, false);
    }

    public void applySize(int start, int end, int size) {
        this.applyTextSize(start, end, size, false);
    }

    /**
     * Disabling removes whole CustomCharacterStyle spans overlapping the range, each as its own
     * entry; no newlines added by applyParagraphStyle are removed.
     */
    public void setParagraphStyle(int start, int end, boolean enabled, int type) {
        if (enabled) {
            this.applyParagraphStyle(start, end, type);
        } else {
            final CustomCharacterStyle[] spans = this.getSpans(start, end, CustomCharacterStyle.class);
            for (CustomCharacterStyle span : spans) {
                this.removeSpan(span);
            }
        }
    }

    public void setListener(DecorationMenu.ButtonStateListener listener) {
        this.listener = listener;
    }

    /**
     * Existing history nodes are re-pointed as well, so undo and redo act on the new editor.
     */
    public void setEditor(RichTextEditor editor) {
        this.editor = editor;
        if (this.history != null && this.history.length > 0) {
            for (ActionStatusNode node : this.history) {
                if (node != null) {
                    node.setEditor(this.editor);
                }
            }
        }
    }

    /**
     * An out-of-range span is dropped silently with nothing recorded. Otherwise the span is set,
     * then recorded as a new entry or appended to the current one, and the size-check task runs
     * unless there is no size monitor, the editor is pasting, or onTextInserted has switched
     * checks off.
     */
    public void applySpan(Object span, int start, int end, int flag, boolean appendToCurrent) {
        int s = Math.min(start, end);
        int e = Math.max(start, end);

        final Editable editable = this.getEditable();
        int maxLen = editable.length();

        if (s < 0 || e < 0 || s > maxLen || e > maxLen) {
            return;
        }

        editable.setSpan(span, s, e, flag);

        if (this.recordingEnabled) {
            ActionStatusNode node;
            if (!appendToCurrent) {
                node = this.pushHistoryEntry();
                if (node != null) {
                    node.recordSpanChange(span, s, e, flag, true);
                }
            } else {
                node = this.history[this.historyIndex];
                if (node != null) {
                    node.appendSpanChange(span, s, e, flag, true);
                }
            }
        }

        if (editor.getMessageSizeMonitor() != null && (!editor.isPasting()) && sizeCheckEnabled) {
            editor.getRichTextBlockingAsyncTask().execute();
        }
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    /**
     * Pushes the current flags to the listener, e.g. right after setListener, since the setters
     * only notify on change.
     */
    public void notifyStateChanged() {
        if (this.listener != null) {
            this.listener.setButtonEnabled(1, canUndo);
            this.listener.setButtonEnabled(2, canRedo);
        }
    }

    /**
     * The entry at historyIndex is undone and the index steps back; undoing the historyStart slot
     * disables further undo. Pending styles are cleared first so an old caret style does not
     * attach to the restored text.
     */
    public boolean undo() {
        boolean flag = false;
        if (this.canUndo) {
            this.resetPendingStyles(this.history[this.historyIndex].getActionType());
            this.history[this.historyIndex].undo();
            this.refreshTextColor();

            if (this.historyIndex == this.historyStart) {
                this.setCanUndo(false);
            }

            this.historyIndex = this.previousIndex(this.historyIndex);
            this.setCanRedo(true);
            this.suspended = false;
            flag = true;
        }

        return flag;
    }

    /**
     * Only pure insertions (lengthBefore 0) are styled, and only while not suspended. Color runs
     * before size, and both append to the current entry.
     */
    public void onTextInserted(int start, int lengthBefore, int lengthAfter, int originColor, int originSize) {
        if (!this.suspended && lengthBefore == 0) {
            sizeCheckEnabled = false;
            this.applyColorOnEdit(start, lengthAfter, originColor);
            this.applySizeOnEdit(start, lengthAfter, originSize);
            sizeCheckEnabled = true;
        }
    }

    /**
     * Only pure deletions (lengthAfter 0) count; the removed range is start..start + lengthBefore.
     */
    public void onTextRemoved(int start, int lengthBefore, int lengthAfter) {
        if (!this.suspended && lengthAfter == 0) {
            this.removeAppearanceSpans(start, lengthBefore + start);
        }
    }

    /**
     * Drops the placeholder characters inserted for line separators and for images or GIFs, then
     * empties the editor, so the returned string is the plain text only.
     */
    public String takeText() {
        final Editable editable = this.getEditable();
        final String s = editable.toString();
        final String noRes = s.replaceAll("\u0081", "");
        final String res = noRes.replaceAll("\u007f", "");
        editable.clear();
        return res;
    }

    /**
     * Index and end are set to 499 so the next push lands in slot 0, which equals historyStart;
     * old nodes stay in the array for reuse.
     */
    public void resetHistory() {
        this.historyStart = 0;
        this.historyEnd = this.historyIndex = 499;
        this.setCanUndo(false);
        this.setCanRedo(false);
        this.suspended = false;
    }

    public Layout.Alignment getAlignmentAt(int offset) {
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        final int lineStart = this.findLineStart(offset);
        final int lineEnd = this.findLineEnd(offset);

        // An empty line has no range to hold a span and reads as ALIGN_NORMAL; with several spans
        // the last one returned wins.
        if (lineEnd > lineStart) {
            AlignmentSpan.Standard[] standards = this.getSpans(lineStart, lineEnd, AlignmentSpan.Standard.class);
            if (standards != null && standards.length > 0) {
                alignment = standards[standards.length - 1].getAlignment();
            }
        }
        return alignment;
    }

    public int getPendingStart() {
        return this.pendingStart;
    }

    /**
     * An empty range returns the pending color if any, or else looks at the character before the
     * caret, or the first character at offset 0. The default color comes back when no color span
     * is found, and -1 when the spans found disagree.
     */
    public int getPendingColor(int start, int end, int defaultColor) {
        if (start == end) {
            if (this.colorPending) {
                return this.pendingColor;
            } else {
                if (start == 0) {
                    end = 1;
                } else {
                    start = start - 1;
                }
            }
        }

        int pendingColor = defaultColor;
        for (TextAppearanceSpan span : getSpans(start, end, TextAppearanceSpan.class)) {
            ColorStateList stateList = span.getTextColor();
            if (stateList != null) {
                if (pendingColor == defaultColor) {
                    pendingColor = stateList.getDefaultColor();
                } else if (pendingColor != stateList.getDefaultColor()) {
                    return -1;
                }
            }
        }

        return pendingColor;
    }

    /**
     * Same rules as getPendingColor, applied to the colorless size spans.
     */
    public int getPendingSize(int start, int end, int defaultSize) {
        if (start == end) {
            if (this.sizePending) {
                return this.pendingSize;
            } else {
                if (start == 0) {
                    end = 1;
                } else {
                    start = start - 1;
                }
            }
        }

        int pendingSize = defaultSize;
        for (TextAppearanceSpan span : getSpans(start, end, TextAppearanceSpan.class)) {
            if (span.getTextColor() == null) {
                if (pendingSize == defaultSize) {
                    pendingSize = span.getTextSize();
                } else if (pendingSize != span.getTextSize()) {
                    return -1;
                }
            }
        }

        return pendingSize;
    }

    /**
     * A single placeholder character is inserted and the span covers just it, appended to the
     * current entry rather than starting one. With an attachment the source is its content id and
     * the span listens to it; without one the id is built from the current time.
     */
    public void insertGif(int pos, GifDecoder decoder, TextView view, Attachment part, boolean isInline) {
        if (!insertText(pos, "\u007F")) {
            return;
        }
        GifSpan gifSpan;
        if (part != null) {
            gifSpan = new GifSpan(decoder, view, "cid:" + part.contentId, part, isInline, false, null, null);
            part.addListener(gifSpan);
        } else {
            gifSpan = new GifSpan(decoder, view, "cid:" + System.currentTimeMillis(), isInline);
        }
        this.applySpan(gifSpan, pos, pos + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, true);
        refreshTextColor();
    }

    /**
     * Works like insertGif, with an InlineImageSpan over the placeholder character.
     */
    public void insertInlineImage(int pos, Drawable drawable, Attachment part, boolean isPreview, boolean isFile) {
        if (!insertText(pos, "\u007F")) {
            return;
        }
        InlineImageSpan imageSpan;
        if (part != null) {
            imageSpan = new InlineImageSpan(editor, drawable, "cid:" + part.contentId, part, isPreview, isFile, false, null, null);
            part.addListener(imageSpan);
        } else {
            imageSpan = new InlineImageSpan(editor, drawable, "cid:" + System.currentTimeMillis(), isPreview, isFile, false);
        }
        this.applySpan(imageSpan, pos, pos + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, true);
        refreshTextColor();
    }

    /**
     * Example: at 1 in "ab" the text becomes "a\n", the placeholder and "\nb", so start is 2 and
     * the span covers 2..3.
     */
    public void insertLineSeparator(final int pos, final int color) {
        final String targetString = this.wrapWithNewlines(pos, "\u0081");
        if (!this.insertText(pos, targetString)) {
            return;
        }

        final int start = this.skipLeadingNewline(pos, targetString);
        final LineSeparatorSpan span = new LineSeparatorSpan(this.editor, color);
        this.applySpan(span, start, start + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, true);
        this.refreshTextColor();
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Like resetHistory, but the pending color and size are also cleared, which sets pendingStart
     * to -1.
     */
    public void reset() {
        this.historyStart = 0;
        this.historyEnd = this.historyIndex = 499;
        this.setCanUndo(false);
        this.setCanRedo(false);
        this.suspended = false;
        this.setColorPending(false);
        this.setSizePending(false);
    }

    /**
     * Returns true only when the change was recorded; it is skipped while suspended or with no
     * listener set. After removeAppearanceSpans the replace joins that entry, so the deleted text
     * and its removed spans come back together on undo.
     */
    public boolean onCompositionChanged(int start, CharSequence previousContent, CharSequence currentContent) {
        if (!recordingEnabled) {
            return false;
        }
        if (!suspended && listener != null) {
            if (suppressNextChange) {
                this.history[historyIndex].recordTextReplace(start, previousContent, currentContent);
                suppressNextChange = false;
                return true;
            }

            ActionStatusNode node = this.pushHistoryEntry();
            if (node != null) {
                if (currentContent != null) {
                    currentContent = MessageUtil.removeUnderlineSpans(currentContent);
                }
                node.recordTextChange(start, previousContent, currentContent);
                return true;
            }
        }
        return false;
    }

    /**
     * The index advances before the replay, so redo applies the entry after the one last undone,
     * and it stops at historyEnd.
     */
    public boolean redo() {
        boolean redone = false;
        if (canRedo) {
            this.historyIndex = nextIndex(this.historyIndex);
            this.resetPendingStyles(history[this.historyIndex].getActionType());
            this.history[this.historyIndex].redo();
            this.refreshTextColor();
            if (this.historyIndex == this.historyEnd) {
                this.setCanRedo(false);
            }
            this.setCanUndo(true);
            this.suspended = false;
            redone = true;
        }
        return redone;
    }
}
