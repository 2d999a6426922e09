/*
 * Stand-in for the external navigation application's remote service (package com.brilabex.fleet, class
 * com.brilabex.fleet.BrilabexService), the host program that the app binds through
 * com.brilabex.sdk.remoteapi.Api. It has no map or route guidance: it keeps the state the calls set
 * (running, foreground, muted, the last position it was asked to show) and answers from it, and tells
 * the registered callbacks about start, exit and mute changes.
 * Without a manifest, a host can bind it with new BrilabexService().onBind(intent); created through the
 * Service lifecycle it also follows Api's minimize broadcast.
 */
package com.brilabex.fleet;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.brilabex.sdk.aidl.IRemoteBrilabexService;
import com.brilabex.sdk.aidl.IRemoteServiceCallback;
import com.brilabex.sdk.remoteapi.Api;

import java.util.UUID;

public class BrilabexService extends Service {
	private static final String TAG = "djd";

	public static final int EVENT_APP_STARTED = 1010;
	public static final int EVENT_APP_EXIT = 1100;

	private static final String DEVICE_ID = UUID.randomUUID().toString();

	private final RemoteCallbackList<IRemoteServiceCallback> mCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();

	volatile boolean running = false;
	volatile boolean foreground = false;
	volatile boolean muted = false;
	/** The last position shown, longitude and latitude in degrees × 100000; null before the first. */
	volatile int[] lastShownPosition = null;
	volatile int lastShownZoomLevel = 0;

	private final BroadcastReceiver minimizeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			foreground = false;
		}
	};

	public boolean isRunning() {
		return running;
	}

	public int[] getLastShownPosition() {
		return lastShownPosition;
	}

	public int getLastShownZoomLevel() {
		return lastShownZoomLevel;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(minimizeReceiver, new IntentFilter(Api.INTENT_ACTION_MINIMIZE_REMOTE), Context.RECEIVER_EXPORTED);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(minimizeReceiver);
		mCallbacks.kill();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void sendEvent(int eventCode, String data) {
		int n = mCallbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				mCallbacks.getBroadcastItem(i).sendEvent(eventCode, data);
			} catch (RemoteException e) {
				Log.e(TAG, "BrilabexService sendEvent: " + e);
			}
		}
		mCallbacks.finishBroadcast();
	}

	private void sendSoundMutex(boolean mute) {
		int n = mCallbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				mCallbacks.getBroadcastItem(i).soundMutex(mute);
			} catch (RemoteException e) {
				Log.e(TAG, "BrilabexService soundMutex: " + e);
			}
		}
		mCallbacks.finishBroadcast();
	}

	private static Bundle value(boolean v) {
		Bundle b = new Bundle();
		b.putBoolean("value", v);
		return b;
	}

	private static Bundle exception(String msg) {
		Bundle b = new Bundle();
		b.putString("exception", msg);
		return b;
	}

	private final IRemoteBrilabexService.Stub mBinder = new IRemoteBrilabexService.Stub() {

		@Override
		public void soundMutex(boolean mute) {
			boolean changed = muted != mute;
			muted = mute;
			if (changed) sendSoundMutex(mute);
		}

		@Override
		public void startNavi(boolean startOnBackground) {
			boolean wasRunning = running;
			running = true;
			foreground = !startOnBackground;
			if (!wasRunning) sendEvent(EVENT_APP_STARTED, startOnBackground ? "background" : "foreground");
		}

		@Override
		public void registerCallback(IRemoteServiceCallback cb) {
			if (cb != null) mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(IRemoteServiceCallback cb) {
			if (cb != null) mCallbacks.unregister(cb);
		}

		@Override
		public boolean isAppRunning() {
			return running;
		}

		@Override
		public Bundle isApplicationRunning(int timeout) {
			return value(running);
		}

		@Override
		public Bundle endApplication(int timeout) {
			if (!running) return exception("application is not running");
			running = false;
			foreground = false;
			sendEvent(EVENT_APP_EXIT, null);
			return new Bundle();
		}

		@Override
		public Bundle isApplicationInForeground(int timeout) {
			return value(running && foreground);
		}

		@Override
		public Bundle getUniqueDeviceId(int timeout) {
			Bundle b = new Bundle();
			b.putString("value", DEVICE_ID);
			return b;
		}

		@Override
		public Bundle getMapVersion(String iso3, int timeout) {
			return exception("no map installed for " + iso3);
		}

		@Override
		public Bundle getApplicationVersion(int timeout) {
			return exception("no version information");
		}

		@Override
		public Bundle showCoordinatesOnMap(int longitude, int latitude, int zoomLevel, int timeout) {
			if (!running) return exception("application is not running");
			lastShownPosition = new int[] { longitude, latitude };
			lastShownZoomLevel = zoomLevel;
			return new Bundle();
		}
	};
}
