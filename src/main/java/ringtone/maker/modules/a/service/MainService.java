/*
 * Starts the ring service through one static call that first checks whether the user is unlocked
 * and whether the service already runs.
 */
package ringtone.maker.modules.a.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.os.UserManagerCompat;

import ringtone.maker.modules.service.RingService;
import ringtone.maker.util.AppUtil;

/**
 * Starts the background RingService from the application's start.
 */
public class MainService {

    /**
     * Starts RingService unless the user is still locked (direct boot) or it already runs.
     */
    public static void startIfNotLocked(Context context) {
        // Either guard returns quietly, so repeated calls while the service runs start nothing
        // new.
        if (!UserManagerCompat.isUserUnlocked(context) || AppUtil.isServiceRunning(context)) {
            return;
        }
        context.startService(new Intent(context, RingService.class));
    }
}
