/*
 * Adapts CategoryListAdapter so that its createStore hook returns the DecoreImageManager obtained
 * from getInstance with the supplied context, typed as DecoreImageManager2.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;

import mail.util.DecoreImageManager;
import mail.util.DecoreImageManager2;

public class DefaultProviderFactory extends CategoryListAdapter {

    public DefaultProviderFactory(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected DecoreImageManager2 createStore(Context applicationContext) {
        return DecoreImageManager.getInstance(applicationContext);
    }

}
