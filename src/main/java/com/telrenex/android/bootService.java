/*
 * Handles a broadcast by storing the current time as the last boot time in the default preferences
 * and clearing omitLog, then optionally notifying the home part of the app and launching the login
 * screen. The login screen starts only when autorun or disableHome is set and the running-task
 * check finds no task of the app's own package, outside home, with an activity on top.
 */
package com.telrenex.android;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class bootService extends BroadcastReceiver {
	String TAG = "djd";
	@Override
	public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs_default = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs_default.edit();
        ed.putString("lastBootTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date()));
        ed.putBoolean("omitLog", false);
        ed.commit();

        if (prefs_default.getBoolean("disableHome", true)) {
            Log.d(TAG, "Passio boot reciever will notify home");
            context.sendBroadcast(new Intent("PassioServiceBoot"));
        }
        // With nothing stored, disableHome counts as true, so the launch goes ahead unless the app
        // is already on top.
        if ( (!prefs_default.getBoolean("autorun", false) && !prefs_default.getBoolean("disableHome", true)) || findPassio(context)) {
			Log.d(TAG, "Passio boot reciever started, but immediately finishd");
			return;
		}
		Log.d(TAG, "Passio boot reciever started and starts the MDT ");
		// start the login activity
		Intent intent2 = new Intent(context, login.class);
		intent2.putExtra("boot", true);
		intent2.putExtra("fromBoot", true);
		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent2);
	}

	/**
	 * Looks at the top activity of up to ten running tasks and returns true at the first one in
	 * the app's package outside its home subpackage; a SecurityException from the task query
	 * counts as not running.
	 */
	boolean findPassio(Context ctx) {
		
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        
        try {
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
		boolean ff = false;
		for (int i = 0, is = taskInfo.size(); i < is; i++) {
			ComponentName componentInfo = taskInfo.get(i).topActivity;
			ff = componentInfo.getClassName().startsWith("com.telrenex.android")
					&& !componentInfo.getClassName().startsWith(
							"com.telrenex.android.home");
			if (ff)
				break;
		}
		return ff;
        
        } catch (SecurityException e) { return false; }
	}

}
