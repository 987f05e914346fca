/*
 * Covers the MainActivity menu entries that open other screens, and the rate prompt shown at
 * launch. setUp registers the test media provider and grants storage before each test, and
 * launch() builds MainActivity. The menu and click helpers return the intent that a tap started,
 * so its component and data can be checked; AboutActivity and FaqActivity are then built by hand
 * from that intent. Prefs written before a launch or build decide what that screen shows, so each
 * write must come before the activity it is meant to affect.
 */
package ringtone.maker.modules.setting;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.AppCompatRatingBar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.modules.main.MainActivity;
import ringtone.maker.testing.TestMediaProvider;
import ringtone.maker.util.SharedPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ringtone.maker.testing.MainScreen.grantStorage;
import static ringtone.maker.testing.MainScreen.idle;
import static ringtone.maker.testing.MainScreen.launch;

/**
 * The audio tab's menu: About, FAQ and Rate us, and the rate prompt on the days the tab picks.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestMediaProvider.register();
        grantStorage(true);
    }

    @After
    public void tearDown() {
        // Tests that destroy their own launches set controller back to null, so this step skips
        // them.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Clicks a MainActivity menu item and idles the main thread before reading the next started
     * intent, which is null when the item only opens a dialog.
     */
    private Intent menu(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        idle();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /**
     * Reads the starts from the application shadow, since the activity tapped here was built
     * outside the controller.
     */
    private Intent click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aboutShowsVersionAndLinksOut() {
        // Written before the About screen is built, so the screen shows the update text and the
        // check row takes taps.
        SharedPrefs.putPref(app, "pref_has_new_version_code", true);
        controller = launch();
        Intent about = menu(R.id.about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertEquals(activity.getString(R.string.about_activity_update_version),
                ((TextView) activity.findViewById(R.id.new_version)).getText().toString());

        String market = "market://details?id=mp3.cutter.ringtone.maker.mp3";
        assertEquals(market, click(activity, R.id.rate_us).getDataString());
        assertEquals(market, click(activity, R.id.check_new_version).getDataString());
        assertEquals(activity.getString(R.string.facebook_page_url), click(activity, R.id.like_us_on_facebook).getDataString());
        Intent mail = click(activity, R.id.email_us);
        assertEquals("mailto:" + activity.getString(R.string.support_email), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.0"));
        Intent share = click(activity, R.id.share_about);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(market.substring(18)));

        // Without a newer version the row no longer takes taps.
        SharedPrefs.putPref(app, "pref_has_new_version_code", false);
        // Built again from the same intent after the pref changed, so the new value is read when
        // the screen is created.
        AboutActivity latest = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertFalse(latest.findViewById(R.id.check_new_version).isClickable());
    }

    @Test
    public void faqListsQuestionsWithTheirAnswers() {
        controller = launch();
        Intent faq = menu(R.id.menu_faq);
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class, faq).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_faq);
        String[] questions = app.getResources().getStringArray(R.array.faq_question);
        String[] answers = app.getResources().getStringArray(R.array.faq_answer);
        // Only the row count and the last row are checked, with question and answer taken from the
        // same index of the two arrays.
        assertEquals(questions.length, list.getAdapter().getCount());
        android.view.View last = list.getAdapter().getView(questions.length - 1, null, list);
        assertEquals(questions[questions.length - 1], ((TextView) last.findViewById(R.id.tv_question)).getText().toString());
        assertEquals(answers[questions.length - 1], ((TextView) last.findViewById(R.id.tv_answer)).getText().toString());
    }

    @Test
    public void rateUsOpensTheStoreForFourStarsAndFeedbackMailBelow() {
        controller = launch();
        menu(R.id.rate_us);
        ((AppCompatRatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rate_us_star_bar)).setRating(4);
        assertEquals("market://details?id=mp3.cutter.ringtone.maker.mp3", shadowOf(app).getNextStartedActivity().getDataString());

        menu(R.id.rate_us);
        Dialog rate = ShadowDialog.getLatestDialog();
        ((AppCompatRatingBar) rate.findViewById(R.id.rate_us_star_bar)).setRating(3);
        // Three stars close the rating dialog without starting anything, and a confirm dialog
        // opens instead.
        assertFalse(rate.isShowing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The mail start is read from the MainActivity shadow, where the prompt's button records
        // it.
        Intent mail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("mailto:" + app.getString(R.string.support_email), mail.getDataString());
    }

    @Test
    public void ratePromptShowsOnDayOneThreeAndSevenOnce() {
        // Each pair is {days since the stored prompt date, rate dialogs expected at launch}: one
        // on days 1, 3 and 7 and none otherwise. {1, 1} and then {1, 0} write the same date, so
        // the second day-one launch is held back by state left by the first showing, not by the
        // date.
        int[][] days = {{0, 0}, {1, 1}, {1, 0}, {2, 0}, {3, 1}, {5, 0}, {7, 1}, {8, 0}};
        for (int[] day : days) {
            // The date is now minus whole days of 86,400,000 ms, stored as text in this pattern.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(System.currentTimeMillis() - day[0] * 86400000L));
            SharedPrefs.putPref(app, "pref_push_rate_dialog_date", date);
            // Clears the dialogs of earlier launches so only this launch's dialogs are counted.
            ShadowDialog.reset();
            controller = launch();
            int shown = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only dialogs holding the star bar count as rate prompts.
                shown += d.findViewById(R.id.rate_us_star_bar) != null ? 1 : 0;
            }
            assertEquals("day " + day[0], day[1], shown);
            // Each launch is torn down inside the loop and the field cleared, so tearDown does not
            // destroy it a second time.
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}
