/*
 * Fills in the my-pictogram settings screen of DecoreImageSettingBaseActivity. It gets its data
 * from the DecoreImageManager instance for the application context and its adapter from
 * DefaultProviderFactory, and supplies the delete-confirmation message, info text and title from
 * resources.
 */
package jp.norvemex.mb.mail.ui;

import jp.norvemex.mb.mail.R;
import mail.util.DecoreImageManager;
import mail.util.DecoreImageManager2;

// 마이 픽토그램 설정
public class MyPictogramSettingActivity extends DecoreImageSettingBaseActivity {

    @Override
    protected DecoreImageManager2 createDataManager() {
        return DecoreImageManager.getInstance(getApplicationContext());
    }

    @Override
    protected int getDeleteMessageId() {
        return R.string.my_pictogram_delete_confirm_msg;
    }

    @Override
    protected int getInfoTextId() {
        return R.string.my_pictogram_setting_info;
    }

    @Override
    protected CategoryListAdapter createAdapter() {
        // DefaultProviderFactory is handed back as the screen's CategoryListAdapter, so it must
        // stay a subtype of that adapter.
        DefaultProviderFactory adapter = new DefaultProviderFactory(this);
        return adapter;
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.my_pictogram_setting);
    }
}
