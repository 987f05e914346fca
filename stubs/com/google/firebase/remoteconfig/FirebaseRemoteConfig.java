package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ringtone.maker.RingtoneMakerApplication;

/*
 * Stand-in for the Firebase Remote Config SDK. There is no config server here: fetch() completes
 * successfully on the main looper, activateFetched() makes readable what was published through
 * publish(Map) (nothing is published by default), and a read falls back to the XML defaults set
 * with setDefaults, then "" or 0.
 */
public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> published = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Test door, the stand-in's only source of values: what a test publishes here becomes readable
     * at the next activateFetched(). Nothing in the app calls it.
     */
    public synchronized void publish(Map<String, String> values) {
        published.putAll(values);
    }

    /**
     * Empty body, so the settings are dropped; the real SDK applies them to later fetches.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /**
     * Reads the {@code <defaultsMap><entry><key>K</key><value>V</value></entry>...</defaultsMap>}
     * resource through the application's resources.
     */
    public synchronized void setDefaults(int xmlResId) {
        XmlResourceParser parser = RingtoneMakerApplication.getInstance().getResources().getXml(xmlResId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            defaults.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "setDefaults failed", e);
        } finally {
            parser.close();
        }
    }

    /**
     * No server to ask: the task completes successfully on the main looper.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // cacheExpirationSeconds is ignored and the task always succeeds; the real SDK asks the
        // server unless its cached values are younger than that age, and its fetch can fail or be
        // throttled.
        final FetchTask task = new FetchTask();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.complete();
            }
        });
        return task;
    }

    /**
     * Makes the published values readable; true if there were any.
     */
    public synchronized boolean activateFetched() {
        if (published.isEmpty()) {
            return false;
        }
        active.putAll(published);
        published.clear();
        return true;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static class FetchTask extends Task<Void> {
        private final List<OnCompleteListener<Void>> listeners = new ArrayList<>();
        private boolean complete;

        synchronized void complete() {
            complete = true;
            for (OnCompleteListener<Void> listener : listeners) {
                listener.onComplete(this);
            }
            listeners.clear();
        }

        @Override
        public synchronized Task<Void> addOnCompleteListener(OnCompleteListener<Void> listener) {
            if (complete) {
                // An already finished task calls the listener at once on the caller's thread; the
                // Play services Task instead posts it to the main thread even then.
                listener.onComplete(this);
            } else {
                listeners.add(listener);
            }
            return this;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete;
        }
    }
}
