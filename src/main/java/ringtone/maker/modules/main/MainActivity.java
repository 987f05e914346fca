/*
 * Builds the launcher screen and attaches MainFragment once; after recreation it picks up the
 * restored fragment instead. It listens on the default EventBus from creation until destruction.
 * Back presses go through the fragment's search handling before the normal back action, and a
 * remote config sync triggers the store version check.
 */
package ringtone.maker.modules.main;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import mp3.cutter.ringtone.maker.mp3.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ringtone.maker.modules.BasePermissionActivity;
import ringtone.maker.modules.event.FireBaseSyncEvent;
import ringtone.maker.util.SharedPrefs;
import ringtone.maker.util.VersionChecker;

/**
 * The launcher: a toolbar over main_layout, which holds MainFragment and its four tabs. After a
 * remote config sync it checks the store version and offers the upgrade.
 */
public class MainActivity extends BasePermissionActivity {
    /**
     * Null when no fragment is found in main_layout after a restore, which is why onBackPressed
     * checks it first.
     */
    private MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Added after setContentView: MainFragment looks up main_layout on this activity.
        if (savedInstanceState == null) {
            mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout, mainFragment).commit();
        } else {
            // After recreation the fragment manager re-adds the saved fragment itself, so adding a
            // new one here would stack a second MainFragment; the restored one is fetched instead.
            mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.main_layout);
        }
        // Registered here and unregistered in onDestroy, so a sync event posted while the activity
        // is stopped but not destroyed still reaches onFireBaseSyncEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * An open search on the visible page is collapsed first. A search still reported open after
     * that belongs to a hidden tab, which back cannot collapse, so back then leaves.
     */
    @Override
    public void onBackPressed() {
        if (mainFragment != null && mainFragment.isAnySearchOpen()) {
            mainFragment.collapseCurrentSearch();
            if (!mainFragment.isAnySearchOpen()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * The check's result is kept for the about screen; a newer version also opens the upgrade
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFireBaseSyncEvent(FireBaseSyncEvent event) {
        boolean hasNewVersion = VersionChecker.checkForUpgrade(this);
        // The flag is written whether it is true or false, so a later sync that finds no newer
        // version clears it.
        SharedPrefs.putPref(this, "pref_has_new_version_code", hasNewVersion);
        if (hasNewVersion) {
            VersionChecker.showUpgradeDialog(this);
        }
    }
}
