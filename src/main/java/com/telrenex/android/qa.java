/*
 * Runs a fullscreen, step-by-step quiz whose questions, answers, correct choices and preference
 * dependencies are read from resource arrays selected by question number, and that closes with a
 * congratulation dialog. refreshProgress advances the shared progress counter, skips questions
 * whose dependencies are off, and rebuilds the checkbox list; onClick grades against correctNo and
 * calls refreshProgress again after a short banner. While the "disableHome" preference is on
 * (default true), the key, focus and system-UI handlers block back/home, collapse system panels
 * and pull the task back to the front. The two close routines repeat on Handlers, bounded by the
 * countdowns currentFocus1 and currentFocus2 and stopped by isPaused.
 */
package com.telrenex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;

public class qa extends Activity implements View.OnClickListener
{
	String TAG="djd";
	SharedPreferences prefs_default;
	int progress=0;
	/**
	 * Only a starting value; onCreate replaces it with the length of the questions array.
	 */
	int max=11;
	/**
	 * Answer number (1-based checkbox id) of the current question's correct choice; 0 means the
	 * question has no graded answer and a click just moves on.
	 */
	int correctNo=0;
	
	@Override
	 public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    // Any uncaught exception on any thread ends here: the stack trace, prefixed with "qa: ",
	    // is logged and passed to checkService in the "postlog" extra before the process exits.
	    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
	        public void uncaughtException(Thread thread, Throwable throwable) {
	 
	            //Get the StackTrace of the Exception and hand it to checkService
	            Writer result = new StringWriter();
	            PrintWriter printWriter = new PrintWriter(result);
	            throwable.printStackTrace(printWriter);
	            String stacktrace = "qa: " + result.toString();
	            Log.d(TAG,"exception: "+stacktrace);
	            
	    		Intent service = new Intent(qa.this.getApplicationContext(), checkService.class);
	    		service.putExtra("postlog",""+stacktrace);
	    		startService(service);
	            
	            System.exit(0);
	            android.os.Process.killProcess(android.os.Process.myPid());

	        }
	    });
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep screen always ON
		setContentView(R.layout.qa);
		
		prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		max = getResources().getStringArray(R.array.questions).length;
		((ProgressBar)findViewById(R.id.progressBar)).setMax(max);
		// progress starts at 0, so this first call shows question 1.
		refreshProgress();
		
	}
    
    @Override
    protected void onResume() {
    	if(Build.VERSION.SDK_INT >= 11)
    	if(new DeviceSpec().GetNavigationBarHeight(getApplicationContext())>0)
	    {
		    // capture navbar hide/unhide
		    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
		 
		        @Override
		        public void onSystemUiVisibilityChange(int visibility) {
		            onSystemUiVisibilityChangeProc(visibility);
		 
		        }
		    });
		    // isPaused is still true at this point, so this call only primes the currentFocus2
		    // countdown to 30 and posts nothing.
		    onSystemUiVisibilityChangeProc(View.SYSTEM_UI_FLAG_VISIBLE);
		    
	    }
    	isPaused = false;
    	super.onResume();
    }
    
    @Override
    protected void onPause()
    {
       	isPaused=true;
    	// Removes the status-bar touch overlay, if one was added, so it does not outlive the
    	// visible activity.
    	if(disablePullNotificationTouchView!=null)
    	{
            WindowManager localWindowManager = (WindowManager) getApplicationContext().getSystemService("window");
            localWindowManager.removeView(disablePullNotificationTouchView);
            disablePullNotificationTouchView=null;
    	}
    	super.onPause();
    }

	public void onClick(View paramView)
	{
		boolean someoneChecked=false;
		boolean correct=true;
		if(correctNo>0)
		{
			// A click passes only when exactly the box whose id equals correctNo is checked. For
			// example, with correctNo=2 and boxes 1–3, checking only 2 passes, while checking 2
			// and 3 fails. Every box is cleared during the check.
			for (View view : ((LinearLayout)findViewById(R.id.questionnareLL)).getTouchables()) 
			{
				if (view instanceof CheckBox) 
				{
					CheckBox cb = (CheckBox) view;
					if(cb.isChecked()) someoneChecked=true;
					if ((correctNo!=cb.getId() && cb.isChecked()) || correctNo==cb.getId() && !cb.isChecked()) correct=false;
					cb.setChecked(false);
				}
				
			}
			
			if(!someoneChecked)
			{
				mytoast("Please select an answer!");
			}else
			{
				if(correct)
				{
					((TextView)findViewById(R.id.splasherTV)).setText("CORRECT");
					((RelativeLayout)findViewById(R.id.splasher)).setBackgroundColor(Color.parseColor("#8AFF94"));
					for (View view : ((LinearLayout)findViewById(R.id.questionnareLL)).getTouchables()) 
					{
						// For a correct answer the banner repeats the right choice's text, and
						// that box is hidden behind it.
						if (view instanceof CheckBox && view.getId()==correctNo) 
						{
							((TextView)findViewById(R.id.splasherTV)).setText("CORRECT\n\n"+((CheckBox) view).getText());
							view.setVisibility(View.INVISIBLE);
						}
					}
				}else
				{
					((TextView)findViewById(R.id.splasherTV)).setText("Incorrect, try again");
					((RelativeLayout)findViewById(R.id.splasher)).setBackgroundColor(Color.parseColor("#FF8A8A"));
					for (View view : ((LinearLayout)findViewById(R.id.questionnareLL)).getTouchables()) 
					{
						if (view instanceof CheckBox) 
						{
							((CheckBox) view).setChecked(false);
						}
					}
				}
				((RelativeLayout)findViewById(R.id.splasher)).setVisibility(View.VISIBLE);
				
				final boolean finalCorrect = correct;
				// The banner stays up 1.5 s after a wrong answer and 2.5 s after a right one. The
				// wait runs off the UI thread, and the view changes are posted back to it.
				new Thread(new Runnable() 
				{
					public void run() 
					{
						try { Thread.sleep(1500+(finalCorrect ? 1000 : 0)); } catch (InterruptedException e) {e.printStackTrace();}
						
						runOnUiThread(new Runnable()
						{
							public void run() 
							{
								// Only a correct answer advances; after a wrong one the same
								// question stays, with its boxes unchecked.
								if(finalCorrect)refreshProgress();
								((RelativeLayout)findViewById(R.id.splasher)).setVisibility(View.GONE);
							}
						});
					}
				}).start();
				
				
			}
		}else
		{
			// A question without a graded answer moves on at the first click.
			refreshProgress();
		}
	}
	
	void refreshProgress()
	{
		
		// Increments first, so progress is the 1-based number of the question being built; going
		// past max ends the quiz.
		progress++;
		
		((LinearLayout)findViewById(R.id.questionnareLL)).removeAllViews();
		
		((ProgressBar)findViewById(R.id.progressBar)).setProgress(progress);
		((TextView)findViewById(R.id.questionTV)).setText("");
		if(progress>max)
		{
			finishMe();
		}else
		{
			((TextView)findViewById(R.id.progressTV)).setText(progress+" of "+max+" complete");
			// skip this question if any setting it depends on is off
			boolean ok=true;
			// dependance<N> lists preference keys. Each key is read with the bool resource of the
			// same name as its default, and any false value skips question N by recursing into the
			// next number. For example, if dependance3 names a key that is off, progress goes
			// straight from 3 to 4.
			for (String path:getResources().getStringArray(getResources().getIdentifier("dependance"+progress, "array", getPackageName())))
			{
				if(!prefs_default.getBoolean(path, getResources().getBoolean(getResources().getIdentifier(path,"bool", getPackageName()))))
				{
					ok=false;
				}
				Log.d(TAG, "refreshProgress("+progress+"): prefs_default.getBoolean("+path+","+getResources().getBoolean(getResources().getIdentifier(path,"bool", getPackageName()))+")="+prefs_default.getBoolean(path, getResources().getBoolean(getResources().getIdentifier(path,"bool", getPackageName()))));
			}
			
			if(!ok)
			{
				refreshProgress();
			}else
			{
				int i=0;

				// i counts every question, so after the loop it holds the array length, and the
				// text shown is entry progress-1.
				for (String s:getResources().getStringArray(R.array.questions))
				{
					i++;
					if(i==progress)
					{
						((TextView)findViewById(R.id.questionTV)).setText(progress+". "+s);
					}
				}
				
				correctNo=0;
				
				// Only the first entry of correct<N> is used; if the array is empty, correctNo
				// stays 0.
				for (String s:getResources().getStringArray(getResources().getIdentifier("correct"+progress, "array", getPackageName())))
				{
					correctNo = Integer.parseInt(s);
					break;
				}
				
				// This tests the count of the questions array, not of the answers; when the
				// questions array is empty, it recurses until progress passes max.
				if(i>0)
				{
					i=0;
					
					for (String s:getResources().getStringArray(getResources().getIdentifier("answers"+progress, "array", getPackageName())))
					{
						i++;
						s=""+s;
						LayoutInflater inflater = getLayoutInflater();
						View item = inflater.inflate(R.layout.qa_checkbox, (LinearLayout)this.findViewById(R.id.questionnareLL), false);
						CheckBox newCheckBox = (CheckBox)item.findViewById(R.id.qaCheckBox);
						newCheckBox.setText(s);
						// Checkbox ids run 1..n in answer order, which is what correctNo is
						// compared against in onClick.
						newCheckBox.setId(i);
						((LinearLayout)findViewById(R.id.questionnareLL)).addView(item);
						
					}
				}else
				{
					refreshProgress();
				}
			}
		}
		
	}
	
	void finishMe()
	{
		AlertDialog ad= new AlertDialog.Builder(this).setTitle("CONGRATULATIONS!").setMessage("You are now ready to use the Passio Transit MDT. Safe Driving.").setPositiveButton("Ok!",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface paramDialogInterface, int paramInt1)
			{
				// The dialog cannot be cancelled, so this button is the only way the quiz returns,
				// and it always hands result code 1 to the caller.
				setResult(1, null);
				finish();
			}
		}).setCancelable(false).create();
		ad.show();
		
	}
	
    void mytoast(final String s)
    {
    	// Posted to the UI thread, so it may be called from any thread.
    	runOnUiThread(new Runnable()
    	{

    		public void run() 
    		{
				Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
				toast.show();
			}
    	});
    }
    
 	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) 
	{
	 	// Call, camera, menu and search keys are only logged; returning false leaves them to
	 	// default handling.
	 	boolean bResult=false;
	
	    switch (keyCode)
	    {
	    case KeyEvent.KEYCODE_CALL:
	    case KeyEvent.KEYCODE_CAMERA:
	    case KeyEvent.KEYCODE_MENU:
	    case KeyEvent.KEYCODE_SEARCH:
	    	Log.d(TAG,"kiosk menu?");
	        break;
	        
	    case KeyEvent.KEYCODE_HOME:
	    case KeyEvent.KEYCODE_BACK:
	        // With "disableHome" on (the default when unset), back and home are consumed and a
	        // toast is shown; with it off, they close the activity.
	        if(prefs_default.getBoolean("disableHome", true))
			{
				bResult=true;
				mytoast("Button disabled");
			}else
			{
				bResult=false;
				finish(); //exit back to the app
			}
	        break;
	               
	    default:
	        break;
	    }
	
	    return bResult;
	}
	
 	@Override
	public void onAttachedToWindow() {
	 	if(prefs_default.getBoolean("disableHome", true))
	    {
	    	// Only on API level 10 is the window raised to the keyguard-dialog type and the
	    	// keyguard disabled.
	    	if(Build.VERSION.SDK_INT==10) 
	    	{
	    		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
				KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				KeyguardManager.KeyguardLock mLock = mKeyGuardManager.newKeyguardLock(KEYGUARD_SERVICE);
				mLock.disableKeyguard();
	    	}
	    }    	
 	   super.onAttachedToWindow();
	}
	
 	boolean powerPressed=false;
 	boolean recentPressed=false;
 	
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// Records which key came last; windowCloserRunnable1 reads powerPressed so that it does
		// not broadcast a close of system dialogs after a power press.
		powerPressed=event.getKeyCode()==KeyEvent.KEYCODE_POWER;
		recentPressed=event.getKeyCode()==KeyEvent.KEYCODE_MENU;
		// Power key events are consumed here, key code 251 is reported as unhandled without being
		// dispatched, and every other key goes through normal dispatch.
		return  	
				event.getKeyCode()==KeyEvent.KEYCODE_POWER ? true :
				event.getKeyCode()==251 ? false :
				super.dispatchKeyEvent(event);
	}
	 
	DisablePullNotificationTouchViewGroup disablePullNotificationTouchView=null;
	
	void onSystemUiVisibilityChangeProc(int visibility)
	{
		// Visibility 0 (bars shown) keeps a running countdown or starts one at 30; any nonzero
		// visibility resets it to 0, which stops the repeating collapse.
		currentFocus2=(visibility>0 ? 0 : currentFocus2>0 ? currentFocus2 : 30);
		if(!isPaused&&visibility==0 && prefs_default.getBoolean("disableHome", true))
		{
			// Starts the status-bar collapse loop 300 ms later, and only while the activity is
			// resumed and "disableHome" is on.
			windowCloseHandler2.postDelayed(windowCloserRunnable2, 300);
		}
	}
	
	int currentFocus1=0;
	int currentFocus2=0;
	boolean isPaused=true;
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
        // Losing focus starts (or keeps) a 3-run countdown; regaining focus zeroes it, so a
        // pending run decrements to -1 and stops.
        currentFocus1=(hasFocus ? 0 : currentFocus1>0 ? currentFocus1 : 3);
		if(!hasFocus && prefs_default.getBoolean("disableHome", true))	windowCloseHandler1.postDelayed (windowCloserRunnable1, 10);
        else if(hasFocus && android.os.Build.VERSION.SDK_INT>13)
		{
			if(Build.VERSION.SDK_INT >= 11)
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
    }
    
    
    private Handler windowCloseHandler1 = new Handler ();
    private Runnable windowCloserRunnable1 = new Runnable() 
    {
    	 
        public void run() {
        	// Below API 21 this broadcasts a close of system dialogs unless the last key was
        	// power, and it closes the recent-apps screen if it is the top task; from API 21 it
        	// moves this task back to the front instead.
        	if(android.os.Build.VERSION.SDK_INT<21)
        	{
        		if(android.os.Build.VERSION.SDK_INT<21 && !powerPressed) sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        	}

        	if(android.os.Build.VERSION.SDK_INT >= 11)
        		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            
        	if(android.os.Build.VERSION.SDK_INT<21)
        	{
                // close the recent apps screen if it is on top
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                if(cn !=null && cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")){
                    Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
                    closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);  

                    ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
                    closeRecents.setComponent(recents);            
                    startActivity(closeRecents);
                }
        	}else
        	{
        		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        		activityManager.moveTaskToFront(getTaskId(), 0);
        	}

    		// With the countdown at 3, the routine runs three times in total: 10 ms after the
    		// focus loss, then twice more at 300 ms intervals.
    		currentFocus1--;
        	if(currentFocus1>0) 
        	{
        		windowCloseHandler1.postDelayed(this, 300);
        	}
        	
        }
    };
    
    private Handler windowCloseHandler2 = new Handler ();
    private Runnable windowCloserRunnable2 = new Runnable() 
    {
    	 
        public void run() {
            // Does nothing once paused, so no repost happens after onPause.
            if(!isPaused)
            {
            	if(android.os.Build.VERSION.SDK_INT>=21)
                {
             	   // collapse the status bar through the hidden StatusBarManager API
             	   Object statusBarService = getSystemService("statusbar");
                    Class<?> statusBarManager = null;

                    try {
                        // StatusBarManager is looked up and invoked by reflection; each step logs
                        // its exception instead of throwing.
                        statusBarManager = Class.forName("android.app.StatusBarManager");
                    } catch (Exception e) 
                    {
                    	Log.e(TAG,""+e);
                    }
                    
                    Method collapseStatusBar = null;

                    try {
                        if (Build.VERSION.SDK_INT > 16) {
                            collapseStatusBar = statusBarManager.getMethod("collapsePanels");
                        }
                        else
                        {
                            collapseStatusBar = statusBarManager.getMethod("collapse");
                        }
                    } catch (Exception e) {
                    	Log.e(TAG,""+e);
                    }

                    try 
                    {
                        collapseStatusBar.setAccessible(true);
                        collapseStatusBar.invoke(statusBarService);
                    } 
                    catch (Exception e) 
                    {
                    	Log.e(TAG,""+e);
                    }
                } 
            	
        		// From 30, this repeats every 500 ms, so about 15 s of collapse attempts, unless
        		// the bars hide or the activity pauses first.
        		currentFocus2--;
        		if(!isPaused && currentFocus2>0) windowCloseHandler2.postDelayed(this, 500);
            }
        	
        }
    };
    

        
    /**
     * Returns the status-bar height in pixels after covering that strip at the top of the screen
     * with a touch-intercepting overlay window, or 0 without adding anything when the height
     * resource is missing or zero. The overlay is stored in disablePullNotificationTouchView so
     * that onPause can remove it.
     */
    private int disablePullNotificationTouch(Context context)
    {
        WindowManager manager = ((WindowManager) getApplicationContext().getSystemService("window"));
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                // Draws over status bar
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        if (result <= 0) {
            return 0;
        }
        // ViewGroup that will disable Pull Notification Touch
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = result;
        localLayoutParams.format = PixelFormat.TRANSLUCENT;


        disablePullNotificationTouchView = new DisablePullNotificationTouchViewGroup(qa.this);
        manager.addView(disablePullNotificationTouchView, localLayoutParams);
        return result;
        
    }
    
    /**
     * Has no children to lay out and intercepts every touch that reaches it.
     */
    public class DisablePullNotificationTouchViewGroup extends ViewGroup {
        public DisablePullNotificationTouchViewGroup(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
            return;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Intercepted touch!
            return true;
        }
    } 
}
