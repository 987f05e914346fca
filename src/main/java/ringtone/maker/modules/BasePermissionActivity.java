/*
 * Base activity that runs a permission request and reports the outcome to a single
 * PermissionCallback. requestPermissions grants at once below Android M or when every permission
 * is already held. Otherwise it asks the system, first showing a rationale dialog if any
 * permission needs one, and onRequestPermissionsResult later calls onGranted or onDenied. The
 * callback is cleared after each report so it fires only once, and a new request replaces any
 * pending callback. The activity also passes its launching intent to handleIntent on create and
 * reports pause and resume to MobclickAgent.
 */
package ringtone.maker.modules;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.util.PermissionUtil;

public abstract class BasePermissionActivity extends AppCompatActivity {

    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }
    private PermissionCallback callback;
    /**
     * A fixed code that marks this class's own requests; results carrying any other code go to the
     * superclass.
     */
    private int requestCode = 88;

    /**
     * Subclasses override this to act on the launching intent; onCreate calls it when there is
     * one.
     */
    protected void handleIntent(Intent intent){};

    public void requestPermissions(String permissionTip, PermissionCallback callback, String... permissions){
        // A null or empty permission list returns at once and never invokes the callback.
        if(permissions == null || permissions.length == 0){
            return;
        }

        this.callback = callback;

        // Below Android M, permissions are granted at install time, so the callback gets onGranted
        // immediately.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(!PermissionUtil.hasPermissions(this, permissions)) {
               showRationaleAndRequest(permissionTip, requestCode, permissions);
            }else {
                if(this.callback!=null) {
                    this.callback.onGranted();
                    this.callback = null;
                }
            }
        }else {
            if (this.callback != null) {
                this.callback.onGranted();
                this.callback = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() != null){
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * True only when there is at least one result and every result is PERMISSION_GRANTED; an empty
     * array, which Android delivers when the request is interrupted, counts as denied.
     */
    public boolean isAllGranted(int[] grantResults) {
        boolean allGranted = false;
        if (grantResults.length >= 1) {
            allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
        return allGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results carrying this class's own request code reach the callback.
        if (requestCode == this.requestCode) {
            if (isAllGranted(grantResults)) {
                if (callback != null) {
                    callback.onGranted();
                    callback = null;
                }
            } else {
                if (callback != null) {
                    callback.onDenied();
                    callback = null;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    private void showRationaleAndRequest(String permissionTip, final int requestCode, final String[] permissions) {
        // When a rationale is needed, the system request is made only from the dialog's OK button.
        if (shouldShowRationale(permissions)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_tip))
                    .setMessage(permissionTip)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BasePermissionActivity.this, permissions, requestCode);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    /**
     * Becomes true as soon as any single permission needs a rationale.
     */
    private boolean shouldShowRationale(String[] permissions) {
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showRationale = true;
                break;
            }
        }
        return showRationale;
    }
}
