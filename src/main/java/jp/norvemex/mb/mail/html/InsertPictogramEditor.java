/*
 * Configures a RichTextEditor for pictogram input: long clicks are consumed by a listener that
 * does nothing, suggestions report as disabled, the context menu stays empty, and the default
 * movement method keeps arrow-key cursor movement while refusing arbitrary selection.
 */
package jp.norvemex.mb.mail.html;

import android.content.Context;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * A subclass of {@link RichTextEditor} without long click, suggestions,
 * context menu and arbitrary selection.
 */
public class InsertPictogramEditor extends RichTextEditor {
    private static class PictogramMovementMethod extends ArrowKeyMovementMethod {
        /**
         * Created lazily on first use without synchronization and shared by every editor of this
         * class.
         */
        private static PictogramMovementMethod instance;

        public static MovementMethod getInstance() {
            if (null == instance) {
                instance = new PictogramMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean canSelectArbitrarily() {
            // Returning false keeps the movement method from allowing free selection of text.
            return false;
        }
    }

    public InsertPictogramEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set a long click listener that consumes the event to disable long clicking
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true marks the event as handled, so no default long-click behaviour
                // follows.
                return true;
            }
        });
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return PictogramMovementMethod.getInstance();
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
    }

}
