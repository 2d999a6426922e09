/*
 * Shows a full-window prompt that asks the user to accept or reject either a route assignment or a
 * passenger pickup request, both read from the "Passio" shared preferences. onCreate builds the
 * view, registers a broadcast receiver and calls updateUI, which renders the message and may start
 * a countdown thread that calls onClick(null) as an automatic accept. onClick records the answer
 * through preferences, sendService requests or the logs table, then finishes. The stopMe and
 * countdownRun fields are shared between the UI thread and the countdown thread under the
 * activity's monitor. When the "disableHome" default preference is on, focus, system-UI and key
 * handlers, two delayed runnables and a touch-consuming overlay keep the prompt in front and the
 * status bar collapsed.
 */
package com.telrenex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class routeConfirmationDialog extends Activity implements View.OnClickListener {

	String TAG = "djd";
	public static SQLiteDatabase db;
	Typeface font;
	View chatView = null;
	RelativeLayout messagesBigLayout;
	int lastEventId = 0;
	boolean emojiRenderable = true;
	/**
	 * Stored "prompTcurrentRouteId" minus one, recomputed at the end of every updateUI and saved
	 * as currentRouteBlockId when a route is accepted.
	 */
	int prompTcurrentRouteIdVal = -1;
	BroadcastReceiver brFinish;
	String pickmeupAction = null;
	/**
	 * Parsed pickup request; stays null when the preference is absent or unparsable, which makes
	 * this a route prompt.
	 */
	JSONObject promptAssignedPickmeupJson = null;
	/**
	 * Seconds left on the countdown, set to 30 on start and lowered by the worker thread; any
	 * negative value means idle, and -100 marks a cancel so the worker's next decrement to -101
	 * falls outside the auto-accept range (-99, 0].
	 */
	volatile int stopMe = -100;
	/**
	 * Generation number: each countdown thread keeps the value it started with and exits once a
	 * newer run has incremented this.
	 */
	int countdownRun = 0;
	boolean isStopped = false;
	/**
	 * Starts true so windowCloserRunnable2 does nothing before the first onResume.
	 */
	boolean isPaused = true;
	/**
	 * Reflects only the most recent key event; windowCloserRunnable1 skips closing system dialogs
	 * when that key was power.
	 */
	boolean powerPressed = false;
	boolean recentPressed = false;
	/**
	 * Remaining repeat counts for windowCloserRunnable1 and windowCloserRunnable2 respectively.
	 */
	int currentFocus1 = 0;
	int currentFocus2 = 0;
	SharedPreferences prefs;
	SharedPreferences prefs_default;
	/**
	 * Kept so onPause can remove the overlay from the window manager it was added to.
	 */
	DisablePullNotificationTouchViewGroup disablePullNotificationTouchView = null;

	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		  super.onCreate(savedInstanceState);
		  Log.d(TAG, "routeConfirmationDialog started");

		  // From here on an uncaught exception on any thread has its stack trace sent to
		  // checkService as the "postlog" extra, after which the process is ended.
		  Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
		    public void uncaughtException(Thread thread, Throwable ste) {
				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				ste.printStackTrace(printWriter);
				String stacktrace = "routeConfirmationDialog: "+result.toString();
				Log.d(TAG, "exception: "+stacktrace);
		        Intent inent1 = new Intent(getApplicationContext(), checkService.class).putExtra("postlog", stacktrace);
		        startService(inent1);
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());

		    }
		  });
		  
			prefs = getApplicationContext().getSharedPreferences("Passio", Context.MODE_PRIVATE);
			prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Marks the prompt as open for other components; onDestroy sets it back to false.
			prefs.edit().putBoolean("PassioPromptDialogOpened", true).apply();

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Full width, height following content, so the activity window sizes like a dialog.
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		  setContentView(R.layout.chat);
		  // Opens the shared static database now so a later reject can insert into it.
		  connect2db(false);

		  messagesBigLayout = (RelativeLayout)findViewById(R.id.messagesBigLayout);
		  
		  chatView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.chatdialogview, null);
		  ((TextView)chatView.findViewById(R.id.textView18)).setText("Confirmation required");
		  
		  ((TextView)chatView.findViewById(R.id.textView18)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		  ((ImageButton)chatView.findViewById(R.id.imageButton)).setOnClickListener(this);
		  ((Button)chatView.findViewById(R.id.chatButton0)).setOnClickListener(this);
		  ((Button)chatView.findViewById(R.id.chatButton1)).setOnClickListener(this);
		  ((Button)chatView.findViewById(R.id.chatButton0)).setText("ACCEPT");
		  ((Button)chatView.findViewById(R.id.chatButton1)).setText("REJECT");
		  // Bottom area is hidden; only the title, messages and the two buttons stay visible.
		  chatView.findViewById(R.id.chatBottomLL).setVisibility(View.INVISIBLE);
		  // A multiply of zero plus an added colour replaces the button background colour: green
		  // for ACCEPT here, red for REJECT below.
		  chatView.findViewById(R.id.chatButton0).getBackground().setColorFilter(new LightingColorFilter( 0x000000, 0xFF00 ));
		  chatView.findViewById(R.id.chatButton1).getBackground().setColorFilter(new LightingColorFilter( 0x000000, 0xFF0000 ));
		  
		  messagesBigLayout.addView(chatView);
		  Log.d(TAG, "routeConfirmationDialog chatView created");

		// "finish" closes the prompt; "update" flags the change and redraws, but updateUI reuses
		// the pickup fields parsed in onCreate and only rereads the route-name and route-id
		// preferences.
		brFinish = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra("finish", false)) {
					finish();
				} else if (intent.getBooleanExtra("update", false)) {
					prefs.edit().putBoolean("PassioPromptDialogUpdated", true).apply();
					updateUI();
				}
			}
		};
		registerReceiver(brFinish, new IntentFilter("PassioPromptDialog"));
		 
		  try {
			 // Both a parse error and a missing "action" key leave pickmeupAction null, so either
			 // way the route prompt is shown.
			 promptAssignedPickmeupJson = prefs.getString("promptAssignedPickmeupJson", null)!= null? new JSONObject(prefs.getString("promptAssignedPickmeupJson", null)):null;
			 pickmeupAction = promptAssignedPickmeupJson!=null? promptAssignedPickmeupJson.getString("action"):null;
		} catch (JSONException e) {
			Log.e(TAG, "routeConfirmationDialog err0 "+e);
		} 
		updateUI();



	}	
	
	/**
	 * Rebuilds the message list, starts or restarts the countdown when allowed, and closes the
	 * activity when the stored route id is 0.
	 */
	void updateUI() {
		 ((LinearLayout)chatView.findViewById(R.id.chatScrollLL)).removeAllViews(); 

		  // Route prompt: fixed text plus the pending route name, which defaults to empty.
		  if (pickmeupAction == null) {
			  addMessage("Dispatch assigned you to route", 25);
			  addMessage(prefs.getString("prompTcurrentRouteName", ""), 30);
		  } else {
			  try {
				if (pickmeupAction.equals("assign")) {
					// duration arrives in seconds and becomes whole minutes; e.g. 9000 s gives 150
					// min, shown as "2h 30m", while 1800 s gives "30 minutes" and anything under
					// 60 s drops the ETA text.
					int duration = promptAssignedPickmeupJson.getInt("duration")/60;
					addMessage("Dispatch assigned you to get a passenger. "
							+(duration > 0?"ETA is "+
									(duration<90?duration+" minutes":(Math.round(duration/60)+"h "+(duration%60!=0?((duration%60)+"m"):"")))+".":"")
									+"\n\nAddress: "+promptAssignedPickmeupJson.getString("address")+". ", 25);
				}  else if (pickmeupAction.equals("cancel")) {
					// A cancellation has nothing to reject, so only ACCEPT remains.
					addMessage("Dispatch cancelled the request to\n"+promptAssignedPickmeupJson.optString("address")+". ", 25);
					chatView.findViewById(R.id.chatButton1).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Log.e(TAG, "routeConfirmationDialog err "+e+", json="+promptAssignedPickmeupJson);
			}
		  }
		  // Auto-accept applies only to route prompts and pickup cancellations, never to new
		  // pickup assignments, and only while the activity is not stopped.
		  if (!isStopped && (pickmeupAction == null || pickmeupAction.equals("cancel")) && prefs_default.getBoolean("loginCountDown", true)) {
			  synchronized (this) {
			  // No countdown running starts one; otherwise the remaining time is reset to 30, so a
			  // repeated update restarts the timer without a second thread.
			  if (stopMe < 0) {
				  stopMe = 30;;
				  final int thisRun = ++countdownRun;
				  // countdown that auto-accepts when it reaches zero
				  new Thread(new Runnable() {
					  public void run() {
						  // One tick per second: with stopMe at 30 the button shows "ACCEPT (29)"
						  // after a second and onClick(null) fires about 30 seconds after start.
						  while (stopMe>0) {
							  try {
								  TimeUnit.MILLISECONDS.sleep(1000);
							  } catch (InterruptedException e) {
							  }
							  synchronized (routeConfirmationDialog.this) {
								  // A newer countdown took over, so this thread stops without
								  // touching stopMe.
								  if (thisRun != countdownRun)
									  break;
								  stopMe--;
							  }
							  // Restores the plain label once the count is spent or cancelled.
							  if (stopMe<=0)
								  runOnUiThread(new Runnable() { 
									  public void run() { 
										  ((Button)routeConfirmationDialog.this.findViewById(R.id.chatButton0)).setText("ACCEPT");
									  } 
								  });
							  
							  // Reaching 0 auto-accepts; after a cancel, stopMe is -101 here, so
							  // no click is sent and the loop ends.
							  if (stopMe<=0 && stopMe>-99)
								  runOnUiThread(new Runnable() { 
									  public void run() { 
										  onClick(null);
									   } 
								  });
							  else if (stopMe>=0)
								  runOnUiThread(new Runnable() { 
									  public void run() { 
									   	  ((Button)findViewById(R.id.chatButton0)).setText("ACCEPT ("+stopMe+")");
									   } 
								  });
						  }
					  }
				  }).start();
			  } else
				  stopMe = 30;
			  }
		  }
		  // A stored 0 yields -1 and closes the prompt immediately.
		  prompTcurrentRouteIdVal = prefs.getInt("prompTcurrentRouteId", -1)-1;
		  if (prompTcurrentRouteIdVal == -1)
			  finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isStopped = false;
		isPaused = false;
	// System-UI changes are tracked only on devices reporting a navigation bar; the immediate call
	// with 0 schedules the first status-bar collapse.
	if (Build.VERSION.SDK_INT >= 11 && new DeviceSpec().GetNavigationBarHeight(getApplicationContext()) > 0) { // Honeycomb
		 getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
		    new View.OnSystemUiVisibilityChangeListener() {
		        @Override
		        public void onSystemUiVisibilityChange(int visibility) {
		        	onSystemUiVisibilityChangeProc(visibility);
		        }
		    });
		 onSystemUiVisibilityChangeProc(0);
	}
	// Adds the status-bar overlay; onPause removes it again.
	if (Build.VERSION.SDK_INT >= 21 && prefs_default.getBoolean("disableHome", true)) {
		disablePullNotificationTouch(this.getApplicationContext());
	}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
		// The overlay lives in the application window manager, outside this activity's window, so
		// it must be removed explicitly.
		if (disablePullNotificationTouchView != null) {
			WindowManager localWindowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			localWindowManager.removeView(disablePullNotificationTouchView);
			disablePullNotificationTouchView = null;
		}
	}

	/**
	 * Appends one centred black line of text of the given size to the message list.
	 */
	void addMessage(String text1, int size) {
		  TextView tv = new TextView(this);
		  tv.setTextColor(0xFF000000);
		  tv.setGravity(Gravity.CENTER);
		  tv.setPadding(10,5,10,5);
		  tv.setTextSize(size);
		  tv.setText(text1);
		  LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		  p.setMargins(5, 2, 5, 2);
		  tv.setLayoutParams(p);
		  ((LinearLayout)chatView.findViewById(R.id.chatScrollLL)).addView(tv);
	}

	/**
	 * Posts to the UI thread, so it may be called from connect2db on any thread.
	 */
	void mytoast(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			  Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
			  toast.show();
			}
		  });
	}

	@Override
	public void onClick(View view) {
		// Cancels the countdown first so a pending tick cannot trigger a second onClick.
		synchronized (this) {
			stopMe = -100;
		}
		if (pickmeupAction == null){
			// Clears the pending route whatever the answer, so the prompt is not shown again for
			// it.
			prefs.edit().putInt("prompTcurrentRouteId", -1).commit();
			// A null view is the countdown's automatic accept and is handled like ACCEPT.
			if (view == null || view.getId() == R.id.chatButton0) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("currentRouteBlockId", prompTcurrentRouteIdVal);
				ed.putInt("routeId", prefs.getInt("prompTrouteId", -1));
				ed.putString("currentRouteName", prefs.getString("prompTcurrentRouteName", ""));
				ed.commit();
				// Which broadcast is sent depends on how the activity was launched:
				// "fromAssignment" asks the service to refresh from preferences, otherwise a
				// preference-changed broadcast is sent.
				if (getIntent().getBooleanExtra("fromAssignment", false))
					sendBroadcast(new Intent("PassioServiceToast").putExtra("updateUIonPrefs", true));
				else
					sendBroadcast(new Intent("PassioServicePrefChanged"));
			} else if (view.getId() == R.id.chatButton1){
				// Reopens the database because onStop may have closed the static handle; the logs
				// row of type 12 records the rejection.
				connect2db(false);
				db.execSQL("insert into logs (type) values ("+12+")");
		        getApplicationContext().startService(new Intent(getApplicationContext(), sendService.class).putExtra("fastUpdateDeviceStatus", true));
			} 
		} else {
			// Both default to -1, so a request without an id is never accepted through the
			// service.
			int lastEventId = -1, pickmeupId = -1;
			try {
				lastEventId = promptAssignedPickmeupJson.getInt("lastEventId");
				pickmeupId = promptAssignedPickmeupJson.getInt("id");
			} catch (JSONException e) {
				Log.e(TAG, "routeConfirmationDialog onClick err "+e);
			}
	        // Consumes the current request and promotes a queued one from
	        // "promptAssignedPickmeupJson2" into the primary slot.
	        prefs.edit().putString("promptAssignedPickmeupJson", null).commit();
	        String msgJSON = prefs.getString("promptAssignedPickmeupJson2", null);
	        if (msgJSON != null) {
	        	prefs.edit().putString("promptAssignedPickmeupJson", msgJSON).commit();
	        	prefs.edit().putString("promptAssignedPickmeupJson2", null).commit();
	        }
	        Intent inent = new Intent(getApplicationContext(), sendService.class).putExtra("eventId", lastEventId);
	        // Accept requires a positive id; an "assign" also downloads the pickup and cancels it
	        // with casse 11, while a "cancel" deletes the local pickup.
	        if ( pickmeupId > 0 && (view == null || view.getId() == R.id.chatButton0) ) {
	        	startService(inent.putExtra("msg", "accept"));
	        	if (pickmeupAction.equals("assign")) {
		        	startService(new Intent(getApplicationContext(), sendService.class).putExtra("downloadPickmeupId", pickmeupId));
		        	startService(new Intent(getApplicationContext(), sendService.class).putExtra("cancelPickmeupId", pickmeupId).putExtra("casse", 11));
	        	} else if (pickmeupAction.equals("cancel"))
	        		startService(new Intent(getApplicationContext(), sendService.class).putExtra("deletePickmeupId", pickmeupId));
	        	
	        } else if ( view != null && view.getId() == R.id.chatButton1) {
	        	// Reject only comes from the REJECT button; for an "assign" the pickup is
	        	// cancelled with casse 12.
	        	startService(inent.putExtra("msg", "reject"));		        			        
	        	if (pickmeupAction.equals("assign")) {
	        		startService(new Intent(getApplicationContext(), sendService.class).putExtra("cancelPickmeupId", pickmeupId).putExtra("casse", 12));		        			        
	        	}
	        }
		}
		// Every path ends the prompt, including a reject with no matching branch.
		finish();
	}

	@Override
	public void onDestroy() {		
		  Log.d(TAG, "routeConfirmationDialog onDestroy");
		  
			if (brFinish != null)
				unregisterReceiver(brFinish);

		// Pairs with the flag set in onCreate.
		prefs.edit().putBoolean("PassioPromptDialogOpened", false).apply();
		super.onDestroy();
	}


	@Override
	public void onStop() {		
		  Log.d(TAG, "routeConfirmationDialog onStop");

		  isStopped = true;
		  synchronized (this) {
			  stopMe = -100;
		  }
			// Closes the static database shared by all instances; connect2db reopens it on demand.
			if (db != null && db.isOpen())
				db.close();
		super.onStop();
	}
	
	/**
	 * Opens the static database if it is missing or closed; on failure it asks the service to
	 * stop, waits one second and retries once, since retry is true on the second call.
	 */
	void connect2db(boolean retry) {
		if (db == null || !db.isOpen()) {
			String f = this.getDatabasePath("passio.db").getAbsolutePath(); 
			try { 
				db = SQLiteDatabase.openDatabase(f, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (Exception e) {
				Log.e(TAG, "DB possibly locked!");
				sendBroadcast(new Intent("PassioServiceStop"));
				if (!retry) {
					try {
						Thread.sleep(1000, 0);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					connect2db(true);
				}
			}
			// After both attempts fail, the user is told through a toast on the UI thread.
			if (db == null || (db != null && !db.isOpen())) {
				 mytoast("Device storage fails!");
			}
		}
	}
	
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent ev) {
			// Back is only logged; every key returns false and super is never called.
			boolean ret = false;
	        switch (keyCode) {
	           case KeyEvent.KEYCODE_BACK:
	        	   Log.d(TAG, "routeConfirmationDialog onKeyDown");
	                break;
	        }
	        return ret;
	  }
	  
	  void onSystemUiVisibilityChangeProc(int visibility) {
			 // A nonzero visibility clears the count; 0 keeps a running count or starts 30
			 // collapse attempts.
			 currentFocus2 = visibility>0?0:currentFocus2>0?currentFocus2:30;
			 if (!isPaused && visibility==0 && prefs_default.getBoolean("disableHome", true))
				 windowCloseHandler2.postDelayed(windowCloserRunnable2, 300);
	  }
	
		@Override
		public void onAttachedToWindow(){
			// Only on SDK 10 exactly: the window becomes a keyguard dialog and the keyguard is
			// disabled.
			if (prefs_default.getBoolean("disableHome", true) && Build.VERSION.SDK_INT == 10) {
				getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG); 
				KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Activity.KEYGUARD_SERVICE);
				KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("keyguard");
				lock.disableKeyguard();
		    }
			super.onAttachedToWindow();
		}
		
		@Override 
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Both flags are overwritten on every key event, so they describe only the latest key.
			powerPressed = event.getKeyCode() == KeyEvent.KEYCODE_POWER;
			recentPressed = event.getKeyCode() == KeyEvent.KEYCODE_MENU;
			// Power is consumed; key code 251 is reported unhandled without passing it on; all
			// others go through normal dispatch.
			return event.getKeyCode() == KeyEvent.KEYCODE_POWER ? true : 
				event.getKeyCode() == 251? 
						false
						: super.dispatchKeyEvent(event);
		} 

			  @Override
			  public void onWindowFocusChanged(boolean hasFocus) {
				    super.onWindowFocusChanged(hasFocus);
					// Losing focus sets 3 repeat runs unless some remain; regaining focus clears
					// them.
					currentFocus1 = hasFocus?0:currentFocus1>0?currentFocus1:3;
				    if(!hasFocus && prefs_default.getBoolean("disableHome", true)) {
				      // Method that handles loss of window focus
				        windowCloseHandler1.postDelayed(windowCloserRunnable1, 10);
				    } else if (hasFocus && Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    	// On regained focus the system bars are dimmed to low-profile mode.
				    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				    }
			  }
			  

			
			private Handler windowCloseHandler1 = new Handler();
			/**
			 * Runs after 10 ms and then every 300 ms while currentFocus1 stays positive, three
			 * times for a fresh loss of focus.
			 */
			private Runnable windowCloserRunnable1 = new Runnable() {
			    public void run() {
			    	if (Build.VERSION.SDK_INT < 21 && !powerPressed) {
				        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				        sendBroadcast(closeDialog);
				    }
			    	if (Build.VERSION.SDK_INT >= 11) {
			    		getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
			    	}
			        if (Build.VERSION.SDK_INT >= 21 ) {
				        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
				        activityManager.moveTaskToFront(getTaskId(), 0);
			        } else {
			        	ActivityManager activtyManager = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
			        	// Below SDK 21 the top running task is checked, and the recents screen is
			        	// toggled closed if it is in front.
			        	List < ActivityManager.RunningTaskInfo > taskInfo = activtyManager.getRunningTasks(1);
			            ComponentName cn = taskInfo.get(0).topActivity;
			            if (cn != null && cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
			                Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
			                closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			                ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
			                closeRecents.setComponent(recents);
			                startActivity(closeRecents);
			            }
			        }
			        // Decrements after each run; the repeat stops when the count reaches 0.
			        currentFocus1--;
			        if (currentFocus1 > 0)
			        	windowCloseHandler1.postDelayed(windowCloserRunnable1, 300);
			    }
			};

			private Handler windowCloseHandler2 = new Handler();
			/**
			 * While the activity is resumed it collapses the status bar through the
			 * StatusBarManager methods found by reflection, repeating every 500 ms until
			 * currentFocus2 reaches 0.
			 */
			private Runnable windowCloserRunnable2 = new Runnable() {
			    public void run() {
				       if (!isPaused) {
			    		    if (Build.VERSION.SDK_INT >= 21) {
				                // Each reflective step catches and logs its own failure, so a
				                // missing class or method is logged rather than thrown.
				                @SuppressWarnings("ResourceType") Object statusBarService = getSystemService("statusbar");
				                Class<?> statusBarManager = null;
				                try {
				                    statusBarManager = Class.forName("android.app.StatusBarManager");
				                }
				                catch (Exception e) {
									Log.e(TAG, ""+e);
				                }
				                Method collapseStatusBar = null;
				                try {
				                    if (Build.VERSION.SDK_INT > 16) {
				                        collapseStatusBar = statusBarManager.getMethod("collapsePanels");
				                    } else {
				                        collapseStatusBar = statusBarManager.getMethod("collapse");
				                    }
				                }
				                catch (Exception e) {
									Log.e(TAG, ""+e);
				                }
				                try {
				                    collapseStatusBar.setAccessible(true);
				                    collapseStatusBar.invoke(statusBarService);
				                }
				                catch (Exception ex) {
				                	Log.e(TAG, ""+ex);
				                }

				        }
				        // Counted only while resumed; a paused activity stops the repeat.
				        currentFocus2--;
				        if (!isPaused && currentFocus2 > 0)
				        	windowCloseHandler2.postDelayed(windowCloserRunnable2, 500);
			        }
			    }
			};

		  /**
		   * Adds a transparent view as tall as the status bar on top of other windows and returns
		   * that height, or 0 with no view added when the height is unavailable.
		   */
		  private int disablePullNotificationTouch(Context paramContext){
			    WindowManager localWindowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			    WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
			    localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR; 
			    localLayoutParams.gravity = 48;
			    // Not focusable and not touch modal, so only touches inside the strip reach the
			    // overlay.
			    localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			    int result = 0;
			    int resourceId = paramContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
			    if (resourceId > 0)
			      result = paramContext.getResources().getDimensionPixelSize(resourceId);
			    if (result <= 0)
			      result = 0;
			    else{
				      localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				      localLayoutParams.height = result;
				      localLayoutParams.format = PixelFormat.TRANSPARENT;
				      disablePullNotificationTouchView = new DisablePullNotificationTouchViewGroup(this);
				      localWindowManager.addView(disablePullNotificationTouchView, localLayoutParams);
			    }
			    return result;
		  }
		  

		  /**
		   * Overlay view with no children that claims every touch through onInterceptTouchEvent.
		   */
		  public class DisablePullNotificationTouchViewGroup extends ViewGroup {
			    public DisablePullNotificationTouchViewGroup(Context paramContext) {
			      super(paramContext);
			    }

			    @Override
			    protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
			    }

			    @Override
			    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
			      // Returning true intercepts all touches landing on the strip.
			      return true;
			    }

		  }
	
}
