/*
 * Answers every bind request with a new LocalBinder that has no members. Each start command
 * resumes the Umeng analytics session and schedules the wake-up alarm through AppUtil, and
 * destruction pauses that session. The start result is whatever the base Service returns.
 */
package ringtone.maker.modules.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.umeng.analytics.MobclickAgent;

import ringtone.maker.util.AppUtil;

public class RingService extends Service {

	public class LocalBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MobclickAgent.onPause(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MobclickAgent.onResume(getApplicationContext());
		AppUtil.scheduleWakeUpAlarm(getApplicationContext());
		return super.onStartCommand(intent, flags, startId);
	}
}
