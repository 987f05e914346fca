/*
 * Application class that enables multidex, exposes its own instance through a static getter, and
 * at startup turns two JSON documents from remote config into static lookup maps keyed by each
 * entity's id. onCreate sets the instance, calls VersionChecker.checkVersionChange, changes an
 * analytics setting, loads both policy maps and then starts MainService. loadNativePolicy and
 * loadNativeChannelPolicy follow the same steps and can be called again later to reload the maps
 * from whatever remote config holds at that time.
 */
package ringtone.maker;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ringtone.maker.entity.NativePolicyChannelData;
import ringtone.maker.entity.NativePolicyChannelEntity;
import ringtone.maker.entity.NativePolicyData;
import ringtone.maker.entity.NativePolicyEntity;
import ringtone.maker.firebase.remoteconfig.RemoteConfigManager;
import ringtone.maker.modules.a.service.MainService;
import ringtone.maker.util.VersionChecker;

public class RingtoneMakerApplication extends MultiDexApplication {

    /**
     * Shared, process-wide table filled by loadNativePolicy; it is a plain HashMap that is cleared
     * and refilled in place on each load, not replaced.
     */
    public static Map<String, NativePolicyEntity> nativePolicies = new HashMap<>();

    public static Map<String, NativePolicyChannelEntity> nativeChannelPolicies = new HashMap<>();

    private static RingtoneMakerApplication instance;

    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static RingtoneMakerApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        MultiDex.install(this);
    }

    public void loadNativePolicy() {
        String config_content = RemoteConfigManager.getInstance().getRemoteConfig().getString("json_native_policy");
        // An empty or missing value leaves the map as an earlier load left it. The map is cleared
        // only after Gson has parsed the JSON, so malformed text is logged and the old entries
        // stay; a parsed document whose entities list is null throws in the loop after the clear,
        // leaving the map empty.
        if(!TextUtils.isEmpty(config_content)) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<NativePolicyData>() {}.getType();
                NativePolicyData policyData = gson.fromJson(config_content, type);
                if(policyData != null) {
                    List<NativePolicyEntity> entities = policyData.entities;
                    nativePolicies.clear();
                    for(NativePolicyEntity nativePolicyEntity : entities) {
                        if(nativePolicyEntity != null) {
                            // Null entries are skipped, and for duplicate ids the later entry
                            // wins.
                            nativePolicies.put(nativePolicyEntity.id, nativePolicyEntity);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("RingtoneMakerApp", " get config exception: " + e.getMessage());
            }
        }
    }

    /**
     * Same steps as loadNativePolicy, but reads the json_native_channel_policy key into
     * nativeChannelPolicies.
     */
    public void loadNativeChannelPolicy() {
        String config_content = RemoteConfigManager.getInstance().getRemoteConfig().getString("json_native_channel_policy");
        if(!TextUtils.isEmpty(config_content)) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<NativePolicyChannelData>() {}.getType();
                NativePolicyChannelData policyData = gson.fromJson(config_content, type);
                if(policyData != null) {
                    List<NativePolicyChannelEntity> entities = policyData.entities;
                    nativeChannelPolicies.clear();
                    for(NativePolicyChannelEntity channelEntity : entities) {
                        if(channelEntity != null) {
                            nativeChannelPolicies.put(channelEntity.id, channelEntity);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("RingtoneMakerApp", " get config exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the calls below so anything they reach can already use getInstance.
        instance = this;

        VersionChecker.checkVersionChange(this.getApplicationContext());

        // Disables the analytics SDK's automatic per-activity duration tracking.
        MobclickAgent.openActivityDurationTrack(false);

        loadNativePolicy();
        loadNativeChannelPolicy();

        MainService.startIfNotLocked(this);
    }
}
