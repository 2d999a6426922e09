package com.telrenex.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import org.osmdroid.bonuspack.cachemanager.CacheManager;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class main extends Activity implements 
				View.OnLongClickListener,
				View.OnClickListener,
				OnLocationDetectectionListener,
				AudioManager.OnAudioFocusChangeListener,
				View.OnTouchListener,
				SeekBar.OnSeekBarChangeListener,
				CompoundButton.OnCheckedChangeListener	
{
	public static SQLiteDatabase db;

	//GENERAL UI
 	String TAG = "djd";
 
 	int SDK;
 	SharedPreferences prefs_default;
	
	LinearLayout 
	leftDotsLayout,
	clockOnTimeLayout
	;

	float density;
	
	boolean 
	smallScreen = false;

	RelativeLayout busBunchingView;
	TextView buttonStopCurrentHint,buttonStopPrevHint,
	buttonStopNextHint,buttonStopNext2Hint;
	
	DisablePullNotificationTouchViewGroup disablePullNotificationTouchView = null;
 
	TextView buttonStopCurrentTime,buttonStopPrevTime,buttonStopNextTime,buttonStopNext2Time;
	
	LinearLayout jumpSwitchStopButtonsPanel;
	RelativeLayout.LayoutParams jumpSwitchStopButtonsPanelRLP0,jumpSwitchStopButtonsPanelRLP1;
	
	AnimatorSet animSetBlink=null;
	
	Location currentStopLocation=null,mLastLocation=null;
 	
	private MyLocationManager mLocationManager=null;
 	 
	MapView mMapView= null;
	 
	InfoWindow infoWindow=null;
	 
	public class DisablePullNotificationTouchViewGroup extends ViewGroup 
	{
		  public DisablePullNotificationTouchViewGroup(Context context) 
		  {
		    super(context);
		  }

		  @Override
		  protected void onLayout(boolean changed, int l, int t, int r, int b) 
		  {
		  }

		  @Override
		  public boolean onInterceptTouchEvent(MotionEvent ev) 
		  {
	
		    // Intercepting every event keeps touches from passing through to the status bar.
		    return true;
		  }
	}
 
	/**
	 * Covers the status bar with an invisible strip of the same height that swallows every touch,
	 * so the notification shade cannot be pulled down. Returns the strip height, or 0 when that
	 * height is not found, in which case no view is added. TYPE_SYSTEM_ERROR needs the system
	 * alert window permission.
	 */
	private int disablePullNotificationTouch(Context context) 
	{
		WindowManager manager = ((WindowManager) getApplicationContext() .getSystemService(Context.WINDOW_SERVICE));
	
	  WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		localLayoutParams.gravity = Gravity.TOP;
		// NOT_TOUCH_MODAL lets touches outside the strip reach the windows behind it, and
		// NOT_FOCUSABLE keeps key input with the activity.
		localLayoutParams.flags =
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			|
			// Draws over status bar
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	  
		int result = 0;
	  int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) 
		{
			 result = context.getResources().getDimensionPixelSize(resourceId);
		}
	   
	  
		if(result<=0)
			return 0;
		localLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		localLayoutParams.height = result;
					 
		localLayoutParams.format = PixelFormat.TRANSPARENT;
	
		//now turn off touch for pull notifications
		disablePullNotificationTouchView = new DisablePullNotificationTouchViewGroup(this);
		manager.addView(disablePullNotificationTouchView, localLayoutParams);
		
		return result;
	}
	
	/**
	 * Scales the view from p1 to p2 over len ms, then snaps it back to 1 in 50 ms. The intent is
	 * started only after the whole set ends, with request code 999. Below SDK 11 it starts at once
	 * and no result is requested.
	 */
	void animateMe(final View v, final Intent i, int len, float p1, float p2)
	{
		if(SDK<=10)
		{
			if(i!=null) startActivity(i);
		}
		else
		{
			final AnimatorSet animSetB = new AnimatorSet();
			if(i!=null) animSetB.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator anim)	{}
				@Override
				public void onAnimationEnd(Animator anim)	{if(i!=null) startActivityForResult(i,999);}
				@Override
				public void onAnimationCancel(Animator anim) {}
				@Override
				public void onAnimationRepeat(Animator anim) {}
			});
			ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "scaleY", p1,p2);
			anim1B.setDuration(len);
			ObjectAnimator anim2B = ObjectAnimator.ofFloat(v, "scaleX", p1,p2);
			anim2B.setDuration(len);
			ObjectAnimator anim1a = ObjectAnimator.ofFloat(v, "scaleY", 1f);
			anim1a.setDuration(50);
			ObjectAnimator anim2a = ObjectAnimator.ofFloat(v, "scaleX", 1f);
			anim2a.setDuration(50);
			animSetB.play(anim1B).with(anim2B).before(anim1a).before(anim2a);
			animSetB.setInterpolator(new LinearInterpolator());
			animSetB.start();
		}		
	}
	
	void animateBlink(View v, boolean cancel)
	{
		if(SDK<11) return;
		if(!cancel)
		{
			animSetBlink=new AnimatorSet();
			ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "alpha", .1f,1f);
			anim1B.setDuration(750);
			anim1B.setRepeatCount(ValueAnimator.INFINITE);
			anim1B.setRepeatMode(ValueAnimator.REVERSE);
			animSetBlink.play(anim1B);
			animSetBlink.start();	
		}
		else if(animSetBlink!=null)
			if(animSetBlink.isRunning())
			{
				animSetBlink.cancel();
				// After the cancel the set is no longer running, so this call takes the branch
				// below and ends the blink with one fade-in to full alpha.
				animateBlink(v,true);
			}
			else
			{
				//animation not running: play a single short fade-in
				animSetBlink=new AnimatorSet();
				ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "alpha", .1f,1f);
				anim1B.setDuration(200);
				animSetBlink.play(anim1B);
				animSetBlink.start();
			}
	}
	
	void animateMeBaloon(final View v)
	{
		if(SDK<=10)
		{
			if(infoWindow!=null && infoWindow.isOpen()) infoWindow.close();
		}
		else
		{
			final AnimatorSet animSetB = new AnimatorSet();
			animSetB.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator anim)	{}
				@Override
				public void onAnimationEnd(Animator anim)
				{
					if(infoWindow!=null && infoWindow.isOpen()) infoWindow.close();
				}
				@Override
				public void onAnimationCancel(Animator anim) {}
				@Override
				public void onAnimationRepeat(Animator anim) {}
			});
			ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "scaleY", .9f,1f);
			anim1B.setDuration(300);
			ObjectAnimator anim2B = ObjectAnimator.ofFloat(v, "scaleX", .9f,1f);
			anim2B.setDuration(300);
			animSetB.play(anim1B).with(anim2B);
		
			animSetB.setInterpolator(new BounceInterpolator());
			animSetB.start();
		}		
	}
	
	void animateMe2(final View v1, final View v2,final View v3,int dir)
	{
		// A zero height means the views are not laid out yet, so the texts are set at once without
		// sliding. The same path sets the final texts once the slide-out ends.
		if(dir==0||v1.getHeight()==0)
		{
			// With the dots layout hidden, v2 shows both tag texts on two lines and v1 is left
			// unchanged.
			if(leftDotsLayout.getVisibility()==View.VISIBLE)
			{
				((TextView)v1).setText((String)v1.getTag());
				((TextView)v2).setText((String)v2.getTag());
			}
			else ((TextView)v2).setText( ((String)v1.getTag())+"\n"+((String)v2.getTag()));
			if(v3!=null)
				((TextView)v3).setText((String)v3.getTag());
			return;
		}
		if(SDK<=11)
			animateMe2(v1,v2,v3,0);
		else
		{
			final AnimatorSet animSetB = new AnimatorSet();
			//OBJ1
			ObjectAnimator anim1A = ObjectAnimator.ofFloat(v1, "y",v1.getTop(),v1.getTop()-v1.getHeight()*dir*2);
			ObjectAnimator anim1B = ObjectAnimator.ofFloat(v1, "y",v1.getTop()+v1.getHeight()*dir*2,v1.getTop());
			ObjectAnimator anim2A = ObjectAnimator.ofFloat(v2, "y",v2.getTop(),v2.getTop()-v2.getHeight()*dir*2);
			ObjectAnimator anim2B = ObjectAnimator.ofFloat(v2, "y",v2.getTop()+v2.getHeight()*dir*2,v2.getTop());
	
			anim1B.setInterpolator(new DecelerateInterpolator());
			anim2B.setInterpolator(new DecelerateInterpolator());
			
			anim1A.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator anim){}
				@Override
				public void onAnimationEnd(Animator anim)
				{
					animateMe2(v1,v2,v3,0);
				}
				@Override
				public void onAnimationCancel(Animator anim) {}
				@Override
				public void onAnimationRepeat(Animator anim) {}
			});
			if(v3!=null)
			{
				ObjectAnimator anim3A = ObjectAnimator.ofFloat(v3, "y",v3.getTop(),v3.getTop()-v3.getHeight()*dir*2);
				ObjectAnimator anim3B = ObjectAnimator.ofFloat(v3, "y",v3.getTop()+v3.getHeight()*dir*2,v3.getTop());
				anim3B.setInterpolator(new DecelerateInterpolator());
				animSetB.play(anim1A).with(anim2A).with(anim3A).before(anim1B).before(anim2B).before(anim3B);
			}
			else animSetB.play(anim1A).with(anim2A).before(anim1B).before(anim2B);
			// This applies to every child animator, so each phase takes this long.
			animSetB.setDuration(SDK<21?450:750);
			animSetB.start();
		}		
	}
	
	void animateClock(int dir,int len)
	{
		if(SDK>11)
		{
			AnimatorSet animSetB = new AnimatorSet();
			ObjectAnimator anim1B =
				ObjectAnimator.ofFloat(
					clockOnTimeLayout,"x",clockOnTimeLayout.getWidth()*dir,0
					);
			anim1B.setDuration(len);
			// Nine repeats give ten passes in all, so the sweep lasts 10 * len ms.
			anim1B.setRepeatCount(9);
			anim1B.setRepeatMode(ValueAnimator.RESTART);
			animSetB.play(anim1B);
			animSetB.start();
		}
	}
	
	//WARNING: SUPPORTS ONLY -1..0..1
	void animateDonut(float curPos_m1_0_1, int length, String errorMsg)
	{
		// Maps the input range -1..1 onto 0..1, so -1 gives 0, 0 gives 0.5 and 1 gives 1. The
		// check below runs on the mapped value, so only inputs outside -2..2 are caught and
		// replaced by the centre with an error text.
		curPos_m1_0_1=.5f*(1f+curPos_m1_0_1);
		if(curPos_m1_0_1<-.5f || curPos_m1_0_1>1.5f)
		{
			curPos_m1_0_1=.5f;
			errorMsg="act on situation";
		}
		
		if(errorMsg.equals(""))
		{
			// The view's tag must already hold a Float before the first call, or this cast throws.
			// Returning on an unchanged position avoids restarting the slide.
			if(curPos_m1_0_1==(float)((Float)busBunchingView.getTag())) return;
			busBunchingView.findViewById(R.id.onTimeDonutImageView).setVisibility(View.VISIBLE);
			busBunchingView.findViewById(R.id.onTimeDonutTextView).setVisibility(View.GONE);
			busBunchingView.setTag(curPos_m1_0_1);
			// Keeps a 20px inset on each side. For a width of 400 and an image 60 wide, a position
			// of 0.5 gives 20 + 300 * 0.5 = 170.
			float xx=20+(busBunchingView.getWidth()-40
				-busBunchingView.findViewById(R.id.onTimeDonutImageView).getWidth())*curPos_m1_0_1;
			if(SDK>10)
			{
				
				AnimatorSet animSetB = new AnimatorSet();
				ObjectAnimator anim1B = ObjectAnimator.ofFloat(
					busBunchingView.findViewById(R.id.onTimeDonutImageView),"x",xx);
				anim1B.setDuration(length);
				animSetB.play(anim1B);
				animSetB.setInterpolator(new AccelerateDecelerateInterpolator());
				animSetB.start();
			}
			else
			{
				// Below SDK 11 there are no property animators, so the donut is repositioned at
				// once through its margins in a 40dp square.
				int ww=(int)(40*density);
				RelativeLayout.LayoutParams LP=(new RelativeLayout.LayoutParams(ww,ww));
				LP.setMargins((int)xx,0,0,(int)(-3*density));
				LP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				busBunchingView.findViewById(R.id.onTimeDonutImageView).setLayoutParams(LP);
				busBunchingView.findViewById(R.id.onTimeDonutImageView).requestLayout();
			}     
		}
		else //error with msg to display
		{
			busBunchingView.setTag(curPos_m1_0_1);
			busBunchingView.findViewById(R.id.onTimeDonutImageView).setVisibility(View.GONE);
			busBunchingView.findViewById(R.id.onTimeDonutTextView).setVisibility(View.VISIBLE);
			((TextView)busBunchingView.findViewById(R.id.onTimeDonutTextView)).setText(errorMsg);
		}
	}

	void animateButonsStop(final boolean acitveOff)
	{
		// Older SDKs swap between the two prepared layout params instead of animating.
		if(SDK<=11)
		{
			if(acitveOff)
				jumpSwitchStopButtonsPanel.setLayoutParams(jumpSwitchStopButtonsPanelRLP1);
			else jumpSwitchStopButtonsPanel.setLayoutParams(jumpSwitchStopButtonsPanelRLP0);
			animateButonsStopOnEnd(acitveOff);
			return;
		}
		// Slides the panel left by its own width to hide it. The hint and time texts are resized
		// only after the slide ends, so they do not shrink while the panel is still visible.
		jumpSwitchStopButtonsPanel.animate().
			translationX(acitveOff?-jumpSwitchStopButtonsPanel.getWidth():0).setDuration(500).
			setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				animateButonsStopOnEnd(acitveOff);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
	}
	
	void animateButonsStopOnEnd(boolean acitveOff)
	{
		buttonStopCurrentHint.setTextSize(
			acitveOff?(smallScreen?6:12):(smallScreen?15:25));
		buttonStopPrevHint.setTextSize(
			acitveOff?(smallScreen?6:12):(smallScreen?11:22));
		buttonStopNextHint.setTextSize(
			acitveOff?(smallScreen?6:12):(smallScreen?11:22));
		buttonStopNext2Hint.setTextSize(
			acitveOff?(smallScreen?6:12):(smallScreen?11:22));
		
		buttonStopCurrentHint.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopPrevHint.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopNextHint.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopNext2Hint.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopCurrentTime.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopPrevTime.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopNextTime.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopNext2Time.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		
		buttonStopCurrentTime.setTextSize(
			acitveOff?(smallScreen?5:10):(smallScreen?10:18));
		buttonStopPrevTime.setTextSize(
			acitveOff?(smallScreen?5:10):(smallScreen?10:18));
		buttonStopNextTime.setTextSize(
			acitveOff?(smallScreen?5:10):(smallScreen?10:18));
		buttonStopNext2Time.setTextSize(
			acitveOff?(smallScreen?5:10):(smallScreen?10:18));
	}
	
	void locateMe()
	{
		// Tries the device location first, then the current stop's location. If mLastLocation is
		// already set, both branches are skipped and the map is only redrawn.
		if(mLastLocation==null && mLocationManager!=null)
		{
			mLastLocation=mLocationManager.currentLocation;
			setPointOnMap(null);
			if(mLastLocation!=null) return;
		}
		if(mLastLocation==null && currentStopLocation!=null)
		{
			mLastLocation=currentStopLocation;
			setPointOnMap(null);
			if(mLastLocation!=null) return;
		}
		
		setPointOnMap(null);
	}
	
	void cacheMap()
	{
		// Caching is off unless the user enables it, since it fills storage and needs a network.
		if (! prefs_default.getBoolean("allowCache",false)) {
			mytoast("Forbidden. Enable in Preferences");
		}
		else if (!isOnline()) {
			mytoast("You're offline. Need WiFi!");
		}
		else 
		{		
			AlertDialog mainDlg=new AlertDialog.Builder(this)
			.setTitle("Cache maps 1/2")
			.setMessage("Need to zoom out to boundaries of entire routes\nInclude hidden \"announce stops\"?")
			.setPositiveButton("Include", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton){cacheMapProc(1);}
			})
			.setNeutralButton("Exclude", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton){cacheMapProc(0);}
			})
			.setNegativeButton("Just this area",  new DialogInterface.OnClickListener() 
			{	public void onClick(DialogInterface dialog, int whichButton) {cacheMapProc(-1);}
			})
			.create();
			mainDlg.show();
		}
	}
	
	/**
	 * 1 zooms to all stops, 0 zooms to the filtered stops, and -1 keeps the area currently shown.
	 */
	void cacheMapProc(int fullRouteIncludeASAndSOAFE_1)
	{
		if(fullRouteIncludeASAndSOAFE_1>=0) 
		{
			double
			minLat=2147483647,maxLat=-2147483648,
			minLong=2147483647,maxLong=-2147483648,
			latitude,longtitude;
			int count=0;
			Cursor c2=null;
			String q1="select * from stops"+
			" "+(	fullRouteIncludeASAndSOAFE_1==1? "":
					"where (annStop=0 or annStop is null)"+
					" or (yard=0 or yard is null)"+
					" or (ledOnly=0 or ledOnly is null)"
					);
			c2=db.rawQuery(q1,null);
			if(c2.getCount()>0) if(c2!=null) if(c2.moveToFirst())
			do
			{
				try
				{
					latitude = c2.getFloat(c2.getColumnIndex("latitude"));
					longtitude = c2.getFloat(c2.getColumnIndex("longitude"));
				} catch (Exception e)
				{latitude=0;longtitude=0;
					e.printStackTrace();
				}
				// Rows with a missing or zero coordinate are skipped, so they cannot stretch the
				// box towards 0,0.
				if(latitude==0||longtitude==0) continue;//to prevent generating fake 0,0 or 0,+x coords
				count++;
				
				if(latitude<minLat)  	minLat=latitude;
				if(latitude>maxLat)		maxLat=latitude;
				if(longtitude<minLong)	minLong=longtitude;
				if(longtitude>maxLong)	maxLong=longtitude;
			} while (c2.moveToNext());	c2.close();
			
			//north, east, south, west
			BoundingBoxE6 boundingBox=new BoundingBoxE6(
				maxLat,maxLong,minLat,minLong);
			mMapView.zoomToBoundingBox(boundingBox);
		}
		
		final CacheManager cacheManager = new CacheManager(mMapView);
		// Five zoom levels are cached, from the maximum down to four below it.
		int zoomMax=mMapView.getMaxZoomLevel(),zoomMin=zoomMax-4,
		tiles=cacheManager.possibleTilesInArea(mMapView.getBoundingBox(), zoomMin , zoomMax);
		// Integer percentage of cache capacity in use. The 1048576 below converts bytes to MiB.
		int p=(int)(100*cacheManager.currentCacheUsage()/cacheManager.cacheCapacity());
		
		Log.d(TAG,
		"Cache: zooms:"+zoomMin+"-"+zoomMax+
		", cacheCapacity="+cacheManager.cacheCapacity()/1048576+"Mb, "+
		"currentCacheUsage="+cacheManager.currentCacheUsage()/1048576+"Mb"
		);
		
		AlertDialog mainDlg=new AlertDialog.Builder(this)
		.setTitle("Cache maps 2/2")
		.setMessage(
		"Will download "+tiles+" tiles"+
		" (about "+tiles/10+" sec/WiFi, "+tiles*3+" min/3G)"+
		"\nCurrent cache SD usage: "+p+"%"
		)
		.setPositiveButton("Start downloading", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The bounding box is read again at click time, so it reflects any panning done
				// after the dialog opened.
				cacheManager.downloadAreaAsync(main.this, mMapView.getBoundingBox(),
					zoomMin , zoomMax);
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton){}
		})
		.create();
		mainDlg.show();
	}

	@Override
	public void onLowMemory()
	{
		Log.d(TAG,"LOW MEMORY");
		mytoast("LOW MEMORY");
		super.onLowMemory();
	}
}
