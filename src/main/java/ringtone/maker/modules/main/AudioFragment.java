/*
 * Shows a list of audio files for one of two pages: the device's media audio or stored edited
 * audio, chosen from the page argument passed to newInstance. Tapping a row opens the editor.
 * loadData asks for storage permission, then runs the query on a TaskManager thread and posts the
 * result through audioHandler to the main thread. There the shared audios list is replaced, the
 * adapter is refreshed and the native ad is shown in the list header. The ad moves through
 * adState: loadNativeAd sets LOADING, its listener sets LOADED or FAILED, and destroyNativeAd
 * resets it to IDLE.
 */
package ringtone.maker.modules.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.billing.BillingActivity;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.firebase.NativeAdPolicy;
import ringtone.maker.modules.AppConstants;
import ringtone.maker.modules.BaseFragment;
import ringtone.maker.modules.BasePermissionActivity;
import ringtone.maker.modules.a.activity.LockAwareContext;
import ringtone.maker.modules.c.PlayerController;
import ringtone.maker.modules.setting.AboutActivity;
import ringtone.maker.modules.setting.FaqActivity;
import ringtone.maker.modules.setting.FileManagerActivity;
import ringtone.maker.third.task.CustomAsyncTask;
import ringtone.maker.third.task.TaskManager;
import ringtone.maker.third.toast.ToastHelper;
import ringtone.maker.util.AdRemovalUtil;
import ringtone.maker.util.AnalyticsUtil;
import ringtone.maker.util.AppUtil;
import ringtone.maker.util.ReInstallAppInitializationUtil;
import ringtone.maker.util.SharedPrefs;

/**
 * Listens for clicks on its own list. Position 0 of that list is the header that holds the ad, so
 * onItemClick ignores it.
 */
public class AudioFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private ViewGroup headerView;
    private AudioListAdapter adapter;
    /**
     * Backs the adapter. AudioHandler replaces its contents on each query result, and openAudio
     * trims an entry when its file is missing. Both run in main-thread callbacks.
     */
    private ArrayList<Audio> audios = new ArrayList<>();
    /**
     * Starts true and changes only through setLoadPending. Callers read it through isLoadPending.
     */
    private boolean loadPending = true;

    /**
     * Created lazily on the first granted loadData. onDestroy cancels it and sets it to null, so a
     * later loadData builds a new one.
     */
    public TaskManager taskRunner;
    protected SearchView searchView ;//搜索框
    private PlayerController player;
    /**
     * Defaults to AUDIO_PAGE and is overwritten in onCreate from the "current_page" argument. It
     * decides which DAO query runs, which analytics event names are logged, and whether
     * onViewReady loads data at once.
     */
    private MainFragment.PageType page = MainFragment.PageType.AUDIO_PAGE;

    private MenuItem searchMenuItem;
    private MenuItem adsMenuItem;

    private MoPubNative nativeAdLoader;
    private NativeAd nativeAd;
    private ViewGroup adContainer;

    /**
     * Ad lifecycle states. showNativeAd renders only in ADS_LOADED, and destroyNativeAd always
     * returns to ADS_IDLE.
     */
    private static final int ADS_IDLE = 0;
    private static final int ADS_LOADING = 1;
    private static final int ADS_LOADED = 2;
    private static final int ADS_FAILED = 3;
    /**
     * volatile, so a write through setAdState is seen by whichever thread reads it next.
     */
    private volatile int adState = ADS_IDLE;

    private PopupMenu scanPopup ;
    private AudioHandler audioHandler ;

    /**
     * Stores page in the arguments under "current_page" so that onCreate can read it back, also
     * when the fragment is recreated from its saved arguments.
     */
    public static AudioFragment newInstance(String title, int iconResId, MainFragment.PageType page) {
        AudioFragment audioFragment = new AudioFragment();
        audioFragment.setTitle(title);
        audioFragment.setIconResId(iconResId);
        Bundle args = new Bundle();
        args.putSerializable("current_page", page);
        audioFragment.setArguments(args);

        return audioFragment;
    }
    //打开编辑
    private void openAudio(Audio audio) {
        // If the file at audio.url exists, opens RingtoneEditActivity with the Audio and
        // edit_mode_by_soundfile set to false. Otherwise the entry is removed from the list and
        // the adapter, deleted through AppUtil.deleteAudio, and a toast reports the missing file.
        File file = new File(audio.url);
        if (file!= null && file.exists()) {
            Intent editIntent = new Intent(activity, RingtoneEditActivity.class);
            editIntent.putExtra("audio_file", audio);
            editIntent.putExtra("edit_mode_by_soundfile", false);
            activity.startActivity(editIntent);
        } else {
            // The adapter is handed the same shared list again, so removing first and then calling
            // replaceItems and notifyDataSetChanged keeps rows and data in step.
            audios.remove(audio);
            adapter.replaceItems(audios);
            adapter.notifyDataSetChanged();//刷新

            AppUtil.deleteAudio(activity, audio);

            ToastHelper.getInstance(activity).show(getString(R.string.local_file_not_exist));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_audio;
    }

    /**
     * Returns a fresh list from the DAO that page selects. Any other page type, or a null
     * activity, gives an empty list. bundle is null for a plain load or holds a "filter" string
     * from the search view, and it is passed on unchanged.
     */
    private List<Audio> queryAudios(Bundle bundle) {
        List<Audio> audios = new ArrayList<>();

        audios.clear();
        if (activity != null) {
            if (page == MainFragment.PageType.AUDIO_PAGE) {
                audios.addAll(AudioDao.listMediaAudio(activity.getApplicationContext(), bundle));
            } else if (page == MainFragment.PageType.EDITEDAUDIO_PAGE) {
                audios.addAll(AudioDao.listStoredAudio(activity.getApplicationContext(), bundle));
            }
        }

        return audios;
    }

    //显示scan 弹窗
    private void showScanPopup(){
        // Builds a new popup on each call. The two item ids match the positions that
        // popupItemListener handles: 0 is scan, 1 is folder. The popup is anchored to the search
        // view.
        scanPopup = new PopupMenu(activity);
        scanPopup.addItem(new PopupMenu.Item(activity.getResources().getString(R.string.scan), 0));
        scanPopup.addItem(new PopupMenu.Item(activity.getResources().getString(R.string.folder), 1));
        scanPopup.show(searchView);
        scanPopup.setOnItemClickListener(popupItemListener);

    }

    /**
     * Position 0 starts ScanActivity with request code 1001, and onActivityResult turns a
     * RESULT_OK for that code into an unfiltered reload. Position 1 opens the file manager and
     * expects no result.
     */
    AdapterView.OnItemClickListener popupItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent  ;
            switch (position) {
                case 0://scan
                    if (MainFragment.PageType.AUDIO_PAGE == page) {
                        AnalyticsUtil.logEvent(activity,"main_scan");
                    } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == page) {
                        AnalyticsUtil.logEvent(activity,"edited_scan");
                    }

                    intent = new Intent(activity, ScanActivity.class);
                    startActivityForResult(intent, 1001);
                    scanPopup.dismiss();

                    break;
                case 1://folder
                    intent = new Intent(activity, FileManagerActivity.class);
                    startActivity(intent);
                    scanPopup.dismiss();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reached from the ads menu item, which updateAdsMenuItem hides once ads are unlocked.
     */
    private void openBilling() {
        Intent intent = new Intent();
        intent.setClass(activity, BillingActivity.class);
        startActivity(intent);
    }

    /**
     * Builds the native ad loader with renderers that all fill the same header layout ids. It then
     * requests an ad and marks LOADING, or marks FAILED when build returns null. An exception is
     * printed and leaves adState as it was before the failing step.
     */
    private void loadNativeAd() {
        // Returns early when the fragment is not attached, because the builder needs a live
        // context.
        if (getActivity() == null) {
            return;
        }

        try {
            MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder()
                    .withActivity(new LockAwareContext(getContext()))
                    .withAdId("YOUR_AD_UNIT_ID");

            NativeAdPolicy.excludeDemands(getContext(), builder, "YOUR_AD_UNIT_ID");
            NativeAdPolicy.applyClickability(builder, "YOUR_AD_UNIT_ID");

            // configure renderers
            builder.staticRenderer(
                    R.layout.audio_list_native_ad,
                    R.id.ad_image,
                    R.id.ad_icon,
                    R.id.ad_title,
                    R.id.ad_desc,
                    R.id.call_to_action,
                    R.id.ad_choice
            ).mediaRenderer(
                    R.layout.audio_list_native_ad,
                    R.id.ad_image,
                    R.id.ad_icon,
                    R.id.ad_title,
                    R.id.ad_desc,
                    R.id.call_to_action,
                    R.id.ad_choice
            ).fanMediaRenderer(
                    R.layout.audio_list_native_ad,
                    R.id.ad_image,
                    R.id.ad_icon,
                    R.id.ad_title,
                    R.id.ad_desc,
                    R.id.call_to_action,
                    R.id.ad_choice
            ).googleRenderer(
                    R.layout.audio_list_native_ad_google_install, R.layout.audio_list_native_ad_google_content,
                    R.id.ad_image,
                    R.id.ad_icon,
                    R.id.ad_title,
                    R.id.ad_desc,
                    R.id.call_to_action,
                    0,
                    0
            );

            // listen for load results
            builder.networkListener(
                    new MoPubNative.MoPubNativeNetworkListener() {
                        @Override
                        public void onNativeLoad(NativeAd ad) {
                            // The state is set before the ad is stored, and showNativeAd then
                            // checks both the state and the stored ad.
                            setAdState(ADS_LOADED);
                            nativeAd = ad;

                            // With rows already present, the ad is shown at once. Otherwise it is
                            // only stored, and AudioHandler shows it when a non-empty result
                            // arrives.
                            if (adapter.getCount() > 0) {
                                showNativeAd();
                            }
                        }

                        @Override
                        public void onNativeFail(NativeErrorCode errorCode) {
                            setAdState(ADS_FAILED);
                        }

                        @Override
                        public void onNativeContentLoad() {

                        }
                    });

            nativeAdLoader = builder.build();

            // A null loader counts as a failed load, so adState never reaches LOADED without a
            // request having been made.
            if (nativeAdLoader != null) {
                RequestParameters params = new RequestParameters.Builder().build();
                nativeAdLoader.makeRequest(params);
                setAdState(ADS_LOADING);
            } else {
                setAdState(ADS_FAILED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders only in ADS_LOADED: it creates the ad view, renders and prepares it, swaps it into
     * adContainer and makes the header visible. On a click, the current ad is destroyed and a
     * fresh one requested, and the header stays hidden until onNativeLoad shows the new ad with
     * rows present. Exceptions are printed and swallowed.
     */
    private void showNativeAd() {
        try {
            if (adState == ADS_LOADED) {
                final View adView = nativeAd.createAdView(getContext(), null);

                nativeAd.renderAdView(adView);
                nativeAd.prepare(adView);

                adContainer.removeAllViews();
                adContainer.addView(adView);

                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                    @Override
                    public void onImpression(View view) {}

                    @Override
                    public void onClick(View view) {
                        // destroyNativeAd resets adState to IDLE before loadNativeAd sets LOADING,
                        // so the old ad cannot be rendered again in between.
                        destroyNativeAd();
                        loadNativeAd();

                        headerView.setVisibility(View.GONE);
                        adContainer.removeAllViews();
                    }

                    @Override
                    public void setSwipe(boolean b) {}
                });

                headerView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the state and releases the loader and the ad. nativeAd keeps its reference after
     * destroy, but an IDLE state stops showNativeAd from using it.
     */
    private void destroyNativeAd() {
        setAdState(ADS_IDLE);

        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
            nativeAdLoader = null;
        }

        if (nativeAd != null) {
            nativeAd.destroy();
        }

        // headerView and adContainer are assigned together in onViewReady, so the adContainer
        // check covers both.
        if (adContainer != null) {
            adContainer.removeAllViews();
            headerView.setVisibility(View.GONE);
        }
    }

    //显示满意度，调查弹窗
    private void showRateDialog(){
        // Records the current time under pref_push_rate_dialog_date on the first call, then shows
        // the rate dialog in three windows of whole days: exactly 1, exactly 3, or 7 and more.
        // Each window has its own tip flag, which defaults to true. For example, days = 3 with
        // tip2 still true shows the dialog, while days = 2, 5 or 6 show nothing.
        String lastPushDate = (String) SharedPrefs.getPref(getActivity(),"pref_push_rate_dialog_date","");
        if (TextUtils.isEmpty(lastPushDate)) {//not exist
            String date = AppUtil.getCurrentDateTime();
            SharedPrefs.putPref(getActivity(),"pref_push_rate_dialog_date", date);
        }
        int days = AppUtil.getDaysSincePush(getActivity());
        Log.d("AudioFragment", "min  =  " + days);
        if (1 <= days && days < 2 && (boolean) SharedPrefs.getPref(getActivity(),"pref_is_show_rate_dialog_tip1", true)) {
            AppUtil.showRateUsDialog(activity);
        } else if (3 <= days && days < 4 && (boolean) SharedPrefs.getPref(getActivity(),"pref_is_show_rate_dialog_tip2", true)) {
            AppUtil.showRateUsDialog(activity);
        } else if (days >= 7 && (boolean) SharedPrefs.getPref(getActivity(),"pref_is_show_rate_dialog_tip3", true)) {
            AppUtil.showRateUsDialog(activity);
        }
    }

    /**
     * hide key board
     */
    private void hideKeyboard() {
        // Uses the decor view's window token, so the keyboard hides whichever view in the window
        // holds focus, such as the search view.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }


    public void setLoadPending(boolean loadPending) {
        this.loadPending = loadPending;
    }

    /**
     * The only writer of adState, used both by the ad listener and by destroyNativeAd.
     */
    public void setAdState(int state) {
        adState = state;
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isLoadPending() {
        return loadPending;
    }

    /**
     * Open means the search view exists and is expanded, that is, not iconified.
     */
    public boolean isSearchOpen() {
        return searchView != null && !searchView.isIconified();
    }

    public void collapseSearch() {
        if (searchView != null) {
            searchView.onActionViewCollapsed();
        }
    }

    /**
     * Only hides the item. Once ads are unlocked it stays hidden, since nothing here shows it
     * again.
     */
    public void updateAdsMenuItem() {
        if (adsMenuItem != null && AdRemovalUtil.unlockAds(activity)) {
            adsMenuItem.setVisible(false);
        }
    }

    /**
     * Requests storage permission first. On grant, it runs a one-time initialization and then
     * queues a background query, whose result reaches the main thread as message 0 on
     * audioHandler. Each call queues a new task, so each search keystroke starts its own query,
     * and every delivered result replaces the list in the order the messages arrive.
     */
    public void loadData(final Bundle bundle) {
        // activity is needed both for the permission request and as the DAO context.
        if (activity == null)  return;

        activity.requestPermissions(
                getString(R.string.permission_sd_des),
                new BasePermissionActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // need_initialization_data defaults to true and is cleared before the
                        // folder check. The restore step therefore runs at most once while that
                        // preference is kept, even when the folder is absent.
                        boolean needInit = (boolean) SharedPrefs.getPref(activity, "need_initialization_data", true);

                        if (needInit) {
                            SharedPrefs.putPref(activity, "need_initialization_data", false);

                            if (ReInstallAppInitializationUtil.isExistRingtoneMakerFolder()) {
                                ReInstallAppInitializationUtil.InitializationAudioFile(activity);
                            }
                        }

                        // Built here instead of in onCreate, so it is rebuilt when onDestroy has
                        // cleared it.
                        if(taskRunner == null){
                            taskRunner = new TaskManager(1,8,10);
                        }

                        CustomAsyncTask<Void, Void, Void> task = new CustomAsyncTask<Void, Void, Void>() {
                            @Override
                            public Void doInBackground(Void... voids) {

                                List<Audio> ls = new ArrayList<>();
                                ls.clear();

                                ls.addAll(queryAudios(bundle));
                                // audioHandler is nulled in onDestroy, so a query that finishes
                                // after destroy drops its result instead of reaching the released
                                // views. It is read once, as destroy may null it meanwhile.
                                AudioHandler handler = audioHandler;
                                if(handler!= null){
                                    Message msg = handler.obtainMessage();
                                    msg.what = 0;
                                    msg.obj = ls;
                                    handler.sendMessage(msg);
                                }
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                            }
                        };

                        taskRunner.execute(task);
                    }

                    @Override
                    public void onDenied() {
                        ToastHelper.getInstance(activity).show(getString(R.string.permission_no_sd_des));
                    }
                },
                AppConstants.STORAGE_PERMISSIONS
        );
    }

    @Override
    protected void onViewReady(View rootView, Bundle savedInstanceState) {
        if (MainFragment.PageType.AUDIO_PAGE == page) {
            ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.main_audio_page));
        }

        // The header, which holds the ad container, is inflated without a parent because ListView
        // attaches it itself.
        listView = rootView.findViewById(R.id.system_audio_view);
        headerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.audio_header_view, null);
        adContainer = headerView.findViewById(R.id.native_ad_container);
        // Added before setAdapter, which older ListView versions require. The header takes
        // position 0, which onItemClick skips.
        listView.addHeaderView(headerView);

        adapter = new AudioListAdapter(activity);
        adapter.setPageType(page);
        listView.setAdapter(adapter);//绑定adapter

        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(this);

        // Only AUDIO_PAGE loads here. EDITEDAUDIO_PAGE waits for another loadData call, such as
        // the one that follows a successful scan.
        if (page == MainFragment.PageType.AUDIO_PAGE) {
            loadData(null);
        }

        // The same unlock check in onDestroy decides whether ads are released.
        if (!AdRemovalUtil.unlockAds(getContext())) {
            loadNativeAd();
        }

        showRateDialog();
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1001 with RESULT_OK reloads, and it reloads without a filter.
        switch (requestCode) {
            case 1001://扫描
                if(resultCode == Activity.RESULT_OK){
                    loadData(null);
                }
                break;
            default:break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the main thread, so its messages are handled there. onDestroy removes its
        // pending messages and sets it to null.
        audioHandler = new AudioHandler();
        setHasOptionsMenu(true);//有菜单
        Bundle bundle = getArguments();
        if (bundle != null) {
            page = (MainFragment.PageType) bundle.getSerializable("current_page");
        }

        player = PlayerController.getInstance(activity);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_audio_fragment, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        if (searchMenuItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (searchView == null) {
                return;
            }

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menu.findItem(R.id.menu_scan).isVisible()) {
                        menu.findItem(R.id.menu_scan).setVisible(false);
                    }

                    if (menu.findItem(R.id.menu_faq).isVisible()) {
                        menu.findItem(R.id.menu_faq).setVisible(false);
                    }
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    menu.findItem(R.id.menu_scan).setVisible(true);
                    menu.findItem(R.id.menu_faq).setVisible(true);

                    if (MainFragment.PageType.AUDIO_PAGE == page) {
                        AnalyticsUtil.logEvent(activity,"main_search");
                    } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == page) {
                        AnalyticsUtil.logEvent(activity,"edited_search");
                    }

                    return false;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Bundle bundle = new Bundle();
                    bundle.putString("filter", searchView.getQuery().toString());
                    loadData(bundle);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Every keystroke runs a full loadData, including the permission request and a
                    // background query. A cleared box sends an empty filter string rather than a
                    // null bundle.
                    Bundle bundle = new Bundle();
                    bundle.putString("filter", searchView.getQuery().toString());
                    loadData(bundle);
                    return true;
                }
            });
        }

        adsMenuItem = menu.findItem(R.id.menu_ads);
        updateAdsMenuItem();
    }

    @Override
    public void onDestroy() {
        // Cancels queued queries first, then releases the ads, then drops the handler so no late
        // result reaches the views. Click listeners are detached last.
        if(taskRunner!=null){
            taskRunner.cancelAll(true);
            taskRunner = null;
        }

        if (!AdRemovalUtil.unlockAds(getContext())) {
            destroyNativeAd();
        }

        if(audioHandler != null){
            audioHandler.removeCallbacksAndMessages(null);
            audioHandler = null;
        }

        if(listView != null) {
            listView.setOnItemClickListener(null);
        }

        if(scanPopup!= null){
            scanPopup.setOnItemClickListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if(isSearchOpen()) {
            loadData(null);
        }
        if(searchView!= null) {
            searchView.setOnQueryTextListener(null);
            searchView.setOnCloseListener(null);
            searchView.setOnSearchClickListener(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        hideKeyboard();

        if (position != 0) {
            //打开编辑页
            openAudio((Audio) parent.getAdapter().getItem(position));

            //stop playing when openAudio
            if (player.isPlaying()) {
                player.stop();

                if (MainFragment.PageType.AUDIO_PAGE == page) {
                    AnalyticsUtil.logEvent(activity,"main_enter_editor_mIsplaying");
                } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == page) {
                    AnalyticsUtil.logEvent(activity,"edited_enter_editor_mIsplaying");
                }
            }

            if (MainFragment.PageType.AUDIO_PAGE == page) {
                AnalyticsUtil.logEvent(activity,"RTMaker_main_page_item_click");
            } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == page) {
                AnalyticsUtil.logEvent(activity,"RTMaker_edited_page_item_click");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_ads:
                openBilling();
                return true;
            case R.id.menu_scan:
                showScanPopup();
                return true;
            case R.id.menu_search:
                return true;

            case R.id.about:
                if (MainFragment.PageType.AUDIO_PAGE == page) {
                    AnalyticsUtil.logEvent(activity,"main_more_about");
                } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == page) {
                    AnalyticsUtil.logEvent(activity,"edited_more_about");
                }

                startActivity(new Intent(activity, AboutActivity.class));
                return true;
            case R.id.rate_us:
                AppUtil.showRateUsDialog(activity);

                if (MainFragment.PageType.AUDIO_PAGE == page) {
                    AnalyticsUtil.logEvent(activity,"main_more_rate");
                } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == page) {
                    AnalyticsUtil.logEvent(activity,"edited_more_rate");
                }

                return true;
            case R.id.menu_faq:
                startActivity(new Intent(activity, FaqActivity.class));
                return true;

        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Delivers queried audios to the list on the main thread.
     */
    private class AudioHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    // The cast matches the list that loadData sends. Its contents are copied into
                    // audios, so the background list is never the one the adapter holds.
                    ArrayList<Audio> ls = (ArrayList<Audio>) msg.obj;
                    if(ls!= null && audios!= null && adapter!=null){
                        audios.clear();
                        audios.addAll(ls);

                        adapter.replaceItems(audios);
                        adapter.notifyDataSetChanged();
                        // The ad is shown only when there are rows. If no ad has loaded yet,
                        // showNativeAd does nothing and onNativeLoad shows it later.
                        if (audios.size() > 0) {
                            showNativeAd();
                        }
                    }
                    break;
                default:break;
            }
        }
    }
}
