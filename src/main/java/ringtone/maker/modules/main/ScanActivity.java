/*
 * Walks the audio entries of the MediaStore's internal and external tables, showing each path and
 * a running count while a scan animation turns, then returns RESULT_OK or RESULT_CANCELED. Two
 * CursorLoaders with ids 0 and 1 fill internalCursor and externalCursor, and onLoadFinished merges
 * them into mergedCursor once both have arrived. The done button moves the static scanState from
 * 10 to 11 to 12. Its first tap starts the loaders, the animation and a ScanWorker thread, which
 * reads mergedCursor and posts messages 1000 and 1001 to ScanHandler on the main thread. The
 * volatile stopRequested flag, shared by both threads, ends the worker's loop early and selects
 * the result code.
 */
package ringtone.maker.modules.main;

import android.app.Activity;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.AppConstants;
import ringtone.maker.modules.BasePermissionActivity;
import ringtone.maker.third.toast.ToastHelper;
import ringtone.maker.util.AnalyticsUtil;

public class ScanActivity extends BasePermissionActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The third column is the table's content URI wrapped in double quotes; the worker reads only
     * _ID and DATA.
     */
    private static final String[] INTERNAL_PROJECTION = new String[]{
            BaseColumns._ID, MediaStore.MediaColumns.DATA, "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };

    private static final String[] EXTERNAL_PROJECTION = new String[]{
            BaseColumns._ID, MediaStore.MediaColumns.DATA, "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };

    // 10: not started, 11: scanning, 12: finished
    private static int scanState = 10;
    /**
     * Set by the done button, onPause and onStop, cleared when a scan starts, and read on the
     * worker thread. While it is true, every close path returns 0.
     */
    private volatile boolean stopRequested = false;
    private ImageView scanAnimView;
    private Button doneButton;
    private TextView pathText;
    private TextView addCountText;
    private Cursor externalCursor;
    private Cursor internalCursor;
    /**
     * Written on the main thread by onLoadFinished and read by ScanWorker, hence volatile. It
     * stays null until both loader cursors have arrived.
     */
    private volatile Cursor mergedCursor;

    /**
     * Created with the activity on the main thread, so it is bound to the main looper and may
     * touch views; the worker only sends it messages.
     */
    private Handler scanHandler = new ScanHandler();

    Runnable scanTask = new ScanWorker();

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_done:
                    // A scan starts only from state 10, and scanState moves to 11 before the
                    // permission answer arrives.
                    if (scanState == 10) {
                        scanState = 11;
                        requestPermissions(getString(R.string.permission_sd_des), new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // A pause before this tap (the permission dialog, or leaving the
                                // screen) must not stop the scan that starts now.
                                stopRequested = false;
                                startLoaders();
                                startScanAnimation();
                                new Thread(scanTask).start();
                            }

                            @Override
                            public void onDenied() {
                                ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.permission_no_sd_des));
                            }
                        }, AppConstants.STORAGE_PERMISSIONS);
                    } else if (scanState == 11) {
                        // A second tap during the scan only raises the flag. The worker sees it at
                        // its next row and posts 1001, ScanHandler sets state 12, and the third
                        // tap then finishes with RESULT_CANCELED.
                        stopRequested = true;
                    } else if (scanState == 12) {
                        if (stopRequested) {
                            setResult(Activity.RESULT_CANCELED);
                        } else {
                            setResult(Activity.RESULT_OK);
                        }
                        finish();
                    }
                    break;
            }
        }
    };

    private void startLoaders() {
        // Both cursors are cleared so that onLoadFinished merges only after both loaders report
        // again. initLoader reuses a loader that already has the id, such as those started from
        // onCreate, and delivers its data again instead of running a new query.
        externalCursor = internalCursor = null;
        getSupportLoaderManager().initLoader(0, null, ScanActivity.this);
        getSupportLoaderManager().initLoader(1, null, ScanActivity.this);
    }

    private void initViews() {
        pathText = findViewById(R.id.file_all_path);
        addCountText = findViewById(R.id.find_add);

        Toolbar mToolbar = findViewById(R.id.scan_toolbar);
        TextView title = findViewById(R.id.toolbar_title);
        ImageView imgBack = findViewById(R.id.iv_navigation);
        title.setText(getResources().getString(R.string.scan_activity));
        setTitle("");
        setSupportActionBar(mToolbar);
        mToolbar.getBackground().setAlpha(0);
        // Reports the result the same way onBackPressed and the finished done button do: cancelled
        // once stopRequested has been set, otherwise OK.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stopRequested) {
                    setResult(Activity.RESULT_CANCELED);
                } else {
                    setResult(Activity.RESULT_OK);
                }

                AnalyticsUtil.logEvent(ScanActivity.this, "main_scan_finish");
                finish();
            }
        });

        doneButton = findViewById(R.id.btn_done);
        doneButton.setOnClickListener(doneClickListener);

        scanAnimView = findViewById(R.id.ic_anim_scan);
        addCountText.setText("0");
    }

    private void startScanAnimation() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.animation_for_scan);
        anim.setInterpolator(new LinearInterpolator());

        if (anim != null) {
            scanAnimView.startAnimation(anim);
        }

        AnalyticsUtil.logEvent(this, "main_scan_start");
    }

    private void stopScanAnimation() {
        scanAnimView.clearAnimation();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri uri;
        String selection;
        final String[] projection;
        final ArrayList<String> selectionArgs = new ArrayList<>();

        switch (id) {
            case 0:
                uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                projection = INTERNAL_PROJECTION;
                break;
            case 1:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = EXTERNAL_PROJECTION;
                break;
            default:
                // Ids other than 0 and 1 get no loader.
                return null;
        }

        // The pattern % on _DATA matches every row that has a path. A non-empty filter string in
        // the bundle adds a title match, so the filter rock yields the arguments % and %rock%.
        // Rows come back sorted by TITLE_KEY.
        selection = "(_DATA LIKE ?)";
        selectionArgs.add("%");


        String filter = (bundle != null ? bundle.getString("filter") : null);
        if (filter != null && filter.length() > 0) {
            selection = "(" + "(_DATA LIKE ?)" + " AND " + "(TITLE LIKE ?))";
            selectionArgs.add("%" + filter + "%");
        }

        final String[] selectArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
        return new android.support.v4.content.CursorLoader(this, uri, projection, selection, selectArgs, MediaStore.Audio.Media.TITLE_KEY);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // Each loader's cursor goes to its own field, and a null cursor from either one keeps the
        // merge from happening.
        switch (loader.getId()) {
            case 0:
                internalCursor = cursor;
                break;
            case 1:
                externalCursor = cursor;
                break;
            default:
                return;
        }
        if (internalCursor != null && externalCursor != null) {
            // The merged cursor lists internal rows first, then external ones. A merge with no
            // columns is not published, which leaves any earlier mergedCursor in place.
            Cursor cursorTemp = new MergeCursor(new Cursor[]{internalCursor, externalCursor});
            if (cursorTemp != null && !cursorTemp.isClosed() && cursorTemp.getColumnCount() > 0) {
                mergedCursor = cursorTemp;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (stopRequested) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);

        initViews();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        // Starts the loaders as soon as permission is held, so mergedCursor can be ready before
        // the done button is tapped; the scan itself starts only from that button.
        requestPermissions(getString(R.string.permission_sd_des), new PermissionCallback() {
            @Override
            public void onGranted() {
                startLoaders();
            }

            @Override
            public void onDenied() {
                ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.permission_no_sd_des));
            }
        }, AppConstants.STORAGE_PERMISSIONS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanHandler != null) {
            scanHandler.removeCallbacks(scanTask);
        }
        doneButton.setOnClickListener(null);
        stopScanAnimation();
        stopRequested = false;
        // scanState is static and outlives this instance, so it is reset for the next scan screen.
        scanState = 10;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen, even briefly, stops a running scan and makes a later exit report
        // RESULT_CANCELED.
        stopRequested = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopRequested = true;
    }

    private class ScanWorker implements Runnable {
        @Override
        public void run() {
            Audio audioObj;
            int audioId;
            String audioPath;
            int audioCount = 0;
            Message message;

            // Must run before Looper.loop at the end, which needs a looper on this thread.
            Looper.prepare();
            if (mergedCursor != null) {
                mergedCursor.moveToFirst();
            } else {
                // With no merged cursor yet, the loop is skipped and 1001 is sent at once. The
                // scan then finishes with a count of 0 and, because the flag is now set, a
                // cancelled result.
                stopRequested = true;
            }

            // The flag is tested before the cursor, so a null mergedCursor is never dereferenced,
            // and it is checked again on every row.
            while (!stopRequested && !mergedCursor.isAfterLast()) {
                audioObj = new Audio();
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column; both
                // projections include _ID and DATA.
                audioId = mergedCursor.getInt(mergedCursor.getColumnIndexOrThrow(BaseColumns._ID));
                audioPath = mergedCursor.getString(mergedCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                audioObj.audioId = audioId;
                audioObj.url = audioPath;

                message = scanHandler.obtainMessage();
                message.what = 1000;
                message.obj = audioObj.url;
                // arg1 is the zero-based row index, and ScanHandler adds 1: the third row sends 2
                // and shows 3.
                message.arg1 = audioCount++;
                scanHandler.sendMessage(message);

                mergedCursor.moveToNext();
                try {
                    // The 20 ms pause per row sets the pace, so 500 files take at least 10
                    // seconds.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // 1001 is sent whether the loop ran out of rows or was stopped.
            message = scanHandler.obtainMessage();
            message.what = 1001;
            scanHandler.sendMessage(message);

            // The merged cursor is left open: its cursors belong to the loaders, which close
            // them and may deliver them again, as to a recreated screen.

            // Nothing is posted to this thread's looper: it quits at once, so the loop returns
            // and the thread ends.
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    private class ScanHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                String audUrl;
                switch (msg.what) {
                    case 1000:
                        // one more file scanned
                        audUrl = (String) msg.obj;
                        int aCount = msg.arg1;
                        pathText.setText(audUrl);
                        doneButton.setText(R.string.btn_scanning);
                        addCountText.setText(String.valueOf(aCount + 1));
                        break;
                    case 1001:
                        // scan finished
                        pathText.setText(R.string.scan_over);
                        doneButton.setText(R.string.btn_done);
                        scanAnimView.clearAnimation();
                        // State 12 makes the next done tap return a result and close the screen.
                        scanState = 12;
                        break;
                }
            }
        }
    }
}
