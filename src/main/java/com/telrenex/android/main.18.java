package com.telrenex.android;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener  {

	
	public static SQLiteDatabase db=null;
	
	
    /* Tag for debugging */
    String TAG = "djd";
    
    SharedPreferences prefs;
    SharedPreferences prefs_default;
    int SDK;
    
    /* Location management ................ */
    int nextPosition=-1; // Position in tripTimepoins with the next upcoming stop
    int nextStopid=-1;
    int currentTrip=-1;
    int onTimeInterval=0;
    ArrayList<Location> allStops=null;
    Date lastCurrentEtaTime=null;
    
    Location mLastLocation = null; // Last known location point

    MapView mMapView=null;
    Marker busMarker=null;
    Marker alertMarker=null;
    Marker navigatorMarker=null;

    
    
    
    /* Views ................................................. */
    ImageButton brightnessButton;
    RelativeLayout typeBigLayoutScroll;
    LinearLayout clockOnTimeLayout;
    RelativeLayout clockLayout;
    TextView clockLablel;
    TextView clockLablelAM;

    // brightness slider
    int[] briValues;

    
    
    void drawBriButton(int finalBrightness){

        Bitmap workingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.brightness_button);
        // A decoded resource bitmap is immutable, and a Canvas needs a mutable copy to draw on.
        if (SDK==10){
        	workingBitmap=workingBitmap.copy(Bitmap.Config.ARGB_4444, true);
        } else {
            workingBitmap=workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas dCg = new Canvas(workingBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.BLACK);
        float x=workingBitmap.getWidth()*0.1F;
        float w=workingBitmap.getWidth()*0.8F;
        float y=workingBitmap.getHeight()*0.8F;
        // Black track 4 px high over the middle 80% of the width, at 80% of the height.
        dCg.drawRect(new Rect((int) (x), (int) (y), (int) (x+w), (int) (y+4)), paint);
        
        
        paint.setColor(Color.WHITE);
        // Without a stored index the second-highest brightness step is shown.
        int briIdx=prefs.getInt("currentBrightnessIdx", briValues.length-2);
        
        float gaugeLength=(float) briIdx/ (float) (briValues.length-1);
        
        // Draw the progress slider 
        Log.d(TAG, "drawBriButton: briIdx="+briIdx+" for finalBrightness="+finalBrightness+", gaugeLength="+gaugeLength);
        
        
        // Each step fills 2 px and leaves a 1 px gap, so the count is (w-1)*gaugeLength/3 rounded
        // up, e.g. w 80 at half gauge gives 14 segments.
        for (int i=0; i<((w-1)*gaugeLength)/3; i++){
        	float ww=1*(i+1)+2*(i+1);
        	int i1=(int) (x+1*(i+1)+2*(i));
        	int i2=(int) (y+1);
        	if (ww<(w-1)){
        		// all is fine
        	} else {
        		// Clamp the last segment so it never passes the end of the track.
        		ww=w-1;
        	}	
        	
        	
        	dCg.drawRect(new Rect(i1, i2, (int) (x+ww), (int) (y+3)), paint);
        }

        
        brightnessButton.setImageBitmap(workingBitmap);

    }

    void removeMapMarkers(){
        if (busMarker!=null){
            busMarker.remove(mMapView);
            busMarker=null;
        }
        if (alertMarker!=null){
            alertMarker.remove(mMapView);
            alertMarker=null;
        }
        if (navigatorMarker!=null){
        	navigatorMarker=null;
        }

    }

    void cleanTypeModal(){
        for (int j = 0; j < typeBigLayoutScroll.getChildCount(); j++) {
            View v = typeBigLayoutScroll.getChildAt(j);
            // Only views whose class is exactly TextView are reset, not subclasses; their tag must
            // be an Integer, and only positive tags are set to "0".
            if (v.getClass().getSimpleName().equalsIgnoreCase("TextView")){
                TextView b = (TextView) v;
                if (v.getTag()!=null && ((Integer) v.getTag())>0){
                    b.setText("0");
                }
            }
        }
    }
    
    
    void checkOnTime(boolean veryFirstStop){
    	
    	if (!prefs_default.getBoolean("onTime",true) || lastCurrentEtaTime==null){
    		// Reset only once; a null tag means the default look is already shown.
    		if (clockOnTimeLayout.getTag()!=null){
    			clockOnTimeLayout.setTag(null);
        		clockOnTimeLayout.setBackgroundDrawable(null);
        		clockLayout.setBackgroundResource(R.drawable.clock_bg_default);
        		clockLablel.setTextColor(Color.BLACK);
        		clockLablelAM.setTextColor(Color.BLACK);
        		if (prefs_default.getBoolean("dimFull",false)){
        			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setText("");
        		}
    		}
    		return;
    	}
    	
    	
    	// We have lastCurrentEtaTime
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    	// With onTimeInterval 2 at 10:00:00 and no timeshift, afterD is 10:02:00 and beforeD is
    	// 09:57:00; timeshift is added in milliseconds.
    	Date afterD=new Date(System.currentTimeMillis()+onTimeInterval*60*1000+prefs.getLong("timeshift", 0));
    	Date beforeD=new Date(System.currentTimeMillis()-(onTimeInterval+1)*60*1000+prefs.getLong("timeshift", 0));
    	
    	try {
			// Formatting and reparsing HH:mm:ss drops the date, so only the time of day is
			// compared; lastCurrentEtaTime must carry a time of day in the same form. If parsing
			// fails the full dates are kept.
			afterD=sdf.parse(sdf.format(afterD));
			beforeD=sdf.parse(sdf.format(beforeD));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
    	boolean RedYello=false;
    	if (afterD!=null && beforeD != null){
    	
	    	if (afterD.after(lastCurrentEtaTime)){
	    		RedYello=true;
	    		// The tag holds the state on display (null none, -1 blue, 1 yellow, 0 green); an
	    		// unchanged state returns early so backgrounds and the animation are not redone.
	    		if (clockOnTimeLayout.getTag()==null){
	            	// We need to enter this loop
	        	} else if (((Integer) clockOnTimeLayout.getTag()).intValue() != -1){
	            	// We need to enter this loop
	        	} else {
	        		return;	        		
	        	}
	    		clockOnTimeLayout.setTag(-1);
	    		clockOnTimeLayout.setBackgroundResource(R.drawable.ontime1);
	    		clockLayout.setBackgroundResource(R.drawable.clock_bg_blue);
	    		clockLablel.setTextColor(Color.WHITE);
	    		clockLablelAM.setTextColor(Color.WHITE);
	    		if (prefs_default.getBoolean("dimFull",false)){
	    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setText("\uf101\uf101\uf101");
	    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setTextColor(Color.parseColor("#4b00fc"));
	    		}
	    		if (veryFirstStop == false) animateClock(-1,1250);

	    	} else {
	    		if (beforeD.before(lastCurrentEtaTime)){ 
	        		RedYello=true;
			    	if (clockOnTimeLayout.getTag()==null){
		            	// We need to enter this loop
		        	} else if (((Integer) clockOnTimeLayout.getTag()).intValue() != 1){
		            	// We need to enter this loop
		        	} else {
		        		return;	        		
		        	}
			    	clockOnTimeLayout.setTag(1);
		    		clockOnTimeLayout.setBackgroundResource(R.drawable.ontime2);
		    		clockLayout.setBackgroundResource(R.drawable.clock_bg_yellow);
		    		clockLablel.setTextColor(Color.BLACK);
		    		clockLablelAM.setTextColor(Color.BLACK);
		    		if (prefs_default.getBoolean("dimFull",false)){
		    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setText("\uf100\uf100\uf100");
		    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setTextColor(Color.parseColor("#f3fe23"));
		    		}
		    		if (veryFirstStop==false) animateClock(1,2500);
			    	
		    	}
	    	}
	    	
    	}
    	
    	if (RedYello==false){
	    	
	    	// Green
	    	if (clockOnTimeLayout.getTag()==null){
	        	// We need to enter this loop
	    	} else if (((Integer) clockOnTimeLayout.getTag()).intValue() != 0){
	        	// We need to enter this loop
	    	} else {
	    		return;	        		
	    	}
	    	clockOnTimeLayout.setTag(0);
    		clockOnTimeLayout.setBackgroundResource(R.drawable.ontime0);
    		clockLayout.setBackgroundResource(R.drawable.clock_bg_default);
    		clockLablel.setTextColor(Color.BLACK);
    		clockLablelAM.setTextColor(Color.BLACK);
    		
    		if (prefs_default.getBoolean("dimFull",false)){
    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setText("\uf178\uf178");
    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setTextColor(Color.parseColor("#c8feb5"));
    		}
    		if (veryFirstStop==false)	animateClock(-1,1250);
	    	
    	}
    	
    }
    
    
    void smartStopJumping(){
        long curtime=System.currentTimeMillis();
        // Timing of the individual phases, for the log
        long curtimeSum1=0;
        long curtimeSum2=0;
        long curtimeSum3=0;
        long curtimeSum4=0;
        // SmartStopJump
        
        long timex=System.currentTimeMillis();
        
        try{
        	// Every call records the current fix, in seconds, into the history; mLastLocation must
        	// not be null here.
        	db.execSQL("insert into locations (created,latitude,longitude) values ("+Math.round(System.currentTimeMillis()/1000)+","+mLastLocation.getLatitude()+","+mLastLocation.getLongitude()+")");
        } catch (SQLException e) {
			Log.e(TAG,"SSJ "+e);
		}
        
        
        int currentStopPosition=prefs.getInt("currentStopPosition", -1);
        int size=0;
        if (allStops!=null) size=allStops.size();
        curtimeSum1+=(System.currentTimeMillis()-timex);
        // Stop position 0 or less, no trip or no stops means no jump is attempted, but the fix is
        // still recorded and old ones pruned.
        if (currentTrip<0 || currentStopPosition<=0 || size<=0){
        	// The data is not yet populated or is gone!
        } else {

        	timex=System.currentTimeMillis();
        	// Only the last 15 minutes (900 s) are used, and at least 11 fixes are needed.
        	Cursor c2 = db.rawQuery("select * from locations where created>"+Math.round(System.currentTimeMillis()/1000-900)+" order by created", null);
	        curtimeSum3+=(System.currentTimeMillis()-timex);
        	if (c2!=null && c2.getCount()>10){
        	
	    		ArrayList<Location> tripStops=new ArrayList<Location>();
	        	float hitSum=0;
	        	// we are on the same trip
	        	// pick only relevant stops (position which are above currentStopPosition)
	        	for (int i=0; i<size; i++){
	        		Location item=allStops.get(i);
	        		int tt=item.getExtras().getInt("trip")-currentTrip;
	        		// Only stops of the current trip at or after the current position are scored.
	        		if (tt==0){
	        			if (currentStopPosition > item.getExtras().getInt("position")){
	        				// Skip
	        			} else {
		            		Location item1=new Location("");
		        			double lat1=item.getLatitude();
		        			double lng1=item.getLongitude();
		            		int rad=item.getExtras().getInt("rad");
		            		int beforeAnnRadius=item.getExtras().getInt("beforeAnnRadius");
		            		
		        			item1.setLatitude(lat1);
		        			item1.setLongitude(lng1);
		        		    Bundle b=new Bundle();
		        			b.putInt("id",item.getExtras().getInt("id"));
		        			b.putInt("rad",rad);
		        			b.putInt("beforeAnnRadius", beforeAnnRadius);
		        			b.putInt("position", item.getExtras().getInt("position"));
		        			b.putString("tripTimePoint", item.getExtras().getString("tripTimePoint"));
		        			b.putString("name", item.getExtras().getString("name"));
		        			
		        			float stopBearing=0;
		        			float stopBearingCount=0;
		            		float[] results=new float[2];
		        			if (i>0){
		            			Location.distanceBetween(allStops.get(i-1).getLatitude(),allStops.get(i-1).getLongitude(),lat1,lng1,results);
		        				stopBearing+=results[1];
		        				stopBearingCount++;
		            		}
		        			if (i<tripStops.size()-1){
		            			Location.distanceBetween(lat1,lng1,allStops.get(i+1).getLatitude(),allStops.get(i+1).getLongitude(),results);
		        				stopBearing+=results[1];
		        				stopBearingCount++;
		            		}
	        				if (stopBearingCount>0){
	        					stopBearing=stopBearing/stopBearingCount;
	        					b.putFloat("stopBearing", stopBearing);
	        					
	        				}
	        			
	        			
		        			// Analyse the gps location history
		        			long curtime2=System.currentTimeMillis();
		        			float hits=0;
		        			float bearing=0;
		        			float bearingCount=0;
		        			Location prevLocation=new Location("");
		        			prevLocation.setLatitude(0);
		        			
		        			c2.moveToFirst();
		        			do{
			        			results=new float[2];
		            			Location.distanceBetween(c2.getFloat(c2.getColumnIndex("latitude")),c2.getFloat(c2.getColumnIndex("longitude")),lat1,lng1,results);

			        			if (results[0]<=rad){
			        				// Each fix within the radius adds 100/rad, so a tight stop
			        				// weighs each fix more, e.g. rad 50 gives 2 per fix, rad 200
			        				// gives 0.5.
			        				hits+=100.0F/rad;
		        					// calculate bearing
		        					if (prevLocation.getLatitude()!=0){
			            				
			            				Location.distanceBetween(prevLocation.getLatitude(),prevLocation.getLongitude(),c2.getFloat(c2.getColumnIndex("latitude")),c2.getFloat(c2.getColumnIndex("longitude")),results);
			        					// results[1] gives bearing
			        					bearing+=results[1];
			            				bearingCount++;
			        				}
		        					prevLocation.setLatitude(c2.getFloat(c2.getColumnIndex("latitude")));
		        					prevLocation.setLongitude(c2.getFloat(c2.getColumnIndex("longitude")));
			        			} else {
			        				// Leaving the radius breaks the chain of consecutive fixes.
			        				prevLocation.setLatitude(0);
			        			}
			        		} while (c2.moveToNext());
	        				curtimeSum2+=(System.currentTimeMillis()-curtime2);
	        				float bearingDiff=-1;	        				
	        				if (bearingCount>0){
	        					bearing=bearing/bearingCount;
	        					bearingDiff=Math.abs(stopBearing-bearing);
	        					// Fold the difference into 0..180 so 350 versus 10 counts as 20
	        					// degrees.
	        					if (bearingDiff>180) bearingDiff=360-bearingDiff;
	        					// Only stops approached in roughly the stop's direction count
	        					// towards the total used for the shares.
	        					if (bearingDiff<100) hitSum+=hits;
	        				}
	        				b.putFloat("bearing", bearing);
		        			b.putFloat("hits",hits);
		        			b.putFloat("bearingDiff",bearingDiff);
		        			
		        			item1.setExtras(b);
		        			tripStops.add(item1);
	        			}
	        			
	        			
	        		}
	        	}
	        	
	        	timex=System.currentTimeMillis();
	        	if (hitSum>0){
	        		float accu=0;
	        		int accuCount=0;
	        		for (int i=0; i<tripStops.size();i++){
	        			// Share of all bearing-matched hits as a percentage with two decimals,
	        			// e.g. hits 6 of hitSum 8 gives round(7500)/100 = 75.0.
	        			float h=(float) Math.round((tripStops.get(i).getExtras().getFloat("hits")*10000/hitSum))/100;
	        			if (h>0 && tripStops.get(i).getExtras().getFloat("bearingDiff")>=0 && tripStops.get(i).getExtras().getFloat("bearingDiff")<100){
	        				accu+=h;
	        				accuCount++;	        				
	        			} else {
	        				// A stop with no share or a bad or unknown bearing difference (-1)
	        				// breaks the run.
	        				accu=0;
	        				accuCount=0;
	        			}
	        			// A jump needs an unbroken run of at least two consecutive matching stops
	        			// whose shares add up past 95%, e.g. 40 + 57 = 97; any non-matching stop
	        			// in between resets the run.
	        			if (accu>95 && accuCount>1 && tripStops.get(i).getExtras().getInt("position")>currentStopPosition){
	        				nextPosition=tripStops.get(i).getExtras().getInt("position");
	        				nextStopid=tripStops.get(i).getExtras().getInt("id");
	        				// And last but not least: check the closest time point
	        				int res[]=getClosestTimepoint(false,nextPosition);
	        				if (res[0]>=0){
	        					Log.d(TAG,"SSJ: currentTrip="+currentTrip+", but better is "+res[0]);	
	        					currentTrip=res[1];
	        				}

       				
	        				// Posted so jumpToStop runs on the UI thread whichever thread calls
	        				// this.
	        				runOnUiThread(new Runnable() {
			                    @Override
			                    public void run() {
			                    	jumpToStop(1, true, false);
			                    }
			                });
			                // Only the first qualifying stop is jumped to.
			                break;
	        			}
	        		}
	        	}
	        	curtimeSum4+=(System.currentTimeMillis()-timex);

				long timme=System.currentTimeMillis()-curtime;
		        Log.d(TAG,"smartStopJumping: takes time="+timme+" ms ("+curtimeSum1+"/"+curtimeSum2+"/"+curtimeSum3+"/"+curtimeSum4+")");	        	
				// A run slower than 3 s turns the feature off in the default preferences and
				// reports it.
				if (timme>3000){
					prefs_default.edit().putBoolean("smartStopJump", false).apply();
			        String report="main, smartStopJump takes "+timme+"ms and was disabled.";	        	

	    			postDeviceStatLog(report);
				}

        	}
        c2.close();	
        
        }
    	// Keep the location table to the same 15-minute window the query reads.
    	db.execSQL("delete from locations where created<"+Math.round(System.currentTimeMillis()/1000-900));
        
    }
    
}
