/*
 * Runs a full-screen kiosk screen that lists passenger types from a local SQLite table as a grid
 * of image tiles, filtered by seven alphabetical tabs, and counts taps per type in shared
 * preferences. Each tap or scanned barcode goes out as a broadcast, and incoming broadcasts flash
 * the background, reset the counters, or feed battery state into a delayed shutdown countdown
 * driven by handler messages 8 and 9. When the disableHome preference is on (its default), the
 * activity resists being left: it swallows Back and Home, covers the status bar with a
 * touch-eating overlay, and collapses panels or pulls its task to the front after focus loss. The
 * static database handle is opened in onStart and closed in onStop, and onTabChanged rebuilds the
 * whole grid on every tab switch.
 */
package com.telrenex.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.applidium.shutterbug.FetchableImageView;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Acts as its own long-click listener, used on the header text as the way out, and as its
 * tab-change listener, which rebuilds the tile grid.
 */
public class kiosk extends Activity implements View.OnLongClickListener, TabHost.OnTabChangeListener {
	
	/**
	 * Log tag for every Log call here, also used as the wake lock tag.
	 */
	String TAG = "djd";
	 
	/**
	 * Static, so one handle is shared by every instance of this activity; connect2db reopens it
	 * and onStop closes it.
	 */
	public static SQLiteDatabase db;
	TabHost tabHost = null;

	Typeface font;
	TextView current;
	LinearLayout kioskLL;
	/**
	 * Digits typed by a scanner accumulate here until dispatchKeyEvent sees a newline and flushes
	 * them.
	 */
	String barcode="";
	
	PowerManager pm;
	/**
	 * Partial wake lock acquired in onStart and released in onStop, keeping the CPU awake while
	 * the kiosk is visible.
	 */
	PowerManager.WakeLock wl;

	LinearLayout scrollView;
	/**
	 * Screen size in pixels, read in onCreate before initTabs and onTabChanged size the tabs and
	 * tiles from it.
	 */
	int dispWidth, dispHeight;
	/**
	 * prefs is the "Passio" file holding counters, deviceId, server settings and the
	 * zeroKioskCounters flag; prefs_default holds settings such as disableHome, dcTimeout and the
	 * logging switches.
	 */
	SharedPreferences prefs,prefs_default;

	BroadcastReceiver brFromKiosk = null, brResetCounters;
	
	/**
	 * Path prefix of cached tile images, set at the top of onTabChanged before drawName appends an
	 * id to it.
	 */
	String filenameImg ="";
	/**
	 * Countdown dialog shown by message 8, kept so the battery receiver can cancel it when power
	 * returns.
	 */
	AlertDialog DCpowerAlertDialog = null;
	
	/**
	 * Starts true and is flipped by onResume and onPause; the status-bar collapsing runnable stops
	 * rescheduling itself while it is true.
	 */
	boolean isPaused = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any uncaught exception on any thread becomes a stack trace handed to checkService as the
		// "postlog" extra, after which the process is ended.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String stacktrace = "kiosk: "+result.toString();
				Log.d(TAG,"exception: "+stacktrace);
				Intent intent = new Intent(getApplicationContext(), checkService.class);
				intent.putExtra("postlog", stacktrace);
				startService(intent);        		
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		font=Typeface.createFromAsset(getAssets(), "FontAwesome.otf" );
		
		prefs = getApplicationContext().getSharedPreferences("Passio",0);
		 prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Window flags and the no-title feature are set before setContentView, which
		// requestWindowFeature requires.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.drivers);

		font=Typeface.createFromAsset(getAssets(), "FontAwesome.otf" );
		((Button)findViewById(R.id.buttonPrefs)).setTypeface(font);
		((ToggleButton)findViewById(R.id.toggleButtonEye)).setTypeface(font);

		((Button) findViewById(R.id.imageViewOOS)).setTypeface(font);
		((Button) findViewById(R.id.buttonTrash)).setTypeface(font);
		((Button) findViewById(R.id.buttonTraining)).setTypeface(font);
		((Button) findViewById(R.id.textViewSkip)).setTypeface(font);
		
		pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		
		// The handler listens to the system battery broadcast and to a custom action too; because
		// ACTION_BATTERY_CHANGED is sticky, registering delivers the current state at once, so
		// starting unplugged already arms the shutdown countdown.
		registerReceiver(BatteryInfo, new IntentFilter("android.intent.action.BATTERY_CHANGEDpassio"));
		registerReceiver(BatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));		
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dispWidth = metrics.widthPixels;
		dispHeight = metrics.heightPixels;

		// Opened here as well as in onStart because setupTabs at the end of onCreate already
		// queries db, before onStart runs.
		connect2db(false);
		
		findViewById(R.id.buttonPrefs).setVisibility(View.GONE);
		findViewById(R.id.toggleButtonEye).setVisibility(View.GONE);

		// Flashes the kiosk background for 700 ms as feedback: extra "ok" 0 (also the default when
		// absent) gives blue, -1 red, anything else green. The worker thread only sleeps; both
		// colour changes are posted to the UI thread.
		brFromKiosk = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				final int ok = intent.getIntExtra("ok", 0);
				Thread t = new Thread(new Runnable() {
				    public void run()
				    {
				        runOnUiThread(new Runnable() {
				            public void run() {
				            	kioskLL.setBackgroundColor(ok == 0 ? Color.BLUE : ok == -1 ? Color.RED : Color.GREEN);
				            }
				        });
				        try {
							Thread.sleep(700);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				        runOnUiThread(new Runnable() {
				            public void run() {
				            	kioskLL.setBackgroundColor(Color.WHITE);
				            }
				        });
				     }
				});
				t.start();
				
			}
		};
		IntentFilter intentFilterfK = new IntentFilter("PassioServiceFromKioskFlash");
		registerReceiver(brFromKiosk,intentFilterfK );  
		
		// Lets another component zero the counters of the tiles currently on screen.
		brResetCounters = new BroadcastReceiver() {
			
			@Override public void onReceive(Context context, Intent intent) {
				resetTypeCount();
			}
		};
		IntentFilter intentFilterfKr = new IntentFilter("PassioServiceFromKioskReset");
		registerReceiver(brResetCounters,intentFilterfKr );  
		
		current = ((TextView) findViewById(R.id.currentDrivertextView));
		current.setText("SELECT YOUR SCHOOL BELOW");
		
		// Long press on the header is the way out when Back and Home are disabled; see
		// onLongClick.
		current.setOnLongClickListener(this);	

		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		scrollView = (LinearLayout) findViewById(R.id.horizontalScrollViewLL);
		
		kioskLL = (LinearLayout)findViewById(R.id.kioskLL);
		
		// Both run after scrollView and kioskLL are found, because the first tab change builds the
		// grid into them.
		initTabs();
		setupTabs();
	}
	
	/**
	 * TabHost only notifies on a real change and starts on tab 0, so the listener is detached
	 * while moving to tab 1 and reattached before moving back to 0; this fires onTabChanged
	 * exactly once, for "Show all", building the first grid.
	 */
	void setupTabs() {
		tabHost.setOnTabChangedListener(null);
		tabHost.setCurrentTab(1);
		tabHost.setOnTabChangedListener(kiosk.this);
		tabHost.setCurrentTab(0);
	}

	@Override
	protected void onResume() {
		isPaused = false;
		// With an on-screen navigation bar, every time the system bars reappear (visibility 0) the
		// collapse loop is rearmed; calling with 0 here arms it once on resume, after isPaused was
		// cleared so the post is allowed.
		if ( Build.VERSION.SDK_INT>=11 && new DeviceSpec().GetNavigationBarHeight(this.getApplicationContext()) > 0) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener () {

				@Override public void onSystemUiVisibilityChange (int visibility) {
					
					onSystemUiVisibilityChangeProc(visibility);
				}

			});
			onSystemUiVisibilityChangeProc(0);
		}
		
		// From API 21 with disableHome, a touch-eating overlay covers the status bar and the top
		// bar is pushed down by half the height it returns; a result of 0 means nothing was added.
		if ( Build.VERSION.SDK_INT >= 21 ) {
			if (prefs_default.getBoolean("disableHome", true)) {
				int r = disablePullNotificationTouch(getApplicationContext());
				if ( r > 0 ) {
					findViewById(R.id.topBarRL).setPadding(0, r / 2, 0, 0);
				}
			}			
		}		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isPaused = true;
		// The overlay belongs to the window manager, not the activity, so it is removed on pause;
		// otherwise it would stay over other apps and a second one would be added on resume.
		if ( disablePullNotificationTouchView != null) {
			((WindowManager) this.getApplicationContext().getSystemService(WINDOW_SERVICE)).removeView(disablePullNotificationTouchView);				
			disablePullNotificationTouchView = null;
		}
		super.onPause();
	}

	/**
	 * Builds seven tabs: "Show all" plus six letter ranges. All tabs share the content view tag0,
	 * so only the tab index matters; onTabChanged maps it to a name filter.
	 */
	void initTabs() {
		try{
			tabHost.setup();
		}catch(Exception e)
		{
			Log.e(TAG,e.toString());
			e.printStackTrace();
		}

		// Each indicator gets a seventh of the width minus 4 px, e.g. (1200 - 4) / 7 = 170 px on a
		// 1200 px screen.
		LinearLayout.LayoutParams pt = new LinearLayout.LayoutParams( ( dispWidth - 4 ) / 7, 0 );
		
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag0"); 
		View tabb = LayoutInflater.from(this).inflate(R.layout.tabs_green, null);
		((TextView)tabb.findViewById(R.id.tabtextView)).setText("Show all");
		tabb.setLayoutParams( pt );
		tabSpec.setIndicator(tabb);
		tabSpec.setContent(R.id.tag0);
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag1"); 
		View tabb1 = LayoutInflater.from(this).inflate(R.layout.tabs, null);
		((TextView)tabb1.findViewById(R.id.tabtextView)).setText("ABCD");
		tabb1.setLayoutParams( pt );
		tabSpec.setIndicator(tabb1);
		tabSpec.setContent(R.id.tag0);
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag2"); 
		View tabb2 = LayoutInflater.from(this).inflate(R.layout.tabs, null);
		((TextView)tabb2.findViewById(R.id.tabtextView)).setText("EFGH");
		tabb2.setLayoutParams( pt );
		tabSpec.setIndicator(tabb2);
		tabSpec.setContent(R.id.tag0);
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("tag3"); 
		View tabb3 = LayoutInflater.from(this).inflate(R.layout.tabs, null);
		((TextView)tabb3.findViewById(R.id.tabtextView)).setText("IJKL");
		tabb3.setLayoutParams( pt );
		tabSpec.setIndicator(tabb3);
		tabSpec.setContent(R.id.tag0);
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("tag4"); 
		View tabb4 = LayoutInflater.from(this).inflate(R.layout.tabs, null);
		((TextView)tabb4.findViewById(R.id.tabtextView)).setText("MNOP");
		tabb4.setLayoutParams( pt );
		tabSpec.setIndicator(tabb4);
		tabSpec.setContent(R.id.tag0);
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("tag5"); 
		View tabb5 = LayoutInflater.from(this).inflate(R.layout.tabs, null);
		((TextView)tabb5.findViewById(R.id.tabtextView)).setText("QRSTU");
		tabb5.setLayoutParams( pt );
		tabSpec.setIndicator(tabb5);
		tabSpec.setContent(R.id.tag0);
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("tag6"); 
		View tabb6 = LayoutInflater.from(this).inflate(R.layout.tabs, null);
		((TextView)tabb6.findViewById(R.id.tabtextView)).setText("VWXYZ");
		tabb6.setLayoutParams( pt );
		tabSpec.setIndicator(tabb6);
		tabSpec.setContent(R.id.tag0);
		tabHost.addTab(tabSpec);
		
	}
	
	/**
	 * Rebuilds the grid for the selected tab from passengerTypes rows with showOnDevice=1, ordered
	 * by position. Columns of six tiles (two rows of three) go into scrollView; each tile gets the
	 * type's key as tag, a server image or a drawn placeholder, and a counter badge read from
	 * prefs.
	 */
	@Override    
	public void onTabChanged(String tabId) {

		// When the zeroKioskCounters flag is set, this rebuild shows and stores 0 for every tile
		// it builds; the flag is cleared first, so the next rebuild shows stored values again.
		boolean rememberCounters = prefs.getBoolean("zeroKioskCounters", false);
		
		boolean sd = false;

    	// Cached images live under passiocache on external storage when it is writable, otherwise
    	// in the app's private files.
    	File Root = Environment.getExternalStorageDirectory();
  		if (Root.isDirectory() && Environment.getExternalStorageDirectory().canWrite()) {
  			sd = true;
    	}

  		String nameImg = "img";

    	File filename; 
    	if (sd) {
    		filename = new File(Environment.getExternalStorageDirectory() + "/passiocache/" + nameImg);
    	} else {
    		filename = getApplicationContext().getFileStreamPath( "passiocache/" + nameImg);
    	}   
		filenameImg = filename.getAbsolutePath();
		
		if (rememberCounters) {
			Log.d(TAG,"kiosk: reset counters");
			rememberOrZeroCounter(null,0);			
		}

		scrollView.removeAllViews();
		
		String addon1 = "";
		
		
		// Tab 0 and any other index add no filter; tabs 1 to 6 match names by first letter, e.g.
		// tab 3 keeps names starting with i, j, k or l. SQLite LIKE ignores ASCII case, so
		// "Lincoln" lands under IJKL.
		switch( tabHost.getCurrentTab() ) {
		case 1: addon1 = "and (name like 'a%' or name like 'b%' or name like 'c%' or name like 'd%')"; break;
		case 2: addon1 = "and (name like 'e%' or name like 'f%' or name like 'g%' or name like 'h%')"; break;
		case 3: addon1 = "and (name like 'i%' or name like 'j%' or name like 'k%' or name like 'l%')"; break;
		case 4: addon1 = "and (name like 'm%' or name like 'n%' or name like 'o%' or name like 'p%')"; break;
		case 5: addon1 = "and (name like 'q%' or name like 'r%' or name like 's%' or name like 't%' or name like 'u%')"; break;
		case 6: addon1 = "and (name like 'v%' or name like 'w%' or name like 'x%' or name like 'y%' or name like 'z%')"; break;
		default: break;
		}
		
		String q1 = "select * from passengerTypes where showOnDevice=1 "+addon1+" order by position;";
		
		Cursor c1 = db.rawQuery(q1, null);
		
		int driverscount = c1.getCount();
		
		// Base URL for tile images; the row id is appended, and width asks for a third of the
		// screen, matching the tile width.
		String iS = prefs.getString("serverSSL", "https://kiosk-api.example") + prefs.getString("apilevel","") + "/api.php?action=binary&type=passengerType&field=image&width="+(dispWidth / 3)+"&id=";

		// The loop below still runs; scrollView was already cleared, so the tab shows nothing but
		// the toast.
		if (driverscount == 0) mytoast("No data available!");
		
		// first marks that the cursor already sits on row one, so the first slot reads it without
		// moving; every later slot advances with moveToNext.
		boolean first = (c1 != null && c1.moveToFirst());
		// One column per pass, holding up to six rows. driverscount / 6 is integer division, so 7
		// rows give passes 0 and 1 (6 + 1 tiles), and 12 rows give passes 0, 1 and 2, where the
		// last finds no rows and is dropped by the added > 0 check.
		for (int j = 0; j <= Math.round(driverscount / 6); j++) {
			LinearLayout long_layout = new LinearLayout (getApplicationContext() );
			long_layout.setOrientation(LinearLayout.VERTICAL);
			int added = 0;
			for (int i = 0; i < 2; i ++) {
				View layout = getLayoutInflater().inflate(R.layout.kiosk_horizontal_5,null);
				// Three image slots per row, each a third of the width by height / 2.5, placed by
				// left margins 0, 1/3 and 2/3 of the width; on 1200×800 that is 400×320 tiles at x
				// = 0, 400 and 800.
				RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(dispWidth / 3, (int)(dispHeight / 2.5)); 
				((FetchableImageView) layout.findViewById(R.id.buttonKiosk2)).setLayoutParams(p1);
				
				RelativeLayout.LayoutParams p11 = new RelativeLayout.LayoutParams(dispWidth / 3, (int)(dispHeight / 2.5)); 
	        	p11.setMargins(1 * dispWidth / 3, 0, 0, 0);
				((FetchableImageView) layout.findViewById(R.id.buttonKiosk3)).setLayoutParams(p11);
				
				RelativeLayout.LayoutParams p12 = new RelativeLayout.LayoutParams(dispWidth / 3, (int)(dispHeight / 2.5)); 
	        	p12.setMargins(2 * dispWidth / 3, 0, 0, 0);
				((FetchableImageView) layout.findViewById(R.id.buttonKiosk4)).setLayoutParams(p12);
				
				// 50×50 counter badges pinned to the bottom-right corner of their image slot.
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(50,50); 
	        	p.addRule(RelativeLayout.ALIGN_RIGHT,layout.findViewById(R.id.buttonKiosk2).getId());
	        	p.addRule(RelativeLayout.ALIGN_BOTTOM,layout.findViewById(R.id.buttonKiosk2).getId());
	        	((TextView) layout.findViewById(R.id.textViewKiosk2)).setLayoutParams(p);
	        	
	        	RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(50,50); 
	        	p2.addRule(RelativeLayout.ALIGN_RIGHT,layout.findViewById(R.id.buttonKiosk3).getId());
	        	p2.addRule(RelativeLayout.ALIGN_BOTTOM,layout.findViewById(R.id.buttonKiosk3).getId());
	        	((TextView) layout.findViewById(R.id.textViewKiosk3)).setLayoutParams(p2);
	        	
	        	RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(50,50); 
	        	p3.addRule(RelativeLayout.ALIGN_RIGHT,layout.findViewById(R.id.buttonKiosk4).getId());
	        	p3.addRule(RelativeLayout.ALIGN_BOTTOM,layout.findViewById(R.id.buttonKiosk4).getId());
	        	((TextView) layout.findViewById(R.id.textViewKiosk4)).setLayoutParams(p3);
	        	
	        	// Slots fill left to right and are nested, so a slot is filled only if the one
	        	// before it was. Once the cursor runs out, the remaining slots keep their inflated
	        	// state and get no tag, so click handling and counter resets skip them.
	        	if (first || c1.moveToNext() ) {
	        		added ++;
	        		first = false; 
					int id =c1.getInt(c1.getColumnIndex("id"));
			        int image =c1.getInt(c1.getColumnIndex("image"));
					String key = c1.getString(c1.getColumnIndex("key"));
					String name = c1.getString(c1.getColumnIndex("name"));
					String icon = c1.getString(c1.getColumnIndex("icon"));
					
					((FetchableImageView) layout.findViewById(R.id.buttonKiosk2)).setImage(image > 0 ? iS + id : null,drawName(id,name,icon,dispWidth / 3, (int)(dispHeight / 2.5)));
	        		((FetchableImageView) layout.findViewById(R.id.buttonKiosk2)).setTag(key);
	        		((FetchableImageView) layout.findViewById(R.id.buttonKiosk2)).setVisibility(View.VISIBLE);
	        		
	        		((TextView) layout.findViewById(R.id.textViewKiosk2)).setTag(key);
	        		((TextView) layout.findViewById(R.id.textViewKiosk2)).setVisibility(View.VISIBLE);
	        		((TextView) layout.findViewById(R.id.textViewKiosk2)).setText( rememberCounters ? "0" : ""+prefs.getInt("kioskCounter" + key,0));
	        		
	        		// Zeroing mode stores 0 for this key too, so badge and stored value agree.
	        		if (rememberCounters) {
						rememberOrZeroCounter(key,0);
					}
	        		
	        		if (c1.moveToNext() ) {
	        			added++;
						
						id =c1.getInt(c1.getColumnIndex("id"));
				        image =c1.getInt(c1.getColumnIndex("image"));
						key = c1.getString(c1.getColumnIndex("key"));
						name = c1.getString(c1.getColumnIndex("name"));
						icon = c1.getString(c1.getColumnIndex("icon"));
						
						((FetchableImageView) layout.findViewById(R.id.buttonKiosk3)).setImage(image > 0 ? iS + id : null,drawName(id,name,icon,dispWidth / 3, (int)(dispHeight / 2.5)));
		        		((FetchableImageView) layout.findViewById(R.id.buttonKiosk3)).setTag(key);
		        		((FetchableImageView) layout.findViewById(R.id.buttonKiosk3)).setVisibility(View.VISIBLE);
						
		        		((TextView) layout.findViewById(R.id.textViewKiosk3)).setTag(key);
						((TextView) layout.findViewById(R.id.textViewKiosk3)).setVisibility(View.VISIBLE);
						((TextView) layout.findViewById(R.id.textViewKiosk3)).setText( rememberCounters ? "0" : ""+prefs.getInt("kioskCounter" + key,0));
	        			
						if (rememberCounters) {
							rememberOrZeroCounter(key,0);
						}
	        			
						if(c1.moveToNext() ) {
							added++;
        					
							id =c1.getInt(c1.getColumnIndex("id"));
					        image =c1.getInt(c1.getColumnIndex("image"));
							key = c1.getString(c1.getColumnIndex("key"));
							name = c1.getString(c1.getColumnIndex("name"));
							icon = c1.getString(c1.getColumnIndex("icon"));
							
							
							((FetchableImageView) layout.findViewById(R.id.buttonKiosk4)).setImage(image > 0 ? iS + id : null,drawName(id,name,icon,dispWidth / 3, (int)(dispHeight / 2.5)));
			        		((FetchableImageView) layout.findViewById(R.id.buttonKiosk4)).setTag(key);
			        		((FetchableImageView) layout.findViewById(R.id.buttonKiosk4)).setVisibility(View.VISIBLE);
							
							((TextView) layout.findViewById(R.id.textViewKiosk4)).setTag(key);
							((TextView) layout.findViewById(R.id.textViewKiosk4)).setVisibility(View.VISIBLE);
							((TextView) layout.findViewById(R.id.textViewKiosk4)).setText( rememberCounters ? "0" : ""+prefs.getInt("kioskCounter" + key,0));
		        			
							if (rememberCounters) {
								rememberOrZeroCounter(key,0);
							}
	        			}
	        		}
	        	}
	        	long_layout.addView(layout);
			}
			// Columns with no filled tile are left out.
			if (added >0) scrollView.addView(long_layout);
		}
		c1.close();
	}

	
	/**
	 * A null key clears the zeroKioskCounters flag; any other key stores count i under
	 * "kioskCounter" + key. commit writes synchronously.
	 */
	void rememberOrZeroCounter(String key, int i) {
		SharedPreferences.Editor ed = prefs.edit();
		if (key == null) {
			ed.putBoolean( "zeroKioskCounters", false);
		} else {
			ed.putInt("kioskCounter" + key, i);
		}
		ed.commit();
	}
	
	/**
	 * Returns the placeholder shown until, or instead of, a server image. A cached file at
	 * filenameImg + id wins when id > 0; otherwise the name, or a FontAwesome glyph chosen by
	 * icon, is drawn black on a white bitmap at least w × h. Returns null only for id 0 with blank
	 * name and icon.
	 */
	Drawable drawName(int id, String name,String icon, int w, int h) {  
		Drawable drawable = null;      
		if (id == 0 && name.trim().equals("") && icon.trim().equals("")) return null;
		if (id > 0) {
			drawable = Drawable.createFromPath ( filenameImg + id);   
			if (drawable != null) return drawable; 
		}
		Paint paint = new Paint();    
		paint.setColor(Color.BLACK);    
		// Text size shrinks with name length, e.g. w = 400 and "Lincoln" (7 chars) give 400 * 5 /
		// 8 = 250 px, before the bitmap is sized to fit.
		paint.setTextSize(w*5 / (name.length()+1));
		paint.setTextAlign(Paint.Align.LEFT);    
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);

		Rect bounds = new Rect(); 
		
		// icon names a string resource "fa_" + icon, found by reflection; if that lookup throws,
		// the raw icon text is still drawn, in the icon font at the name-based size.
		if ( ! icon.equals("") && !icon.equals("null")) {
			try {
				Field field = R.string.class.getField("fa_"+ icon );					
				int resid = field.getInt(null);

				icon = getString(resid);					

				// A found glyph is drawn at a quarter of the screen height, regardless of name
				// length.
				paint.setTextSize(dispHeight/4.0f);
			} catch (Exception e) {
				e.printStackTrace();
			}
			paint.setTextAlign(Paint.Align.LEFT);    
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setTypeface(font);
			name = icon;
		}
		
		paint.getTextBounds(name, 0, name.length(), bounds);
		
		// The bitmap is the tile size unless the text is wider or taller, in which case it becomes
		// 1.3 times the text bounds so the text keeps a margin.
		Bitmap bmOverlay = Bitmap.createBitmap( (int) Math.max(bounds.width()*1.3f, w) , (int) Math.max(h, bounds.height()*1.3f), Bitmap.Config.RGB_565);    
		Canvas canvas = new Canvas(bmOverlay);  
		
		Paint paint0 = new Paint();      
		paint0.setColor(Color.WHITE);      
		canvas.drawRect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), paint0);      

		// Centres the text: x is half the spare width, and the baseline sits half the spare height
		// above the bottom.
		canvas.drawText(name, (bmOverlay.getWidth() - bounds.width()) / 2, bmOverlay.getHeight() - (bmOverlay.getHeight() - bounds.height()) / 2, paint);      

		drawable = new BitmapDrawable(getResources(), bmOverlay);    
		return drawable;    
	}    
	
	/**
	 * Every click first broadcasts PassioServiceInteraction. The trash button asks before zeroing
	 * on-screen counters; a tagged tile with a drawable adds one to its badge and broadcasts its
	 * key as PassioServiceFromKiosk.
	 */
	public void driverButtonClick(View v) {
		sendBroadcast(new Intent("PassioServiceInteraction"));
		if (v == findViewById(R.id.buttonTrash) ) {
			new AlertDialog.Builder(kiosk.this)
	        .setTitle("Reset Kiosk counters?")
	        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
					resetTypeCount();
		        }
	        })
	        .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    })
		    .setCancelable(true)
	        .create()
	        .show();		
		} else if (v.getTag() != null && scrollView.isEnabled() ) {
			String key = (String) v.getTag();
			Drawable d = ((FetchableImageView)v).getDrawable();
			// Tiles with an empty key or no drawable are ignored.
			if (key.equals("") || d == null) return;
			kioskLL.setBackgroundColor(0xFF00FF60);
			// Disabling scrollView acts as a lock: further tile clicks fail the isEnabled check
			// until the animation ends, or at once below API 11, which lacks property animators.
			scrollView.setEnabled(false);
			// The badge is a sibling of the tile inside the same RelativeLayout.
			incTypeCount((RelativeLayout) v.getParent(), key, 1);
			if (Build.VERSION.SDK_INT < 11) {
				kioskLL.setBackgroundColor(Color.WHITE);
				scrollView.setEnabled(true);
			} else {

				AnimatorSet animSet = new AnimatorSet();
				ObjectAnimator anim1 = ObjectAnimator.ofFloat(v, "scaleX", new float[]{0.8f, 1f} );
				ObjectAnimator anim2 = ObjectAnimator.ofFloat(v, "scaleY", new float[]{0.8f, 1f} );
				// The header slides in from off-screen left to its place over 1.5 s while the tile
				// pops from 80% to full size in 0.3 s; the set ends after its longest animation,
				// so the lock holds for 1.5 s.
				ObjectAnimator anim3 = ObjectAnimator.ofFloat(current, "x", new float[]{-current.getWidth(), current.getLeft()} );
				anim1.setDuration(300);
				anim2.setDuration(300);
				anim3.setDuration(1500);
				animSet.setInterpolator( new LinearInterpolator());
				
				animSet.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) { }
					
					@Override
					public void onAnimationEnd(Animator animation) {
						kioskLL.setBackgroundColor(Color.WHITE);
						scrollView.setEnabled(true);
					} 
					
					@Override
					public void onAnimationCancel(Animator animation) { }
				});				
				
				animSet.play(anim1).with(anim2).with(anim3);
				
			    animSet.start();
			}
			Intent intent = new Intent("PassioServiceFromKiosk");
			intent.putExtra("key", key);
			sendBroadcast(intent);
		}
	}

	/**
	 * Finds the plain TextView child tagged with key i, adds k, floors the result at 0 and stores
	 * it. The class name test matches only exact TextView instances, so the image view beside it
	 * is passed over.
	 */
	void incTypeCount(RelativeLayout view, String i, int k) {
		for (int j = 0; j < view.getChildCount(); j++) {
			View v = view.getChildAt(j);
			if (v.getClass().getSimpleName().equalsIgnoreCase("TextView") && v.getTag() != null && (String) v.getTag() == i) {
				// The badge text is parsed back as the current count, so it must hold a plain
				// integer, as onTabChanged writes it.
				int c = Integer.parseInt( ((TextView) v).getText().toString() ) + k;
				if ( c < 0 ) c = 0;
				((TextView) v).setText( "" + c );
				rememberOrZeroCounter( (String) v.getTag(), c );
				break;
			}
		}
	}
	
	/**
	 * Walks scrollView columns, their rows and each row's plain TextView children; every tagged
	 * badge is set to "0" and its stored counter zeroed, all in one commit. Keys not shown on the
	 * current tab keep their stored counts.
	 */
	void resetTypeCount() {
		int icounter = 0;
		SharedPreferences.Editor ed = prefs.edit();
		
		for (int j = 0; j < scrollView.getChildCount(); j++) {
			LinearLayout v = (LinearLayout) scrollView.getChildAt(j);
			for (int j1 = 0; j1 < v.getChildCount(); j1++) {
				RelativeLayout v1 = (RelativeLayout) v.getChildAt(j1);
				for (int j2 = 0; j2 < v1.getChildCount(); j2++) {
					View v2 = v1.getChildAt(j2);
					if (v2.getClass().getSimpleName().equalsIgnoreCase("TextView") && v2.getTag() != null ) {
						String i = (String) v2.getTag();
						( (TextView)v2 ).setText("0");
						ed.putInt("kioskCounter"+i, 0);
						icounter++;
					}
				}
			}
		}		
		ed.commit();
	}	
	
	/**
	 * Callable from any thread; the toast is always posted to the UI thread.
	 */
	void mytoast(final String s) {
		runOnUiThread(new Runnable() {	public void run() {
	    Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
	    toast.show();
		}});
	 }	

	/**
	 * Hides the pressed view for 100 ms as feedback; when it is the header text, the activity then
	 * finishes. Returning true keeps a normal click from following.
	 */
	@Override
	public boolean onLongClick(final View view) {
		view.setVisibility(View.GONE);
		Thread t = new Thread(new Runnable() {
		    public void run()
		    {
	        	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        runOnUiThread(new Runnable() {
		            public void run() {
		            	view.setVisibility(View.VISIBLE);
		            	if (view == current) {
		            		finish();
		            	}
		            }
		        });
		     }
		});
		t.start();
		return true;
	}
	
	/**
	 * Reopens db, which onStop closes, and holds the wake lock while visible; the release in
	 * onStop balances this acquire.
	 */
	@Override
	public void onStart() {
	 super.onStart();
	 connect2db(false);
	 wl.acquire();
	}
	
	@Override
	public void onStop() {
	 if (db != null && db.isOpen() ) db.close();
	 super.onStop();
	 wl.release();
	}

	/**
	 * Opens passio.db read-write unless an open handle exists. On failure it broadcasts
	 * PassioServiceStop, sleeps one second on the calling thread and retries once, with again =
	 * true stopping further retries; a still-closed database is reported by toast.
	 */
	void connect2db(boolean again) {
		if (db==null || !db.isOpen() ) {
			String dbpath = getDatabasePath("passio.db").getAbsolutePath();

			try {
				db = SQLiteDatabase.openDatabase(dbpath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (Exception e) {
				Log.e(TAG,"kiosk: DB possibly locked! send stops");
				sendBroadcast(new Intent("PassioServiceStop"));
				if (!again) {
					try { Thread.sleep(1000, 0); } catch (InterruptedException e1) { e1.printStackTrace(); }
					connect2db(true);
				}
			}
			if (db == null || db != null && !db.isOpen() ) {
				mytoast("Device storage fails!");
			}
		}
	}

	/**
	 * Called on a worker thread by dispatchKeyEvent with the scanned digits; same action as a tile
	 * tap, but with a "barcode" extra instead of "key".
	 */
	void checkBarcode(String s) {
		Intent intent = new Intent("PassioServiceFromKiosk");
		intent.putExtra("barcode", s);
		sendBroadcast(intent);
	}
	
	/**
	 * Each unregister sits in its own try so one failure does not skip the rest; pending messages
	 * 8 and 9 are dropped so no warning dialog or power-off fires after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		
        try {
			if (brFromKiosk != null) unregisterReceiver(brFromKiosk);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (brResetCounters != null) unregisterReceiver(brResetCounters);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mHandler.removeMessages(8);
		mHandler.removeMessages(9);
		try {
			unregisterReceiver(BatteryInfo);		
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	

	/**
	 * Remaining runs of the two window-closing runnables: currentFocus1 after focus loss,
	 * currentFocus2 after the system bars reappear.
	 */
	int currentFocus1 = 0, currentFocus2 = 0;
	/**
	 * Bars shown (visibility 0) start a count of 30, or keep one already running; any nonzero
	 * visibility sets it to 0, so the loop stops at its next run. The first run comes 300 ms
	 * later.
	 */
	void onSystemUiVisibilityChangeProc(int visibility) {
		currentFocus2 = visibility > 0 ? 0 : currentFocus2 > 0 ? currentFocus2 : 30;
		if (!isPaused && visibility == 0 && prefs_default.getBoolean("disableHome", true) ) {
			windowCloseHandler2.postDelayed(windowCloserRunnable2, 300);
		}
	}
	
	
	/**
	 * Runs after focus loss, up to 3 times 300 ms apart while currentFocus1 stays positive. Below
	 * API 21 it closes system dialogs, except right after the power key, and toggles Recents away
	 * when it is the top activity; from API 21 it moves this task back to the front. It also sets
	 * system UI visibility 1, the low-profile flag.
	 */
	private Handler windowCloseHandler1 = new Handler();
 	private Runnable windowCloserRunnable1 = new Runnable() {

		public void run() {
			
	    	if (Build.VERSION.SDK_INT < 21 && !powerPressed) sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

	    	if (Build.VERSION.SDK_INT >= 11) getWindow().getDecorView().setSystemUiVisibility(1);	    			

	    	if (Build.VERSION.SDK_INT < 21) {
	    		ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);

				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;

				if(cn != null && cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")){
					Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
					closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
					closeRecents.setComponent(recents);
					startActivity(closeRecents);	
				}	
	    	} else {
	    		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	    		activityManager.moveTaskToFront(getTaskId(), 0);
	    	}
	    	
			currentFocus1--;
			if (currentFocus1 > 0) windowCloseHandler1.postDelayed(windowCloserRunnable1, 300);

	    }
	};	
 	
	/**
	 * While not paused, collapses the notification panels on API 21 and later through
	 * StatusBarManager by reflection, then repeats every 500 ms until currentFocus2 runs out, e.g.
	 * 30 runs take about 15 s. Inside this branch the SDK is at least 21, so collapsePanels is the
	 * method looked up; each reflective step only logs its failure.
	 */
	private Handler windowCloseHandler2 = new Handler();
 	private Runnable windowCloserRunnable2 = new Runnable() {
		public void run() {
			if (!isPaused) {
		    	if (Build.VERSION.SDK_INT >= 21) {
		    		Object statusBarService = getSystemService("statusbar");

		    		Class<?> statusBarManager = null;

		    		try {
		    			 statusBarManager = Class.forName("android.app.StatusBarManager");
		    		} catch (Exception ex) {Log.e(TAG,""+ex); }

		    		Method collapseStatusBar = null;

		    		try {
		    			if (Build.VERSION.SDK_INT > 16) {
			    			 collapseStatusBar = statusBarManager.getMethod("collapsePanels");
		    			} else {
		    				collapseStatusBar = statusBarManager.getMethod("collapse");
		    			}

		    		} catch (Exception ex) { Log.e(TAG,""+ex); }

		    		try {
		    			collapseStatusBar.setAccessible(true);
		    			collapseStatusBar.invoke( statusBarService );
		    		} catch(Exception ex) {	Log.e(TAG,""+ex); } 
		    	}
				
				currentFocus2--;
				if (!isPaused && currentFocus2 > 0) windowCloseHandler2.postDelayed(windowCloserRunnable2, 500);
			}
	    }
	};
	

	/**
	 * Drives the power-loss shutdown. Unplugged (EXTRA_PLUGGED 0, also when that extra is missing)
	 * with no countdown pending arms one through prepareToDCshutdown; plugged with a countdown
	 * pending removes messages 8 and 9 and closes the dialog.
	 */
	BroadcastReceiver BatteryInfo = new BroadcastReceiver() {
		// Keeps the ignition-off log row to one per unplug; cleared whenever power is seen.
		boolean ignitionOffLogged = false;

		@Override
		public void onReceive(Context ctxt, Intent intent) {
			
	        Bundle bundle = intent.getExtras();
	        
	        int plu = bundle.getInt(BatteryManager.EXTRA_PLUGGED);
	        
			boolean PD = mHandler.hasMessages(8) || mHandler.hasMessages(9);
			if (plu != 0) ignitionOffLogged = false;
			if ( ! PD && plu == 0) {
				// Logs type 13 with the deviceId only when logIgnition is on, omitLog is off and
				// db is open, then asks sendService for a fast device status update.
				if (!ignitionOffLogged && !prefs_default.getBoolean("omitLog", false) && prefs_default.getBoolean("logIgnition", false) && db != null && db.isOpen()) {
					db.execSQL ( "insert into logs (type,json) values (13,'{`deviceId`:"+prefs.getInt("deviceId", 0)+"}');");
					ignitionOffLogged = true;
					getApplicationContext().startService(new Intent(kiosk.this,sendService.class).putExtra("fastUpdateDeviceStatus", true));
				}
				if (DCpowerAlertDialog != null && DCpowerAlertDialog.isShowing() ) DCpowerAlertDialog.cancel();
				prepareToDCshutdown();
			} else if (PD && plu != 0) {
				mHandler.removeMessages(8);					
				mHandler.removeMessages(9);
				if (DCpowerAlertDialog != null && DCpowerAlertDialog.isShowing() ) DCpowerAlertDialog.cancel();
			}
			
		}
	};
	

	/**
	 * With disableHome on, Home and Back are swallowed with a toast; with it off they finish the
	 * activity and still return false. Call, Menu, Search and Camera are only logged and return
	 * false, leaving them unhandled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			if (prefs_default.getBoolean("disableHome", true)) {
				ret = true;
				mytoast("Button disabled");
			} else {
				ret = false;
				finish();
			}
			break;
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_MENU:
		case 84: // Search
		case 27: // Camera
			Log.d(TAG,"kiosk menu?");
			break;
		}
		return ret;
	}


	/**
	 * Set by dispatchKeyEvent from the last key seen; powerPressed keeps the focus-loss runnable
	 * from closing system dialogs right after the power key.
	 */
	boolean powerPressed = false, recentPressed = false;
	@Override
	public void onAttachedToWindow() {
		// Applies only on API 10 and only with disableHome; other versions rely on the status bar
		// overlay and the focus runnables.
		if (prefs_default.getBoolean("disableHome", true)) {
			if (Build.VERSION.SDK_INT == 10) {
				getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
				KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("keyguard");
				lock.disableKeyguard();
			}
		}
		super.onAttachedToWindow();
	}
	
	/**
	 * Sees every key before the views do. The power key is consumed; key code 251 returns false
	 * without dispatch. Digit and newline keys are consumed on both down and up, but only down
	 * events (action 0) are acted on: "4", "2", newline sends "42", while a newline with nothing
	 * collected does nothing.
	 */
	@Override
	  public boolean dispatchKeyEvent(KeyEvent event) {
		powerPressed = event.getKeyCode() == KeyEvent.KEYCODE_POWER;
		recentPressed = event.getKeyCode() == KeyEvent.KEYCODE_MENU;
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
        	return true;
        }
        if (event.getKeyCode() == 251) {
        	return false;
        }
        
        // Digits typed by a barcode scanner are collected until a newline arrives
        int c = event.getUnicodeChar();
        if ( (c >= '0' && c <= '9') || c == 10) {
        	if ( event.getAction() == 0) {
        		if ( c >= '0' && c <= '9') {
        			barcode += (char) c;
        		} else if (!barcode.equals( "")) {
        			final String b = barcode;
        			barcode = "";
        			new Thread(new Runnable() {
        				@Override
        				public void run() {
        					checkBarcode( b );
        				}
        			}).start();
        		}
        	}
        	return true;
        } else {
        	return super.dispatchKeyEvent(event);
        }
    }	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus starts a count of 3, or keeps one running; regaining it sets 0, so the
		// runnable stops after its current run.
		currentFocus1 = hasFocus ?  0 : currentFocus1 > 0 ?  currentFocus1 : 3;
		if ( ! hasFocus && prefs_default.getBoolean("disableHome", true)) {
			windowCloseHandler1.postDelayed(windowCloserRunnable1, 10);
		} else if (hasFocus && Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT >= 11) {	
			getWindow().getDecorView().setSystemUiVisibility(1);	
		}
	}	
	
	/**
	 * Empty, transparent view group that intercepts every touch, so gestures starting on the strip
	 * it covers land here and go no further.
	 */
	public class DisablePullNotificationTouchViewGroup extends ViewGroup {
		public DisablePullNotificationTouchViewGroup(Context context) { super(context);	}
		@Override	protected void onLayout(boolean p1, int p2, int p3, int p4, int p5) {	}
		@Override	public boolean onInterceptTouchEvent(MotionEvent ev) { return true;	}
	}
	
	/**
	 * Non-null only while the overlay is attached; onPause removes it and clears this.
	 */
	DisablePullNotificationTouchViewGroup disablePullNotificationTouchView = null;
	/**
	* Covers the status bar with a touch-swallowing overlay so the notification shade cannot be pulled down.
	*/
	private int disablePullNotificationTouch(Context context) {
		// The overlay is a system error window as tall as the status bar and full width, not
		// focusable and not touch modal, so touches outside it still reach the activity. Returns
		// that height, or 0 when the dimen is not found, in which case no view is added.
		int result = 0; 
		WindowManager manager = ((WindowManager) this.getApplicationContext().getSystemService(WINDOW_SERVICE));
		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		localLayoutParams.gravity = Gravity.TOP;
		localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL	| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		result = resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
		if ( result > 0 ) {
			localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			localLayoutParams.height = result;
			localLayoutParams.format = PixelFormat.TRANSPARENT;
			disablePullNotificationTouchView = new DisablePullNotificationTouchViewGroup(this);
			manager.addView(disablePullNotificationTouchView, localLayoutParams);
		} 
		return result;
	}	
	
	/**
	 * Message 8, armed by prepareToDCshutdown, shows the 30-second warning and arms message 9;
	 * message 9 calls airplane.shutDown. Cancel in the dialog drops message 9 and restarts the
	 * full wait through prepareToDCshutdown, so the warning returns after another dcTimeout.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			Log.d(TAG, "kiosk: mHandler["+msg.what+"]");

			if (msg.what == 8) {
				mHandler.sendMessageDelayed(Message.obtain(mHandler, 9, ""), 30000);//30 seconds

				// A warning already on screen is not stacked; only message 9 is rearmed.
				if (DCpowerAlertDialog == null || !DCpowerAlertDialog.isShowing() ) {
					DCpowerAlertDialog = new AlertDialog.Builder(kiosk.this)
					.setTitle("Shutdown in process")
					.setMessage("Device will power off in 30 seconds")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mHandler.removeMessages(9);
							prepareToDCshutdown();
						}
					}).create();							
					DCpowerAlertDialog.show();
				}
				
			} else if (msg.what == 9) {
				airplane airplane1 = new airplane(kiosk.this);
				airplane1.shutDown();
			}
		}
	};
	
	/**
	 * Arms message 8 after the dcTimeout preference in minutes, e.g. "1.5" gives 90000 ms, with
	 * the power-off request 30 s after that. Zero, negative or unparseable values arm nothing.
	 */
	void prepareToDCshutdown () {

		Log.d(TAG, "kiosk: prepareToDCshutdown");

		try {
			float timeout = Float.parseFloat( prefs_default.getString("dcTimeout", "0") );
			if (timeout > 0) { 
				mHandler.sendMessageDelayed(Message.obtain(mHandler, 8, ""), (long)(timeout * 60000));
				mytoast("Will shutdown in " + timeout + " minutes");
			}
													
		} catch (NumberFormatException e){
			
		}
												
	}
	
}
