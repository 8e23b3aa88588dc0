/*
 * Builds the about screen: a title, two linkified information texts, link-styled policy and
 * license labels, the app's version, an optional trademark line, and a license dialog that renders
 * a bundled HTML asset in a WebView. Texts come from ResourceManager by key. Because
 * createContentView supplies the layout to CustomTitleActivity, onCreate can only look views up
 * after super.onCreate. viewLicense and viewPolicy take a View argument, the form Android's layout
 * onClick binding calls.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import mail.util.ActivityTaskUtil;
import mail.util.MessageUtil;
import mail.util.OperatorManager;

public class ViewAboutActivity extends CustomTitleActivity {

    @Override
    protected CharSequence getAppTitle() {
        return getString(R.string.menu_about);
    }

    @Override
    protected View createContentView() {
        View layout = LayoutInflater.from(ViewAboutActivity.this).inflate(R.layout.view_about_layout, null);
        // Returns null when no colour is defined for the key, and the layout's own background is
        // then kept.
        Integer color = ResourceManager.getColor("view_about_background");
        if (color != null) {
            layout.setBackgroundColor(color);
        }
        return layout;
    }

    @Override
    protected void setupTitle() {
        super.setupTitle();
        // The up arrow leads to onHomePressed, which navigates home through ActivityTaskUtil.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onHomePressed() {
        ActivityTaskUtil.navigateHome(ViewAboutActivity.this);
    }
    
    @Override
    protected void setupViews() {

    }

    @Override
    protected void setupListeners() {

    }

    private void hideTitleIfNeeded() {
        OperatorManager operatorManager = OperatorManager.getInstance(this);
        // On DM015K models and the Disney operator the title row is hidden after its text is set.
        if (MessageUtil.isDm015kModel() || operatorManager.isDisney()) {
            findViewById(R.id.view_about_title).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on super.onCreate having installed the view from createContentView.
        TextView title = (TextView)findViewById(R.id.view_about_title);
        title.setText(ResourceManager.getString("about_title_link"));

        TextView content1 = (TextView) findViewById(R.id.view_about_content_1);
        content1.setText(ResourceManager.getString("about_information_part_1"));

        TextView content2 = (TextView) findViewById(R.id.view_about_content_2);
        content2.setText(ResourceManager.getString("about_information_part_2"));
        hideTitleIfNeeded();
        // Both texts are already set at this point, so linkify sees their final content.
        MessageUtil.linkify(content1);
        MessageUtil.linkify(content2);

        String versionTitle = ResourceManager.getString("about_title_version");
        ((TextView)findViewById(R.id.about_version_title)).setText(versionTitle);

        String policyTitle = ResourceManager.getString("about_policy_link");
        // An empty or null string leaves the label as the layout defines it.
        if(!TextUtils.isEmpty(policyTitle)){
            // The whole label carries a URLSpan with an empty URL, so it looks like a link. The
            // policy address itself is read separately in viewPolicy.
            Spannable sText = new SpannableStringBuilder(policyTitle);
            URLSpan span = new URLSpan("");
            sText.setSpan(span, 0, sText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)findViewById(R.id.about_policy)).setText(sText);
        }

        String licenseTitle = ResourceManager.getString("about_license");
        if(!TextUtils.isEmpty(licenseTitle)){
            // Same styling as the policy label; the license text is shown through viewLicense's
            // dialog.
            Spannable sText = new SpannableStringBuilder(licenseTitle);
            URLSpan span = new URLSpan("");
            sText.setSpan(span, 0, sText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)findViewById(R.id.about_license)).setText(sText);
        }

        TextView versionView = (TextView)findViewById(R.id.about_version);
        String packageName = getPackageName();
        String versionText = null;
        try{
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(packageName, 0);
            // versionName followed by versionCode in parentheses; for example, name "x" and code 7
            // give "x(7)".
            versionText = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        }catch(PackageManager.NameNotFoundException e){
            Log.e("ViewAboutActivity", "NameNotFoundException when getPackageInfo");
        }
        // If the package lookup failed, versionText stays null and the version view is hidden.
        if(!TextUtils.isEmpty(versionText)){
            versionView.setText(versionText);
        }else{
            versionView.setVisibility(View.GONE);
        }
        
        TextView registedTradeMark = (TextView)findViewById(R.id.view_about_registed_trademark);
        ImageView divider = (ImageView)findViewById(R.id.divider_for_license_and_trademark);
        String registedTradeMarkText = ResourceManager.getString("about_registed_trademark");
        // The trademark text and its divider are hidden together when the text is empty.
        if(!TextUtils.isEmpty(registedTradeMarkText)){
            registedTradeMark.setText(registedTradeMarkText);
        }else{
            registedTradeMark.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }
    
    public void viewLicense(View view){
        // Managed dialog: onCreateDialog builds it on the first call for id 1, and the activity
        // reuses it afterwards.
        showDialog(1);
    }
    
    public void viewPolicy(View view){
        // Opens the policy URL from ResourceManager in whatever app handles ACTION_VIEW for it.
        String url = ResourceManager.getString("about_policy_url");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info", isSimpleMode()));
                builder.setTitle(R.string.about_license);
                WebView view = new WebView(this);
                WebSettings setting = view.getSettings();
                setting.setDefaultFixedFontSize(10);
                setting.setDefaultFontSize(12);
                // Loads the license page from the app's assets folder.
                view.loadUrl("file:///android_asset/licenses.html");
                builder.setView(view);
                return builder.create();
        }
        // Any id other than 1 goes to the superclass.
        return super.onCreateDialog(id);
    }
}
