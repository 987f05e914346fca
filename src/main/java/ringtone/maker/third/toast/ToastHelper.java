/*
 * Shows short toasts using a custom layout, placed three fifths of the way down the screen. A
 * single lazily created instance holds the application context, so callers pass any Context and no
 * activity is retained.
 */
package ringtone.maker.third.toast;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import mp3.cutter.ringtone.maker.mp3.R;

public class ToastHelper {
    private static volatile ToastHelper sInstance;
    private Context mContext;

    /**
     * Double-checked locking on a volatile field creates the instance only once; contexts passed
     * in later calls are ignored.
     */
    public static ToastHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ToastHelper.class) {
                if (sInstance == null) {
                    sInstance = new ToastHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private ToastHelper(Context context) {
        this.mContext = context;
    }

    private int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public void show(String tips) {
        try {
            View contentView = View.inflate(this.mContext, R.layout.custom_toast_layout, null);
            int screenHeight = getScreenHeight(this.mContext);
            Toast toast = new Toast(this.mContext);
            toast.setView(contentView);
            ((TextView) contentView.findViewById(R.id.tv_toast)).setText(tips);
            // The offset is 3/5 of the screen height, e.g. 1920 px gives 1152 px from the top.
            toast.setGravity(Gravity.TOP, 0, (screenHeight * 3) / 5);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
