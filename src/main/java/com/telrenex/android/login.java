/*
 * Runs the app's first screen: it restores credentials, brings up network access, prepares the
 * local SQLite database and logs the device in to the server before handing off to the next
 * screen. Control runs from onCreate into initWifi, whose waiting thread calls continueOnCreate.
 * That repairs preferences, rebuilds the database when its schema version changes, and then either
 * posts the login request in onClickLogin or goes straight to goAway. A successful login may start
 * a background update whose ready broadcast returns through a receiver to goAway, which checks the
 * stored state and ends in finishMe or a Track Me prompt. State is shared through two
 * SharedPreferences stores, a JSON config file on storage and the static db handle.
 */
package com.telrenex.android;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.LightingColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.telrenex.android.ShowcaseView.OnShowcaseListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the focus listener for both text fields (onFocusChange) and a click
 * listener whose onClick only reacts to the non-interactive dimmer view.
 */
public class login extends Activity implements OnFocusChangeListener, OnClickListener  {
    String TAG = "djd";
	/**
	 * Static, so the handle stays reachable wherever this class is loaded in the process.
	 * connect2dbAndUpdate closes any open handle before reopening it, and onDestroy closes it, so
	 * other holders must not assume it stays open.
	 */
	public static SQLiteDatabase db;
	Button button;
	EditText ed1,ed2;
	TextView tv;
	ProgressBar progressBar,progressBar2;
	/**
	 * Four receivers are registered in onCreate and unregistered in onDestroy: br for the
	 * service-ready broadcast, brProgress for progress, brNotif for status toasts and brNotif2 for
	 * the service-done toasts.
	 */
	BroadcastReceiver br,brProgress,brNotif,brNotif2;
	WifiManager wifi;
	CheckBox checkbox;
	SharedPreferences prefs,prefs_default;

	/**
	 * Both are set per key in dispatchKeyEvent and read in onWindowFocusChanged, which clears them
	 * again; onFocusChange also sets powerPressed so the focus loss caused by the input method
	 * picker is not treated as an escape attempt.
	 */
	boolean powerPressed=false;
	boolean recentPressed=false;
	boolean shutdown=false;
	/**
	 * True when the stored dbversion differs from the schema version or the table test failed; it
	 * forces a full relogin and data refresh, and the ready receiver clears it once the background
	 * update has finished.
	 */
	boolean dropit=false;
	boolean backFromDrivers=false;
	BroadcastReceiver receiverAirplane = null;
	/**
	 * Counts airplane-mode wake attempts in initWifi, which stops trying at 10; the ask4offline
	 * dialog buttons reset it to 0 so the user can start a new round.
	 */
	int triesToTurnOffAirplay=0;
	boolean fromBoot=false;
	/**
	 * Non-null once finishMe has launched the next screen, so repeated calls from dialogs,
	 * callbacks or retries never start a second activity.
	 */
	Intent intentFinish=null;
	boolean hardwareKeyboardPlugged=false;
	AlertDialog noInternetAlertDialog=null;
	ShowcaseView showCaseView=null;
	/**
	 * Gate for onClickLogin: disableAll clears it and enableAll sets it, so taps or scheduled
	 * retries that arrive while a request is in flight are ignored.
	 */
	boolean loginButtonEnabled=true;
	airplane airplane;
	JSONObject cfgJson=null;
	Encryption encryption;
	/**
	 * Three states: null means the hardware ID collision has not been decided yet, true keeps the
	 * ID stored in the config file and false keeps the newly computed one.
	 */
	Boolean getOldId=null;
	/**
	 * When true, dialogs are skipped in favour of automatic choices and delayed retries, and a
	 * dimmer view covers the form until the PIN check has passed.
	 */
	boolean nonInteractiveMode=false;
	ImageView splashImage;
	/**
	 * Set in onPause and cleared in onResume; the login error callback uses it to avoid opening
	 * the offline dialog while the activity is not in front.
	 */
	boolean paused=false;
	LinearLayout loginLayout;

	/**
	 * Created as a field initializer, so it is bound to the main thread's looper and the closer
	 * runnable runs on the UI thread.
	 */
	private Handler windowCloseHandler = new Handler();
	/**
	 * Looks only at the top running task (getRunningTasks(1)); if the system recents screen is in
	 * front, it sends the toggle intent that closes it again. onWindowFocusChanged posts it twice,
	 * at 10 ms and 300 ms, on older platforms.
	 */
	private Runnable windowCloserRunnable= new Runnable() {
        @Override
        public void run() {
       		ActivityManager am2 = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
           	List<RunningTaskInfo> taskInfo2 = am2.getRunningTasks(1);
           	ComponentName cn2=taskInfo2.get(0).topActivity;
           	if (cn2!=null)
    	    	if (cn2.getClassName().equals("com.android.systemui.recent.RecentsActivity")) toggleRecents();
        }
    };
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		prefs=getApplicationContext().getSharedPreferences("Passio", MODE_PRIVATE);
		prefs_default=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The "home" extra marks a launch through the home entry; fromBoot marks a start after
		// device boot and is also saved to prefs so other code can read it.
		boolean home=(getIntent()!=null ? getIntent().getBooleanExtra("home",false) : false);
		fromBoot=(getIntent()!=null ? getIntent().getBooleanExtra("fromBoot",false) : false);
		if (fromBoot) prefs.edit().putBoolean("fromBoot", fromBoot).apply();

        // Example: with home=true and disableHome=false, the activity finishes because it is not
        // meant to act as launcher; with disableHome=true on SDK 11 or later, it carries on as the
        // locked front screen.
        if (home && (!(prefs_default.getBoolean("disableHome",true)) || (Build.VERSION.SDK_INT <= 10))) {
        	Log.d(TAG,"login: autorun on home ignored");
            finish();
        } else {
        	airplane=new airplane(this);
        	
        	nonInteractiveMode=prefs_default.getBoolean("nonInteractiveMode", false);
        	// In non-interactive mode the PIN-passed flag is cleared with a synchronous commit on
        	// every start, so the dimmer asks for the PIN again; otherwise the prompt-open flag is
        	// cleared.
        	if (nonInteractiveMode) prefs.edit().putBoolean("nonInteractiveModePINpassed",false).commit(); else prefs.edit().putBoolean("PassioPromptDialogOpened",false).apply();
    	    // Loaded before anything else because getLoginPassFromSD, getTrueDeviceID and goAway
    	    // all read cfgJson; a missing or unreadable file leaves it null.
    	    try { cfgJson=updateJsonCfg(); } catch (Exception e) { Log.e(TAG,"login: onCreate err "+e); } //get cfgJson asap
    	    
        	// Any uncaught exception in the process is turned into a stack trace string, handed to
        	// checkService in the postlog extra together with fromlogin, and then the process
        	// exits.
        	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        		@Override
        		public void uncaughtException(Thread thread, Throwable e) {
            		final Writer result = new StringWriter();
            		final PrintWriter printWriter = new PrintWriter(result);
            		e.printStackTrace(printWriter);
            		String stacktrace = "login: "+result.toString();
            		Log.d(TAG,"exception: "+stacktrace);
            		Intent intent=new Intent(getApplicationContext(),checkService.class);
            		intent.putExtra("postlog", stacktrace);
            		intent.putExtra("fromlogin", true);
            		startService(intent);
            		System.exit(0);
            		android.os.Process.killProcess(android.os.Process.myPid());
        		}
    		});
    	                
    		brNotif2=new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				// Only non-null toasts that do not begin with a comma are shown, so senders
    				// can use a leading comma to keep a message silent here.
    				if ((intent.getStringExtra("toast")!=null)) if (!intent.getStringExtra("toast").startsWith(",")) mytoast(intent.getStringExtra("toast"));
    			} 
    		};
    		IntentFilter intFilt32 = new IntentFilter("PassioServiceDone");
    		registerReceiver(brNotif2, intFilt32);
    	
    		// On a boot start, omitLog is switched off once, and only if it is currently true or
    		// unset, because the default in the check is true.
    		if (fromBoot && prefs_default.getBoolean("omitLog",true)) {
    					Log.d(TAG,"login set TrainingMode off");
    					Editor ed=prefs_default.edit();
    					ed.putBoolean("omitLog", false);
    					ed.commit();
    		}
    	
    		backFromDrivers=getIntent().getBooleanExtra("backFromDrivers", false);
    		// requestWindowFeature has to be called before setContentView, which is why the
    		// fullscreen check comes before the layout is inflated.
    		if (prefs_default.getBoolean("fullscreen",true)){
    			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    			requestWindowFeature(Window.FEATURE_NO_TITLE);
    		}
    		setContentView(R.layout.login);
    		loginLayout=(LinearLayout)findViewById(R.id.loginLayout);
    		splashImage=(ImageView)findViewById(R.id.splashImage);
    		// Tapping the splash image hides it and shows the login form, so a user can get back
    		// to the fields while a connection attempt is still shown.
    		splashImage.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				toggleSplash(false);
    			}
    		});
    		button=(Button)findViewById(R.id.button);
    		tv=(TextView)findViewById(R.id.textView);
    		ed1=(EditText)findViewById(R.id.editText);
    		ed2=(EditText)findViewById(R.id.editText2);
    		
    		progressBar=(ProgressBar) findViewById(R.id.progressBar);
    		progressBar2=(ProgressBar) findViewById(R.id.progressBar2);
    		checkbox=(CheckBox) findViewById(R.id.checkBox);
		
    		ed1.setOnFocusChangeListener(this);
    		ed2.setOnFocusChangeListener(this);
    		tv.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				gotoPrefs(tv);
    			}
    		});
		
    		// Each status broadcast both replaces the status line and shows the same text as a
    		// toast.
    		brNotif=new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				String s;
    				s=intent.getStringExtra("toast"); 
    				Log.d(TAG,"login toast: "+s);
    				tv.setText(s);
    				mytoast(s);
    			}
    		};
    		IntentFilter intFilt3 = new IntentFilter("PassioServiceToast");
    		registerReceiver(brNotif, intFilt3);
		
    		// Every progress broadcast advances the bar by one and wraps it to 0 when it reaches
    		// max; with a max of 100, the 100th broadcast resets it. A non-empty msg extra also
    		// locks the form through disableAll.
    		brProgress=new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				progressBar.setVisibility(View.VISIBLE);
    				progressBar.incrementProgressBy(1);
    	    		if (progressBar.getProgress()>=progressBar.getMax()) progressBar.setProgress(0); 
    				String msg;
    				msg=intent.getStringExtra("msg");
    				if ((msg!=null) && (!msg.equalsIgnoreCase(""))) {
    					tv.setText(msg);
    					disableAll();
    				}
    			}
    		};
    		IntentFilter intFilt4 = new IntentFilter("PassioServiceProgress");
    		registerReceiver(brProgress, intFilt4);

    		// Reply from the background update: with the error extra set, the form is unlocked
    		// without the offline path; otherwise dropit is cleared and goAway(true) continues
    		// with fresh data and a card update.
    		br=new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				if (intent.getBooleanExtra("error",false)) {
    					enableAll(false);
    				} else {
    					dropit=false;
    					tv.setText(prefs.getString("server","server.example"));
    					goAway(true);
    				}
    			}
    		};
    		IntentFilter intFilt = new IntentFilter("PassioServiceReady");
    		registerReceiver(br, intFilt);

    		// Arms or cancels the repeating alarm that restarts checkService, depending on
    		// startEveryHour.
    		setOSalarms(prefs_default.getBoolean("startEveryHour",true));
    		// The checkbox is visible only when the watchdog pref is on. Unchecking it broadcasts
    		// the finish action to checkService and checking it starts checkService; the change is
    		// not written back to the pref.
    		checkbox.setVisibility((prefs_default.getBoolean("watchdog",false)?View.VISIBLE:View.GONE));
    		checkbox.setChecked(prefs_default.getBoolean("watchdog",false));
    		checkbox.setOnCheckedChangeListener(
    			new CompoundButton.OnCheckedChangeListener() {
    				public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
    					if (!isChecked) {
    							sendBroadcast(new Intent("PassioCheckServiceFinish"));
    					} else {
    							startService(new Intent(getApplicationContext(), checkService.class));
    					}
    				}
    			}
    		);

    		// Fills the two fields from stored prefs or the config file before any automatic
    		// login, because onClickLogin works only from the field text.
    		getLoginPassFromSD();
    		if (nonInteractiveMode) findViewById(R.id.nonInteractiveDimmer).setVisibility(View.VISIBLE);
		
    		// LightingColorFilter computes each channel as color*mul+add; a mul of 0 zeroes the
    		// original colour, so the button background becomes the flat add colour.
    		button.getBackground().setColorFilter(new LightingColorFilter(0x000000, 0xff00920f)); //mul, add
    		tv.setText(prefs.getString("server","server.example"));
    		
		button.requestFocus();
		// Starts the watchdog service right away when the checkbox restored from prefs is checked.
		if (checkbox.isChecked()) startService(new Intent(getApplicationContext(), checkService.class));
		// Everything after the layout setup is driven from here: initWifi ends by calling
		// continueOnCreate on the UI thread.
		initWifi();
		
		ShortcutIcon();
        }
    }
    
    /**
     * Fills the username and password fields. When either stored value is empty, it takes both
     * from the MDT object of the config file and also copies nonInteractiveMode from it into the
     * default prefs.
     */
    void getLoginPassFromSD() { //restore login/pass on fresh install (if app was reinstalled)
	String login="";
	String pass="";
    	// With the resetCfgOnCD extra, both fields are left empty, so nothing stored is reused.
    	if (!getIntent().getBooleanExtra("resetCfgOnCD",false)) { //if we are not booted into reset mode
    		login=prefs.getString("username", "");
    		pass=prefs.getString("password", "");
    		// Runs when either value is missing; both values are then replaced together from the
    		// file, even if only one of them was empty.
    		if (login.equals("") || pass.equals("")) {
    			Log.d(TAG,"=== RESTORE FROM SD! ===");
    			try {
    				if (cfgJson!=null) if (cfgJson.has("MDT")) {
    					login=cfgJson.getJSONObject("MDT").optString("username");
    					pass=cfgJson.getJSONObject("MDT").optString("password");
    					Editor ed=prefs.edit();
    					ed.putString("username", login);
    					ed.putString("password", pass);
    					ed.commit();
    					if (!login.equals("") && !pass.equals("")) mytoast("Login restored from SD");
    					ed=prefs_default.edit();
    					// getBoolean throws when the key is absent; that exception is caught below
    					// after the credentials were already committed, so only the mode update is
    					// lost.
    					nonInteractiveMode=cfgJson.getJSONObject("MDT").getBoolean("nonInteractiveMode");
    					Log.d(TAG,"login cfgJson got nonInteractiveMode="+nonInteractiveMode);
    					ed.putBoolean("nonInteractiveMode", nonInteractiveMode);
    					ed.commit();
    				}
    			} catch (Exception e) {
    				Log.e(TAG,"login cfgJson extracting err "+e);
    			}
    		}
    	}
    	ed1.setText(login);
    	ed2.setText(pass);
    }

    
    /**
     * Runs once per install, guarded by shortcutSet, which is committed before the broadcasts are
     * sent.
     */
    void ShortcutIcon() {
	if (!prefs.getBoolean("shortcutSet", false)) {
	    Editor ed=prefs.edit();
	    ed.putBoolean("shortcutSet", true);
	    ed.commit();
	    ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
		
	    // The uninstall broadcast for the same name and target comes first, so a shortcut left
	    // from an earlier install is removed before the new one is added.
	    Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Passio Transit");
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), login.class));
	    getApplicationContext().sendBroadcast(shortcut);
		
	    shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Passio Transit");
	    // duplicate=false asks the launcher not to add a second icon if one with the same name
	    // already exists.
	    shortcut.putExtra("duplicate", false);
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), login.class));
	    Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), appInfo.icon);
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
	    getApplicationContext().sendBroadcast(shortcut);
		}
    }
    
    /**
     * Switches between the splash image and the login layout. It posts to the UI thread, so it is
     * safe to call from the HTTP callback and worker threads.
     */
    void toggleSplash(final boolean logo) { //boolean logo = true to show, false to hide splash logo
		runOnUiThread(new Runnable() {
			public void run() {
				splashImage.setVisibility(logo?View.VISIBLE:View.GONE);
				loginLayout.setVisibility(!logo?View.VISIBLE:View.GONE);
			}
		});
    }
    
    
    /**
     * Runs after the network wait. Preferences are repaired first, the database check follows and
     * sets dropit, and the send service is started; then the code picks a full login, an automatic
     * login or an offline continuation.
     */
    void continueOnCreate() {
        connect2PrefsAndUpdate();
    	connect2dbAndUpdate(false);
        
    	getApplicationContext().startService(new Intent(this, sendService.class));

        // A full login is needed when dropit is set, any of username, updated, password or token
        // is empty, userId is missing, or the user came back from the drivers screen.
        if (dropit || (prefs.getString("username", "").equalsIgnoreCase("")) || (prefs.getString("updated", "").equalsIgnoreCase("")) || (prefs.getString("password", "").equalsIgnoreCase("")) || (prefs.getString("token", "").equalsIgnoreCase("")) || (prefs.getInt("userId", -1)==-1) || backFromDrivers) {
        		// Clears the sync markers and the selected driver and route, so the login below
        		// starts a complete data update through the background service.
        		if (dropit) { //erase all data to force it to update anyway
        				Log.d(TAG,"login continueOnCreate: all data erased because of username="+prefs.getString("username", "")+", updated="+prefs.getString("updated", "")+", userid="+prefs.getInt("userId", -1)+", dropIt="+dropit);
        				Editor ed=prefs.edit();
        				ed.putString("updated","");
        				ed.putString("token","");
        				ed.putInt("currentDriverId", -1);
        				ed.putString("currentDriverName", "");
        				ed.putInt("currentRouteBlockId", -1);
        				ed.putInt("routeId", -1);
        				ed.putString("currentRouteName", "");
        				ed.commit();
        				ed1.setText(prefs.getString("username", ""));
        				// The button view is passed so onClickLogin can hide the soft keyboard
        				// from its window token.
        				onClickLogin(findViewById(R.id.button));
        		} else {
        				// Example: after a reinstall with credentials restored from the config
        				// file, both fields are filled and backFromDrivers is false, so login
        				// starts by itself; otherwise the splash is hidden and the user types.
        				if ((!ed1.getText().toString().equals("")) && (!ed2.getText().toString().equals("")) && !backFromDrivers) onClickLogin(findViewById(R.id.button)); else toggleSplash(false);
        		}
	    } else {
	    	    // Everything needed is stored: when online, the session is refreshed through a new
	    	    // login; when offline, goAway(false) continues with the local data.
	    	    if (isOnline()) onClickLogin(findViewById(R.id.button)); else goAway(false);
	    }
    }

    /**
     * Repairs numeric preferences that the settings screen reads as strings. c counts the repairs,
     * and a single summary is posted to the server log at the end.
     */
    void connect2PrefsAndUpdate() {
    	//Patcher
    	int c=0;
    	// If the value is stored as an int, getString throws ClassCastException; it is then read
    	// as an int and rewritten as a string. Example: an int 0 becomes "600", because values
    	// below 1 fall back to the default.
    	try { Integer.parseInt(prefs_default.getString("autouploadInterval", "600")); } catch (Exception e) {
    		c++;
    		try { 
    			int v=prefs_default.getInt("autouploadInterval", 600);
    			if (v<1) v=600;
    			prefs_default.edit().putString("autouploadInterval", ""+v).commit();
    			Log.d(TAG,"login: connect2PrefsAndUpdate: corrected autouploadInterval to "+v);
    		} catch (Exception ee) { Log.e(TAG,"login: connect2PrefsAndUpdate: fail correct autouploadInterval"); }
    	};
    	try { Integer.parseInt(prefs_default.getString("locationInterval", "20")); } catch (Exception e) {
    		c++;
    		try { 
    			int v=prefs_default.getInt("locationInterval", 20);
    			if (v<1) v=20;
    			prefs_default.edit().putString("locationInterval", ""+v).commit();
    			Log.d(TAG,"login: connect2PrefsAndUpdate: corrected locationInterval to "+v);
    		} catch (Exception ee) { Log.e(TAG,"login: connect2PrefsAndUpdate: fail correct locationInterval"); }
    	};
    	try { Integer.parseInt(prefs_default.getString("eventInterval", "60")); } catch (Exception e) {
    		c++;
    		try { 
    			int v=prefs_default.getInt("eventInterval", 60);
    			if (v<1) v=60;
    			prefs_default.edit().putString("eventInterval", ""+v).commit();
    			Log.d(TAG,"login: connect2PrefsAndUpdate: corrected eventInterval to "+v);
    		} catch (Exception ee) { Log.e(TAG,"login: connect2PrefsAndUpdate: fail correct eventInterval"); }
    	};
    	// For apcValue, doubleCsaValue and earlyCalendarAccess the fallback int is read from the
    	// private prefs store, and the corrected string is written to the default store.
    	try { Integer.parseInt(prefs_default.getString("apcValue", "1")); } catch (Exception e) {
    		c++;
    		try { 
    			int v=prefs.getInt("apcValue", 1);
    			if (v<1) v=1;
    			prefs_default.edit().putString("apcValue", ""+v).commit();
    			Log.d(TAG,"login: connect2PrefsAndUpdate: corrected apcValue to "+v);
    		} catch (Exception ee) { Log.e(TAG,"login: connect2PrefsAndUpdate: fail correct apcValue"); }
    	};
    	try { Integer.parseInt(prefs_default.getString("doubleCsaValue", "7")); } catch (Exception e) {
    		c++;
    		try { 
    			int v=prefs.getInt("doubleCsaValue", 7);
    			if (v<1) v=1;
    			prefs_default.edit().putString("doubleCsaValue", ""+v).commit();
    			Log.d(TAG,"login: connect2PrefsAndUpdate: corrected doubleCsaValue to "+v);
    		} catch (Exception ee) { Log.e(TAG,"login: connect2PrefsAndUpdate: fail correct doubleCsaValue"); }
    	};
    	// Here 0 is allowed, and only negative values are replaced by 60.
    	try { Integer.parseInt(prefs_default.getString("earlyCalendarAccess", "60")); } catch (Exception e) {
    		c++;
    		try { 
    			int v=prefs.getInt("earlyCalendarAccess", 60);
    			if (v<0) v=60;
    			prefs_default.edit().putString("earlyCalendarAccess", ""+v).commit();
    			Log.d(TAG,"login: connect2PrefsAndUpdate: corrected earlyCalendarAccess to "+v);
    		} catch (Exception ee) { Log.e(TAG,"login: connect2PrefsAndUpdate: fail correct earlyCalendarAccess"); }
    	};
    	// For the speech and volume scales a bad value is removed rather than corrected. A missing
    	// key reads as "0", which parses, so absent keys are left alone.
    	try { Integer.parseInt(prefs_default.getString("speechSpeedScale", "0")); } catch (Exception e) {
    		c++;
    		prefs_default.edit().remove("speechSpeedScale").apply();
    		Log.d(TAG,"login: connect2PrefsAndUpdate: removed speechSpeedScale");
    	};
    	try { Integer.parseInt(prefs_default.getString("speechPitchScale", "0")); } catch (Exception e) {
    		c++;
    		prefs_default.edit().remove("speechPitchScale").apply();
    		Log.d(TAG,"login: connect2PrefsAndUpdate: removed speechPitchScale");
    	};
    	try { Integer.parseInt(prefs_default.getString("volumeLowScaleExt", "0")); } catch (Exception e) {
    		c++;
    		prefs_default.edit().remove("volumeLowScaleExt").apply();
    		Log.d(TAG,"login: connect2PrefsAndUpdate: removed volumeLowScaleExt");
    	};
    	try { Integer.parseInt(prefs_default.getString("volumeLowScaleExt", "0")); } catch (Exception e) {
    		c++;
    		prefs_default.edit().remove("volumeLowScaleExt").apply();
    		Log.d(TAG,"login: connect2PrefsAndUpdate: removed volumeLowScaleExt");
    	};
    	// These reads only throw when a key holds a non-string type; then all three keys are
    	// removed together.
    	try { prefs_default.getString("beepName",""); prefs_default.getString("beepNameStopRequest",""); prefs_default.getString("beepNameStopRequest2",""); } catch (Exception e) {
    		c++;
    		prefs_default.edit().remove("beepName").apply();
    		prefs_default.edit().remove("beepNameStopRequest").apply();
    		prefs_default.edit().remove("beepNameStopRequest2").apply();
    		Log.d(TAG,"login: connect2PrefsAndUpdate: removed beepName, beepNameStopRequest/2");
    	};
        try { prefs_default.getString("doorTrigger","GPS"); } catch (Exception e) {
            c++;
            prefs_default.edit().remove("doorTrigger").apply();
            Log.d(TAG,"login: connect2PrefsAndUpdate: removed doorTrigger");
        };
    	// Same pattern for the serial device and baud rate keys: any one of them stored with the
    	// wrong type removes all six.
    	try { prefs_default.getString("deviceRs232","unset"); prefs_default.getString("deviceRs485luminator","unset"); prefs_default.getString("deviceRs232transign","unset"); prefs_default.getString("baudrateRs485luminator","unset"); prefs_default.getString("baudrateRs232transign","unset"); prefs_default.getString("baudrateRs232","unset"); } catch (Exception e) {
    		c++;
    		prefs_default.edit().remove("deviceRs232").apply();
    		prefs_default.edit().remove("deviceRs485luminator").apply();
    		prefs_default.edit().remove("deviceRs232transign").apply();
    		prefs_default.edit().remove("baudrateRs485luminator").apply();
    		prefs_default.edit().remove("baudrateRs232transign").apply();
    		prefs_default.edit().remove("baudrateRs232").apply();
    		Log.d(TAG,"login: connect2PrefsAndUpdate: removed deviceRs232, baudrateRs232");
    	};
    	// One server log line per start when something was repaired, for example "Corrected 2
    	// wrong prefs".
    	if (c>0) {
    		new postlog(this).post("Corrected "+c+" wrong prefs");
    		Log.d(TAG,"login: connect2PrefsAndUpdate corrected "+c);
    	}
    }
    
    /**
     * Each unregister is wrapped so a receiver that was never registered does not stop teardown.
     */
    @Override
    public void onDestroy() {
        // The first try holds three calls; if unregistering br throws, brProgress and
        // receiverAirplane are not unregistered by this block.
        try {unregisterReceiver(br); unregisterReceiver(brProgress);
            if (receiverAirplane!=null) unregisterReceiver(receiverAirplane);
        } catch (Exception e) { }
        try {
                unregisterReceiver(brNotif);
        } catch (Exception e) {
                e.printStackTrace();
        }

        try {
                unregisterReceiver(brNotif2);
        } catch (Exception e) {
                e.printStackTrace();
        }
        // The static handle is closed here, so code elsewhere that uses db after this activity is
        // destroyed must reopen it.
        if (db!=null) if (db.isOpen()) db.close();
        // Read by the network wait thread and the delayed airplane retry, so neither touches this
        // activity after destruction.
        shutdown=true;
        super.onDestroy();
    }
    
    
    /**
     * Brings up connectivity, then waits in a worker thread until the device is online or time
     * runs out, and always ends by calling continueOnCreate on the UI thread, except in the
     * airplane branch, which retries itself through a receiver.
     */
    void initWifi() {
    	// Airplane-mode branch: at most 10 attempts. Each attempt toggles airplane mode off and
    	// waits for the receiver below to call initWifi again.
    	if (!isOnline() && airplane.isAirplane() && (triesToTurnOffAirplay<10)) { //not online, but airplane mode ON - wake up sending
    		Log.d(TAG,"initWifi. triesToTurnOffAirplay="+triesToTurnOffAirplay);
    		triesToTurnOffAirplay++;
    		progressBar2.setVisibility(View.VISIBLE);
    		
               	new postlog(this).post("Waking up from airplane mode");

                tv.setText("Waking up from airplane mode... ("+triesToTurnOffAirplay+")");
        		tv.invalidate();
                // Registered once per attempt cycle. On the first service-state change it
                // unregisters itself, clears the field and calls initWifi again after 5000 ms,
                // unless shutdown is set by then.
                if (receiverAirplane==null) { //called when the phone changes its service state after the toggle attempt
                	receiverAirplane = new BroadcastReceiver(){
                		public void onReceive(Context context, Intent intent) {
                			Log.d("djd","login,initWifi: Airplane state changed ");
                			try { if (receiverAirplane!=null) context.unregisterReceiver(receiverAirplane); } catch (Exception e) { e.printStackTrace(); }
                			receiverAirplane=null;
                			windowCloseHandler.postDelayed(new Runnable() { public void run() { if (!shutdown) initWifi(); } }, 5000);
                		}
                	};
                	IntentFilter intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");
                	registerReceiver(receiverAirplane, intentFilter);
                }
                airplane.toggle(false);
        } else {
        		// Reached when already online, when airplane mode is off, or after the tenth
        		// attempt; wifi and mobile are then enabled according to the prefs.
        		ConnectivityManager cm=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        		NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        		// WiFi is only forced on when offline, useWifi is set and the device reports a
        		// WiFi network type.
        		if (!isOnline() && prefs_default.getBoolean("useWifi", false) && (wifiNetwork!=null)) {
        				Log.d(TAG,"need WiFi");
        				wifi=(WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        				if (!wifi.isWifiEnabled()) {
        						// If WiFi is already turning on, nothing is done and the wait
        						// thread below covers the delay.
        						if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
        								Log.d(TAG,"WifiManager.WIFI_STATE_ENABLING");
        						} else {
        								// askForWifi=false turns WiFi on without asking. When it
        								// is true, non-interactive mode turns it on silently and
        								// interactive mode shows a Yes/No/Always dialog, where
        								// Always clears askForWifi for later starts.
        								if (!prefs_default.getBoolean("askForWifi", false)) {
        										Log.d(TAG,"main: login Turn on wifi 3");
        										progressBar2.setVisibility(View.VISIBLE);
        										tv.setText("Activating WiFi...");
        										tv.invalidate();
        										wifi.setWifiEnabled(true); 	
        								} else {
        										if (nonInteractiveMode) {
        											wifi.setWifiEnabled(true);
        										} else {
        											// The shared dialog field keeps a second no-internet
        											// dialog from stacking on top of one that is still
        											// showing.
        											if ((noInternetAlertDialog==null) || (!noInternetAlertDialog.isShowing())) {
        												noInternetAlertDialog=new AlertDialog.Builder(this)
        												.setTitle("You asked me to ask you")
        												.setMessage("Let WiFi turn on?")
        												.setNegativeButton("No", new DialogInterface.OnClickListener() {
        													public void onClick(DialogInterface dialog, int whichButton) {
        													//Cancel
        													}
        											 }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int whichButton) {
																//do it now
																progressBar2.setVisibility(View.VISIBLE);
																tv.setText("Activating WiFi...");
																wifi.setWifiEnabled(true);
															}
														}).setNeutralButton("Always", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int whichButton) {
																//enable in remember
																progressBar2.setVisibility(View.VISIBLE);
																tv.setText("Activating WiFi...");
																Editor ed=prefs_default.edit();
																ed.putBoolean("askForWifi", false);
																ed.commit();
																wifi.setWifiEnabled(true);
															}
														}).create();
     										
        												noInternetAlertDialog.show();
        											}
        										}
        								}
        						}
        				} else {
        						Log.d(TAG,"!wifi.isWifiEnabled");
        				}
        		}
        		// Mobile data is tried after WiFi, still only when offline; the status text
        		// mentions WiFi too when both are in use.
        		if (!isOnline() && prefs_default.getBoolean("use3G", false) && (mMobile!=null)) {
					Log.d(TAG,"Activating 3G...");
					progressBar2.setVisibility(View.VISIBLE);
					tv.setText("Activating 3G"+(prefs_default.getBoolean("useWifi", false)?" and WiFi":"")+"...");
					// setMobileDataEnabled throws when the reflective call fails; interactive
					// users are then offered the system wireless settings.
					try { setMobileDataEnabled(getApplicationContext(), true); } catch (Exception e) {
						tv.setText("3G activating error!");
						Log.d(TAG,"3G fails, e="+e);
						e.printStackTrace();
						if (!nonInteractiveMode) if ((noInternetAlertDialog==null) || (!noInternetAlertDialog.isShowing())) {
							noInternetAlertDialog=new AlertDialog.Builder(this)
							.setTitle("3G activation")
							.setMessage("Please turn on mobile network.\nGo to system settings?")
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) { //Cancel
								}
							}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent i=new Intent(Settings.ACTION_WIRELESS_SETTINGS);
									startActivity(i);
								}
							}).create();
							noInternetAlertDialog.show();
						}
	        		} 
        		}
          	//we will wait for 100 iterations of 250msec if network needed
          	final int noTries=(!prefs_default.getBoolean("use3G", false) && !prefs_default.getBoolean("useWifi", false)) ? 100 : 0; //100 = wait zero cycles
        	// noTries sets the start of the counter: 0 when WiFi or 3G was requested, giving up to
        	// 100 checks of 250 ms (25 s); 100 when neither was requested, so the do-while runs a
        	// single pass.
        	new Thread(new Runnable(){ public void run() {
				// Trace: starting at 0 and never online, count reaches 100 after 100 sleeps and
				// the timeout is logged; once online, count is set to 100 and incremented to 101,
				// which ends the loop without the timeout log.
				int count = noTries;
				do {
					if (isOnline()) count=100; //flag
					count++;
					try { Thread.sleep(250);  } catch (InterruptedException e1) { e1.printStackTrace(); }
				} while (count < 100 && !shutdown); //100 = 25 sec of connecting
				if (count==100) Log.d(TAG,"login wifi-wait-thread TIMEOUT");
				// Back on the UI thread the spinner is hidden and the server name restored. An
				// offline result only shows a toast, and continueOnCreate runs either way.
				if (!shutdown) runOnUiThread(new Runnable(){ public void run() {
					progressBar2.setVisibility(View.GONE);
					tv.setText(prefs.getString("server","server.example"));
					if (!isOnline()) {
						mytoast("No wifi. Working offline.");
					}
					continueOnCreate();
				}});
			}
		}).start();
        }
    }
    
    /**
     * Offline choice after a failed login. Non-interactive mode continues offline right away;
     * otherwise the dialog offers Offline, a WiFi action and Try again.
     */
    void ask4offline() {
        if (nonInteractiveMode) {
            continueOnCreate();
        } else {
            String m="Still no internet communication.\n";
            String s="System";
            // Without useWifi, the positive button asks the send service to turn WiFi on once;
            // with useWifi already set, it opens the system wireless settings instead.
            if (!prefs_default.getBoolean("useWifi", false)) {
                m+="Enable WiFi once?";
                s="Turn on WiFi";
            } else {
                m+="Go to system Wi-Fi settings?";
            }
            if ((noInternetAlertDialog==null) || (!noInternetAlertDialog.isShowing())) {
                noInternetAlertDialog=new AlertDialog.Builder(this)
                .setTitle("No connection")
                .setMessage(m)
                .setNegativeButton("Offline", new DialogInterface.OnClickListener() {
                        // Offline re-enters continueOnCreate, which ends in goAway(false) when the
                        // stored credentials are complete.
                        public void onClick(DialogInterface dialog, int whichButton) {
                                continueOnCreate();
                        }
                }).setPositiveButton(s, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                if (!prefs_default.getBoolean("useWifi", false)) {
                                    // Resetting the attempt count lets initWifi run a new round of
                                    // airplane wake attempts.
                                    triesToTurnOffAirplay=0;
                                    Intent intent=new Intent(getApplicationContext(),sendService.class);
                                    intent.putExtra("turnOnWifi", true);
                                    getApplicationContext().startService(intent);
                                    initWifi();
                                } else {
                                    Intent i=new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(i);
                                }
                        }
                }).setNeutralButton("Try again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                // Try again also resets the airplane counter and runs the whole
                                // network sequence again, ending in continueOnCreate.
                                triesToTurnOffAirplay = 0;
                                initWifi();
                        }
                }).create();
                noInternetAlertDialog.show();
            }
        }
    }
    
    /**
     * Reached from enableAll(true) after a failed request. Non-interactive mode retries the login
     * after 10000 ms; interactive mode continues offline.
     */
    void ask4offline2() {
    	if (nonInteractiveMode) {
    		loginLayout.postDelayed(new Runnable() { @Override
			public void run() {
    			onClickLogin(null);	
    		}}, 10000); //try to connect to the server later
    	} else {
    		Log.e(TAG,"No connection, continue offline...");
    		// When the serverSSL pref does not contain the default host string, finishMe opens the
    		// next screen directly; otherwise goAway(false) checks the stored login first.
    		if (!prefs.getString("serverSSL","server.example").contains("server.example")) 
    			this.finishMe(); else this.goAway(false);
    	}
    }

    /**
     * Airplane mode is turned off first, then ConnectivityManager.setMobileDataEnabled is called
     * through reflection; any failure is logged and rethrown to initWifi, which shows the settings
     * dialog.
     */
    private void setMobileDataEnabled(Context context, boolean enabled) throws Exception {
        if (airplane.isAirplane()) { airplane.toggle(false); } //disable airplane first
        final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try { final Method setMobileDataEnabledMethod = ConnectivityManager.class.getMethod("setMobileDataEnabled", Boolean.TYPE); setMobileDataEnabledMethod.invoke(conman, enabled); } catch (Exception e) { Log.e(TAG,"setMobileDataEnabled err"); throw e; }
    }

    public void onClick(View v) {
    	// Tapping the dimmer hides it once the PIN has been passed; otherwise the PIN dialog is
    	// started as a new task that stays out of recents.
    	if (v.getId()==R.id.nonInteractiveDimmer) { //in nonInteractiveMode dimmer pressed. ask PIN now.
    		if (prefs.getBoolean("nonInteractiveModePINpassed", false)) {
    			findViewById(R.id.nonInteractiveDimmer).setVisibility(View.GONE);
    		} else {
    			Log.d(TAG,"login calls pinDialog");
    			startActivity(new Intent(getApplicationContext(), pinDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    		}
    	}
    }
    
    /**
     * Posts the login request and handles the reply in an asynchronous callback. It needs both
     * fields filled and a non-empty hardware ID, and it locks the form until enableAll runs.
     */
    public void onClickLogin(View v) {
    	if (loginButtonEnabled) {
    		// In non-interactive mode a blank field triggers one more attempt to read the
    		// credentials from the config file before giving up.
    		if ( (ed1.getText().toString().equals("") || ed2.getText().toString().equals("")) && nonInteractiveMode ) getLoginPassFromSD(); //late attempt to get user/pass from SD
    		if ((!ed1.getText().toString().equals("")) && (!ed2.getText().toString().equals(""))) { 
    			// An empty ID means getTrueDeviceID is still waiting for the user's Old/New
    			// choice, so the request is dropped and the choice leads to the next try.
    			String hardwareId=getTrueDeviceID();
    			if (hardwareId==null || hardwareId.equals("")) {
    				mytoast("No hardware ID");
    				return;
    			}
    			// The form is locked before the request so a second tap or timed retry sees
    			// loginButtonEnabled=false.
    			loginButtonEnabled=false; disableAll();
    			// v is null for programmatic retries, so there is no window token and the keyboard
    			// is left alone.
    			if (v!=null) ((android.view.inputmethod.InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0); //v=view of button=focused item
    			tv.setText("Connecting to "+prefs.getString("server","server.example"));
    			String versionName="error";
    			try {
    				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    			} catch (NameNotFoundException e2) { }
    			TimeZone tz = TimeZone.getDefault();
    			// The URL is the serverSSL pref followed by the apilevel pref and the fixed API
    			// path with action=login.
    			String s=prefs.getString("serverSSL","https://server.example")+prefs.getString("apilevel", "")+"/api.php?action=login";
    			AsyncHttpPost post = new AsyncHttpPost(Uri.parse(s));
                // The local time header includes the stored timeshift in milliseconds, so the
                // server sees the corrected device clock.
                post.addHeader("Date-Local", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis()+prefs.getLong("timeshift", 0))));
                post.addHeader("Timezone-Local", tz.getID());
                // Created once and reused, because the same instance decrypts the field now and
                // encrypts it for storage in the callback.
                if (encryption==null) encryption=Encryption.getDefault(getResources().getString(R.string.klyuch), hardwareId, new byte[16]);
                // If the field holds stored ciphertext, decryptOrNull gives the plain password; a
                // null result means the field is taken as typed plain text and sent as is.
                String passDecrypted=encryption.decryptOrNull(ed2.getText().toString());
                JSONObject json = new JSONObject();
                try {
                    json.put("username", ed1.getText().toString());
                    json.put("password", (passDecrypted!=null?passDecrypted:ed2.getText().toString()));
                    json.put("deviceName", hardwareId);
                    json.put("firmware", versionName);
                } catch (JSONException e) { e.printStackTrace(); }
                JSONObjectBody body=new JSONObjectBody(json);
                post.setBody(body);
                // The request times out after 10000 ms, which then arrives in the callback as a
                // non-null exception.
                post.setTimeout(10000);
                Log.d(TAG, "onClickLogin: Knock to server... post="+post);
                // Traffic counter slot 1 adds the URL length plus the JSON length, and the request
                // count goes up by one; connect2dbAndUpdate can later report and reset these
                // slots.
                prefs.edit().putLong("trafficTx1",prefs.getLong("trafficTx1",0)+s.length()+json.toString().length()).commit();
                prefs.edit().putInt("trafficN1",prefs.getInt("trafficN1",0)+1).commit();
                // The callback runs off the UI thread, which is why every UI change in it goes
                // through mytoast, toggleSplash, enableAll or runOnUiThread.
                AsyncHttpClient.getDefaultInstance().executeString(post,new AsyncHttpClient.StringCallback() {
                            @Override
                            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, String s) {
                                Log.d(TAG, "onClickLogin: server answered... s="+s);
                                // Received bytes are approximated by the lengths of the body, the
                                // exception text and the response's string form, each counted as 0
                                // when null.
                                prefs.edit().putLong("trafficRx1",prefs.getLong("trafficRx1",0)+(s!=null?s.length():0)+(e!=null?e.toString().length():0)+(asyncHttpResponse!=null?asyncHttpResponse.toString().length():0)).commit();
                                if (e == null) {
                                    // A body of "false" or any body containing "err" counts as a
                                    // rejected login; the form is unlocked without the offline
                                    // dialog.
                                    if (s.equalsIgnoreCase("false") || (s.contains("err"))) {
                                                mytoast("Login on server failed");
                                                enableAll(false);
                                        } else { //success
                                            try {
                                                    JSONObject json=new JSONObject(s);
                                                    String cookie = asyncHttpResponse.headers().get("Set-Cookie");
                                                    // Example: "sid=abc123; path=/" splits on ";" to
                                                    // "sid=abc123", then on "=" to the value "abc123",
                                                    // which becomes the token. A missing cookie gives
                                                    // one part, so the Server error 2 branch follows.
                                                    String[] parts = (cookie == null ? "" : cookie).split(";"); //Set-Cookie: PHPSESSID=...; path=/
                                                    String[] parts2 = parts[0].split("=");
                                                    if (parts2.length > 1) {
                                                            String token=parts2[1].trim();
                                                            Log.d(TAG,"Logged! userId="+json.getString("userId"));
                                                            Editor ed=prefs.edit();
                                                            // Clearing updated forces the background data update
                                                            // when the database was rebuilt or a different user
                                                            // logged in.
                                                            if (dropit || !(prefs.getString("username", "").equalsIgnoreCase(ed1.getText().toString()))) ed.putString("updated", "");
                                                            // A different username invalidates the driver, route
                                                            // and vehicle selections that belonged to the
                                                            // previous user.
                                                            if (!ed1.getText().toString().equals(prefs.getString("username", ""))) { //user changed - reset all
                                                                    Log.d(TAG,"Login: user was changed, obnuljaem all!");
                                                                    ed.putInt("currentDriverId", -1);
                                                                    ed.putString("currentDriverName", "");
                                                                    ed.putInt("currentRouteBlockId", -1);
                                                                    ed.putInt("routeId", -1);
                                                                    ed.putString("currentRouteName", "");
                                                                    ed.putInt("currentVehicleId", -1);
                                                                    ed.putString("currentVehicleName", "");
                                                            }
                                                            String username=ed1.getText().toString();
                                                            // The stored password is always the encrypted form:
                                                            // the field text when it was already ciphertext,
                                                            // otherwise a newly encrypted copy of the typed
                                                            // text.
                                                            String password=(passDecrypted!=null?ed2.getText().toString():encryption.encryptOrNull(ed2.getText().toString()).trim());
                                                            // The config file keeps the same credentials, so
                                                            // getLoginPassFromSD can restore them after a
                                                            // reinstall.
                                                            updateJsonCfg("username", username); //update username stored on device
                                                            updateJsonCfg("password", password); //update password stored on device
                                                            ed.putString("username", username);
                                                            ed.putString("password", password);
                                                            ed.putInt("userId", json.getInt("userId"));
                                                            ed.putInt("deviceId", json.getInt("deviceId"));
                                                            ed.putString("token", token);
                                                            ed.putString("deviceName", json.getString("deviceName"));
                                                            ed.apply();
                                                            ed.commit();
                                    				
                                                            // With updated empty, the send service is asked to
                                                            // download data. Its service-ready broadcast reaches
                                                            // br, which calls goAway(true); with data already
                                                            // present, goAway(false) runs now.
                                                            if (prefs.getString("updated", "").equalsIgnoreCase("")) {
                                                                    Log.d(TAG,"Updated is empty, waiting for bg service..., updated="+prefs.getString("updated", "")+", uid="+prefs.getInt("userId", -1));
                                    	    			Intent intent=new Intent(getApplicationContext(),sendService.class);
                                        				intent.putExtra("updateMe", true);
                                        				intent.putExtra("userId", json.getInt("userId"));
                                        				intent.putExtra("deviceId", json.getInt("deviceId"));
                                        				intent.putExtra("token", token);
                                        				intent.putExtra("username", ed1.getText().toString());
                                        				getApplicationContext().startService(intent);
                                                            } else {
                                                                    goAway(false);
                                                            }
                                                    } else {
                                                            mytoast("Server error 2");
                                                            enableAll(true);	
                                                    }
                                            } catch (JSONException e1) {
                                                    mytoast("Server error 1");
                                                    enableAll(true);
                                                    e1.printStackTrace();
                                            }
                                    }
                                } else { //no internet connection on client!
                                    mytoast("No connection to server");
                                    runOnUiThread(new Runnable() { @Override
                                    public void run() {
                                        // The unlock is delayed 50 ms, or 3050 ms in
                                        // non-interactive mode. Since enableAll(true) calls
                                        // ask4offline2, which retries after 10 s, an unattended
                                        // device retries roughly every 13 s.
                                        new Handler().postDelayed(new Runnable() { public void run() { enableAll(true); } }, 50 + (nonInteractiveMode?3000:0));
                                    }});
                                    // The offline dialog only opens when the device really has no
                                    // network and the activity is in front.
                                    if (!nonInteractiveMode && !isOnline() && !paused) {
                                        runOnUiThread(new Runnable() { @Override
                                                public void run() {
                                                    ask4offline();
                                                }});
                                    }
                                }
                            }
                        });
    		} else {
                    if (nonInteractiveMode) {
                        // Unattended devices report missing credentials to the server log instead
                        // of showing anything.
                        new postlog(this).post("login or pass is null");
                    }
                }
    	}
    	
    }
    
    /**
     * Shows the splash and locks the button and both fields on the UI thread; the button shows
     * "..." until enableAll.
     */
    void disableAll() {
    	toggleSplash(true);
		runOnUiThread(new Runnable() {
        	public void run() {
				loginButtonEnabled=false;
		    	button.setEnabled(false);
        		button.setText("...");
        		button.invalidate();
        		ed1.setEnabled(false);
        		ed1.invalidate();
        		ed2.setEnabled(false);
        		ed2.invalidate();
			}
        });
    }
    
    /**
     * Undoes disableAll and resets the progress bar. err=true marks a failed request and continues
     * into the offline handling.
     */
    void enableAll(final boolean err) { //if true -> on internet err
    	toggleSplash(false);
    	runOnUiThread(new Runnable() {
        	public void run() {
        		loginButtonEnabled=true;
		    	button.setEnabled(true);
        		button.setText("Login");
        		button.invalidate();
        		ed1.setEnabled(true);
        		ed1.invalidate();
        		ed2.setEnabled(true);
        		ed2.invalidate();
        		progressBar.setVisibility(View.GONE);
        		progressBar.setProgress(0);
        		// One literal password value goes straight to finishMe; any other value goes
        		// through ask4offline2.
        		if (err) if (ed2.getText().toString().equals("467191")) finishMe(); else ask4offline2();
			}
        });
    }
    
	/**
	 * Continues past login using stored state. It requires complete credentials and an unchanged
	 * username, then either offers Track Me mode or checks the database, starts pending updates
	 * and moves on through finishMe or the first-time questions.
	 */
	void goAway(boolean fromSendService) {
    	// Without a stored username, token, userId or deviceId, or with dropit set, local data
    	// cannot be used and the form is shown again.
    	if (dropit || (prefs.getString("username", "").equalsIgnoreCase("")) || (prefs.getString("token", "").equalsIgnoreCase("")) || (prefs.getInt("userId", -1)==-1) || (prefs.getInt("deviceId", -1)==-1) ) {
    		mytoast("Sorry, online login required!\nApp needs to update databases.");
    		toggleSplash(false);
    	} else {
    		// Offline continuation is refused when the typed username differs from the one the
    		// local data belongs to.
    		if (!(prefs.getString("username", "").equalsIgnoreCase(ed1.getText().toString()))) {
    			mytoast("Login "+prefs.getString("username", "")+" does not match the previous");
    			Log.d(TAG,"Login does not match the previous: "+prefs.getString("username", ""));
    			toggleSplash(false);
    		} else {
   				// Only after a service-driven update while online is a card refresh requested.
   				if (fromSendService && isOnline()) { //update cards now
   					Intent intent=new Intent(getApplicationContext(),sendService.class);
   					intent.putExtra("updateCards", true);
   					getApplicationContext().startService(intent);
    			}
    			// Coming from checkService's Track Me mode skips the whole hidden-mode and
    			// auto-return block.
    			if (!getIntent().getBooleanExtra("fromCheckService",false)) { //if we are not from Track Me mode
    	    		// hiddenMode sends the app into background GPS tracking: directly on boot,
    	    		// otherwise after a dialog whose No button goes on through finishMe.
    	    		if ((prefs_default.getBoolean("hiddenMode",false)) && !nonInteractiveMode) { //we are going into Track Me
    	    			if (getIntent().getBooleanExtra("boot",false)) {
            				startService(new Intent(getApplicationContext(), checkService.class).putExtra("on", 1));
            				mytoast("Going into Track Me mode...");
            				finish();
    	    			} else { //normal - ask if remain or not
    	    				runOnUiThread(new Runnable() {
	        					public void run() {
	        						progressBar2.setProgress(progressBar2.getMax());
        	        				progressBar2.invalidate();
        	        				progressBar2.invalidate();
        	        				tv.setText(prefs.getString("server","server.example"));
        	        		    	new AlertDialog.Builder(login.this)
        	        		    		.setTitle("Continue Track Me mode?")
        	        		    		.setMessage("Hide all windows and send GPS in background")
        	        		    		.setPositiveButton("Yes, just track me", new DialogInterface.OnClickListener() {
        	        		    			public void onClick(DialogInterface dialog, int whichButton) {
        	        		    				startService(new Intent(getApplicationContext(), checkService.class).putExtra("on", 1));
        	        		    				finish();
        	        		    			}
        	        		    		}).setNegativeButton("No, go to routes", new DialogInterface.OnClickListener() {
        	        		    			public void onClick(DialogInterface dialog, int whichButton) {
        	        		    				finishMe();
        	        		    			}
    	        					}).setCancelable(true)
        	        		    	.create()
        	        		    	.show();
	        					}
	        				});
    	    			}
    	    			// The dialog decides what follows, so nothing below runs in hidden mode.
    	    			return;
    	    		}
            		// Each flag is passed to checkService as 1 when set and -1 when not.
            		if (prefs_default.getBoolean("autoReturnToCount",false) || prefs_default.getBoolean("mileageReport",false)) {
            			startService(new Intent(getApplicationContext(), checkService.class).putExtra("autoReturnToCount", (prefs_default.getBoolean("autoReturnToCount",false)?1:-1)).putExtra("mileageReport", (prefs_default.getBoolean("mileageReport",false)?1:-1)));
            		}
    			}
    	    	// A missing or closed handle is reopened with forcePurge=true, which deletes and
    	    	// recreates the database file, so the drivers check that follows will find no
    	    	// rows.
    	    	if (db==null || (!db.isOpen())) connect2dbAndUpdate(true);
    	    	// Visible drivers are counted because the next screens depend on them; zero means
    	    	// the local data is unusable.
    	    	String q1="select * from drivers where hide=0;";
    	    	Cursor c1=db.rawQuery(q1,null); 
    	    	int driverscount=c1.getCount();
    	    	c1.close();
    	    	// Clearing updated makes the next login download everything again; unattended
    	    	// devices schedule that login after 10000 ms.
    	    	if (driverscount==0) {
    	    		mytoast("Error! No drivers data!\nRelogin to update databases.");
    	    		Editor ed=prefs.edit();
    	    		ed.putString("updated","");
    	    		ed.commit();
    	    		if (nonInteractiveMode) {
    	    			loginLayout.postDelayed(new Runnable() { @Override
					public void run() {
    	    				onClickLogin(null);	
    	    			}}, 10000); //try to connect to the server later
    	    		}
    	    	}
    	    	//an OOS update may still be pending on the server
    	    	if (prefs.getInt("publishConfOOSid", 0)>0) getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true).putExtra("doUpdateConfFlag", 3));
    	    	if (prefs.getInt("updateFirmwareOutOfServiceID", 0)>0) getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true).putExtra("doDlFirmwareFlag", 3));
    	    	
    	    	//Airplane Mode Options
    	    	if (prefs_default.getBoolean("enableFirewall",true)) {
    	    		// Runs off the UI thread after a 250 ms pause and reads the prefs again; the
    	    		// NMEA server is only passed when sendNmea is set, otherwise an empty string.
    	    		new Thread(new Runnable(){ public void run() {
    	    			try { TimeUnit.MILLISECONDS.sleep(250); } catch (Exception e) { Log.e(TAG, ""+e); }
    	    			boolean enableFirewall=prefs_default.getBoolean("enableFirewall",true);
        	            boolean enableFirewallEth=prefs_default.getBoolean("enableFirewallEth",false);
        	            boolean enableFirewallWifi=prefs_default.getBoolean("enableFirewallWifi",false);
        	            new airplane(login.this).firewall(enableFirewall, enableFirewallEth, enableFirewallWifi, prefs_default.getBoolean("enableFirewallPing",false), (prefs_default.getBoolean("sendNmea",false)) ? prefs_default.getString("nmeaServer","") : "");
    	    		}}).start();
    	    	}
    			
    			// firstTime2 stays true until the protection question has been answered or
    			// skipped.
    			boolean firstTime2=prefs.getBoolean("firstTime2", true);
    			if (firstTime2) {
    					// The protection question only makes sense while disableHome is on and on
    					// SDK 11 or later; otherwise the flag is cleared and the next screen
    					// opens.
    					if (prefs_default.getBoolean("disableHome", true) && Build.VERSION.SDK_INT > 10) {
    			    			if (nonInteractiveMode) try {
    			    				// Unattended devices follow the config file's askProtection
    			    				// value and then write false to it, so the question is asked
    			    				// at most once through the file.
    			    				if (cfgJson!=null) if (cfgJson.has("MDT")) if (cfgJson.getJSONObject("MDT").has("askProtection")) firstTime2=cfgJson.getJSONObject("MDT").getBoolean("askProtection");
    			    				updateJsonCfg("askProtection", false);
    			    			} catch (JSONException e) { Log.e(TAG,"login firsttime chech err "+e); }
    							// The dialog runs on the UI thread; when askProtection turned the
    							// question off, the next screen opens directly.
    							if (firstTime2) runOnUiThread(new Runnable() { public void run() { progressBar2.setProgress(progressBar2.getMax()); askFirstTimeQuestions(0); } }); else finishMe();
    					} else {
    							Editor ed=prefs.edit();
    	    					ed.putBoolean("firstTime2", false);
    	    					ed.commit();
    							finishMe();
    					}
    			} else finishMe();
    		}
		}
    }
    
    /**
     * Small state machine over dialogs: 0 asks, 1 explains and returns to 0, 2 waits for Continue
     * after the launcher chooser, and any other value ends in finishMe.
     */
    void askFirstTimeQuestions(final int casee) {
	    switch (casee) {
	    case 0: //ask first time
	    		new AlertDialog.Builder(this)
	    			.setTitle("Install Device Protection")
	    			.setMessage("To protect from unauthorized access please select Passio as Home Launcher.")
	    			.setPositiveButton("Protect", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					// Protect marks the question done in the private prefs, enables the
	    					// app's home component and opens the system chooser so the user can
	    					// pick this app as launcher.
	    					Editor ed=prefs.edit();
	    					ed.putBoolean("firstTime2", false);
	    					ed.commit();
	    							Log.d(TAG,"launcher installation...");
	    							mytoast("Select Passio and click ALWAYS");
	    							mytoast("Select Passio and click ALWAYS");
	    							mytoast("Select Passio and click ALWAYS");
	    				    PackageManager pm  = getPackageManager();
	    				    ComponentName cn = new ComponentName("com.telrenex.android", "com.telrenex.android.home");
	    				    pm.setComponentEnabledSetting(cn , PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	    				    Intent selector = new Intent(Intent.ACTION_MAIN);
	    				    selector.addCategory(Intent.CATEGORY_HOME);
	    				    // The chooser is addressed directly so the system shows it even when
	    				    // another launcher is already set as default.
	    				    selector.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity")); 
	    				    startActivity(selector);
	                        // Case 2 keeps a Continue dialog waiting on this screen until the user
	                        // returns from the chooser.
	                        askFirstTimeQuestions(2);
	    				}
	    			})
	    			.setNegativeButton("Don't", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					// Don't turns disableHome off, disables the home component and records
	    					// the choice as a type 17 row in the logs table, if the database is
	    					// open.
	    					Editor ed=prefs_default.edit();
	    					ed.putBoolean("firstTime2", false); //get away from here
	    					ed.putBoolean("disableHome", false); //set disabling home to false
	    					ed.commit();
	    					PackageManager pm  = getPackageManager(); //disable the home component
	    				    ComponentName cn = new ComponentName("com.telrenex.android", "com.telrenex.android.home");
	    				    pm.setComponentEnabledSetting(cn , PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	    					if (db!=null) if (db.isOpen()) {
	    						try {
	    	    			    	JSONObject json=new JSONObject();
	    	    		   				json.put("preference", "disableHome");
	    	    		   				// Double quotes in the JSON become backticks, so the text
	    	    		   				// fits inside the single-quoted SQL literal.
	    	    		   				db.execSQL("insert into logs (uid,type,json) values (\""+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date())+"\",17,'"+json.toString().replaceAll("\"", "`")+"')");
	    						} catch (JSONException e) {
	    							Log.e(TAG,""+e);
	    	    		   			}
	    	    		    }
	    					// Case 3 falls to default and opens the next screen.
	    					askFirstTimeQuestions(3);
	    			}
	    		})
	            .setNeutralButton("Explain more", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    askFirstTimeQuestions(1);
	            }
	    		}).setCancelable(false)
	    		.create()
	    		.show();	
	    break;
	    case 1: //ask explain
	    		new AlertDialog.Builder(this)
	    			.setTitle("What is the Device Protection?")
	    			.setMessage("User will not be able to quit the app or run another app or any system setting. Home, Back and Recent (Menu) buttons will be forbidden, as well as Status and Notifications Bars.\n\nTo do it you have to point the System to Passio as a permanent Launcher. So further select Passio and set \"Always\"\n\nIt could restart, don't worry.")
	    			.setPositiveButton("Close hint", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	                        askFirstTimeQuestions(0);
	    				}
	    		}).setCancelable(false)
	    		.create()
	    		.show();	
	    	break;
	    // A dialog with only a Continue button, cancelable=false so the flow cannot stop here.
	    case 2:
	    		new AlertDialog.Builder(this)
	    			.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	                        askFirstTimeQuestions(3);
	    				}
	    		}).setCancelable(false)
	    		.create()
	    		.show();
	    	break;
	    default:
	    	finishMe();
	    break;
	  }
    }
    
    /**
     * Picks and starts the next screen once: the loader on a boot start in kiosk mode, the
     * vehicles list when a bus must be assigned, otherwise the drivers list.
     */
    void finishMe() {
    	if (intentFinish==null) {
        	if (fromBoot && prefs_default.getBoolean("kioskMode", false)) {
				intentFinish=new Intent(getApplicationContext(),loader.class);
				intentFinish.putExtra("boot", true);
        	} else {
        		// forceAssignBusAtReset defaults to true, so the vehicles screen is chosen until
        		// that pref has been set to false.
        		if (prefs_default.getBoolean("forceAssignBus",false) || prefs.getBoolean("forceAssignBusAtReset",true)) {
        			intentFinish=new Intent(getApplicationContext(),vehicles.class);
        			intentFinish.putExtra("forceAssignBusAtReset",prefs.getBoolean("forceAssignBusAtReset",true));
        		} else intentFinish=new Intent(getApplicationContext(),drivers.class);
        	}
    		startActivity(intentFinish);
    		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    		// The 500 ms delay gives the fade transition time to start before this activity
    		// finishes.
    		button.postDelayed(new Runnable() { @Override public void run() {
				login.this.finish();
			}}, 500);
    	}
    }
    
    /**
     * Returns a stable device ID for the login request: the stored one, or a new one hashed from
     * hardware identifiers and checked against the config file. Returns an empty string while the
     * user is choosing between the old and new ID.
     */
    String getTrueDeviceID() {
    	//try to read ID from prefs. If not present - calculate it and compare with the one stored on SD-card
 	    String androidID=prefs.getString("hardwareName","");
        // cfgJsonAndroidID stays null without a file and is empty when the MDT object lacks the
        // key, because optString returns "" for missing keys.
        String cfgJsonAndroidID=null; try { if (cfgJson!=null) if (cfgJson.has("MDT")) cfgJsonAndroidID=cfgJson.getJSONObject("MDT").optString("hardwareName"); } catch (JSONException e) { e.printStackTrace(); }
    	// Sources are tried in order (device ID, ANDROID_ID, SIM serial, WiFi MAC) and the first
    	// non-empty one is used.
    	if (androidID==null || androidID.equals("")) {
    		TelephonyManager tm=(TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    		androidID=tm.getDeviceId();
            if (androidID==null || androidID.equalsIgnoreCase("")) {
    			androidID=Secure.getString(getContentResolver(), Secure.ANDROID_ID);
                if (androidID==null || androidID.equalsIgnoreCase("")) {
    				androidID=tm.getSimSerialNumber();
                    if (androidID==null || androidID.equalsIgnoreCase("")) {
    					WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    					androidID=wifiManager.getConnectionInfo().getMacAddress();
                        if (androidID==null || androidID.equalsIgnoreCase("")) {
    						// A random value is the last resort, so such an ID can only survive a
    						// reinstall through the config file.
    						androidID=Long.toHexString(Double.doubleToLongBits(Math.random()));
    					}
    				}
    			}
    		}
    		// The source is reduced to its CRC32, an unsigned value from 0 to 4294967295 written
    		// in decimal after the prefix, so every computed ID has the same form.
    		CRC32 myCRC32=new CRC32();
    		myCRC32.update(androidID.getBytes());
    		androidID="passio2-"+myCRC32.getValue();
            // Without an ID in the config file the computed one is used as it is and saved below.
            if ((cfgJsonAndroidID!=null) && !cfgJsonAndroidID.equals("")) { //cfgJson parsed properly
                if (androidID.equals(cfgJsonAndroidID)) { //cfg and new calculated ID still equal
                    prefs.edit().putString("hardwareName", androidID).commit();
                } else { //cfg is different from the new calculated
                        //ask user if he wants us to change ID to new or not
                        if (getOldId==null) {
                            // Unattended devices keep the old ID and retry the login after 10000
                            // ms, when the else branch below applies it.
                            if (nonInteractiveMode) {
                                getOldId=true;
                                loginLayout.postDelayed(new Runnable() { @Override
                                    public void run() {
                                    onClickLogin(null);
                                }}, 10000);
                            } else {
                                // The dialog only records the choice; the user has to tap Login
                                // again. New also clears the password, because the stored one
                                // belongs to the old ID.
                                new AlertDialog.Builder(this)
                                    .setTitle("Hardware ID collision")
                                    .setMessage("Device was reset. Register it as new or old?\n\n"+"New: "+androidID+"\nOld: "+cfgJsonAndroidID)
                                    .setPositiveButton("Old", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            getOldId=true;
                                            mytoast("Please login again");
                                    }
                                }).setNegativeButton("New", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    getOldId = false;
                                    mytoast("Please login again");
                                    ed2.setText(""); //clear pass from cfgJson
                                    try { updateJsonCfg("password",""); } catch (Exception e) { }
                                }
                            }).create()
                            .show();
                            }
                            // The empty result makes onClickLogin show "No hardware ID" and stop
                            // without sending anything.
                            return ""; //fake ID and wait for user
                    } else {
                        // Old restores the ID from the file and stores it in prefs, so later calls
                        // take the fast path at the top.
                        if (getOldId) {
                            androidID=cfgJsonAndroidID; //restore old
                            prefs.edit().putString("hardwareName", androidID).commit();
                            Log.d(TAG,"login: getTrueDeviceID got from SD hardwareName="+androidID);
                            new postlog(this).post("hardwareId collision. Selected old "+cfgJsonAndroidID+" (not new "+androidID+")");
                        } else { /* new ID - nothing to correct, just filling prefs */
                            if (getOldId) return "";
                            prefs.edit().putString("hardwareName", androidID).commit();
                            new postlog(this).post("hardwareId collision. Selected new "+androidID+" (not old "+cfgJsonAndroidID+")");
                        }
                    }
                }
            }
        }
        // The file is rewritten whenever the final ID differs from its copy or no file was read,
        // which also covers a stored prefs ID that the file does not have.
        if (!androidID.equals(cfgJsonAndroidID) || (cfgJson==null)) { //(re)write cfgJson if device wants new saved ID or no device currently stored in cfgJson
            try { updateJsonCfg("hardwareName",androidID); } catch (Exception e) { Log.e(TAG,"login: getTrueDeviceID err2 "+e); }
            Log.d(TAG,"login: getTrueDeviceID saved to SD hardwareName="+androidID);
        }
        return androidID;
    }
    
    /**
     * Reads the config file from the root of external storage when it is a writable directory,
     * otherwise from the app's private files. Lines are joined without separators and parsed as
     * JSON; a missing, empty or unparsable file gives null.
     */
    JSONObject updateJsonCfg() {
	File f;
	JSONObject json=null;
	if (Environment.getExternalStorageDirectory().isDirectory()&&Environment.getExternalStorageDirectory().canWrite()) {
		f=new File(Environment.getExternalStorageDirectory()+"/passio.cfg");
	} else {
	    Log.e(TAG, "login: updateJsonCfg getExternalStorageDirectory not available!");
	    f=getFileStreamPath("passio.cfg");
	}
	Log.w(TAG, "login: updateJsonCfg path "+f);
	if (f.exists() && f.canRead()) {
		try {
			BufferedReader br=new BufferedReader(new FileReader(f));
			String line;
			String fdata="";
			while ((line=br.readLine())!=null) fdata+=line;
			br.close();
			if (fdata.length()>0) json=new JSONObject(fdata);
		} catch (Exception e) { Log.e(TAG,"login: updateJsonCfg err "+e); }
	}
    return json;
    }

    /**
     * Writes a string option into the MDT object of the config file and returns the updated JSON.
     */
    JSONObject updateJsonCfg(String optionName, String optionValue) {
        return updateJsonCfg(optionName, optionValue, null);
    }
    
    /**
     * Writes a boolean option the same way.
     */
    JSONObject updateJsonCfg(String optionName, Boolean optionValue) {
        return updateJsonCfg(optionName, null, optionValue);
    }

    /**
     * Reads the file as the no-argument version does, then sets optionName in the MDT object and
     * writes the whole file back. It returns the JSON, or null when nothing could be read and
     * nothing was written.
     */
    JSONObject updateJsonCfg(String optionName, String optionValue1, Boolean optionValue2) {
	File f;
	JSONObject json=null;
	if (Environment.getExternalStorageDirectory().isDirectory()&&Environment.getExternalStorageDirectory().canWrite()) {
		f=new File(Environment.getExternalStorageDirectory()+"/passio.cfg");
	} else {
	    Log.e(TAG, "login: updateJsonCfg getExternalStorageDirectory not available!");
	    f=getFileStreamPath("passio.cfg");
	}
	Log.w(TAG, "login: updateJsonCfg path "+f);
	if (f.exists() && f.canRead()) {
		try {
			BufferedReader br=new BufferedReader(new FileReader(f));
			String line;
			String fdata="";
			while ((line=br.readLine())!=null) fdata+=line;
			br.close();
			if (fdata.length()>0) json=new JSONObject(fdata);
		} catch (Exception e) { Log.e(TAG,"login: updateJsonCfg err "+e); }
	}
	// Writing happens only with a name and at least one value; otherwise this is a plain read.
	if ((optionName!=null) && ((optionValue1!=null) || (optionValue2!=null))) {
            try {
                // A missing or unparsable file is replaced by a new object holding just the MDT
                // entry.
                if (json==null) json = new JSONObject();
                if (!json.has("MDT")) json.put("MDT", new JSONObject());
                if (optionValue1!=null) json.getJSONObject("MDT").put(optionName, optionValue1);
                // If both values are given, the Boolean is put last and wins.
                if (optionValue2!=null) json.getJSONObject("MDT").put(optionName, optionValue2);
                // The complete JSON text replaces the file contents; write errors are only logged.
                PrintWriter pw=new PrintWriter(new FileWriter(f));
                pw.write(json.toString());
                pw.flush(); pw.close();
            } catch (Exception e) { Log.e(TAG,"login: updateJsonCfg err2 "+e); }
    }
    return json;
    }
    
    /**
     * Opens the static database, rebuilds all tables when the schema version changed or a table
     * check fails, and writes per-login statistics into the logs table. forcePurge first stops the
     * service and deletes the database file.
     */
    void connect2dbAndUpdate(boolean forcePurge) {
        String ppp=getDatabasePath("passio.db").getParent();
        File dbfile = new File(ppp);
    	if (!dbfile.exists()) dbfile.mkdir();
        long dbsize=-1;
        // Changing this number makes every installed copy drop and recreate all tables on its next
        // start, since dropit compares it with the stored dbversion.
        final int curDBver=124; //DB version
        if (db!=null) if (db.isOpen()) db.close();
        if (forcePurge) {
        	sendBroadcast(new Intent("PassioServiceStop")); //force close other if opened
    		Log.d(TAG,"login: forcePurge, sendBroadcast(new Intent(\"PassioServiceStop\"))....");
            // The stop broadcast is followed by a one-second pause so the service can close its
            // handle before the file is deleted.
            try { TimeUnit.SECONDS.sleep(1); } catch (Exception e2) { e2.printStackTrace(); }
            String ppp2=getDatabasePath("passio.db").getAbsolutePath();
            boolean deleted=new File(ppp2).delete();
        			Log.d(TAG,"fatal DB err, purged "+deleted);
        			runOnUiThread(new Runnable() { 
        				public void run() {
        					String s;
        					s=tv.getText().toString()+" *Database repaired!*";
        					tv.setText(s); 
        				}
        			});
        			Editor ed=prefs.edit();    				
        			// Storing -1 guarantees that the version check below sets dropit and rebuilds
        			// the tables.
        			ed.putInt("dbversion", -1);
        			ed.commit();
        } else {
        	File dbfile1 = new File(getDatabasePath("passio.db").getAbsolutePath());
        	// dbsize is measured only without a purge and stays -1 after one; it goes into the
        	// size log below.
        	if (dbfile1.exists()) dbsize=dbfile1.length(); else dbsize=0;
        }
        String ppp1=getDatabasePath("passio.db").getAbsolutePath();
	    	// The flags are separate bits, so adding them gives the same value as OR.
	    	db = SQLiteDatabase.openDatabase(ppp1, null, SQLiteDatabase.CREATE_IF_NECESSARY + SQLiteDatabase.OPEN_READWRITE + SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	    	// A handle that did not open leads to one purge attempt; the forcePurge argument stops
	    	// further recursion.
	    	if (!db.isOpen() && !forcePurge) connect2dbAndUpdate(true); else {
	    	String versionName="error";
	    	try {
	    		versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    	} catch (NameNotFoundException e2) { }
	    	dropit=prefs.getInt("dbversion", 0)!=curDBver;
	    	
	    	boolean testPassed=true;
	    	String tables[] =  {"drivers" , "routes" , "vehicles" , "passengerTypes" , "logs" , "passlog" , "stops" , "routeStops" , "routeBlocks" , "specialAnn" , "cards" , "incidents" , "calendars" , "routeLedSign" , "routePoints" , "unitTestLocation" , "messages" , "timePoint" , "timePointDecoded" , "locations" };
	    	// Row counts are collected only when no rebuild is pending; after a rebuild the array
	    	// stays all zeros.
	    	int tablesSize[]={0};
	    	if (dropit) tablesSize=new int[tables.length];
	    	else {
	    		tablesSize=new int[tables.length];
		    	try {
	    			for (int i=0;i<tables.length;i++) {
	    				// Counting rows also checks that each of the 20 tables exists; a missing
	    				// or damaged table throws and marks the test failed.
	    				Cursor c1=db.rawQuery("select count(*) as c from "+tables[i],null);
	    				if ((c1!=null) && (c1.getCount()>0) && (c1.moveToFirst())) tablesSize[i]=c1.getInt(c1.getColumnIndex("c"));
	    				c1.close();
	    			}
		    	} catch (Exception e) { //fault on table test
	    			testPassed=false; 
	    				runOnUiThread(new Runnable() {
	    					public void run() {
	    						String s=tv.getText().toString()+" *Database fails*";
	    						tv.setText(s); 
	    					}
	    				});
	    				Log.d(TAG,"DBtestPass exception, e="+e.toString());
	    		}
	    	}
	    	// A failed check leads to one purge and a rebuild; during a purge the code carries on
	    	// with dropit set.
	    	if (!testPassed && !forcePurge) connect2dbAndUpdate(true); else {
	    	dropit=(!testPassed) || dropit;
	    	if (dropit) {
	    		Log.d(TAG,"drop! curDBver="+curDBver+", prefs.getInt(\"dbversion\",0)="+prefs.getInt("dbversion", 0));
	    		int okAmount=0,noAmount=0; 
	    		// Dropping and creating all tables happens in one transaction, so other code never
	    		// sees some tables dropped and others not yet created.
	    		db.beginTransaction();
	    		for (int i=0;i<tables.length;i++) //drop all old tables
	    			try { db.execSQL("drop table IF EXISTS "+tables[i]); } catch(SQLiteException e) { }
	    		boolean debug=false;
	    		try {
                    // Each table has its own try block: a failure is counted in noAmount and the
                    // remaining tables are still created. The 20 blocks match the 20 names in
                    // tables.
                    db.execSQL(
                            "create table drivers ("
                            + "id integer," + //0
                            "name text," + //1
                            "pin text," + //2
                            "email text," + //3
		    				"hide integer,"+ //4
		    				"luminatorCode integer"+ //5
                            ");");
			    	db.execSQL("create INDEX drivers_index ON drivers (name);");
                    okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db drivers creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
                try {
                        db.execSQL(
                                "create table routes ("
                                + "id integer," + //0
                                "looping integer," + //1
                                "onTimeInterval integer," + //2
                                "name text," + //3
                                "ann text," + //4
                                "ann2 text," + //5
                                "ann3 text," + //6
                                "color text," + //7
                                "enableAnn integer," + //8
                                "annInt integer," + //9
                                "annExt integer," + //10
                                "archive integer,"+ //11
                                "maxAllowedJumps integer,"+ //12
                                "annDelay integer,"+ //13
                                "shortName text,"+ //14
                                "ledDestination text"+ //15
                                ");");
			    	db.execSQL("create INDEX routes_index ON routes (name);");
                    okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db routes creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
                try {
                        db.execSQL(
                                "create table stops ("
                                + "id integer," + //0
                                "name text," + //1
                                "stopNameAnn text," + //2
                                "stopNameAnn2 text," + //3
                                "stopNameAnn3 text," + //4
                                "annStop integer," + //5
                                "reportingName text,"+ //6
                                "radius integer,"+ //7
                                "audio integer,"+ //8
                                "latitude real,"+ //9
                                "longitude real,"+ //10
		    					"ledAnnouncement text,"+ //11
		    					"yard integer,"+ //12
		    					"ledOnly integer"+ //13
                                ");");
			    	db.execSQL("create INDEX stops_index ON stops (id);");
                    okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db stops creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
                try {
                        db.execSQL(
                                "create table routeStops ("
                                + "id integer," + //0
                                "routeId integer," + //1
                                "stopId integer," + //2
                                "exitAnn integer," + //3
                                "stopNameAnn integer," + //4
                                "additionalAnn text," + //5
                                "additionalAnn2 text," + //6
                                "additionalAnn3 text," + //7
                                "doorOpenAnn text," + //8
                                "doorOpenAnn2 text," + //9
                                "doorOpenAnn3 text," + //10
                                "nextStopAnn integer," + //11
                                "doorOpenAnnInt integer,"+ //12
                                "doorOpenAnnExt integer,"+ //13
                                "routeAnn integer,"+ //14
                                "annStop integer,"+ //15
                                "ledOnly integer,"+ //16
		    					"yard integer,"+ //17
		    					"position integer, "+ //18
		    					"beforeAnnRadius integer"+ //19
                                ");");
			    	db.execSQL("create INDEX routeStops_index ON routeStops (routeId);");
			    	db.execSQL("create INDEX routeStops_index_stopId ON routeStops (stopId);");
                    okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db routeStops creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
                try {
                        db.execSQL(
                                "create table routeBlocks ("
                                + "id integer," + //0
                                "name text," + //1
                                "routeId integer," + //2
                                "nextRouteBlockId integer," + //3
                                "switchEachRound integer," + //4
                                "hidden integer,"+ //5
                                "number text,"+ //6
			        "destination text"+ //7
                                ");");
			    	db.execSQL("create INDEX routeBlocks_index ON routeBlocks (routeId);");
                    okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db routeBlocks creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
                try {
                        db.execSQL(
                                "create table routePoints ("
                                + "id integer," + //0
                                "routeId integer," + //1
                                "position integer," + //2
                                "latitude real," + //3
                                "longitude real" + //4
                                ");");
			    	db.execSQL("create INDEX routePoints_index ON routePoints (routeId);");
                    okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db routePoints creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
                try {
                        db.execSQL(
                                "create table vehicles ("
                                + "id integer," + //0
                                "totalCap integer," + //1
                                "name text" + //2
                                ");");
			    	db.execSQL("create INDEX vehicles_index ON vehicles (name);");
                    okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db vehicles creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
                try {
                        db.execSQL(
                                "create table passengerTypes ("
                                + "id integer," //0
                                +"position integer," //1
                                +"showOnDevice integer," //2
                                +"image integer," //3
                                +"report integer," //4
                                +"key text," //5
                                +"name text," //6
		    					+"icon text" //7
                                +");");
			    	db.execSQL("create INDEX passengerTypes_index ON passengerTypes (name);");
                    okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db passengerTypes creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
                try {
                        db.execSQL(
                                "create table logs ("
                                + "id integer primary key," //0
                                +"uid text," //1
                                +"type integer," //2
                                +"json text" //3
                                +");");
                        okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db logs creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
                try {
                        db.execSQL(
                                "create table specialAnn ("
                                + "id integer," //0
                                +"name text," //1
                                +"ann text," //2
                                +"type text" //3
                                +");");
			    	db.execSQL("create INDEX specialAnn_index ON specialAnn (id);");
                    okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db specialAnn creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
                try {
                        db.execSQL(
                                "create table cards ("
                                + "id text" //0
                                +");");
			    	db.execSQL("create INDEX cards_index ON cards (id);");
                    okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db cards creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
	    	    try {
		    			// passlog has no id column and is indexed by uid, a timestamp string like
		    			// the ones used for logs rows.
		    			db.execSQL("create table passlog (uid text,ready int,busId int,driverId int,stopId int,routeStopId int,routeBlockId int,eta text,date text,time text,ms int,device text,paxLoad int,count int,onOff int,passengerType text,latitude real,longitude real,speed real,cardId text,more text,doorState int,OOS int,tripId int, timePointId int );");
		    			db.execSQL("create INDEX passlog_index ON passlog (uid);");
                        okAmount++;
                } catch (SQLiteException e){
                        if (dropit || debug) Log.d(TAG, "exception db passlog creation, e="+e.toString());
                        e.printStackTrace();
                        noAmount++;
                }
	    	    try {
	    		db.execSQL("create table incidents (id integer,name text,outOfService integer,alert integer);");
				okAmount++;
		    		} catch (SQLiteException e){
		    			if (dropit || debug) Log.d(TAG, "exception db incidents creation, e="+e.toString());
		    			e.printStackTrace();
		    			noAmount++;
		    		}
	    	    try {
		    		db.execSQL("create table calendars (routeId integer,calendarId integer,position integer,calendarType integer,active integer,date text,dateFrom text,dateTo text,timeFrom text,timeTo text,time text,days text);");
		    		okAmount++;
				} catch (SQLiteException e){
					if (dropit || debug) Log.e(TAG, "exception db calendars creation, e="+e.toString());
					e.printStackTrace();
					noAmount++;
				}
		    	try {
		    		db.execSQL("create table routeLedSign (id integer,routeId integer,calendarId integer,stopAnn integer,scrolling integer,address text,time integer,name text,nowApproaching text);");
		    		okAmount++;
				} catch (SQLiteException e){
					if (dropit || debug) Log.d(TAG, "exception db routeLedSign creation, e="+e.toString());
					e.printStackTrace();
					noAmount++;
		    	}
                try {
                    db.execSQL("create table unitTestLocation (id integer primary key,latitude real,longitude real,speed real,created text,paxLoad int,routeBlockId int,outOfService int);");
                    okAmount++;
                } catch (SQLiteException e){
                    if (dropit || debug) Log.d(TAG, "exception db unitTestLocation creation, e="+e.toString());
                    e.printStackTrace();
                    noAmount++;
                }
			   	try { //publish messages - from and to Dispatcher
			   		db.execSQL("create table messages (id integer primary key,eventId int,created text,text1 text,incoming int,readSent int,messageType text);");
			   		okAmount++;
		    	} catch (SQLiteException e){
		       		if (dropit || debug) Log.d(TAG, "exception db messages creation, e="+e.toString());
					e.printStackTrace();
            		noAmount++;
            	}
			   	try { //time point values
			   		db.execSQL("create table timePoint (tripId integer,routeBlockId integer,routeStopId integer,value text,skip integer,timePointId integer);"); 
			   		db.execSQL("create INDEX timePoint_index1 ON timePoint (routeBlockId);");
			   		db.execSQL("create INDEX timePoint_index2 ON timePoint (tripId,routeStopId);");
			   		okAmount++;
		    	} catch (SQLiteException e){
		       		if (dropit || debug) Log.d(TAG, "exception db timePoint creation, e="+e.toString());
					e.printStackTrace();
            		noAmount++;
            	}
			   	try { //time points on route block is decoded/not decoded
			   		db.execSQL("create table timePointDecoded (routeBlockId integer,decoded integer);"); 
			   		okAmount++;
		    	} catch (SQLiteException e){
		       		if (dropit || debug) Log.d(TAG, "exception db timePointDecoded creation, e="+e.toString());
					e.printStackTrace();
            		noAmount++;
			  	}
			   	try {
			   		db.execSQL("create table locations (created integer,latitude real,longitude real);");
			   		db.execSQL("create INDEX locations_index ON locations (created);");
			   		Log.d(TAG,"db locations created");
			   		okAmount++;
		    	} catch (SQLiteException e){
					if (dropit || debug) Log.d(TAG, "exception db locations creation, e="+e.toString());
					e.printStackTrace();
					noAmount++;
			 	}
		    	
	    		// The transaction is marked successful even when some tables failed, so the tables
	    		// that were created are kept and the failures are only reported.
	    		db.setTransactionSuccessful();
		   		db.endTransaction();
		   		Log.d(TAG, "Login: "+okAmount+" tables created, "+noAmount+" failed.");
		   		// Failed creations are sent to the server log and shown on the status line;
		   		// success shows the app version and schema number.
		   		if (noAmount > 0) {
			   		new postlog(this).post("login DB create error!");
		   			String s=tv.getText().toString()+" DB init error! Reinstall me";
			   		tv.setText(s);
		   		} else {
		   			String s=tv.getText().toString()+"\nver. "+versionName+", db "+curDBver+" created";
			   		tv.setText(s);
		   		}	    		
	    		if (dropit || (debug)) new postlog(this).post("UPD:"+okAmount+" tables upgraded to v."+curDBver+(noAmount>0?", failed "+noAmount:""));
	    		Editor ed=prefs.edit();    				
	    		// The new version is stored after a rebuild, which clears dropit on the next
	    		// start.
	    		ed.putInt("dbversion", curDBver);
	    		ed.commit();
	    	}
	    	// Minutes between the previous login and the last recorded uptime; for example 7200000
	    	// ms gives 120.
	    	long uptime=(prefs.getLong("lastUptime", 0)-prefs.getLong("loginTime", 0))/60000;
    		int was3g=prefs.getInt("was3g",0);
    		int wasWifi=prefs.getInt("wasWifi",0);
    		int airplaneModeC=prefs.getInt("airplaneModeC",0);
            long oldDbsizeTime=prefs.getLong("dbsizeTime",0);
            String lastBatteryState=prefs.getString("lastBatteryState", "");
            Editor ed=prefs.edit();
        	// The connection counters are read above and reset here, so each login logs the counts
        	// since the previous one.
        	ed.putLong("loginTime", System.currentTimeMillis());
    		ed.putString("version", versionName);
			ed.putInt("was3g", 0);
			ed.putInt("wasWifi", 0);
	    	ed.putInt("airplaneModeC", 0);
            ed.putString("lastBatteryState", "");
    		SimpleDateFormat _sdfWatchUID = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    		// Millisecond timestamps serve as row uids; a counter n is appended, making rows in
    		// the same batch distinct, e.g. the timestamp followed by 0, 1, 2.
    		String uid=_sdfWatchUID.format(new Date());
    		try {
                int n = 0;
                // Sizes are logged at most once per 86400000 ms (one day), and only with
                // logDbSizes on.
                if ((System.currentTimeMillis()-oldDbsizeTime > 86400000) && prefs_default.getBoolean("logDbSizes",false)) { //store size info at most once a day
                    JSONObject json=new JSONObject(); json.put("created",uid); json.put("dbSize",dbsize);
                    // Each double quote becomes two single quotes, which SQLite reads as one quote
                    // inside the literal, so the stored JSON uses single quotes.
                    String s="insert into logs (uid,type,json) values (\""+uid+n+"\",16,'"+json.toString().replaceAll("\"", "''")+"')";
                    db.execSQL(s);
                    // Above 1048576 bytes (1 MiB) the per-table row counts are logged as well, and
                    // only then is the daily timestamp refreshed.
                    if (dbsize>1048576) { //log tables size if bigger than 1MB
                        ed.putLong("dbsizeTime", System.currentTimeMillis());
                        for (int i=0;i<tablesSize.length;i++) {
                            n++;
                            JSONObject json1=new JSONObject(); json1.put("created",uid); json1.put("dbSize",tablesSize[i]); json1.put("crash",tables[i]);
                            s="insert into logs (uid,type,json) values (\""+uid+n+"\",16,'"+json1.toString().replaceAll("\"", "''")+"')";
                            db.execSQL(s);
                        }
                    }
                }
                if (uptime>0) {
                    n++;
                    JSONObject json=new JSONObject(); json.put("created",uid); json.put("uptime",uptime);
                    String s="insert into logs (uid,type,json) values (\""+uid+n+"\",16,'"+json.toString().replaceAll("\"", "''")+"')";
                    db.execSQL(s);
                }
                if ((was3g>0) || (wasWifi>0)) {
    	            JSONObject json=new JSONObject();
    	            	json.put("created",uid);
    	            	json.put("tries",was3g);
    	            	json.put("loss",wasWifi);
    	            	json.put("connectionType",3);
	            	// The connection rows use the bare timestamp as uid, without the n suffix.
	            	db.execSQL("insert into logs (uid,type,json) values (\""+uid+"\",16,'"+json.toString().replaceAll("\"", "`")+"')");
                }
                if (airplaneModeC>0) {
                    JSONObject json=new JSONObject();
                    	json.put("created",uid);
                    	json.put("tries",airplaneModeC);
                    	json.put("connectionType",4);
	            	db.execSQL("insert into logs (uid,type,json) values (\""+uid+"\",16,'"+json.toString().replaceAll("\"", "`")+"')");
                }
                if (!lastBatteryState.equals("") && prefs_default.getBoolean("logVoltage",false)) {
                    JSONObject json=new JSONObject();
                        json.put("created",uid);
                        json.put("crash",lastBatteryState);
                    String s="insert into logs (uid,type,json) values (\""+uid+n+"\",16,'"+json.toString().replaceAll("\"", "''")+"')";
                    db.execSQL(s);
                }
            } catch (JSONException e) { Log.e(TAG,"login err: "+e.toString()); }
    		// The counter resets are committed even when building the JSON failed, so those counts
    		// are then lost.
    		ed.commit();
    		
    		// Up to 25 traffic slots are checked; only slots with sent bytes, received bytes and a
    		// count all above zero are reported and reset. Example: slot 1 with 350, 1200 and 4
    		// adds "1;350;1200;4;".
    		if (prefs_default.getBoolean("logTxRx", false)) {
	    		ed=prefs.edit();
    			long tx,rx;
    			int tn;
    			String s="Traffic report: ";
	    		for (int i=1; i<=25; i++) {
	    			tx=prefs.getLong("trafficTx"+i,0); 
	    			rx=prefs.getLong("trafficRx"+i,0);
	    			tn=prefs.getInt("trafficN"+i,0);
	    			if ((tx>0) && (rx>0) && (tn>0)) { 
	    				s+=""+i+";"+tx+";"+rx+";"+tn+";";
	    	    		ed.putLong("trafficTx"+i,0);
	    	    		ed.putLong("trafficRx"+i,0);
	    	    		ed.putInt("trafficN"+i,0);
	    			}
	    		}
	    		ed.commit();
	    		Log.d(TAG,"login: saving traffic report: "+s);
	    		new postlog(this).post(s);
	    	}
        }
	}
    }
    
    /**
     * Shows a short toast on the UI thread, so it is safe to call from callbacks and worker
     * threads.
     */
    void mytoast(final String s) {
		runOnUiThread(new Runnable() {
        	public void run() {
		    	Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
	      	 	toast.show();
			}
        });
    }
    
    /**
     * With bypassIsOnline set, the device always counts as online; otherwise the active network
     * must be connected.
     */
    public boolean isOnline() {
    	if (prefs_default.getBoolean("bypassIsOnline", false)) return true; //bypass the check on debug
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnected()) {
    		return true;
    	}
    	return false;
    }

    /**
     * Tutorial overlay: steps of -1 and above create the view once and show that step. -2 (hidden)
     * clears the saved tutorial state, and -3 (skipped) removes the view but keeps the state.
     */
    void toggleShowCase(final int step) {
    	  if ((step>=-1)) {
    	       if (showCaseView == null) {
    	              showCaseView=new ShowcaseView(getApplicationContext());
    	              showCaseView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    	              showCaseView.setOnShowHideListener(new OnShowcaseListener() {
    	            	  public void onShowcaseViewShow(ShowcaseView v) { } 
    	            	  public void onShowcaseViewHide(ShowcaseView v) { toggleShowCase(-2); }
    	            	  public void onShowcaseViewNext(ShowcaseView v, int step) {
    	            		  Editor ed=prefs.edit();
    	            		  ed.putBoolean("showCaseState",true);
    	            		  // The key suffix is the fourth dot-separated part of the class name
    	            		  // after "$" is turned into "."; for this anonymous listener that
    	            		  // part is the activity's class name, the same suffix onResume reads.
    	            		  ed.putInt("showCaseState"+this.getClass().getName().replace("$", ".").split("\\.")[3],step+1);
    	            		  ed.commit();
    	            		  	switch (step) {
	    	            		case -1:
	    	            			DisplayMetrics metrics = new DisplayMetrics();
	    	            			getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	            			int dispWidth=metrics.widthPixels;
	    	            			int dispHeight=metrics.heightPixels;
	    	            			// Step -1 puts the welcome text over a point 100 px below the
	    	            			// screen, so it is not tied to any view.
	    	            			showCaseView.setShowcasePosition(dispWidth / 2, dispHeight+100, step+1, ""+"Welcome to Mobile Data Terminal!"+"\n\n"+"Let's start Driver Training. Please press NEXT at the bottom of the screen.");
	    	            			break;
	    	            		case 0:
	    	            			showCaseView.setShowcaseView(findViewById(R.id.button), step+1, "Press Login to authorize the device. Username and Password must be filled.");
	    		            		break;
    	            		    default:
    	            		    	showCaseView.setShowcaseView(findViewById(R.id.editText), 0, "Login failed? Check connection (Wi-Fi, 3G), username and password");
    	            		    	break;
	    	            	  }
    	            	  }
						public void onShowcaseViewSkip(ShowcaseView v) { toggleShowCase(-3); }
    	              }); 	   
    	   			(((RelativeLayout) findViewById(R.id.mainRL))).addView(showCaseView);
    	       }
    	       showCaseView.show(step);
    	  } else {
		       if (step==-2) {
		    		Editor ed=prefs.edit();
		    		ed.putBoolean("showCaseState", false);
		    		ed.putInt("showCaseState"+this.getClass().getName().replace("$", ".").split("\\.")[3],-1);
		    		ed.commit();
		       }
    		   // The view is removed from the root layout and dropped, so the next show builds a
    		   // new one.
    		   if (showCaseView!=null) { try { (((RelativeLayout) findViewById(R.id.mainRL))).removeView(showCaseView); } catch (Exception e) { e.printStackTrace(); } showCaseView=null; }
    	  }
    }

    @Override
    public void onResume() {
		// A spinner left visible from the network wait is hidden when the device is online again
		// on return.
		if (progressBar2.getVisibility()!=View.GONE) if (isOnline()) { progressBar2.setVisibility(View.GONE); tv.setText(prefs.getString("server","server.example")); }
    	paused=false;
		// The hardware keyboard state is read on every resume and used once by onFocusChange.
		hardwareKeyboardPlugged=(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) ? true : false;
		super.onResume();
    	// Resumes the tutorial at the saved step. Example: after Next on step 0, the saved value
    	// is 1, and toggleShowCase(0) shows that step again; with no saved step it starts at -1.
    	if (prefs.getBoolean("showCaseState",false)) if (prefs.getInt("showCaseState"+this.getClass().getName().replace("$", ".").split("\\.")[3],-1)>=0) toggleShowCase(prefs.getInt("showCaseState"+this.getClass().getName().replace("$", ".").split("\\.")[3],-1)-1); else toggleShowCase(-1);
	}
    
    @Override protected void onPause() {
    	super.onPause();
		paused=true;    	
	}
    
    /**
     * The only menu item opens the preferences screen.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, 0, 0, "Go to Preferences");
    	return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any menu item opens preferences, since only one item exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        default:
	        	gotoPrefs(null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null view opens preferences at once; a tapped view scales from 0.8 to 1 over 400 ms first.
     */
    void gotoPrefs(View v) {
    	if (v==null) {
    		Intent intentP=new Intent(getApplicationContext(),pref.class);
    		startActivityForResult(intentP,1);
    		overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
    	} else {
    		animateMe(v,null,400,0.8f,1); //after animation will go to prefs automatically
    	}
    }

    /**
     * Request code 1 is the preferences screen. Results 100 and 101 are passed on to this
     * activity's caller and this activity finishes; any other result shows the login form again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
          case 1:
        	  switch (resultCode) {
        	  case 100: case 101: setResult(resultCode,null); finish(); break;
        	  default: toggleSplash(false); break;
        	  }
        	  break;
          default: break;
        }
    }
    
    /**
     * Back shows "Disabled" while disableHome is on; otherwise it stops speech, the send and check
     * services and this activity. Returning false keeps the default handling of every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent ev){
    	boolean ret=false;
    	switch (keyCode) {
		    case KeyEvent.KEYCODE_BACK:
		    	if (prefs_default.getBoolean("disableHome",true)) mytoast("Disabled"); else {
		    		getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("stop", true)); //stopTTS
		    		Log.i(TAG,"login: onKeyDown will send PassioServiceStop");
		    		sendBroadcast(new Intent("PassioServiceStop"));
		    		sendBroadcast(new Intent("PassioCheckServiceFinish"));
		    		finish();
		    	}
		    	break;
		    default: break;
    	}
    	return ret;
    }
    
    /**
     * PendingIntent request code 10001 with FLAG_CANCEL_CURRENT replaces any earlier alarm intent,
     * so repeated calls never stack alarms.
     */
    void setOSalarms(boolean sett) { //sett=true - set
    	Log.d(TAG,"login: setOSalarms("+sett+")");
    	AlarmManager am=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	Intent intentForPi = new Intent(this,checkService.class).putExtra("fromUrgentRestart", true).putExtra("fromAlarm", true);
    	PendingIntent pi = PendingIntent.getService(this, 10001, intentForPi, PendingIntent.FLAG_CANCEL_CURRENT);
    	// Inexact repeating on elapsed time: first trigger 5000 ms after boot, which has normally
    	// passed already so it fires soon, then about every 1800000 ms (30 minutes). Cancelling
    	// also cancels the PendingIntent.
    	if (sett) am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 5000, 1800000, pi); else { am.cancel(pi); pi.cancel(); };
    }
    
    /**
     * Records the power and menu keys for onWindowFocusChanged and consumes the power key so the
     * activity does not handle it further.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
    	powerPressed=event.getKeyCode()==KeyEvent.KEYCODE_POWER;
    	recentPressed=event.getKeyCode()==KeyEvent.KEYCODE_MENU;
    	return (event.getKeyCode()==KeyEvent.KEYCODE_POWER) ? true : super.dispatchKeyEvent(event);
   	}
    
    /**
     * Only on SDK 10 with disableHome: the window is shown over the lock screen and the keyguard
     * is disabled.
     */
    @Override
    public void onAttachedToWindow() {
        if (prefs_default.getBoolean("disableHome",true) && Build.VERSION.SDK_INT == 10) { //enable window over locker
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            KeyguardManager mKM = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock mKL = mKM.newKeyguardLock("keyguard");
            mKL.disableKeyguard();
        }
        super.onAttachedToWindow();
    }
    
    /**
     * While disableHome is on, losing focus for any reason other than the power key closes system
     * dialogs and brings this screen back: with the recents closer on older platforms, or by
     * moving the task to front on SDK 21+ after the menu key. On focus the system bars are dimmed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if (prefs_default.getBoolean("disableHome",true) && !hasFocus && !powerPressed && ((Build.VERSION.SDK_INT < 21) || recentPressed) ) {
    	    sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS")); //close system dialogs and panels
    	    if (Build.VERSION.SDK_INT < 21) { windowCloseHandler.postDelayed(windowCloserRunnable,10); windowCloseHandler.postDelayed(windowCloserRunnable,300); } else { 
    	    	ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    	    	activityManager.moveTaskToFront(getTaskId(), 0);
    	    }
    	} else if (hasFocus) { 
    		if (Build.VERSION.SDK_INT > 13) { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE); }
    	}
    	powerPressed=false; recentPressed=false;
    }
    
   /**
    * Sends the system UI's recents toggle intent straight to the recents activity, which closes it
    * while it is open.
    */
   private void toggleRecents() {
        Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
        closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
        closeRecents.setComponent(recents);
        startActivity(closeRecents);
    }
   
   /**
    * On SDK below 11 preferences open directly; otherwise the view scales in X and Y together and
    * preferences open when the animation ends. The intentP argument is not read.
    */
   void animateMe(View view, Intent intentP, final int len, final float startScale, final float endScale) {
	       if (Build.VERSION.SDK_INT<11) {
	       	Intent intentP1=new Intent(getApplicationContext(),pref.class);
	    		startActivityForResult(intentP1,1);
	    		overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
	       } else {
	    	   AnimatorSet animSetB = new AnimatorSet();
	    	   animSetB.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					Intent intentP1=new Intent(getApplicationContext(),pref.class);
		    		startActivityForResult(intentP1,1);
		    		overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
				}
				@Override
				public void onAnimationCancel(Animator animation) { }
				@Override
				public void onAnimationRepeat(Animator animation) { }
	    	   });
	    	   ObjectAnimator anim1B = ObjectAnimator.ofFloat(view, "scaleY", startScale, endScale); anim1B.setDuration(len); 
	    	   ObjectAnimator anim2B = ObjectAnimator.ofFloat(view, "scaleX", startScale, endScale); anim2B.setDuration(len); 
	    	   animSetB.play(anim1B).with(anim2B);
	    	   animSetB.start();
	       }
   }

	/**
	 * When a field gains focus while a hardware keyboard is attached, the input method picker is
	 * shown once and the flag is cleared. powerPressed is set so the picker's focus loss does not
	 * trigger the home lock.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		//if hasFocus - going to focus, else leaving
		if (hasFocus && hardwareKeyboardPlugged) {
			hardwareKeyboardPlugged=false; powerPressed=true; //avoid home
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    if (imm != null) imm.showInputMethodPicker(); //let the user pick another input method
		    Toast.makeText(this, "USB device detected. Turn OFF hardware keyboard to enable soft keyboard!", Toast.LENGTH_LONG).show();
		}
	}
	
}
