/*
 * Builds view, send and sendto intents for outside screens and starts each through one private
 * helper that adds FLAG_ACTIVITY_NEW_TASK. The rate and update entries both go to openMarket. The
 * two feedback entries differ only in their subject. A missing handler is caught and printed;
 * openMarket instead falls back to the web page, so no public method lets
 * ActivityNotFoundException escape.
 */
package ringtone.maker.modules.setting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import mp3.cutter.ringtone.maker.mp3.R;

/**
 * Opens the outside screens the settings and dialogs link to: the store page of this package, the
 * Facebook page, a mail to the support address and the share chooser. Callers may pass the
 * application context, so every intent starts a new task.
 */
public class AppLinker {

    /**
     * The store app's market:// page first; without a store app the same page on the web.
     */
    public static void openMarket(Context context) {
        String packageName = context.getPackageName();
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // The web fallback goes through openUrl, so if no app handles that URL either, the
            // failure is only printed.
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openRatePage(Context context) {
        openMarket(context);
    }

    /**
     * Taken from the upgrade dialog: the update is fetched from the store page.
     */
    public static void openUpdatePage(Context context) {
        openMarket(context);
    }

    public static void openFacebookPage(Context context) {
        openUrl(context, context.getString(R.string.facebook_page_url));
    }

    public static void sendFeedbackEmail(Context context, String deviceInfo) {
        // The subject is the app name; sendFeedback sends the same body under the feedback title
        // instead.
        sendEmail(context, context.getString(R.string.app_name), deviceInfo);
    }

    /**
     * From the rate dialog after a low rating.
     */
    public static void sendFeedback(Context context, String deviceInfo) {
        sendEmail(context, context.getString(R.string.rate_us_feedback_title), deviceInfo);
    }

    public static void shareText(Context context, String text) {
        // The chooser lists every app that accepts plain text and is titled with the share string.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(context, Intent.createChooser(shareIntent, context.getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A mailto: intent to the support_email resource, with the device info as the body.
     */
    private static void sendEmail(Context context, String subject, String deviceInfo) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
        // Only ActivityNotFoundException is caught; with no mail app the call prints it and
        // returns.
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void openUrl(Context context, String url) {
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void startActivity(Context context, Intent intent) {
        // The flag is added to the passed intent object itself; on the share path it lands on the
        // chooser intent, not on the inner send intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
