/*
 * Wraps Firebase Remote Config as a lazily created singleton. Creating it applies the settings and
 * the bundled XML defaults and then starts a fetch at once. A successful fetch activates the
 * values, posts a FireBaseSyncEvent on the default EventBus and has the application reload both
 * native ad policies. Until a fetch is activated, reads through getRemoteConfig return the
 * defaults.
 */
package ringtone.maker.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import mp3.cutter.ringtone.maker.mp3.R;

import org.greenrobot.eventbus.EventBus;

import ringtone.maker.RingtoneMakerApplication;
import ringtone.maker.modules.event.FireBaseSyncEvent;

public class RemoteConfigManager {

    private FirebaseRemoteConfig remoteConfig;

    private static RemoteConfigManager instance = null;

    private RemoteConfigManager(){
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false).build();

        remoteConfig.setConfigSettings(configSettings);
        // Defaults are set before the first fetch so that reads return the bundled values until
        // fetched ones are activated.
        remoteConfig.setDefaults(R.xml.firebase_remote_config_defaults);

        fetchConfig();
    }

    public static RemoteConfigManager getInstance(){

        // The first call builds the instance, and building it also starts the first fetch.
        if(instance == null) instance = new RemoteConfigManager();

        return instance;
    }

    public void fetchConfig(){

        Log.d("RtmRemoteConfig", "fetchConfig()");
        // cache expiration of one hour, in seconds
        long cacheExpiration = 3600;
        // Firebase serves a fetch from its cache while the cached values are younger than
        // cacheExpiration, instead of going to the network.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d("RtmRemoteConfig", "Remote Config Fetch Succeeded");
                    // Values are activated before the event is posted and the policies are
                    // reloaded, so subscribers and the reload both see the new config.
                    remoteConfig.activateFetched();
                    EventBus.getDefault().post(new FireBaseSyncEvent());
                    RingtoneMakerApplication.getInstance().loadNativeChannelPolicy();
                    RingtoneMakerApplication.getInstance().loadNativePolicy();
                } else {
                    // On failure nothing is activated, and the previously active values or the
                    // defaults stay in effect.
                    Log.d("RtmRemoteConfig", "Remote Config Fetch failed");
                }
            }
        });
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }
}
