package com.telrenex.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * The "chat head": a floating button over the navigation app, started by main when it shows
 * that app. A tap broadcasts PassioReturnFromChathead (main then stops this service and comes
 * back). The overlay is removed in onDestroy.
 */
public class headService extends Service {

	String TAG = "djd";
	WindowManager windowManager;
	View headView = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		headView = LayoutInflater.from(this).inflate(R.layout.head_layer, null);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = 100;

		headView.findViewById(R.id.headServiceImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "headService: tap, PassioReturnFromChathead");
				sendBroadcast(new Intent("PassioReturnFromChathead"));
			}
		});

		try {
			windowManager.addView(headView, params);
		} catch (Exception e) {
			// no permission to draw over other apps
			Log.e(TAG, "headService: can not add the overlay " + e);
			headView = null;
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (headView != null) {
			try {
				windowManager.removeView(headView);
			} catch (Exception e) {
				Log.e(TAG, "headService: removeView " + e);
			}
			headView = null;
		}
		super.onDestroy();
	}
}
