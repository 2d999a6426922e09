/*
 * Shows a full-screen wait screen that decides which of the app's activities to bring back after a
 * restart. onResume starts one poller thread that calls findPassio every 1.5 s to look for a
 * running activity of this package other than home. During the first 60 s of uptime, while nothing
 * is found, it keeps waiting and updates a countdown on the UI thread. Otherwise runMe launches
 * the found activity, or main when none was found, and starts checkService, and then the thread
 * finishes the activity. A PassioServiceBoot broadcast also finishes it, and onDestroy sets the
 * shared stopme flag that ends the loop.
 */
package com.telrenex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

public class home extends Activity implements View.OnClickListener {
	BroadcastReceiver receiverBoot;
	/**
	 * Written by the poller and by onDestroy on different threads; volatile makes each see the
	 * other's write at the next loop check.
	 */
	volatile boolean stopme = false;
	private Thread poller;
	boolean booted = false;
	public static String TAG = "djd";
	int SDK;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDK = Build.VERSION.SDK_INT;
		Log.d(TAG,"home created");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		// Registered here and unregistered in onDestroy; the boot broadcast ends this screen at
		// once.
		receiverBoot = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				booted = true;
				Log.d(TAG,"home notified about boot now and will finish");
				home.this.finish();
			}
		};  
		registerReceiver(receiverBoot, new IntentFilter("PassioServiceBoot"));
	}

	/**
	 * Scans up to ten running tasks and returns the class name of the first top activity in this
	 * package that does not start with the home prefix. Returns an empty string when none match or
	 * the task list is refused with a SecurityException.
	 */
	String findPassio() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		String pp="";
		try {
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(10);
			int l = taskInfo.size();
			for (int i=0;i<l;i++) {
				Log.d(TAG,"task"+i+ ": "+taskInfo.get(i).topActivity );
				ComponentName pa=taskInfo.get(i).topActivity;
				if (pa.getClassName().startsWith("com.telrenex.android") && 
						(!pa.getClassName().startsWith("com.telrenex.android.home")) ) {
					pp=pa.getClassName();
					break;
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG,"checkService SecurityException");
		}
		return(pp);
	}

	int waitCounter = 0;
	@Override
	public void onResume() {
		Log.d(TAG,"home onResume, booted="+booted);
		super.onResume();
		// Resuming again while the poller is alive must not start a second loop.
		if (poller != null && poller.isAlive()) return;
		poller = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!stopme) {
					Log.d(TAG,"home: seconds from system boot = "+(SystemClock.uptimeMillis()/1000));
					String pp=findPassio();
					// Example: at 45 s uptime with no activity found it waits; at 61 s, or as soon
					// as an activity is found, it launches and sets stopme.
					if (SystemClock.uptimeMillis()<60*1000 && pp.length()==0) {
						Log.d(TAG,"home WAIT while booted to run Passio in a loop");
					} else {
						Log.d(TAG,"home will runMe cuz too far from boot");
						runMe(pp);
						stopme=true;
					}
					if (!stopme) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The countdown shows 20 minus the count, so the first pass reads Please
						// wait...19. At exactly 20 no number is shown, and from 21 on button7 is
						// made visible instead.
						waitCounter++;
						if (waitCounter>20) runOnUiThread(new Runnable(){ 
							public void run() {
								findViewById(R.id.button7).setVisibility(View.VISIBLE);
							}
						});
						else runOnUiThread(new Runnable(){
							public void run() {
								((TextView)findViewById(R.id.pleaseWaitTV)).setText("Please wait..."+((waitCounter<20)?(""+(20-waitCounter)):""));
							}
						});
					}
				}
				Log.i(TAG,"home will finish from loop");
				home.this.finish();
			}
		});
		poller.start();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopme = true;
		try {
			unregisterReceiver(receiverBoot);
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public void onClick(View v) {
		// Lets the user skip the wait and open login directly.
		Log.i(TAG,"home: click! "+"will run login and finish");
		runMe(login.class.getName());
		
		finish();
	}
	
	/**
	 * An empty pp falls back to main. The checkService start is marked with the fromUrgentRestart
	 * extra.
	 */
	void runMe(String pp) {
		Log.d(TAG,"home starting new");
		Intent i=new Intent(); i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY|
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|
				Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setComponent(new ComponentName(this.getApplicationContext().getPackageName(),pp.equals("")?main.class.getName():pp));
		startActivity(i); // try to return to existing instance of activity if it is 
					// on the background
		Intent intent4 = new Intent(getApplicationContext(), checkService.class);
		intent4.putExtra("fromUrgentRestart", true);
		startService(intent4);
	}
	
}
