/*
 * Static helpers for Robolectric tab tests. grantStorage sets the storage state and permissions,
 * and launch runs MainActivity to the resumed state. list and titles read a tab's ListView through
 * the ViewPager. idle, waitFor and settle run the main looper so that results posted from
 * background threads reach the views. file writes test input under external storage, and toast
 * reads the latest shown message.
 */
package ringtone.maker.testing;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.modules.main.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher as the tab tests reach it: storage granted (or not), the media store registered,
 * and waits for the lists that AudioFragment fills on its TaskManager threads.
 */
public final class MainScreen {

    private MainScreen() {
    }

    /** Mounts external storage, as a device has it, and grants or denies the storage permission. */
    public static void grantStorage(boolean granted) {
        // Storage is mounted in both branches, so only the permission answer differs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        }
    }

    public static ActivityController<MainActivity> launch() {
        // setup() drives the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The list of tab 0 (audio) or 1 (edited), reached through the pager. */
    public static ListView list(MainActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        if (pager.getCurrentItem() != tab) {
            pager.setCurrentItem(tab);
            // Idling runs the main-thread work queued by the page change before the page's view is
            // read.
            idle();
        }
        android.support.v4.app.Fragment page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        return (ListView) page.getView().findViewById(R.id.system_audio_view);
    }

    /** The row titles, header excluded. */
    public static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        // The loop starts at 1 because position 0 is the header row. Rows a, b and c after the
        // header give "a,b,c", and a list holding only the header gives the empty string.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            sb.append(sb.length() == 0 ? "" : ",").append(((ringtone.maker.dao.entity.Audio) list.getAdapter().getItem(i)).name);
        }
        return sb.toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work the code runs on its own threads. */
    public static void waitFor(Condition condition) {
        // This runs at most 300 rounds of idling plus a 10 ms sleep, about three seconds. A
        // condition that is already true skips the loop.
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test with a RuntimeException instead of being swallowed.
                throw new RuntimeException(e);
            }
        }
        // A last idle delivers anything queued during the final sleep before the assert fails with
        // "timed out".
        idle();
        assertTrue("timed out", condition.holds());
    }

    /** Idles the main looper for a while, for background work the test cannot observe. */
    public static void settle() {
        // This runs a fixed 30 rounds, about 300 ms, with no condition to check.
        for (int i = 0; i < 30; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    public interface Condition {
        boolean holds();
    }

    /** Text of the latest ToastHelper toast, or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the TextView with id tv_toast from the toast's own view, so this suits toasts
        // built with that layout.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** A file of the given bytes under external storage, its folders made. */
    public static File file(String relative, byte[] data) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), relative);
        // mkdirs returns false when the folders already exist; that result is not needed here.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }
}
