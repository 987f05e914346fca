/*
 * Shows the About screen: the version name, a tappable agreement text and a row of actions that
 * open outside pages through AppLinker. onCreate wires each item to the single onClick switch and
 * reads the stored has-new-version flag into a field. onResume then turns that flag into the
 * check-version row's clickability and text. The flag is read only in onCreate, so a later change
 * to the preference shows only once the activity is created again.
 */
package ringtone.maker.modules.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.modules.BasePermissionActivity;
import ringtone.maker.util.AnalyticsUtil;
import ringtone.maker.util.AppUtil;
import ringtone.maker.util.SharedPrefs;

public class AboutActivity extends BasePermissionActivity implements View.OnClickListener {

    private RelativeLayout checkVersionItem;
    /**
     * Starts true, but onCreate overwrites it from preferences before onResume reads it.
     */
    private boolean hasNewVersion = true;
    private TextView newVersionText, newVersionTipsText;

    /**
     * Routes each registered view's click by its id. Every branch except back logs an analytics
     * event named after its item, and back only closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.visit_our_web:
                AnalyticsUtil.logEvent(this.getApplicationContext(), "about_website");
                break;
            case R.id.like_us_on_facebook:
                AppLinker.openFacebookPage(this);
                AnalyticsUtil.logEvent(this.getApplicationContext(), "about_like_us");
                break;
            case R.id.email_us:
                AppLinker.sendFeedbackEmail(this, AppUtil.getDeviceInfo(this));
                AnalyticsUtil.logEvent(this.getApplicationContext(), "about_email_us");
                break;
            case R.id.rate_us:
                AppLinker.openMarket(this.getApplicationContext());
                AnalyticsUtil.logEvent(this.getApplicationContext(), "about_rate_us");
                break;
            // Opens the same market page as rate_us; onResume leaves this row clickable only when
            // a new version is flagged.
            case R.id.check_new_version:
                AppLinker.openMarket(this.getApplicationContext());
                AnalyticsUtil.logEvent(this.getApplicationContext(), "about_check_new_version");
                break;
            case R.id.share_about:
                AppLinker.shareText(this,
                		"https://play.google.com/store/apps/details?id=mp3.cutter.ringtone.maker.mp3");
                AnalyticsUtil.logEvent(this.getApplicationContext(), "about_share");
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView policyText = findViewById(R.id.agreement);
        // Lets links inside the agreement text respond to taps instead of showing as plain text.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.share_about).setOnClickListener(this);
        findViewById(R.id.rate_us).setOnClickListener(this);
        findViewById(R.id.like_us_on_facebook).setOnClickListener(this);
        findViewById(R.id.email_us).setOnClickListener(this);
        findViewById(R.id.visit_our_web).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        TextView versionNumberText = findViewById(R.id.app_version);
        String versionName = AppUtil.getVersionName(getApplicationContext());
        // An empty or missing version name keeps whatever text the layout already gives the view.
        if (!TextUtils.isEmpty(versionName)) {
            versionNumberText.setText(versionName);
        }
        checkVersionItem = findViewById(R.id.check_new_version);
        checkVersionItem.setOnClickListener(this);
        newVersionText = findViewById(R.id.new_version);
        newVersionTipsText = findViewById(R.id.new_version_tips);
        // The stored value comes back as an Object and is unboxed here; a missing preference
        // yields false.
        hasNewVersion = (boolean) SharedPrefs.getPref(AboutActivity.this,
        		"pref_has_new_version_code", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate's setOnClickListener, so setClickable(false) here
        // disables the taps that registering the listener had enabled.
        if (hasNewVersion) {
            checkVersionItem.setClickable(true);
            newVersionTipsText.setVisibility(View.VISIBLE);
            newVersionText.setText(getResources().getString(R.string.about_activity_update_version));
        } else {
            checkVersionItem.setClickable(false);
            // INVISIBLE hides the tip but keeps its layout space, so the row does not shift
            // between the two states.
            newVersionTipsText.setVisibility(View.INVISIBLE);
            newVersionText.setText(getResources().getString(R.string.about_activity_version_best_new));
        }
    }
}
