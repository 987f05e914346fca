/*
 * Checks whether every listed permission is usable. Below Android M it always returns true. From M
 * on, each permission that maps to an app-op must not be ignored by the app-ops check and must be
 * granted at runtime. A permission with no app-op is skipped, and an empty list gives true.
 */
package ringtone.maker.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class PermissionUtil {

    public static boolean hasPermissions(Context context, String... permissions) {
        return hasAllPermissions(context, Arrays.asList(permissions));
    }

    public static boolean hasAllPermissions(Context context,  List<String> permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            String op = AppOpsManagerCompat.permissionToOp(permission);
            if (!TextUtils.isEmpty(op)) {
                // Both the app-op mode and the runtime grant must pass; failing either returns
                // false at once for the whole set.
                if (AppOpsManagerCompat.noteProxyOp(context, op, context.getPackageName())
                        == AppOpsManagerCompat.MODE_IGNORED || ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }

            }
        }
        return true;
    }

}
