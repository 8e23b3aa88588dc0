/*
 * Provides a rich-text mail editor that reports every edit to a RichTextStyleManager
 * (actionManager), which keeps styles, alignment and undo history, and that turns cut, copy and
 * paste into operations that carry separators, inline images and GIFs along with the text. An
 * EditorTextWatcher, installed by addWatcher, reports removed and inserted text to the manager;
 * its ComposingTracker holds those reports back while an input-method composition is open and
 * sends one combined report when it ends. After typing and after pastes, a SizeCheckTask asks the
 * MessageSizeMonitor on a worker thread whether the message is too large, and messageHandler shows
 * a progress dialog only if the work lasts longer than 300 ms. While a long press is in progress,
 * the selection getters can turn the touched character into a selection.
 */
package jp.norvemex.mb.mail.html;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.SuggestionSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;
import android.widget.Toast;

import app.resources2.ResourceManager;
import span.CustomCharacterStyle;
import gif.GifDecoder;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.html.HtmlConverter.SpanRecord;
import jp.norvemex.mb.mail.html.style.GifSpan;
import jp.norvemex.mb.mail.html.style.InlineImageSpan;
import jp.norvemex.mb.mail.html.style.InlineImageWidthInfo;
import jp.norvemex.mb.mail.html.style.LineSeparatorSpan;
import jp.norvemex.mb.mail.ui.ComposeActivity;
import jp.norvemex.mb.mail.ui.DecorationMenu;
import jp.norvemex.mb.mail.ui.PictogramEditText;
import jp.norvemex.mb.mail.ui.PictogramInputFilter;
import jp.norvemex.mb.mail.ui.TextShareActionCallback;
import mail.util.MailLog;
import mail.util.MessageUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Registers itself as its own long-click listener (see the constructor), so onLongClick can raise
 * longPressed for the selection overrides below.
 */
public class RichTextEditor extends PictogramEditText implements
        View.OnLongClickListener {
    /**
     * Records the live ActionMode in the editor's actionMode field so finishActionMode can close
     * the text menu after cut, copy or paste. One instance serves both selection and insertion
     * modes.
     */
    class ActionModeCallback extends TextShareActionCallback {

        /**
         * Default constructor.
         *
         * @param editor
         *            the text editor
         */
        public ActionModeCallback(TextView editor) {
            super(editor);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept before delegating so finishActionMode can reach this mode while it is open.
            actionMode = mode;
            return super.onCreateActionMode(mode, menu);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so that finishActionMode does nothing once the mode has already ended.
            actionMode = null;
            super.onDestroyActionMode(mode);
        }
    }

    /**
     * The Class ClipboardSpanBuffer.
     */
    public static class ClipboardSpanBuffer {
        /**
         * One instance is shared by every editor in the process, so spans copied in one editor can
         * be restored when pasting into another, as long as the clipboard still holds the same
         * text.
         */
        private static ClipboardSpanBuffer instance;
        /**
         * Offsets in each SpanRecord are relative to the start of the copied range, not to the
         * source document.
         */
        private HashSet<SpanRecord> spans;
        /**
         * The plain text copied together with the spans; restoreClipboardSpans compares it with
         * the clipboard before using the spans.
         */
        private String text;

        private ClipboardSpanBuffer() {
            spans = new HashSet<SpanRecord>();
            text = null;
        }

        /**
         * Gets the single instance of ClipboardSpanBuffer.
         *
         * @return single instance of ClipboardSpanBuffer
         */
        public static synchronized ClipboardSpanBuffer getInstance() {
            // Created lazily on first use; the synchronized modifier keeps two threads from each
            // building an instance.
            if (null == instance) {
                instance = new ClipboardSpanBuffer();
            }
            return instance;
        }

        public void addSpan(int start, int end, CharacterStyle style, int flags) {
            spans.add(new SpanRecord(start, end, style, flags));
        }

        public void clear() {
            spans.clear();
            text = null;
        }

        public HashSet<SpanRecord> getSpans2() {
            return spans;
        }

        public String getText2() {
            return text;
        }

        /**
         * Only the span set is checked, so a copy of text with no spans counts as empty even
         * though text was stored.
         */
        public boolean isEmpty() {
            return spans.isEmpty();
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Watches the editable text to capture what each edit removes and inserts, and passes that to
     * actionManager either at once (notifyChange) or through the composition tracker. It also
     * keeps TextAppearanceSpans in place across a typed newline and re-sets the text after an
     * image span is deleted.
     */
    private class EditorTextWatcher implements TextWatcher {
        /**
         * 編集サービスに対して、編集前の文字列を記用する（Beforeで更新、Afterで比較のため）
         */
        private CharSequence beforeText;

        /**
         * Inserted slice of the current change; set in notifyChange and, like beforeText, cleared
         * in afterTextChanged so each edit starts with nulls.
         */
        private CharSequence afterText;

        /**
         * Raised in beforeTextChanged when the removed text held an InlineImageSpan or GifSpan;
         * afterTextChanged then re-sets the whole text once and lowers it.
         */
        private boolean pictogramReplacing;

        private ComposingTracker composingTracker = new ComposingTracker();

        /**
         * TextAppearanceSpans found around a typed newline, mapped to the span end seen right
         * after the insertion; afterTextChanged re-applies those ends.
         */
        private HashMap<TextAppearanceSpan, Integer> appearancePending = new HashMap<TextAppearanceSpan, Integer>();

        public EditorTextWatcher() {
        }

        /**
         * Reports a change outside composition. If nothing was removed and nothing inserted, no
         * composition change is reported. A net deletion (before > count) resets alignment over
         * the removed range; otherwise alignment is removed over it. Example: deleting 3
         * characters at 10 gives before=3, count=0, so resetAlignment(10, 13, ...); typing one
         * character at 10 gives removeAlignment(10, 10, ...).
         */
        private void notifyChange(CharSequence s, int start, int before, int count) {
            // With count 0 afterText stays null, because afterTextChanged cleared it at the end of
            // the previous edit.
            if (0 < count) {
                afterText = s.subSequence(start, start + count);
            }

            boolean isCompositionChanged;
            if (null != beforeText || null != afterText) {
                isCompositionChanged =
                        actionManager.onCompositionChanged(start, beforeText,
                                afterText);
            } else {
                isCompositionChanged = false;
            }
            if (before > count) {
                actionManager.resetAlignment(start, start + before,
                        isCompositionChanged);
            } else {
                actionManager.removeAlignment(start, start + before,
                        isCompositionChanged);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public void afterTextChanged(Editable s) {
            // Both captures are dropped so the next edit cannot see this one's text.
            beforeText = null;
            afterText = null;

            // Pastes start their own size check, so the watcher skips it while pasting; during
            // composition the check waits until the composition ends.
            if (null != messageSizeMonitor && false == composing
                    && false == pasting && needCheckSize) {
                new SizeCheckTask().execute();
            }

            // Each pending span is set again with its own start and flags but the end recorded in
            // onTextChanged, so a style that covered the typed newline keeps that end.
            if (!appearancePending.isEmpty()) {
                for (Map.Entry<TextAppearanceSpan, Integer> entry : appearancePending
                        .entrySet()) {
                    s.setSpan(entry.getKey(), s.getSpanStart(entry.getKey()),
                            entry.getValue(), s.getSpanFlags(entry.getKey()));
                }
                appearancePending.clear();
            }

            // Removing an image span triggers a full re-set of the text. The watcher is detached
            // around setTextNoReplacePictogram so that call does not re-enter these callbacks, and
            // the earlier selection is restored only if it still fits the new text.
            if (pictogramReplacing) {
                pictogramReplacing = false;
                int start = getSelectionStart();
                int end = getSelectionEnd();
                removeTextChangedListener(this);
                RichTextEditor.this.setTextNoReplacePictogram(s);
                if (start >= 0 && end >= start && end <= s.length()) {
                    RichTextEditor.this.setSelection(start, end);
                }
                addTextChangedListener(this);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
         * int, int, int)
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            // The removed text is taken as a subsequence before it disappears, so when the text is
            // Spanned it keeps its spans for the image check below; custom spans over that range
            // are also dropped from the editor.
            if (0 < count) {
                beforeText = s.subSequence(start, start + count);
                RichTextEditor.this.removeCustomSpans(start, start + count);
            }

            // During composition the removal is not reported here; ComposingTracker reports the
            // whole composition when it ends.
            if (null != actionManager && false == composing) {
                actionManager.onTextRemoved(start, count, after);
            }

            // beforeText is null unless this edit removed something, so insertions never set
            // pictogramReplacing.
            if (beforeText != null && beforeText instanceof Spanned) {
                Object[] spanList =
                        ((Spanned) beforeText).getSpans(0, beforeText.length(),
                                Object.class);
                for (Object span : spanList) {
                    if (span instanceof InlineImageSpan
                            || span instanceof GifSpan) {
                        pictogramReplacing = true;
                        break;
                    }
                }
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
         * int, int, int)
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // While a composition is open, or a tracked one is just ending, the change goes to the
            // tracker; otherwise it is reported at once.
            if (composingTracker.updateComposing(start, count)) {
                composingTracker.handleComposition(s, start, before, count,
                        beforeText);
            } else {
                notifyChange(s, start, before, count);
            }
            // Only an insertion of exactly one newline qualifies. Example: a span over 2..8,
            // newline typed at 4 with before=0 and count=1; the span now covers 2..9, 2 <= 4 and 9
            // + 0 >= 5, so end 9 is queued for afterTextChanged.
            if (s.subSequence(start, start + count).toString().equals("\n")
                    && s instanceof Editable) {
                TextAppearanceSpan[] spans =
                        ((Spannable) s).getSpans(start, start + before,
                                TextAppearanceSpan.class);
                for (TextAppearanceSpan span : spans) {
                    if (((Spanned) s).getSpanStart(span) <= start
                            && ((Spanned) s).getSpanEnd(span) + before >= start
                                    + count) {
                        appearancePending.put(span,
                                ((Spanned) s).getSpanEnd(span));
                    }
                }
            }
        }

        /**
         * composingStart is -1 while no composition is tracked; otherwise it and composingText
         * hold the position and the replaced text from the first edit of the composition.
         */
        private class ComposingTracker {
            private int composingStart = -1;

            private CharSequence composingText;

            /**
             * Whether the Editable carries a composing span right now, refreshed by
             * updateComposing; separate from the editor's own composing field, which this class
             * sets in handleComposition.
             */
            private boolean composing;

            public ComposingTracker() {
            }

            private int lengthOrZero(CharSequence sc) {
                // Treats null and empty alike as length 0, for the onTextInserted report.
                return TextUtils.isEmpty(sc) ? 0 : sc.length();
            }

            /**
             * True only when one SuggestionSpan covers the whole sequence exactly, from 0 to its
             * length; a partial suggestion does not count.
             */
            private boolean hasSuggestion(CharSequence sc) {
                if (null != sc && sc instanceof Spannable) {
                    Spannable sp = (Spannable) sc;
                    SuggestionSpan[] suggestions =
                            sp.getSpans(0, sc.length(), SuggestionSpan.class);
                    if (null != suggestions && 0 < suggestions.length) {
                        for (SuggestionSpan suggestion : suggestions) {
                            if (0 == sp.getSpanStart(suggestion)
                                    && sc.length() == sp.getSpanEnd(suggestion)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            public void handleComposition(CharSequence s, int start,
                    int before, int count, CharSequence beforeText) {
                // When the replaced text was one whole suggestion, the change is reported directly
                // and any tracked composition is dropped without a combined report.
                if (hasSuggestion(beforeText)) {
                    notifyChange(s, start, before, count);
                    composingStart = -1;
                    RichTextEditor.this.composing = false;
                } else {
                    if (composing) {
                        // Only the first edit of a composition records its start and replaced
                        // text; later edits keep them so the final report spans the whole
                        // composition.
                        if (-1 == composingStart) {
                            composingStart = start;
                            composingText = beforeText;
                            RichTextEditor.this.composing = true;
                        }
                    } else {

                        // The composition has ended. updateComposing returned true with no
                        // composing span, so composingStart is set here and one combined report is
                        // sent.
                        Editable etb = getEditableText();

                        CharSequence newComposingText;

                        // The composed result runs from composingStart to the end of this change.
                        // Example: composition started at 10 and the commit has start=10, count=3,
                        // giving the text at 10..13. If the change ends at or before
                        // composingStart, the result is null.
                        if (-1 != composingStart
                                && start + count > composingStart) {
                            newComposingText =
                                    etb.subSequence(composingStart, start
                                            + count);
                        } else {
                            newComposingText = null;
                        }

                        if (null != composingText || null != newComposingText) {
                            actionManager.onCompositionChanged(composingStart,
                                    composingText, newComposingText);
                        }
                        // Reports the composition as replacing the original text's length with the
                        // committed length, using the current default text color and size.
                        actionManager.onTextInserted(composingStart,
                                lengthOrZero(composingText),
                                lengthOrZero(newComposingText), getTextColors()
                                        .getDefaultColor(),
                                (int) getTextSize());
                        // Resets both the tracker and the editor flag, so undo and redo and the
                        // direct reports in onTextChanged work again.
                        composingStart = -1;
                        RichTextEditor.this.composing = false;

                    }
                }
            }

            /**
             * A composition counts as active only when both ends of the composing span are
             * present. If the manager is suspended, the composing text is cleared, and the change
             * is handled as a plain edit. It returns true while composing or while an unfinished
             * composition is tracked, so the edit that ends it also reaches handleComposition.
             */
            public boolean updateComposing(final int start, final int count) {
                Editable etb = getEditableText();
                if (BaseInputConnection.getComposingSpanStart(etb) != -1
                        && BaseInputConnection.getComposingSpanEnd(etb) != -1) {
                    composing = true;
                } else {
                    composing = false;
                }
                if (composing && actionManager.isSuspended()) {
                    clearComposingText();
                    composing = false;
                    return false;
                } else {
                    return composing || -1 != composingStart;
                }
            }
        }
    }

    /**
     * Runs messageSizeMonitor.checkSizeExceeded on a worker thread; callers start it only when the
     * monitor is set. onPreExecute schedules the dialog for 300 ms later, and onPostExecute
     * cancels that and hides the dialog, so a check that finishes sooner never shows it.
     * onSizeExceeded runs on the UI thread only when the check returns true.
     */
    class SizeCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return messageSizeMonitor.checkSizeExceeded();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The literals 0 and 1 match START and END, which handleMessage switches on.
            messageHandler.removeMessages(0);
            messageHandler.sendEmptyMessage(1);
            if (result) {
                messageSizeMonitor.onSizeExceeded();
            }
        }

        @Override
        protected void onPreExecute() {
            messageHandler.removeMessages(0);
            messageHandler.sendEmptyMessageDelayed(0, 300);
        }
    }

    /**
     * The Interface LayoutListener.
     */
    public interface LayoutListener {

        /**
         * On width changed.
         *
         * @param width
         *            the width
         */
        void onWidthChanged(int width);
    }

    /**
     * When false, paste strips line breaks and does not restore clipboard spans.
     */
    private boolean allowNewlines;

    /**
     * 0 means no custom color is set and the preset background drawable is in use (see
     * resetBackground).
     */
    private int backgroundColor;

    /**
     * Last alignment applied at the caret; onSelectionChanged compares against it to detect a move
     * into a differently aligned paragraph.
     */
    private Layout.Alignment alignment;

    /**
     * True only while a paste is running; it stops onTextChanged from reporting the pasted text
     * and stops the watcher's own size check.
     */
    private boolean pasting;

    /**
     * Set by ComposingTracker while an input-method composition is tracked; it blocks undo and
     * redo and the direct reports in onTextChanged.
     */
    private boolean composing;

    /**
     * Captured in the constructor or by saveTextColors; resetTextColor restores it.
     */
    private ColorStateList presetTextColors;

    /**
     * Captured in the constructor, by saveBackgroundDrawable or by setPresetBackgroundDrawable;
     * resetBackground restores it.
     */
    private Drawable presetBackground;

    private LayoutListener layoutListener;

    /**
     * Last measured width passed on, so onWidthChanged fires only when the width actually changes.
     */
    private int lastWidth;

    private EditorTextWatcher textWatcher;

    private ComposeActivity.MessageSizeMonitor messageSizeMonitor;

    private RichTextStyleManager actionManager;

    private ProgressDialog progressDialog;

    private ActionMode actionMode;
    /**
     * The process-wide clipboard span buffer, shared with other editors.
     */
    private ClipboardSpanBuffer spanBuffer;

    /**
     * Raised by onLongClick and lowered on touch up or cancel; while raised, the selection getters
     * may create a selection from the touch offsets.
     */
    private boolean longPressed;

    /**
     * Text offset under the finger at ACTION_DOWN, or -1 before one has been computed.
     */
    private int touchDownOffset;

    /**
     * Offset just past the character at touchDownOffset, from offsetAfterCharacter, or -1.
     */
    private int touchUpOffset;

    /**
     * Passed to new image and GIF spans and to the dialog icon lookup; initDialog runs in the
     * constructor with it true.
     */
    private boolean simpleMode;

    private boolean needCheckSize;

    private static final int START = 0;

    private static final int END = 1;

    /**
     * START shows and styles the progress dialog; END hides it. Both are posted with a delay or
     * removed by SizeCheckTask and by paste.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START:
                    progressDialog.show();
                    MessageUtil
                            .styleDialogPanels(getContext(), progressDialog);
                    break;
                case END:
                    progressDialog.hide();
                default:
                    break;
            }
        }
    };

    /**
     * Instantiates a new rich text editor.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public RichTextEditor(Context context, AttributeSet attrs) {
        // The presets are read after super has applied the XML attributes, so they hold the
        // layout's background and colors.
        super(context, attrs);
        this.simpleMode = true;
        this.needCheckSize = true;
        this.backgroundColor = 0;
        this.presetBackground = getBackground();
        this.presetTextColors = getTextColors();
        this.composing = false;
        this.alignment = Layout.Alignment.ALIGN_NORMAL;
        // The manager must exist before the watcher or any text callbacks use it, since they reach
        // it without checks in several places.
        this.actionManager = new RichTextStyleManager(this);
        this.spanBuffer = ClipboardSpanBuffer.getInstance();
        this.pasting = false;
        this.allowNewlines = true;
        // Runs after simpleMode is set, because the icon lookup uses it.
        initDialog(context);
        this.setOnLongClickListener(this);
        this.layoutListener = null;
        lastWidth = 0;
        ActionModeCallback callback = new ActionModeCallback(this);
        this.setCustomSelectionActionModeCallback(callback);
        this.setCustomInsertionActionModeCallback(callback);
    }

    /**
     * Clamps end to the text length and removes only CustomCharacterStyle spans that overlap the
     * range; other styles stay. Nothing happens for an empty or reversed range.
     */
    private void removeCustomSpans(int start, int end) {
        if (getText().length() < end) {
            end = getText().length();
        }
        if (end > start) {
            CharacterStyle[] spans =
                    getText().getSpans(start, end, CharacterStyle.class);
            if (spans != null && spans.length > 0) {
                for (CharacterStyle span : spans) {
                    if (span instanceof CustomCharacterStyle) {
                        getText().removeSpan(span);
                    }
                }
            }
        }
    }

    /**
     * Replaces the buffer with every CharacterStyle overlapping start..end, shifted to be relative
     * to start and clipped to 0..end-start, plus the plain text of the range. Example: copying
     * 10..20, a span over 5..15 is stored as 0..5 and one over 12..30 as 2..10.
     */
    private void copySpansToBuffer(int start, int end) {
        spanBuffer.clear();
        CharacterStyle[] spans =
                getEditableText().getSpans(start, end, CharacterStyle.class);

        if (null != spans && 0 < spans.length) {
            for (CharacterStyle span : spans) {
                int startPos = getEditableText().getSpanStart(span);
                int endPos = getEditableText().getSpanEnd(span);
                int flags = getEditableText().getSpanFlags(span);

                if (startPos < start) {
                    startPos = 0;
                } else {
                    startPos -= start;
                }

                if (endPos > end) {
                    endPos = end - start;
                } else {
                    endPos -= start;
                }

                spanBuffer.addSpan(startPos, endPos, span, flags);
            }
        }
        spanBuffer.setText(getEditableText().toString().substring(start, end));
    }

    /**
     * Finds where the character at offset ends. At or past the end it returns offset itself; with
     * one character left it returns offset+1; otherwise it adds the length of what
     * MessageUtil.getFirstSentence returns for the rest of the text, or 1 when that is null.
     */
    private int offsetAfterCharacter(int offset) {
        if (offset + 1 > getText().length()) {
            return offset;
        }
        if (offset + 2 > getText().length()) {
            return offset + 1;
        }
        String code =
                MessageUtil.getFirstSentence(getText()
                        .subSequence(offset, getText().length()).toString());
        if (code != null) {
            return (offset + code.length());
        } else {
            return offset + 1;
        }
    }

    /**
     * Restore spans.
     *
     * @param clipboard
     *            the clipboard
     * @param offset
     *            the offset
     */
    private void restoreClipboardSpans(ClipboardManager clipboard, int offset) {
        // Re-creates spans from the buffer at the paste position, but only if the clipboard text
        // still equals the buffered text; otherwise the buffer is cleared. Only LineSeparatorSpan,
        // InlineImageSpan and GifSpan records are rebuilt, as new objects bound to this editor and
        // its simpleMode; other styles in the buffer are not applied.
        HashSet<SpanRecord> spans = spanBuffer.getSpans2();
        String text = spanBuffer.getText2();

        if (!spanBuffer.isEmpty()) {
            if (clipboard.getText().toString().equals(text)) {
                for (SpanRecord record : spans) {
                    // offset is the start of the pasted range, so relative offsets land on the
                    // pasted copy. Example: a record 0..1 pasted at 40 becomes 40..41.
                    int start = record.start + offset;
                    int end = record.end + offset;
                    CharacterStyle span = record.span;
                    if (span instanceof LineSeparatorSpan) {
                        int color = ((LineSeparatorSpan) span).getColor();
                        actionManager.applySpan(new LineSeparatorSpan(this,
                                color), start, end, record.flags, true);
                    } else if (span instanceof InlineImageSpan) {
                        InlineImageSpan imageSpan = (InlineImageSpan) span;
                        Drawable drawable = imageSpan.getDrawable();
                        String source = imageSpan.getSource();
                        InlineImageWidthInfo widthInfo = imageSpan.getWidthInfo();
                        Attachment attachment = imageSpan.getAttachment();
                        InlineImageSpan newSpan = new InlineImageSpan(this,
                                drawable, source, attachment, simpleMode,
                                imageSpan.isCacheable(), false, null, widthInfo);
                        actionManager.applySpan(newSpan, start, end,
                                record.flags, true);
                        // The new span is registered with the attachment, as the copied span was.
                        if (null != attachment) {
                            attachment.addListener(newSpan);
                        }
                    } else if (span instanceof GifSpan) {
                        GifSpan gifSpan = (GifSpan) span;
                        GifDecoder gif = gifSpan.getImage();
                        String source = gifSpan.getSource();
                        InlineImageWidthInfo widthInfo = gifSpan.getWidthInfo();
                        Attachment attachment = gifSpan.getAttachment();
                        GifSpan newSpan = new GifSpan(gif, this, source,
                                attachment, simpleMode, false, null, widthInfo);
                        actionManager.applySpan(newSpan, start, end,
                                record.flags, true);
                        if (null != attachment) {
                            attachment.addListener(newSpan);
                        }
                    }
                }
            } else {
                spanBuffer.clear();
            }
        }
    }

    /**
     * Removes the watcher.
     */
    public void removeWatcher() {
        removeTextChangedListener(this.textWatcher);
    }

    /**
     * Reset background.
     */
    public void resetBackground() {
        // Resetting the field to 0 marks that no custom background color is set.
        this.backgroundColor = 0;
        setBackgroundDrawable(this.presetBackground);
    }

    /**
     * Reset text color.
     */
    public void resetTextColor() {
        setTextColor(this.presetTextColors);
    }

    protected void finishActionMode() {
        if (null != actionMode) {
            actionMode.finish();
        }
    }

    /**
     * Can perform undo.
     *
     * @return true, if successful
     */
    public boolean canPerformUndo() {
        // The pictogram filter is disabled while undo rewrites the text and enabled again
        // afterwards. During composition undo is not attempted at all, because of the
        // short-circuit, and the result is false.
        PictogramInputFilter.getInstance(getContext()).setEnabled(false);
        boolean ret = !composing && this.actionManager.undo();
        PictogramInputFilter.getInstance(getContext()).setEnabled(true);
        return ret;
    }

    /**
     * Gets the align.
     *
     * @return the align
     */
    public Layout.Alignment getAlign() {
        // Alignment is looked up only for a caret in a focused editor; a range or no focus gives
        // ALIGN_NORMAL.
        if (!hasSelection() && hasFocus()) {
            return actionManager.getAlignmentAt(getSelectionStart());
        }
        return Layout.Alignment.ALIGN_NORMAL;
    }

    /**
     * Gets the background color.
     *
     * @return the background color
     */
    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    /**
     * Gets the editor action manager.
     *
     * @return the editor action manager
     */
    public RichTextStyleManager getEditorActionManager() {
        return this.actionManager;
    }

    /**
     * Gets the font color.
     *
     * @return the font color
     */
    public int getFontColor() {
        // Asks the manager for the color at the selection, using the default text color as the
        // fallback.
        return actionManager.getPendingColor(getSelectionStart(),
                getSelectionEnd(), getTextColors().getDefaultColor());
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#getLocationInWindow(int[])
     */
    @Override
    public void getLocationInWindow(int[] location) {
        // With empty text, the caret position depends on a zero-length alignment span at 0; the
        // last such span decides. Example: width 400 with 20 px padding each side adds 180 for
        // center and 360 for opposite alignment.
        super.getLocationInWindow(location);
        if (TextUtils.isEmpty(getText())) {
            AlignmentSpan.Standard[] spans =
                    getText().getSpans(0, 0, AlignmentSpan.Standard.class);
            if (null != spans && 0 < spans.length) {
                if (spans[spans.length - 1].getAlignment() == Layout.Alignment.ALIGN_CENTER) {
                    location[0] +=
                            (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
                } else if (spans[spans.length - 1].getAlignment() == Layout.Alignment.ALIGN_OPPOSITE) {
                    location[0] +=
                            getWidth() - getPaddingLeft() - getPaddingRight();
                }
            }
        }
    }

    /**
     * @return Returns the messageSizeMonitor.
     */
    public ComposeActivity.MessageSizeMonitor getMessageSizeMonitor() {
        return messageSizeMonitor;
    }

    /**
     * Creates a new size check task.
     */
    public SizeCheckTask getRichTextBlockingAsyncTask() {
        return new SizeCheckTask();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#getSelectionEnd()
     */
    @Override
    public int getSelectionEnd() {
        // Outside a long press this is the plain end. During one, a real selection wins;
        // otherwise, if the touch offsets form a non-empty range within the text, the range is
        // selected as a side effect, which also fires onSelectionChanged, and touchUpOffset is
        // returned.
        int tmp;
        tmp = super.getSelectionEnd();
        if (!longPressed) {
            return tmp;
        }

        int selStart = super.getSelectionStart();
        if (selStart >= 0 && selStart != tmp) {
            return tmp;
        } else if (touchDownOffset >= 0 && touchUpOffset >= 0
                && touchDownOffset != touchUpOffset) {
            if (getText().length() >= touchDownOffset
                    && getText().length() >= touchUpOffset) {
                setSelection(touchDownOffset, touchUpOffset);
                tmp = touchUpOffset;
            }
        }
        return tmp;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#getSelectionStart()
     */
    @Override
    public int getSelectionStart() {
        // Mirror of getSelectionEnd: during a long press with no real selection it may select the
        // touched range and return touchDownOffset.
        int tmp;
        tmp = super.getSelectionStart();
        if (!longPressed) {
            return tmp;
        }

        int selEnd = super.getSelectionEnd();
        if (tmp >= 0 && tmp != selEnd) {
            return tmp;
        } else if (touchDownOffset >= 0 && touchUpOffset >= 0
                && touchDownOffset != touchUpOffset) {
            if (getText().length() >= touchDownOffset
                    && getText().length() >= touchUpOffset) {
                setSelection(touchDownOffset, touchUpOffset);
                tmp = touchDownOffset;
            }
        }
        return tmp;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#hasSelection()
     */
    @Override
    public boolean hasSelection() {
        // During a long press, a touched range also counts as a selection when the character at
        // touchDownOffset is not a letter or digit. An offset at the end of the text gives equal
        // touch offsets and is excluded before charAt.
        if (!longPressed) {
            return super.hasSelection();
        }
        if (super.hasSelection()) {
            return true;
        }
        if (touchDownOffset >= 0 && length() >= touchDownOffset
                && touchDownOffset != touchUpOffset && touchUpOffset >= 0
                && length() >= touchUpOffset) {
            char code = getText().charAt(touchDownOffset);
            if (!Character.isLetterOrDigit(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the watcher.
     */
    public void addWatcher() {
        // The same watcher instance is reused, so removeWatcher detaches the one added here.
        if (null == this.textWatcher) {
            this.textWatcher = new EditorTextWatcher();
        }
        addTextChangedListener(this.textWatcher);
    }

    /**
     * Gets the html.
     *
     * @return the html
     */
    public String getHtml() {
        // Restores the preset colors on the view before asking the manager for the text.
        resetTextColor();
        resetBackground();
        return actionManager.takeText();
    }

    /**
     * Clear editor actions.
     */
    public void clearEditorActions() {
        if (null != actionManager) {
            actionManager.resetHistory();
        }
    }

    /**
     * Sets the allow newlines.
     *
     * @param allowNewlines
     *            the new allow newlines
     */
    public void setAllowNewlines(boolean allowNewlines) {
        this.allowNewlines = allowNewlines;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDragEvent(android.view.DragEvent)
     */
    @Override
    public boolean onDragEvent(DragEvent event) {
        // Returning false declines every drag event, so dropped content never enters the editor.
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Reports width changes before laying out, and only when the measured width differs from
        // the last one reported.
        if (null != layoutListener) {
            int width = getMeasuredWidth();
            if (lastWidth != width) {
                lastWidth = width;
                layoutListener.onWidthChanged(width);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public boolean onLongClick(View v) {
        // Returning false lets the default long-click behavior, such as starting selection, run as
        // well.
        longPressed = true;
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#onScrollChanged(int, int, int, int)
     */
    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz,
            int oldVert) {
        // Each scroll requests a layout, so onLayout runs again.
        requestLayout();
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#onSelectionChanged(int, int)
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Decides whether a selection change should drop the pending color and size. While
        // composing, pending styles are kept when the selection end equals the end of an
        // UnderlineSpan, or, if there is none, of a SuggestionSpan in the range. Otherwise they
        // are cleared, unless a caret sits exactly at the pending start.
        super.onSelectionChanged(selStart, selEnd);

        if (null != actionManager) {

            boolean cpos = true;

            if (this.composing) {
                UnderlineSpan[] spans =
                        getText().getSpans(selStart, selEnd,
                                UnderlineSpan.class);
                if (null == spans || 0 >= spans.length) {
                    SuggestionSpan[] suggestions =
                            getText().getSpans(selStart, selEnd,
                                    SuggestionSpan.class);
                    if (null == suggestions || 0 >= suggestions.length) {
                        cpos = true;
                    } else {
                        boolean noEndMatch = true;
                        for (SuggestionSpan s : suggestions) {
                            int en = getText().getSpanEnd(s);
                            if (en == selEnd) {
                                noEndMatch = false;
                                break;
                            }
                        }
                        cpos = noEndMatch;
                    }
                } else {
                    boolean noEndMatch = true;
                    for (UnderlineSpan span : spans) {
                        int en = getText().getSpanEnd(span);
                        if (en == selEnd) {
                            noEndMatch = false;
                            break;
                        }
                    }
                    cpos = noEndMatch;
                }
            }
            if (cpos) {
                // keep pending styles while the cursor stays at the pending position
                if (selStart != selEnd
                        || selStart != actionManager.getPendingStart()) {
                    actionManager.setColorPending(false);
                    actionManager.setSizePending(false);
                }
            }
            // When a caret in a focused editor enters a paragraph with another alignment, that
            // alignment is recorded and applied with the last flag false, unlike setAlign, which
            // passes true.
            if (!hasSelection() && hasFocus() && alignment != getAlign()) {
                alignment = getAlign();
                actionManager.setAlignment(getSelectionStart(),
                        getSelectionEnd(), alignment, false);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#onTextChanged(java.lang.CharSequence, int,
     * int, int)
     */
    @Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        // Typed text is reported here; during composition the tracker reports it instead, and
        // during a paste nothing is reported.
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (null != actionManager && !composing && !pasting) {
            actionManager.onTextInserted(start, lengthBefore, lengthAfter,
                    getTextColors().getDefaultColor(), (int) getTextSize());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#onTextContextMenuItem(int)
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        // Handles cut, copy and paste itself; other items go to TextView. Without focus, the range
        // is the whole text. The ends are ordered and clamped at 0.
        if (android.R.id.cut == id || android.R.id.copy == id
                || android.R.id.paste == id) {
            int selStart = getSelectionStart();
            int max = getSelectionEnd();
            boolean selection = isFocused();
            int min = 0;

            if (!selection) {
                max = getEditableText().length();
                selStart = 0;
            }

            min = Math.min(selStart, max);
            max = Math.max(selStart, max);

            if (min < 0) {
                min = 0;
            }
            if (max < 0) {
                max = 0;
            }
            ClipboardManager clipboard =
                    (ClipboardManager) getContext().getSystemService(
                            Context.CLIPBOARD_SERVICE);

            CharSequence text;
            int start;
            switch (id) {
                case android.R.id.cut:
                    // An empty selection means the whole text. Example: with the caret at 7, min =
                    // max = 7, so 0..length is copied.
                    start = min == max ? 0 : min;
                    max = min == max ? getEditableText().length() : max;
                    copySpansToBuffer(start, max);
                    clipboard
                            .setText(getEditableText().subSequence(start, max));
                    getEditableText().delete(start, max);
                    finishActionMode();
                    return true;
                case android.R.id.copy:
                    start = min == max ? 0 : min;
                    max = min == max ? getEditableText().length() : max;
                    copySpansToBuffer(start, max);
                    clipboard
                            .setText(getEditableText().subSequence(start, max));
                    finishActionMode();
                    return true;
                case android.R.id.paste:
                    text = clipboard.getText();
                    if (null != text) {
                        // pasting suppresses the reports in onTextChanged and the watcher's size
                        // check until the end of this block; the dialog appears only if the paste
                        // work lasts past 300 ms.
                        pasting = true;
                        messageHandler.removeMessages(START);
                        messageHandler.sendEmptyMessageDelayed(START, 300);
                        // strip line breaks when newlines are not allowed
                        if (!allowNewlines) {
                            // Removes "\n" and the two other listed characters when newlines are
                            // not allowed.
                            text =
                                    text.toString().replaceAll("\n", "")
                                            .replaceAll("\u0081", "")
                                            .replaceAll("\u007f", "");
                        }
                        // The caret moves to the end of the range first, and then the range is
                        // replaced.
                        Selection.setSelection(getEditableText(), max);

                        try {
                            // The pictogram filter is off during the replace, so the clipboard
                            // text goes in as is; an out-of-range error is logged and the paste
                            // goes on.
                            PictogramInputFilter.getInstance(getContext())
                                    .setEnabled(false);
                            getEditableText().replace(min, max, text);
                            PictogramInputFilter.getInstance(getContext())
                                    .setEnabled(true);
                        } catch (IndexOutOfBoundsException e) {
                            MailLog.logWarnWithThrowable("RichTextEditor", "",
                                    e);
                        }

                        // Skipped when newlines are stripped, since the text then may differ from
                        // the buffered text and its offsets.
                        if (allowNewlines) {
                            restoreClipboardSpans(clipboard, min);
                        }

                        // The size task hides the dialog when it finishes; without a monitor the
                        // pending START is cancelled and the dialog hidden at once.
                        if (null != messageSizeMonitor) {
                            new SizeCheckTask().execute();
                        } else {
                            messageHandler.removeMessages(START);
                            progressDialog.hide();
                        }
                        pasting = false;

                    }
                    finishActionMode();
                    return true;
                default:
                    break;
            }
        }

        return super.onTextContextMenuItem(id);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On down, finds the text offset under the finger: padding is removed, scroll is added,
        // then the layout gives the line for y and the offset for x, clamped to the text length.
        // Both offsets are reset to -1 first.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownOffset = -1;
                touchUpOffset = -1;

                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                if (offset > getText().length()) {
                    offset = getText().length();
                }

                touchDownOffset = offset;
                touchUpOffset = offsetAfterCharacter(offset);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the gesture stops the selection getters from building a selection from
                // touch offsets.
                longPressed = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Inits the dialog.
     *
     * @param context
     *            the context
     */
    public void initDialog(Context context) {
        // A spinner dialog that cannot be cancelled, shown and hidden by messageHandler.
        progressDialog = new ProgressDialog(context);
        progressDialog.setIcon(ResourceManager.getDrawableId(
                "alert_dialog_icon", simpleMode));
        progressDialog.setMessage(context.getString(R.string.wait_for_composing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Insert gif.
     *
     * @param gif
     *            the gif
     * @param attachment
     *            the attachment
     */
    public void insertGif(GifDecoder gif, Attachment attachment) {
        // Inserts only at a caret in a focused editor; with a selection or without focus the call
        // does nothing. insertDrawable and insertSeparator follow the same rule.
        if (!hasSelection() && hasFocus()) {
            actionManager.insertGif(getSelectionStart(), gif, this, attachment,
                    simpleMode);
        }
    }

    /**
     * Insert image.
     *
     * @param image
     *            the image
     */
    public void insertDrawable(Drawable image, Attachment attachment,
            boolean isCacheable) {
        if (!hasSelection() && hasFocus()) {
            actionManager.insertInlineImage(getSelectionStart(), image,
                    attachment, simpleMode, isCacheable);
        }
    }

    /**
     * Insert separator.
     *
     * @param color
     *            the color
     */
    public void insertSeparator(int color) {
        if (!hasSelection() && hasFocus()) {
            actionManager.insertLineSeparator(getSelectionStart(), color);
        }
    }

    /**
     * Sets the align.
     *
     * @param align
     *            the new align
     */
    public void setAlign(Layout.Alignment align) {
        actionManager.setAlignment(getSelectionStart(), getSelectionEnd(),
                align, true);
        this.alignment = align;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#setBackgroundColor(int)
     */
    @Override
    public void setBackgroundColor(int color) {
        // Applies the color, then checks the size on the UI thread; if the limit is exceeded, the
        // previous color is restored and a toast shown. Otherwise MessageUtil adjusts the text
        // color for the new background.
        int pre = getBackgroundColor();
        super.setBackgroundColor(color);
        this.backgroundColor = color;
        // revert the color when the message size limit is exceeded
        if (null != messageSizeMonitor && messageSizeMonitor.checkSizeExceeded()) {
            super.setBackgroundColor(pre);
            this.backgroundColor = pre;
            Toast toast =
                    MessageUtil.makeToast(getContext(),
                            R.string.edit_mail_failed, Toast.LENGTH_LONG);
            toast.show();
            Log.d("RichTextEditor", "size exceed limit");
            return;
        } else {
            MessageUtil.setTextColorForBackground(this, backgroundColor);
        }
    }

    /**
     * Sets the blink effect.
     *
     * @param isBlinking
     *            the new blink effect
     */
    public void setBlinkEffect(boolean isBlinking) {
        // Does nothing without a selection.
        if (hasSelection()) {
            actionManager.setEmphasis(getSelectionStart(), getSelectionEnd(),
                    isBlinking);
        }
    }

    /**
     * Sets the editor action manager.
     *
     * @param actionManager
     *            the new editor action manager
     */
    public void setEditorActionManager(RichTextStyleManager actionManager) {
        // A null manager is replaced by a new one bound to this editor; a given manager is rebound
        // to this editor.
        this.actionManager = actionManager;
        if (null != actionManager) {
            actionManager.setEditor(this);
        } else {
            this.actionManager = new RichTextStyleManager(this);
        }
    }

    /**
     * Sets the font color.
     *
     * @param color
     *            the new font color
     */
    public void setFontColor(int color) {
        // Passes the current selection; with a caret, start equals end.
        actionManager.applyColor(getSelectionStart(), getSelectionEnd(), color);
    }

    /**
     * Sets the font size.
     *
     * @param size
     *            the new font size
     */
    public void setFontSize(int size) {
        actionManager.applySize(getSelectionStart(), getSelectionEnd(), size);
    }

    /**
     * Sets the marquee effect.
     *
     * @param isMarquee
     *            the is marquee
     * @param flags
     *            the flags
     */
    public void setMarqueeEffect(boolean isMarquee, int flags) {
        // Afterwards the selection collapses to its end, even when no effect was applied.
        if (hasSelection()) {
            actionManager.setParagraphStyle(getSelectionStart(),
                    getSelectionEnd(), isMarquee, flags);
        }
        setSelection(getSelectionEnd());
    }

    public void setMessageSizeMonitor(ComposeActivity.MessageSizeMonitor messageSizeMonitor) {
        this.messageSizeMonitor = messageSizeMonitor;
    }

    public void setNeedCheckSize(boolean needCheckSize) {
        this.needCheckSize = needCheckSize;
    }

    /**
     * Sets the on action enabled listener.
     *
     * @param listener
     *            the new on action enabled listener
     */
    public void setOnActionEnabledListener(DecorationMenu.ButtonStateListener listener) {
        actionManager.setListener(listener);
    }

    /**
     * Sets the on layout listener.
     *
     * @param listener
     *            the new on layout listener
     */
    public void setOnLayoutListener(LayoutListener listener) {
        layoutListener = listener;
    }

    /**
     * Also applies the drawable at once by resetting the background.
     */
    public void setPresetBackgroundDrawable(Drawable drawable) {
        this.presetBackground = drawable;
        resetBackground();
    }

    /**
     * Sets the simply mode.
     *
     * @param simply
     *            the new simply mode
     */
    public void setSimpleMode(boolean simply) {
        this.simpleMode = simply;
    }

    /**
     * Sets the support undo redo.
     *
     * @param enable
     *            the enable
     */
    public void setSupportUndoRedo(boolean enable) {
        // Turns the manager's recording of undo history on or off.
        actionManager.setRecordingEnabled(enable);
    }

    /**
     * Sets the undo redo enable.
     */
    public void setUndoRedoEnable() {
        actionManager.notifyStateChanged();
    }

    /**
     * Checks if is composing.
     *
     * @return true, if is composing
     */
    public boolean isComposing() {
        return composing;
    }

    /**
     * Checks if is pasting.
     *
     * @return true, if is pasting
     */
    public boolean isPasting() {
        return pasting;
    }

    public void clearUndoHistory() {
        // Calls the manager's reset, while clearEditorActions calls resetHistory.
        actionManager.reset();
    }

    public boolean canPerformRedo() {
        // Same pattern as canPerformUndo: the filter is off during redo, and redo is never
        // attempted while composing.
        PictogramInputFilter.getInstance(getContext()).setEnabled(false);
        boolean ret = !composing && this.actionManager.redo();
        PictogramInputFilter.getInstance(getContext()).setEnabled(true);
        return ret;
    }

    public void saveBackgroundDrawable() {
        // Makes the current background the one resetBackground returns to.
        this.presetBackground = getBackground();
    }

    public void saveTextColors() {
        // Makes the current text colors the ones resetTextColor returns to.
        this.presetTextColors = getTextColors();
    }

}
