/*
 * Base for cursor adapters whose rows reflect a shared multi-select state, which subclasses read
 * from the selector handed in through setSelectionModel.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

import mail.util.ListMultiSelector;

public abstract class 
BaseSelectionCursorAdapter extends CursorAdapter {
    /**
     * Null until setSelectionModel is called, so subclasses must cope with that state.
     */
    protected ListMultiSelector selectionModel;
    
    public BaseSelectionCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }
    
    public void setSelectionModel(ListMultiSelector selectionModel) {
        this.selectionModel = selectionModel;
    }
}
