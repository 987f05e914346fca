/*
 * Static helpers shared across the app: version lookup, time parsing and formatting, centred
 * dialogs, repeating alarms, keyboard control, deleting and sharing audio files, turning wildcard
 * text into a SQL LIKE pattern, and the rate-us flow. In that flow, showRateUsDialog builds its
 * dialog through showCenteredDialog and sizeDialog. It reads getDaysSincePush, which compares
 * today with a date stored in SharedPrefs, and passes the result to resetRateDialogTip to clear
 * the tip flags. A low rating leads to showFeedbackPrompt, which sends getDeviceInfo along with
 * the feedback. The alarm helpers identify an alarm by its broadcast action and request code, so
 * cancelAlarm must get the same pair as scheduleRepeatingAlarm.
 */
package ringtone.maker.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.setting.AppLinker;

public class AppUtil {
    private static final String TAG = AppUtil.class.getSimpleName();


    /**
     * Returns this app's installed versionCode, or -1 when the package manager cannot find the
     * app's own package.
     */
    public static int getVersionCode(Context context) {
        int version = -1;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return version;
    }

    /**
     * Turns "H:M:S" or "M:S" text into milliseconds. For example, "1:02:03" gives 3600000 + 120000
     * + 3000 = 3723000, and "02:30" gives 150000. Null or empty text gives 0, as does text with no
     * colon or with more than two colons. A non-numeric part makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int parseTimeToMillis(String timeStr) {
        int sum = 0;
        if (!TextUtils.isEmpty(timeStr)) {
            String[] splits = timeStr.split(":");
            if (null != splits && splits.length >= 1) {
                int hour = 0;
                int min = 0;
                int sec = 0;
                if (3 == splits.length) {
                    hour = Integer.valueOf(splits[0]);
                    min = Integer.valueOf(splits[1]);
                    sec = Integer.valueOf(splits[2]);
                } else if (2 == splits.length) {
                    min = Integer.valueOf(splits[0]);
                    sec = Integer.valueOf(splits[1]);
                }
                sum = hour * 60 * 60 * 1000 + min * 60 * 1000 + sec * 1000;
            }
        }
        return sum;
    }

    /**
     * Puts the view in a dialog with the app's dialog style, sizes it through sizeDialog before
     * showing it, and returns the shown dialog so callers can dismiss it later.
     */
    public static Dialog showCenteredDialog(Context context, View view) {
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(view);
        sizeDialog(context, dialog);
        dialog.show();
        return dialog;
    }



    /**
     * Gives the local date and time as "yyyy-MM-dd HH:mm:ss"; getDaysSincePush parses only the
     * leading date part of this string.
     */
    public static String getCurrentDateTime() {
        Date currentDate = new Date();
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatDate.format(currentDate).trim();
    }



    /**
     * Formats milliseconds as M:S, or as H:M:S once an hour is reached. For example, 3725000 gives
     * seconds 3725, second 5, minute 2 and hour 1, which prints "1:02:05". 150000 prints "02:30".
     */
    public static String formatDuration(int duration) {
        String durationString = "00:00";
        // Zero, negative values, and a full day (86400000) or more all fall through to "00:00",
        // which also keeps the hour at 23 or less.
        if (duration > 0 && duration < 86400000) {
            int seconds = duration / 1000;
            int second = seconds % 60;

            int minute = (seconds / 60) % 60;

            int hour = seconds / 3600;
            StringBuilder formatBuilder = new StringBuilder();
            Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
            if (hour > 0) {
                durationString = formatter.format("%d:%02d:%02d", hour, minute, second).toString();
            } else {
                durationString = formatter.format("%02d:%02d", minute, second).toString();
            }
        }
        return durationString;
    }


    /**
     * Builds a broadcast PendingIntent with the given action and request code and asks
     * AlarmManager to cancel the matching alarm; any exception is printed and ignored.
     */
    public static void cancelAlarm(Context context, int requestCode, int flag, String action) {
        try {
            Intent intent = new Intent(action);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flag);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses RTC_WAKEUP, so triggerAtMillis is wall-clock time and the alarm wakes the device, then
     * repeats every intervalMillis. Failures are printed and ignored.
     */
    public static void scheduleRepeatingAlarm(Context context, long triggerAtMillis, long intervalMillis, int requestCode, int flag, String action) {
        try {
            Intent intent = new Intent(action);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flag);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the dialog 85% of the display width in portrait, or 85% of the display height in
     * landscape (a 1080-pixel width gives 918). It also centres the dialog and dims what is behind
     * it to 0.3. A null dialog is skipped.
     */
    public static void sizeDialog(Context context, Dialog dialog) {
        if (dialog != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                lp.width = (int) (display.getWidth() * 0.85);
            } else {
                lp.width = (int) (display.getHeight() * 0.85);
            }
            dialogWindow.setGravity(Gravity.CENTER);
            lp.dimAmount = 0.3f;
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialogWindow.setAttributes(lp);
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; nothing happens if no
     * input method service is returned.
     */
    public static void hideKeyboard(View container) {
        Context context = container.getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
        }
    }

    /**
     * Reports whether the package manager knows the package; a NameNotFoundException means false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo == null ? false : true;
    }

    /**
     * Only acts when the audio has a non-empty path and the file exists there. It removes the
     * app's database row by audio_id, then the MediaStore entry with the same file path, and then
     * the file itself. The return value is only the result of the database delete; a missing file
     * gives false and nothing is removed.
     */
    public static boolean deleteAudio(Context context, Audio audio) {
        boolean ret = false;
        if (audio != null && audio.url != null && !audio.url.equals("")) {
            File file = new File(audio.url);
            if (file != null && file.exists()) {
                ret = AudioDao.deleteRows(context, "Audio", "audio_id=?", new String[]{String.valueOf(audio.audioId)});
                // The MediaStore delete runs only when the query returns a cursor, and that cursor
                // is closed afterwards.
                Cursor cursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + "=?", new String[]{audio.url}, null);
                if (null != cursor) {

                    context.getContentResolver().delete(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{audio.url});
                    cursor.close();
                }
                FileUtil.deleteFile(file);
            }
        }
        return ret;
    }


    /**
     * Returns today's start in the device time zone, with the hour, minute and second set to zero
     * on the current date.
     */
    public static long getTodayStartMillis() {

        GregorianCalendar currentCalendar = new GregorianCalendar();
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currentCalendar.set(Calendar.MINUTE, 0);
        currentCalendar.set(Calendar.SECOND, 0);
        return currentCalendar.getTimeInMillis();
    }


    /**
     * Null stays null and empty stays empty; any other text goes through the wildcard conversion.
     */
    public static String toSqlLikePattern(String pat) {
        return pat == null ? null : pat.length() == 0 ? "" : specialSqlForLikePattern(pat);
    }

    /**
     * Converts user wildcards to LIKE syntax, walking the text one character at a time. '*'
     * becomes '%', '?' becomes '_', '%' gets a backslash, and a single quote is doubled. For
     * example, "a*b?\*" gives "a%b_*".
     */
    private static String specialSqlForLikePattern(String pat) {

        StringBuffer buf = new StringBuffer();
        char[] source = pat.toCharArray();

        for (int i = 0; i < source.length; i++) {
            char c = source[i];
            switch (c) {
                case '*':
                    buf.append("%");
                    break;
                case '?':
                    buf.append("_");
                    break;
                case '%':
                    buf.append("\\" + c);
                    break;
                case '\\':
                    // A backslash before '*' or '?' outputs that character literally instead of as
                    // a wildcard, and skips past it.
                    if (i + 1 < source.length && (source[i + 1] == '*' || source[i + 1] == '?')) {
                        buf.append(source[++i]);
                    } else {
                        // A doubled backslash is kept as a backslash pair and both characters are
                        // consumed.
                        if (i + 1 < source.length && source[i + 1] == '\\') {
                            buf.append("\\").append(source[++i]);
                        } else {
                            // A backslash at the end, or followed by anything else, makes the
                            // whole pattern invalid, so null is returned.
                            return null;
                        }
                    }
                    break;
                // Doubling the quote lets the result sit inside a single-quoted SQL string
                // literal.
                case '\'':
                    buf.append("''");
                    break;
                default:
                    buf.append(c);
                    break;
            }
        }

        return buf.toString();
    }


    /**
     * Clears tip flags depending on days since the push date. Day 1 clears tip1, days 2 and 3
     * clear tip2, and 6 or more clear all three; 0, 4 and 5 change nothing.
     */
    private static void resetRateDialogTip(int days, Context context) {
        if (1 <= days && days < 2) {
            SharedPrefs.putPref(context, "pref_is_show_rate_dialog_tip1", false);
        } else if (2 <= days && days < 4) {
            SharedPrefs.putPref(context, "pref_is_show_rate_dialog_tip2", false);
        } else if (days >= 6) {
            SharedPrefs.putPref(context, "pref_is_show_rate_dialog_tip1", false);
            SharedPrefs.putPref(context, "pref_is_show_rate_dialog_tip2", false);
            SharedPrefs.putPref(context, "pref_is_show_rate_dialog_tip3", false);
        }
    }

    /**
     * Shows the rate-us dialog with a "no" button and a star bar. Stars of 4 or more open the
     * rating page; fewer stars open the feedback prompt.
     */
    public static void showRateUsDialog(Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rate_us, null);
        final TextView negativeTxt = dialogView.findViewById(R.id.ok);
        negativeTxt.setText(context.getResources().getString(R.string.rate_us_feedback_no));
        final Dialog dialog = AppUtil.showCenteredDialog(context, dialogView);

        negativeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "no" button recomputes the day count when pressed, so the flag it clears
                // matches the day of the click.
                int days = getDaysSincePush(context);
                resetRateDialogTip(days, context);
                dialog.dismiss();
            }
        });
        AppCompatRatingBar ratingBar = dialogView.findViewById(R.id.rate_us_star_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The rating dialog is dismissed before the next screen opens, so the two are
                // never shown together.
                dialog.dismiss();
                if (rating >= 4) {
                    AppLinker.openRatePage(context);
                } else {
                    showFeedbackPrompt(context);
                }
            }
        });
        // The flags are also cleared as soon as the dialog is shown, whatever the user does with
        // it afterwards.
        int days = getDaysSincePush(context);
        resetRateDialogTip(days, context);
    }

    /**
     * Asks whether the user wants to send feedback. "Yes" sends it with the device summary from
     * getDeviceInfo; "no" only closes the prompt.
     */
    private static void showFeedbackPrompt(final Context context) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                context);
        builder.setTitle(
                R.string.rate_us_feedback_title);
        builder.setMessage(
                R.string.rate_us_feedback_content);
        builder.setPositiveButton(context.getResources().getText(
                R.string.rate_us_feedback_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        AppLinker.sendFeedback(context, AppUtil.getDeviceInfo(context));
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(context.getResources().getText(
                R.string.rate_us_feedback_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }


    public static void shareAudioFile(Context context, String path) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (path == null || path.equals("")) {
                return;
            }
            File file = new File(path);
            if (file == null || !file.exists()) {
                return;
            }
            Uri uri = Uri.fromFile(file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("audio/*");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent = Intent.createChooser(shareIntent,  context.getString(R.string.share));
            // The chooser is a new Intent, so FLAG_ACTIVITY_NEW_TASK is set on it again so that it
            // can be started from a non-activity context.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the input method service to show the soft keyboard for the given view; nothing happens
     * if the service is null.
     */
    public static void showKeyboard(View container) {
        Context context = container.getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(container, 0);
        }
    }


    /**
     * Returns this app's versionName, or null when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return version;
    }


    /**
     * Reads an asset file as text, adding "\n" after each line. If reading fails part-way, the
     * error is printed and the text read so far is returned; a missing asset gives "".
     */
    public static String readAssetText(Context context, String filename) {

        StringBuffer sbuf = new StringBuffer();
        InputStreamReader in = null;
        BufferedReader reader = null;
        try {
            in = new InputStreamReader(context.getResources().getAssets().open(filename));
            reader = new BufferedReader(in);
            String line;
            while ((line = reader.readLine()) != null) {
                sbuf.append(line).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
        }
        return sbuf.toString();
    }

    // Restarts the twelve-hourly wake-up broadcast.
    public static void scheduleWakeUpAlarm(Context context) {
        // Cancelling first with the same request code 1003 and action clears any earlier
        // registration. The new alarm then fires right away and again every half day.
        cancelAlarm(context, 1003, PendingIntent.FLAG_CANCEL_CURRENT, "mp3.cutter.ringtone.maker.mp3.ALARM_SERVICE_WAKE_UP");
        scheduleRepeatingAlarm(context, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY, 1003,
                PendingIntent.FLAG_CANCEL_CURRENT, "mp3.cutter.ringtone.maker.mp3.ALARM_SERVICE_WAKE_UP");
    }

    public static boolean isServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Scans at most 300 running services for the RingService class name; any exception is
            // treated as not running.
            List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(300);

            if (null != serviceList) {
                for (int i = 0; i < serviceList.size(); i++) {
                    if ("ringtone.maker.modules.service.RingService".equals((serviceList.get(i).service
                            .getClassName()))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both the current time and the stored push date are parsed with a date-only format, so the
     * time of day is dropped. A push stored three calendar days ago gives 3. A missing preference
     * defaults to now and gives 0, a future date gives 0, and any parse error also gives 0.
     */
    public static int getDaysSincePush(Context context) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = AppUtil.getCurrentDateTime();
            String beforeDate = (String) SharedPrefs.getPref(context, "pref_push_rate_dialog_date", AppUtil.getCurrentDateTime());
            Date date = dateFormat.parse(currentDate);
            Date pushDate = dateFormat.parse(beforeDate);
            long different = date.getTime() - pushDate.getTime();
            return different >= 0 ? (int) (different / (1000 * 60 * 60 * 24)) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds a one-line bracketed summary for feedback: a fixed app label, SDK level, device
     * model, screen size as width x height, and version name. Any failure returns "".
     */
    public static String getDeviceInfo(Context context) {
        String deviceInfo = "";
        try {
            int version = Build.VERSION.SDK_INT;
            String model = Build.MODEL;
            String versionName = getVersionName(context);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            String rsln = dm.widthPixels + "x" + dm.heightPixels;

            StringBuffer sb = new StringBuffer();
            sb.append("[" + "Ringtone Maker" + " / " + "Android : " + " / " + model + " / "
                    + version + " / " + rsln + " / " + versionName + "]");
            deviceInfo = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }


    /**
     * Counts whole days since the stored first-launch time, using the absolute difference so a
     * clock set back still counts forward. A stored 0 is treated as now. The result is at least 1:
     * 36 hours gives 1, and a fresh install also gives 1.
     */
    public static int getDaysSinceFirstLaunch(Context context) {
        long firstlanchTime = VersionChecker.getFirstLaunchTime(context);
        if (firstlanchTime == 0) {
            firstlanchTime = System.currentTimeMillis();
        }
        long currentTime = System.currentTimeMillis();
        long different = currentTime >= firstlanchTime ? currentTime - firstlanchTime : firstlanchTime - currentTime;
        int days = (int) (different / AlarmManager.INTERVAL_DAY);
        days = Math.max(1, days);
        return days;
    }

}
