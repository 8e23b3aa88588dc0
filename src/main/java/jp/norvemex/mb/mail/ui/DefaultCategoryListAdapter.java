/*
 * Binds the category list screen to the DecoPictureManager instance as its store, while all list,
 * move and delete behaviour comes from CategoryListAdapter.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;

import mail.util.DecoPictureManager;
import mail.util.DecoreImageManager2;

public class DefaultCategoryListAdapter extends CategoryListAdapter {

    public DefaultCategoryListAdapter(Context context) {
        super(context);
    }

    @Override
    protected DecoreImageManager2 createStore(Context context) {
        return DecoPictureManager.getInstance(context);
    }
}
