package com.google.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/*
 * Stand-in for the Google Play in-app billing helper. There is no store here, so it answers
 * unpaid: setup succeeds, the inventory holds no purchase, and a purchase flow ends with response
 * 3 (billing unavailable). Every answer is posted on the main looper; one call waits for its answer
 * at a time.
 */
public class IabHelper {
    static final int ANSWER_OK = 0;
    static final int ANSWER_STORE_UNAVAILABLE = 3;

    private static final String TAG = "BillingStandIn";

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean verbose = false;
    private boolean ready = false;
    private String waitingCall = null;

    /**
     * Ignores both arguments; the Play billing IabHelper keeps the context to bind the billing
     * service and uses the key to verify purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        verbose = enable;
    }

    public boolean getSetUpDone() {
        return ready;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (ready) {
            throw new IllegalStateException("startSetup: this stand-in store is ready already");
        }
        note("startSetup: no store to connect to, ready at once");
        ready = true;
        reply(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(ANSWER_OK, "stand-in store ready"));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        begin("queryInventoryAsync");
        reply(new Runnable() {
            @Override
            public void run() {
                // Always reports an empty Inventory, where the real helper asks Google Play for
                // owned purchases.
                listener.onQueryInventoryFinished(new IabResult(ANSWER_OK, "nothing owned"), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        begin("launchPurchaseFlow");
        note("launchPurchaseFlow: " + sku + " cannot be bought here");
        reply(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(ANSWER_STORE_UNAVAILABLE, "no store to buy from"), null);
            }
        });
    }

    /**
     * No purchase flow opens a screen here, so no result is ever this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Drops any answer not yet delivered.
     */
    public void disposeWhenFinished() {
        // Cancels the pending answers instead of unbinding from the billing service as the real
        // helper does.
        mainThread.removeCallbacksAndMessages(null);
        ready = false;
        waitingCall = null;
    }

    /**
     * Lets a call through only after setup and while no other call waits for its answer.
     */
    private void begin(String call) throws IabAsyncInProgressException {
        if (!ready) {
            throw new IllegalStateException(call + ": startSetup has not run");
        }
        if (waitingCall != null) {
            throw new IabAsyncInProgressException(call + ": refused while " + waitingCall + " waits for its answer");
        }
        waitingCall = call;
    }

    /**
     * Posts an answer; once it is given, the helper takes the next call.
     */
    private void reply(final Runnable answer) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                waitingCall = null;
                answer.run();
            }
        });
    }

    private void note(String msg) {
        if (verbose) {
            Log.d(TAG, msg);
        }
    }

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
