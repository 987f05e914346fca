/*
 * Hosts two audio list pages, a recorder page and a contact picker page in a ViewPager with a
 * sliding tab strip, and changes the host activity's background, action-bar title and selected tab
 * colour as the user moves between them. The pages are built in onCreate, and in setupViews the
 * same LinkedList is handed to the pager adapter, so tab order is the insertion order in
 * setupPages. Player messages from MessageDispatcher and EventBus events drive list refreshes,
 * reloads and tab jumps. Both registrations are made in onCreate and undone in onDestroy. To set a
 * default ringtone, the code stores the audio and type, sends the user to the system
 * write-settings screen if permission is missing, and completes the change in onActivityResult.
 */
package ringtone.maker.modules.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.LinkedList;

import mp3.cutter.ringtone.maker.mp3.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.BaseFragment;
import ringtone.maker.modules.c.MessageDispatcher;
import ringtone.maker.modules.c.PlayerController;
import ringtone.maker.modules.c.PlayerEventListener;
import ringtone.maker.modules.event.RefreshContactPageEvent;
import ringtone.maker.modules.event.RefreshEditedPageEvent;
import ringtone.maker.modules.event.RefreshMainPageEvent;
import ringtone.maker.modules.event.RefreshPurchaseMenuEvent;
import ringtone.maker.modules.event.ResetIsRefreshData;
import ringtone.maker.modules.event.SelectedEditTabEvent;
import ringtone.maker.modules.event.SetActualDefaultRingtoneUri;
import ringtone.maker.third.slidingtab.SlidingTabLayout;
import ringtone.maker.third.toast.ToastHelper;

public class MainFragment extends BaseFragment implements ViewPager.OnPageChangeListener, PlayerEventListener {
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Shared by reference with MainPagerAdapter. Its order fixes the tab positions 0 to 3 that
     * onPageSelected and onSelectedEditTabEvent rely on.
     */
    private LinkedList<BaseFragment> pages = new LinkedList<>();
    private AudioFragment audioPage;
    private AudioFragment editedPage;
    private RecorderFragment recordPage;
    private ContactPickerFragment contactPage;
    /**
     * Tracks the visible tab so that player messages and collapseCurrentSearch act on that page
     * only. It starts as AUDIO_PAGE, matching the pager's initial position 0.
     */
    private PageType currentPage = PageType.AUDIO_PAGE;
    /**
     * Chosen from the ringtone type in onSetActualDefaultRingtoneUri and kept in a field so
     * onActivityResult can show it when the settings screen returns.
     */
    private String successMessage = "";
    private FrameLayout mainLayout;
    /**
     * Together with ringtoneAudio, remembered from the last SetActualDefaultRingtoneUri event so
     * the ringtone can still be set after the permission round trip through system settings.
     */
    private int ringtoneType = RingtoneManager.TYPE_RINGTONE;
    private Audio ringtoneAudio;
    /**
     * Obtained from MessageDispatcher.getInstance() in onCreate. This fragment registers itself on
     * it for six message codes.
     */
    private MessageDispatcher refreshController;

    public MainFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    /**
     * For each listed code, only the list of the audio tab currently showing is refreshed. The
     * other audio tab catches up when selected, because onPageSelected reloads or refreshes it. On
     * the record or contact tab nothing is refreshed.
     */
    @Override
    public void handlePlayerEvent(Message msg) {
        switch (msg.what) {
            // Code 1002 also stops any playing or paused track before the refresh.
            case 1002:
                stopPlayback();
                // falls through: the visible list is refreshed as well
            case 1003:
            case 1004:
            case 1008:
            case 1009:
            case 1010:
                if (currentPage == PageType.AUDIO_PAGE && audioPage != null) {
                    audioPage.refreshList();
                } else if (currentPage == PageType.EDITEDAUDIO_PAGE && editedPage != null) {
                    editedPage.refreshList();
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onViewReady(View rootView, Bundle savedInstanceState) {
        setupViews(rootView);
    }

    private void setupViews(View rootView) {

        viewPager = rootView.findViewById(R.id.viewpager);
        // A limit of 3 keeps three pages on each side of the current one alive. With four pages,
        // none is ever destroyed while swiping, so each page keeps its loaded state.
        viewPager.setOffscreenPageLimit(3);
        // The adapter keeps this exact list, so setupPages must already have filled it. onCreate
        // guarantees that by running before the view is built.
        viewPager.setAdapter(new MainPagerAdapter(getChildFragmentManager(), pages));
        // This fragment is registered as page listener on both the pager and the tab strip.
        // onDestroy clears both registrations.
        viewPager.setOnPageChangeListener(this);
        this.tabLayout = rootView.findViewById(R.id.indicator_tab);

        this.tabLayout.setSelectedTitleColor(activity.getResources().getColor(R.color.like_RED));
        this.tabLayout.setTitleColor(activity.getResources().getColor(R.color.like_gray));
        this.tabLayout.setSelectedIndicatorColors(activity.getResources().getColor(R.color.white));
        this.tabLayout.setDividerColors(activity.getResources().getColor(R.color.white));
        this.tabLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
        this.tabLayout.setTabViewLayout(R.layout.sliding_tab_indicator, R.id.tv_tab, R.id.iv_tab);
        this.tabLayout.setDistributeEvenly(true);
        this.tabLayout.setViewPager(viewPager);
        this.tabLayout.setOnPageChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gives the activity's main_layout the audio-tab background before the view exists,
        // matching the first tab shown. The view itself comes from super.onCreateView.
        Drawable background = getContext().getResources().getDrawable(R.drawable.bg_original_audio);

        // main_layout belongs to the activity, not to this fragment's view, so the lookup can
        // return null. Every background change checks for it.
        mainLayout = activity.findViewById(R.id.main_layout);
        if (mainLayout != null) {
            // setBackground exists only from API 16 (JELLY_BEAN). Older versions fall back to
            // setBackgroundDrawable. The same branch is repeated in onPageSelected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mainLayout.setBackground(background);
            } else {
                mainLayout.setBackgroundDrawable(background);
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The add order gives position 0 audio, 1 edited, 2 record and 3 contacts. This must match the
     * cases in onPageSelected and the setCurrentItem(1) in onSelectedEditTabEvent.
     */
    private void setupPages() {
        audioPage = AudioFragment.newInstance(activity.getString(R.string.main_audio_page),
                R.drawable.bottom_audio, PageType.AUDIO_PAGE);
        editedPage = AudioFragment.newInstance(activity.getString(R.string.main_edited_page),
                R.drawable.bottom_editedaudio, PageType.EDITEDAUDIO_PAGE);
        recordPage = RecorderFragment.newInstance(activity.getString(R.string.main_record_page),
                R.drawable.bottom_record, PageType.RECORD_PAGE);
        contactPage = ContactPickerFragment.newInstance(getString(R.string.main_contacts_page),
                R.drawable.bottom_contact, PageType.CONTACT_PAGE);

        pages.add(audioPage);
        pages.add(editedPage);
        pages.add(recordPage);
        pages.add(contactPage);
    }

    /**
     * Stops the shared player only when it is playing or paused, so an idle player is left alone.
     */
    private void stopPlayback() {
        if (PlayerController.getInstance(activity).isPlaying() || PlayerController.getInstance(activity).isPaused()) {
            PlayerController.getInstance(activity).stop();
        }
    }

    public PageType getCurrentPage() {
        return currentPage;
    }

    /**
     * Checks all three searchable pages, not just the current one, so it is true even when an open
     * search sits on a tab out of view. The record page has no search.
     */
    public boolean isAnySearchOpen() {
        return (contactPage != null && contactPage.isSearchExpanded())
                || (audioPage != null && audioPage.isSearchOpen())
                || (editedPage != null && editedPage.isSearchOpen());
    }

    /**
     * Unlike isAnySearchOpen, this acts only on the current page. On the record page it does
     * nothing.
     */
    public void collapseCurrentSearch() {

        switch (currentPage) {
            case AUDIO_PAGE:
                audioPage.collapseSearch();
                break;
            case EDITEDAUDIO_PAGE:
                editedPage.collapseSearch();
                break;
            case CONTACT_PAGE:
                contactPage.collapseSearch();
                break;
            default:
                break;
        }
    }

    /**
     * Registers for six message codes. unregisterHandlers must remove exactly the same set, or the
     * dispatcher keeps calling this fragment after onDestroy.
     */
    private void registerHandlers() {
        refreshController.addPlayerListener(1002, this);
        refreshController.addPlayerListener(1004, this);
        refreshController.addPlayerListener(1008, this);
        refreshController.addPlayerListener(1010, this);
        refreshController.addPlayerListener(1009, this);
        refreshController.addPlayerListener(1003, this);
    }

    private void unregisterHandlers() {
        refreshController.removePlayerListener(1002, this);
        refreshController.removePlayerListener(1004, this);
        refreshController.removePlayerListener(1008, this);
        refreshController.removePlayerListener(1010, this);
        refreshController.removePlayerListener(1009, this);
        refreshController.removePlayerListener(1003, this);
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this.activity) && ringtoneAudio != null) {

                try {
                    RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(), ringtoneType,
                            AudioDao.buildContentUri(ringtoneAudio.url, String.valueOf(ringtoneAudio.audioId)));
                    ToastHelper.getInstance(this.activity).show(successMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the system screen where the user allows this package to modify system settings. The
     * package: URI points that screen at this app. Failures, such as no activity handling the
     * intent, are printed and otherwise ignored.
     */
    private void openWriteSettings() {
        try {

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + this.activity.getPackageName()));
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pages are created here, before onViewReady passes the list to the adapter. Handler
        // and EventBus registrations last for the fragment's whole life, until onDestroy.
        refreshController = MessageDispatcher.getInstance();
        setupPages();
        registerHandlers();
        registerEventBus();
    }

    @Override
    public void onDestroy() {
        // Undoes everything onCreate and setupViews set up: EventBus, the dispatcher handlers and
        // both page listeners. It then drops the page list and resets currentPage to null.
        super.onDestroy();
        unregisterEventBus();
        unregisterHandlers();
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        if (tabLayout != null) {
            tabLayout.setOnPageChangeListener(null);
        }
        if (pages != null) {
            pages.clear();
            pages = null;
        }
        currentPage = null;

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * On every tab switch this stops playback, sets the background, title and selected tab colour
     * for the new tab, and hides the keyboard. For example, moving to position 1 with loadPending
     * set reloads the edited list from scratch; with the flag clear, it only refreshes it.
     */
    @Override
    public void onPageSelected(int position) {

        // Backgrounds: bg_original_audio for tabs 0 and 1, bg_record for tab 2 and
        // bg_green_background for tab 3.
        Drawable recordbg = getContext().getResources().getDrawable(R.drawable.bg_record);
        Drawable originalBg = getContext().getResources().getDrawable(R.drawable.bg_original_audio);
        Drawable contactBg = getContext().getResources().getDrawable(R.drawable.bg_green_background);
        stopPlayback();
        switch (position) {
            case 0:
                currentPage = PageType.AUDIO_PAGE;

                if (audioPage != null) {
                    if (audioPage.isLoadPending()) {
                        audioPage.setLoadPending(false);
                        audioPage.loadData(null);
                    } else {
                        audioPage.refreshList();
                    }
                    if (mainLayout != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mainLayout.setBackground(originalBg);
                        } else {
                            mainLayout.setBackgroundDrawable(originalBg);
                        }
                    }
                    ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.main_audio_page));

                    // Audio tabs use like_RED for the selected title. Tabs 2 and 3 switch it to
                    // record_green.
                    tabLayout.setSelectedTitleColor(activity.getResources().getColor(R.color.like_RED));

                }

                break;
            case 1:
                currentPage = PageType.EDITEDAUDIO_PAGE;
                if (editedPage != null) {
                    // A page flagged loadPending is reloaded from scratch and the flag is cleared;
                    // otherwise only its list is refreshed.
                    if (editedPage.isLoadPending()) {
                        editedPage.setLoadPending(false);
                        editedPage.loadData(null);
                    } else {
                        editedPage.refreshList();
                    }
                    if (mainLayout != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mainLayout.setBackground(originalBg);
                        } else {
                            mainLayout.setBackgroundDrawable(originalBg);
                        }
                    }
                    ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.main_edited_page));

                    tabLayout.setSelectedTitleColor(activity.getResources().getColor(R.color.like_RED));
                }
                break;
            case 2:
                currentPage = PageType.RECORD_PAGE;
                if (mainLayout != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mainLayout.setBackground(recordbg);
                    } else {
                        mainLayout.setBackgroundDrawable(recordbg);
                    }
                }
                ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.main_record_page));
                tabLayout.setSelectedTitleColor(activity.getResources().getColor(R.color.record_green));
                break;
            case 3:
                currentPage = PageType.CONTACT_PAGE;
                if (contactPage != null) {
                    // The contacts are loaded only while its loadPending flag is set. Clearing the
                    // flag stops the next switch from loading them again.
                    if (contactPage.loadPending) {
                        contactPage.loadPending = false;
                        contactPage.requestContactPermission();
                    }
                }
                if (mainLayout != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mainLayout.setBackground(contactBg);
                    } else {
                        mainLayout.setBackgroundDrawable(contactBg);
                    }
                }

                ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.main_contacts_page));

                tabLayout.setSelectedTitleColor(activity.getResources().getColor(R.color.record_green));
                break;
        }
        // Runs after every switch, using the decor view's window token, so a keyboard opened by
        // one page's search is not left over the next page.
        hideKeyboard();
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Unlike onPageSelected, this requests the contact permission regardless of loadPending and
     * leaves that flag unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshContactPageEvent(RefreshContactPageEvent event) {
        if (contactPage != null) {
            contactPage.requestContactPermission();
        }
    }

    /**
     * With the loadPending flag cleared before loadData, a later switch to this tab takes the
     * refreshList branch in onPageSelected, unless the flag is set again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEditedAudioPage(RefreshEditedPageEvent event) {
        if (editedPage != null) {
            editedPage.setLoadPending(false);
            editedPage.loadData(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshMainAudioPage(RefreshMainPageEvent event) {
        if (audioPage != null) {
            audioPage.setLoadPending(false);
            audioPage.loadData(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshPurchaseMenuEvent(RefreshPurchaseMenuEvent event) {
        if (audioPage != null) {
            audioPage.updateAdsMenuItem();
        }

        if (editedPage != null) {
            editedPage.updateAdsMenuItem();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetIsRefreshData(ResetIsRefreshData event) {
        if (event != null) {
            boolean isReset = event.isReset();
            PageType type = event.getResetPage();
            if (isReset && type == PageType.EDITEDAUDIO_PAGE && editedPage != null) {
                editedPage.setLoadPending(false);
                editedPage.loadData(null);
            } else if (isReset && type == PageType.AUDIO_PAGE && audioPage != null) {
                audioPage.setLoadPending(false);
                audioPage.loadData(null);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectedEditTabEvent(SelectedEditTabEvent event) {

        if (viewPager != null) {
            viewPager.setCurrentItem(1);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetActualDefaultRingtoneUri(SetActualDefaultRingtoneUri event) {
        if (event != null) {
            ringtoneAudio = event.getAudio();
            ringtoneType = event.getType();
            if (ringtoneAudio != null) {
                switch (ringtoneType) {
                    case RingtoneManager.TYPE_RINGTONE:
                        successMessage = getString(R.string.default_ringtone_success_message);
                        break;
                    case RingtoneManager.TYPE_NOTIFICATION:
                        successMessage = getString(R.string.default_notification_success_message);
                        break;
                    case RingtoneManager.TYPE_ALARM:
                        successMessage = getString(R.string.default_alarm_success_message);
                        break;
                    default:
                        successMessage = "";
                }

                // From API 23 (M), changing the default ringtone needs the write-settings grant.
                // Without it, the user is sent to settings and onActivityResult completes the
                // change.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(this.activity)) {
                        openWriteSettings();
                        return;
                    } else {
                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(), ringtoneType,
                                    AudioDao.buildContentUri(ringtoneAudio.url, String.valueOf(ringtoneAudio.audioId)));
                            ToastHelper.getInstance(this.activity).show(successMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed attempt also sends the user to the write-settings screen,
                            // on API levels both above and below M.
                            openWriteSettings();
                        }
                    }
                } else {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(), ringtoneType,
                                AudioDao.buildContentUri(ringtoneAudio.url, String.valueOf(ringtoneAudio.audioId)));
                        ToastHelper.getInstance(this.activity).show(successMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        openWriteSettings();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPlayback();
    }


    /**
     * Identifies the four pages. Each page gets its value through newInstance, and
     * ResetIsRefreshData uses it to name the page to reload.
     */
    public enum PageType {
        AUDIO_PAGE,
        EDITEDAUDIO_PAGE,
        RECORD_PAGE,
        CONTACT_PAGE
    }
}
