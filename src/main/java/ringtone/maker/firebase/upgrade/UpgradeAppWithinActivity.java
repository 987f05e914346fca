/*
 * Shows an update prompt that lists what is new in a release, taken from a NewVersionInfo passed
 * in the launching intent under "upgrade_info". Close dismisses the screen. OK dismisses it, opens
 * the update page through AppLinker and logs an analytics event. Creating the screen also stores
 * false under the pref_is_show_update_dialog preference.
 */
package ringtone.maker.firebase.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.modules.setting.AppLinker;
import ringtone.maker.util.AnalyticsUtil;
import ringtone.maker.util.SharedPrefs;

public class UpgradeAppWithinActivity extends Activity {

    NewVersionInfo versionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_update_new_version);
        Intent intent = getIntent();
        // With no intent, an empty NewVersionInfo is used, and its null text leaves the content
        // blank.
        if(intent!=null){
            versionInfo = intent.getParcelableExtra("upgrade_info");
        }else {
            versionInfo = new NewVersionInfo();
        }

        TextView content = findViewById(R.id.update_version_content);
        TextView close = findViewById(R.id.update_version_close);
        TextView ok = findViewById(R.id.update_version_ok);
        String update_content = "";
        if(!TextUtils.isEmpty(versionInfo.getWhatsNew())){

            // Splits on semicolons and joins the entries with newlines, putting none after the
            // last: "Faster;Fixes" becomes "Faster" and "Fixes" on two lines. A trailing semicolon
            // adds no blank line, because split drops trailing empty entries.
            String[] entries = versionInfo.getWhatsNew().split(";");
            for(int i = 0; i < entries.length; i++){

                update_content += entries[i];
                if(i != entries.length - 1){
                    update_content += "\n";
                }
            }

        }
        content.setText(update_content);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only schedules closing, so openUpdatePage and the analytics event still run
                // after it.
                finish();
                AppLinker.openUpdatePage(getApplicationContext());

                AnalyticsUtil.logEvent(UpgradeAppWithinActivity.this, "updated_dialog");
            }
        });

        // The preference is cleared as soon as the screen is created, whichever button the user
        // presses later.
        SharedPrefs.putPref(this, "pref_is_show_update_dialog", false);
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
    }
}
