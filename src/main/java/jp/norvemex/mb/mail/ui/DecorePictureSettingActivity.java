/*
 * Decoration-picture variant of the category settings screen: it supplies its title, a default
 * category adapter, the shared picture manager obtained with the application context, and the info
 * and delete-confirmation strings.
 */
package jp.norvemex.mb.mail.ui;

import jp.norvemex.mb.mail.R;
import mail.util.DecoPictureManager;
import mail.util.DecoreImageManager2;

public class DecorePictureSettingActivity extends DecoreImageSettingBaseActivity {
    
    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.decore_picture_setting);
    }

    @Override
    protected CategoryListAdapter createAdapter() {
        return new DefaultCategoryListAdapter(this);
    }

    @Override
    protected DecoreImageManager2 createDataManager() {
        return DecoPictureManager.getInstance(getApplicationContext());
    }

    @Override
    protected int getInfoTextId() {
        return R.string.decore_picture_setting_info;
    }

    @Override
    protected int getDeleteMessageId() {
        return R.string.decore_picture_delete_confirm_msg;
    }
    
}
