/*
 * Launch screen that forwards to main and passes on the boot extra. If main is already the top
 * activity of one of up to ten running tasks, it starts main at once. Otherwise a background
 * thread waits 1100 ms first. Either way startMain finishes the loader after starting main.
 */
package com.telrenex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class loader extends Activity {
	String TAG="djd";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loader);

		boolean fromBoot = getIntent().getBooleanExtra("boot", false);
		boolean fromLEDService = getIntent().getBooleanExtra("fromLEDService", false);
		// finish() does not return, so main is still started below in this case.
		if (fromLEDService) this.finish();
		
		if (findPassioMain()) {
			startMain(fromBoot);
		} else {
			(new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						TimeUnit.MILLISECONDS.sleep(1100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					startMain(fromBoot);
				}
			})).start();
		}
	}
	
	void startMain(boolean fromBoot) {
		Intent intentP = new Intent(getApplicationContext(), main.class);
		intentP.putExtra("boot", fromBoot);
		startActivity(intentP);
		finish();
	}

	/**
	 * A SecurityException from getRunningTasks is swallowed and counts as not found, which only
	 * adds the delay.
	 */
	boolean findPassioMain() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		boolean pp=false;
		try {
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(10);
			int l = taskInfo.size();
			for (int i=0;i<l;i++) {
				ComponentName pa=taskInfo.get(i).topActivity;
				if (pa.getClassName().startsWith("com.telrenex.android.main")) {
					pp=true;
					break;
				}
			}
		} catch (SecurityException e) {}
		return(pp);
	}

}
