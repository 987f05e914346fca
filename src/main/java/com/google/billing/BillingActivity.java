/*
 * Shows a screen for one premium in-app product and drives its purchase through IabHelper.
 * onCreate first picks a screen from the saved flag. If a network is present it starts helper
 * setup, and a successful setup queries the inventory. The inventory and purchase callbacks turn
 * each outcome into an IabResult code, and every state goes through updateUi, which switches the
 * button's listener between buying and confirming. Codes 9900 to 9903 are local states that this
 * class adds to the billing responses. Once ownership is shown, mHadBuy makes back or toolbar
 * navigation save the flag and relaunch the app with its task cleared.
 */
package com.google.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.billing.util.IabHelper;
import com.google.billing.util.IabResult;
import com.google.billing.util.Inventory;
import com.google.billing.util.Purchase;
import com.google.billing.util.SkuDetails;
import com.umeng.analytics.MobclickAgent;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.third.easy.EasyAdapter;
import ringtone.maker.third.easy.EasyLinearLayout;
import ringtone.maker.util.SharedPrefs;

public class BillingActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String SKU_PREMIUM = "rm_pro_no_ads";
    static final String TAG = "InAppBilling";
    /**
     * Request code passed to launchPurchaseFlow; onActivityResult hands results to the helper,
     * which consumes the ones it recognises.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Created in onCreate and set to null in onDestroy; the async callbacks test for null so a
     * result arriving after destruction changes nothing.
     */
    IabHelper mHelper;

    /**
     * Persisted premium flag: 0 means not bought, and any other value shows the owned screen at
     * startup. This class only ever writes 1.
     */
    int mTank;
    /**
     * Set by updateUi in the owned and purchase-finished states; navigation handlers read it to
     * choose between restarting the app and a plain finish.
     */
    boolean mHadBuy = false;

    View mPurchase;

    EasyAdapter mAdapter;
    private ProgressDialog mProgress;

    private TextView mActionButton;
    private String[] mProInformation;
    private TextView mProductName;
    private TextView mProductSummary;
    EasyLinearLayout mProIntro;

    /**
     * Dismisses the progress dialog before any other check, so the dialog closes on every path,
     * including failure and disposal.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
                Log.d(TAG, "Query inventory finished.");
                if (mProgress != null) {
                    mProgress.dismiss();
                }
                // Stops here when onDestroy disposed the helper while the query was running.
                if (mHelper == null) return;

                // The helper's own result goes to updateUi, so its response code picks the error
                // screen; a code with no case leaves the screen as it was.
                if (iabResult.isFailure()) {
                    complain("Failed to query inventory: " + iabResult);
                    updateUi(iabResult);
                    return;
                }

                // Do we have the premium upgrade?
                Log.d(TAG, "Query inventory was successful.");
                Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
                // Only the purchase decides the screen; the details are fetched just for logging.
                SkuDetails sd = inventory.getSkuDetails(SKU_PREMIUM);
                Log.d(TAG, "---------------------------------premiumPurchase:" + premiumPurchase);
                Log.d(TAG, "---------------------------------sd:" + sd);
                Log.d(TAG, "---------------------------------inventory:" + inventory);
                // A purchase for SKU_PREMIUM maps to 9900 (owned screen, OK button); no purchase
                // maps to 9901 (intro list, buy button).
                if (premiumPurchase == null) {
                    updateUi(new IabResult(9901, null));
                } else {
                    updateUi(new IabResult(9900, null));
                }

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        };

    /**
     * Failure results go straight to updateUi, so a user cancel shows the canceled message and an
     * already-owned response shows the owned screen; a full success maps to 9902.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                if (result.isFailure()) {
                    complain("Error purchasing: " + result);
                    updateUi(result);
                    return;
                }
                if (!verifyDeveloperPayload(purchase)) {
                    complain("Error purchasing. Authenticity verification failed.");
                    // When this check rejects a purchase, only the wait screen is closed and the
                    // visible state is not changed.
                    setWaitScreen(false);
                    return;
                }

                Log.d(TAG, "Purchase successful.");
                updateUi(new IabResult(9902, null));
            }
        };

    /**
     * Returns true only when there is an active network that reports itself available; no active
     * network gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        boolean isConnected;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        isConnected = activeNetInfo != null && activeNetInfo.isAvailable();
        return isConnected;
    }

    /**
     * Stores mTank under the key that loadData reads, so the owned state survives a relaunch.
     */
    void saveData() {
        SharedPrefs.putPref(getApplicationContext(), "pref_messages_premium", mTank);
        Log.d(TAG, "Saved data: tank = " + String.valueOf(mTank));
    }

    void loadData() {
        // Defaults to 0, so a fresh install starts as not bought; the cast matches the int written
        // by saveData.
        mTank = (Integer) SharedPrefs.getPref(getApplicationContext(), "pref_messages_premium", 0);
        Log.d(TAG, "Loaded data: tank = " + String.valueOf(mTank));
    }

    /**
     * true opens the default progress dialog; false closes the current one if there is one.
     */
    void setWaitScreen(boolean set) {
        if (set) {
            showProgress(null, null);
        } else {
            if (mProgress != null) {
                mProgress.dismiss();
            }
        }
    }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }

    void alert(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", onClickListener);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    /**
     * Installed by updateUi in the buy states. It starts the purchase flow with an empty payload,
     * and the result reaches mPurchaseFinishedListener through onActivityResult. If the helper is
     * not set up or is busy, the tap has no effect.
     */
    private View.OnClickListener mBuyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mHelper.launchPurchaseFlow(BillingActivity.this, SKU_PREMIUM, RC_REQUEST,
                            mPurchaseFinishedListener, "");
                } catch (IllegalStateException | IabHelper.IabAsyncInProgressException e) {
                }
            }
        };

    /**
     * The OK action in the owned states: saves flag 1 and relaunches the app.
     */
    private View.OnClickListener mHadBuyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTank = 1;
                saveData();
                restartApp(getBaseContext());
            }
        };

    /**
     * The activity is the purchase view's first listener, but updateUi runs later in onCreate and
     * always replaces it with mBuyListener or mHadBuyListener.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.purchase:
                try {
                    mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
                            mPurchaseFinishedListener, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Must run before the first updateUi, because the 9901 branch attaches mAdapter to mProIntro,
     * and the adapter reads mProInformation.
     */
    void loadProIntro() {
        mProIntro = findViewById(R.id.pro_intro);
        mProInformation = getResources().getStringArray(R.array.pro_infor_list);
        mAdapter = new ProInformationAdapter();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_activity);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.white));
        mToolbar.setNavigationIcon(R.drawable.ic_return_green);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.text_green));
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHadBuy) {
                        Log.d(TAG, "toolbar. restartApp");
                        mTank = 1;
                        saveData();
                        restartApp(getBaseContext());
                    } else {
                        finish();
                    }
                }
            });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_prime);
        }

        // The saved flag is needed before the first screen is chosen below.
        loadData();

        mProductSummary = findViewById(R.id.product_pro_summary);
        mProductName = findViewById(R.id.product_name_tv);
        mActionButton = findViewById(R.id.statusText);
        mPurchase = findViewById(R.id.purchase);
        mPurchase.setOnClickListener(this);

        loadProIntro();

        // The screen is set from saved data before billing answers, so a device offline with mTank
        // 1 still shows the owned screen.
        if (mTank == 0) {
            updateUi(new IabResult(9901, null));
        } else {
            updateUi(new IabResult(9900, null));
        }

        // public key is read from the string resources
        String base64EncodedPublicKey = getString(R.string.billing_public_key);

        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

        // With no network, the no-network state is shown and setup never starts; the helper
        // already exists and is still disposed in onDestroy.
        if (!isNetworkAvailable(this)) {
            updateUi(new IabResult(9903, null));
            return;
        }

        if (mHelper == null) return;
        if (!mHelper.getSetUpDone()) {
            startStartup();
        }
    }

    /**
     * Builds the package's launch intent with FLAG_ACTIVITY_CLEAR_TASK so the relaunched app
     * starts from a fresh task; with a null context only finish runs.
     */
    public void restartApp(Context context){
        if (context != null) {
            Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(mStartActivity);
        }
        finish();
    }

    /**
     * A null title or message falls back to string resources. The dialog is indeterminate and not
     * cancelable, so only the billing callbacks or setWaitScreen close it.
     */
    private void showProgress(String title, String msg) {
        mProgress = ProgressDialog.show(this,
                                        title == null ? getString(R.string.billing_progress_title) : title,
                                        msg == null ? getString(R.string.billing_progress_msg) : msg,
                                        true, false);
    }

    /**
     * Chain: show progress, set up the helper, and on success show a new dialog and query the
     * inventory; mGotInventoryListener then sets the final screen.
     */
    private void startStartup() {
        Log.d(TAG, "Starting setup.");
        showProgress(null, "Starting setup...");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }

                    // A failed setup passes its result to updateUi, so an unavailable-billing
                    // response shows that message and hides the button.
                    if (!result.isSuccess()) {
                        updateUi(result);
                        complain("Problem setting up in-app billing: " + result);
                        return;
                    }

                    if (mHelper == null) return;

                    Log.d(TAG, "Setup successful. Querying inventory.");
                    // If queryInventoryAsync throws, the listener never runs, so each catch closes
                    // this dialog itself.
                    showProgress(null, "Querying inventory...");
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IllegalStateException e) {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        Log.w(TAG, "IllegalStateException happens: " + e.getMessage());
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        Log.w(TAG, "IabAsyncInProgressException happens: " + e.getMessage());
                    }
                }
            });
    }

    /**
     * Single place where screen state changes. The name color is reset first because the error
     * branches turn the same TextView red.
     */
    public void updateUi(IabResult state) {
        Log.d(TAG, "updateUi:" + state);
        mProductName.setTextColor(getResources().getColor(R.color.black_87_alpha));
        switch (state.getResponse()) {
            // Both codes show the query-error text but keep a buy button, so the user can still
            // start a purchase from this screen.
            case 6:
            case -1002:
                mProductName.setText(R.string.product_inventory_query_error);
                mProductName.setTextColor(Color.RED);
                mProductName.setVisibility(View.VISIBLE);
                mActionButton.setText(R.string.product_action_btn_buy);
                mPurchase.setOnClickListener(mBuyListener);
                mPurchase.setVisibility(View.VISIBLE);

                mProIntro.setVisibility(View.GONE);
                mProductSummary.setVisibility(View.GONE);
                break;

            // Same screen as 9902, and it also sets mHadBuy, so leaving the screen triggers the
            // restart.
            case 7: //BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
            case 9900: //already owned according to inventory or saved data
                mProductName.setText(R.string.product_has_buy);
                mProductName.setVisibility(View.VISIBLE);
                mActionButton.setText(R.string.product_action_btn_ok);
                mPurchase.setOnClickListener(mHadBuyListener);
                mPurchase.setVisibility(View.VISIBLE);

                mProIntro.setVisibility(View.GONE);
                mProductSummary.setVisibility(View.GONE);

                mHadBuy = true;
                break;

            // This branch and those down to 9903 show only a red message and hide the button, so
            // there is nothing to tap.
            case 3: //BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
                mProductName.setText(R.string.product_billing_unavailable);
                mProductName.setTextColor(Color.RED);
                mProductName.setVisibility(View.VISIBLE);
                mPurchase.setVisibility(View.GONE);

                mProIntro.setVisibility(View.GONE);
                mProductSummary.setVisibility(View.GONE);
                break;

            case 4: //BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE.
                mProductName.setText(R.string.product_billing_item_unavailable);
                mProductName.setTextColor(Color.RED);
                mProductName.setVisibility(View.VISIBLE);
                mPurchase.setVisibility(View.GONE);

                mProIntro.setVisibility(View.GONE);
                mProductSummary.setVisibility(View.GONE);
                break;

            case 5: //BILLING_RESPONSE_RESULT_DEVELOPER_ERROR.
                mProductName.setText(R.string.product_billing_developer_error);
                mProductName.setTextColor(Color.RED);
                mProductName.setVisibility(View.VISIBLE);
                mPurchase.setVisibility(View.GONE);

                mProIntro.setVisibility(View.GONE);
                mProductSummary.setVisibility(View.GONE);
                break;

            case 1: //BILLING_RESPONSE_RESULT_USER_CANCELED
                mProductName.setText(R.string.product_billing_user_canceled);
                mProductName.setTextColor(Color.RED);
                mProductName.setVisibility(View.VISIBLE);
                mPurchase.setVisibility(View.GONE);

                mProIntro.setVisibility(View.GONE);
                mProductSummary.setVisibility(View.GONE);
                break;

            case 8: //BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
                mProductName.setText(R.string.product_billing_item_not_owned);
                mProductName.setTextColor(Color.RED);
                mProductName.setVisibility(View.VISIBLE);
                mPurchase.setVisibility(View.GONE);

                mProIntro.setVisibility(View.GONE);
                mProductSummary.setVisibility(View.GONE);
                break;

            case 9903: //NETWORK NOT AVAILABLE
                mProductName.setText(R.string.product_billing_no_network);
                mProductName.setTextColor(Color.RED);
                mProductName.setVisibility(View.VISIBLE);
                mPurchase.setVisibility(View.GONE);

                mProIntro.setVisibility(View.GONE);
                mProductSummary.setVisibility(View.GONE);
                break;

            // The only state that shows the intro list; the adapter is attached again on every
            // call. The summary view's visibility is left unchanged here.
            case 9901: //No buys in prime
                mProductName.setVisibility(View.GONE);
                mActionButton.setText(R.string.product_action_btn_buy);
                mPurchase.setOnClickListener(mBuyListener);
                mPurchase.setVisibility(View.VISIBLE);

                mProIntro.setAdapter(mAdapter);
                mProIntro.setVisibility(View.VISIBLE);
                break;

            // Reached only from a successful purchase callback; it matches the owned screen and
            // sets mHadBuy.
            case 9902: //Finish Play buy
                mProductName.setText(R.string.product_has_buy);
                mProductName.setVisibility(View.VISIBLE);
                mActionButton.setText(R.string.product_action_btn_ok);
                mPurchase.setOnClickListener(mHadBuyListener);
                mPurchase.setVisibility(View.VISIBLE);

                mProIntro.setVisibility(View.GONE);
                mProductSummary.setVisibility(View.GONE);
                mHadBuy = true;
                break;

            // An unmatched code changes nothing beyond the color reset above.
            default:
                break;
        }
    }

    /**
     * The helper handles results for the purchase flow and calls mPurchaseFinishedListener; any
     * other result goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed.");
        // After ownership is shown, back saves flag 1 and relaunches the app. super.onBackPressed
        // runs on both paths.
        if (mHadBuy) {
            Log.d(TAG, "onBackPressed. restartApp");
            mTank = 1;
            saveData();
            restartApp(getBaseContext());
        } else {
            Log.d(TAG, "onBackPressed. showBillingScreenAd");
        }
        super.onBackPressed();
    }

    /**
     * disposeWhenFinished lets a pending helper operation finish first; setting mHelper to null
     * afterwards makes late callbacks return early.
     */
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            try {
                mHelper.disposeWhenFinished();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHelper = null;
        }
    }

    /**
     * One row per string in pro_infor_list, numbered from 1: position 0 shows as "1. " followed by
     * the first string.
     */
    final class ProInformationAdapter extends EasyAdapter {
        @Override
        public int getCount() {
            return mProInformation.length;
        }

        @Override
        public Object getItem(int position) {
            return mProInformation[position];
        }

        @Override
        public View getView(int position, ViewGroup parent) {
            // Inflates a new row on every call; no view is reused.
            View view = BillingActivity.this.getLayoutInflater().inflate(R.layout.pro_intro, parent, false);
            TextView textView = view.findViewById(R.id.pro_intro);
            textView.setText((position + 1) + ". " + getItem(position));
            return view;
        }
    }

}
