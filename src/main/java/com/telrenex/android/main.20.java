package com.telrenex.android;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import com.bradario.hardware.gpio.gpio;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener,
AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{
	String TAG="djd";
	
	public static SQLiteDatabase db;
	ToggleButton dotSPK;
	ExtAudioRecorder extAudioRecorder;

	int GPIOinited=0;	
	int flushCounter=0;
	int lastTTSlang=-1;
	Set<String> supportedLanguages = new HashSet<String>(Arrays.asList("en","ge","de","it","sp","es","ru"));
	int looping=0,nextRouteBlockId=0,currentTrip=-1;	
	boolean switchEachRound=false;
	int nextStopAnn=1;
	ArrayList<Location>allStops=null;
	ArrayList<Location>nextStops=null;

	int annDelay=0;
	boolean routeAnnInt=false, routeAnnExt=false;
	String routeAnnString="";
	int reiDelay=250;
	String[] outArr = {"gpio93","gpio191","gpio9","gpio171","gpio174","gpio175"};
	
	void AVA(final int stopPos, final int finalDirection, final boolean virtual)
	{
		if (stopPos<0 || stopPos>=allStops.size())
			return;
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				
				
		// Rechecked inside the thread because allStops is read again when the thread runs.
		if (allStops!=null && stopPos<=allStops.size()-1 && stopPos>=0){
			
	    	boolean stopNameAnn=false, routeAnn=false, nextStopAnn=false;
	    	String additionalAnn="";
	    	
	    	Cursor rows = db.rawQuery("select * from routeStops where id=" + allStops.get(stopPos).getExtras().getInt("routeStopId"), null);
	        
	        if (rows!=null && rows.getCount()>0 && rows.moveToFirst())
	        {
	        	stopNameAnn=rows.getInt(rows.getColumnIndex("stopNameAnn"))==1;
	        	routeAnn=rows.getInt(rows.getColumnIndex("routeAnn"))==1;
	        	nextStopAnn=rows.getInt(rows.getColumnIndex("nextStopAnn"))==1;
	        	additionalAnn=rows.getString(rows.getColumnIndex("additionalAnn"));
	        	String addAnn2=rows.getString(rows.getColumnIndex("additionalAnn2"));
	        	String addAnn3=rows.getString(rows.getColumnIndex("additionalAnn3"));
	        	
	        	// Language tags are added when the last TTS language is not 0 or a second or third
	        	// text exists. A text whose language preference is empty or unsupported is
	        	// dropped, e.g. annLanguage2 "de" turns "Halt" into "<de>Halt".
	        	if (lastTTSlang!=0 || (!addAnn2.equals("") || !addAnn3.equals("")))
	        	{
	        		if (!additionalAnn.equals(""))
		        		additionalAnn="<en>"+additionalAnn;
		        		
		        	if (!addAnn2.equals("") && !prefs.getString("annLanguage2", "").equals("") && supportedLanguages.contains(prefs.getString("annLanguage2", "")))
		        		addAnn2="<"+prefs.getString("annLanguage2", "")+">"+addAnn2;
		        	else
		        		addAnn2="";
		        	if (!addAnn3.equals("") && !prefs.getString("annLanguage3", "").equals("") && supportedLanguages.contains(prefs.getString("annLanguage3", "")))
		        		addAnn3="<"+prefs.getString("annLanguage3", "")+">"+addAnn3;
		        	else
		        		addAnn3="";
	        	}
	        	
        		additionalAnn=additionalAnn+addAnn2+addAnn3;
        		
        		// Ends with "<en>" so that later speech switches back to English after a
        		// foreign-language part.
        		if (!addAnn2.equals("") || !addAnn3.equals(""))	        		
	        		additionalAnn=additionalAnn+"<en>  ";
	        }
	        rows.close();	        
	        
        	String thisStopS = getStopAnnnameById(allStops.get(stopPos).getExtras().getInt("stopId"),true,1, virtual);
        	        	
        	// The trip filter applies only when switching each round with a next block; otherwise
        	// -1 accepts any visible stop after this one.
        	int searchIndexForNext=getIndexOfAllOrNextStops(stopPos+1, 
					switchEachRound && nextRouteBlockId>0?currentTrip:-1, -1, 1);
			        	
        	String nextStopName="";
        	int nextStopAudioId=0;
        	// Results below 10000 index allStops; from 10000 they index nextStops after
        	// subtracting 10000.
        	if (searchIndexForNext>=0 && searchIndexForNext<10000 && searchIndexForNext<allStops.size())
    		{
        		nextStopName=getStopAnnnameById(allStops.get(searchIndexForNext).getExtras().getInt("stopId"), true,2);        		
        		nextStopAudioId=getStopAudioById(allStops.get(searchIndexForNext).getExtras().getInt("stopId"));    		            		
    		}
        	else if (searchIndexForNext>=10000 && searchIndexForNext-10000<nextStops.size())        		
        	{
        		nextStopName=getStopAnnnameById(nextStops.get(searchIndexForNext-10000).getExtras().getInt("stopId"), true,2);
        		nextStopAudioId=getStopAudioById(nextStops.get(searchIndexForNext-10000).getExtras().getInt("stopId"));
        	
        	}
			
        	int annNextDelay;	        	
        	if (extAudioRecorder!=null)
        		extAudioRecorder.ignoreRecord=true;
			
			String phraze;			
        	audioManager.requestAudioFocus(main.this,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);        	
			
        	if (sendAmp) muteREIchannel(0, 1);					
			
			// Leaves one second between requesting focus and switching channels and the first
			// sound.
			try {TimeUnit.MILLISECONDS.sleep(1000);} catch (InterruptedException e1) {e1.printStackTrace();}
			
			if (stopNameAnn) 
			{				
				phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(thisStopS, sendAmp);
								
				if (prefs_default.getBoolean("beepAnn", true)) playName(-1,false/*beep*/);
				
				playName(getStopAudioById(allStops.get(stopPos).getExtras().getInt("stopId")),false);
				
				flushCounter=0;
				sayIt(0,phraze);
				
				// A virtual call ends here, after the stop name, and skips everything below.
				if (virtual)
					return;
				
				// A shorter result means tags were cut from the text; the channels are then set
				// back to (0,1) and given reiDelay ms.
				if(sendAmp && phraze.length()<thisStopS.length()) 
				{
					muteREIchannel(0,1);
					try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
				}
				if (!additionalAnn.equalsIgnoreCase(""))
				{
					phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(additionalAnn, sendAmp);
					sayIt(-1,phraze);							
					if(sendAmp && phraze.length()<additionalAnn.length()) 
					{
						muteREIchannel(0,1);
						try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
					}
				}
				
			}
			
			if (finalDirection!=0)
			{
				if (nextStopAnn && !nextStopName.equals("")) 
				{					
					if (stopNameAnn)
					{
						// With delayNext the next stop follows after 5 s. The beep is played only
						// when the stop name was not announced, since it already had one.
						annNextDelay=prefs_default.getBoolean("delayNext", false)?5:0;
						if (annNextDelay>0) try {TimeUnit.MILLISECONDS.sleep(1000*annNextDelay);} catch (InterruptedException e) {e.printStackTrace();}
					}
					else					
					{
						if (prefs_default.getBoolean("beepAnn", true)) playName(-1,false/*beep*/);
					}
					
					phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(nextStopName, sendAmp);
					
					playName(nextStopAudioId,false);
					sayIt(1,phraze);
					
					if(sendAmp && phraze.length()<nextStopName.length()) 
					{
						muteREIchannel(0,1);
						try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
					}
				}
				
				if (routeAnn)
				{
					if (annDelay>0) try {TimeUnit.MILLISECONDS.sleep(annDelay*1000);} catch (InterruptedException e) {e.printStackTrace();}
					
					// No switch is needed for internal-only output, because channels are already
					// at (0,1). For example, external-only gives muteREIchannel(1,0).
					if (sendAmp && (routeAnnExt || !routeAnnInt))
						{
							muteREIchannel(routeAnnInt?0:1,routeAnnExt?0:1);
							try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
						}
					
					// Passes false so tags in the route text do not switch channels.
					phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(routeAnnString, false);					
					sayIt(-1,phraze);
					
					if(sendAmp && (routeAnnExt || !routeAnnInt)) 
					{
						muteREIchannel(0,1);
						try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
					}
				}
				
				if (prefs_default.getBoolean("annOffline", false))
				{
					int willGoStops=ifWillGoOffline();
					// Announces only at exactly 3 stops before going offline.
					if (willGoStops>0 && willGoStops==3)
					{
						String annOfflineS="This bus will go offline after 3 stops";
						phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(annOfflineS, sendAmp);
						sayIt(-1,phraze);
						if(sendAmp && phraze.length()<annOfflineS.length()) 
						{
							muteREIchannel(0,1);
							try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
						}
					}
				}
				
				if (prefs_default.getBoolean("doubleCsa", false))
				{
					int vv=7;
					// Delay in seconds before repeating the stop name; an unparsable value keeps
					// 7.
					try{ vv=Integer.parseInt(prefs_default.getString("doubleCsaValue", "7"));} catch (Exception e) {e.printStackTrace();}
					try { TimeUnit.MILLISECONDS.sleep(vv * 1000);}
				    catch (Exception e){} 
				    
					phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(thisStopS, sendAmp);
					
					if (prefs_default.getBoolean("beepAnn", true)) playName(-1,false/*beep*/);
					
					sayIt(-1,phraze);		
					if(sendAmp && phraze.length()<thisStopS.length()) 
						muteREIchannel(0,1);
				}
			}	        	
        	
        	// (0,0) leaves both channels unmuted after the announcement.
        	if (sendAmp)
        	{
        		muteREIchannel(0,0);
        		try {Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
        	}
        	
			if (extAudioRecorder!=null)
				extAudioRecorder.clearIgnoring();
			
			audioManager.abandonAudioFocus(main.this);        	
            
			}
		
			}
		});
        t.start();		

	}
	
	// indices of nextStops are returned shifted by 10000
	int getIndexOfAllOrNextStops(int searchFromIndex, int searFromEtaLevel, int searchFromPosition, int increment)
	{
		int retI=-1;
		
		boolean inAllStops=true, inNextStops=false;
		// Values from 9990 upward are taken as nextStops indices after subtracting 10000, so 10003
		// means nextStops index 3. Values 9990 to 9999 turn negative and return -1 when searching
		// forward.
		if (searchFromIndex>=9990)
			inAllStops=false;		
		if (!inAllStops)
			searchFromIndex-=10000;
		
		if (searchFromIndex<0 && increment>0)
			return -1;
		
		if (inAllStops)
		{			
			if (allStops!=null)
			for (int i=searchFromIndex;increment>0 && i<allStops.size() || increment<0 && i>=0; i+=increment)
			{
				// A stop matches if it is not hidden and either its trip equals searFromEtaLevel
				// (with any position when searchFromPosition is negative), or both filters are
				// negative, which accepts the first visible stop.
				if (i>=0 && i<allStops.size() && !allStops.get(i).getExtras().getBoolean("hidden") && 
						(allStops.get(i).getExtras().getInt("trip") == searFromEtaLevel && (allStops.get(i).getExtras().getInt("position") == searchFromPosition || searchFromPosition<0) 
						|| searFromEtaLevel<0 && searchFromPosition<0))
				{
					retI=i;
					break;
				}
			}
			
			// The search falls over to the next block's stops only when searching forward, a next
			// block is set and its route is not outdated by calendar.
			if (retI<0 && increment>0 && nextRouteBlockId>0 && !isOutdatedByCalendar(getRouteByBlock(nextRouteBlockId), 0, false) &&
					nextStops!=null)
			{
				for (int i=0;i<nextStops.size();i++)
				{
					if (!nextStops.get(i).getExtras().getBoolean("hidden"))
					{
						retI=i;
						inNextStops=true;
						break;
					}
				}
				
				if (inNextStops && retI>=0)
				{
					// When res[0] is non-negative, res[2] replaces the first visible index; the
					// result is still shifted by 10000.
					int[] res=getClosestTimepoint(false,/*override position*/-1);
					if (res[0]>=0)
					{
						retI=res[2];
						inNextStops=true;
					}
				}
				
			}
			
			// With looping on, the search wraps to the first visible stop (forward) or the last
			// (backward).
			if (retI<0 && looping==1 && allStops!=null)
			{
				int _index= increment>0?0:allStops.size()-1;
				for (int i=_index;increment>0 && i<allStops.size() || increment<0 && i>=0; i+=increment)
				{
					if (i>=0 && i<allStops.size() && !allStops.get(i).getExtras().getBoolean("hidden"))
					{
						retI=i;
						break;
					}
				}	
			}
		}
		else
		{
			if (nextStops!=null && searchFromIndex>=0)
			for (int i=searchFromIndex;i<nextStops.size();i++)
			{
				if (!nextStops.get(i).getExtras().getBoolean("hidden"))
				{
					retI=i;
					inNextStops=true;
					break;
				}
			}				
		}	
		
		return retI+(inNextStops?10000:0);
	}
			

    public static AudioManager audioManager;
    float volume=0,volumeInt=0,volumeExt=0,volumeKoeff=1;
	boolean sendAmp=false;
	
	SharedPreferences prefs, prefs_default;
	
	/**
	 * -1 leaves a channel unchanged. Ports 4 or below are not switched, but the volume is still
	 * set.
	 */
	void muteREIchannel(final int muteInt, final int muteExt)
	{		
		int gpioForInt=Integer.decode(prefs_default.getString("gpioForInt", "0"));
		int gpioForExt=Integer.decode(prefs_default.getString("gpioForExt", "0"));
		
		// Muting external uses volumeInt and muting internal uses volumeExt; if both are muted,
		// volumeExt wins. Example: volumeKoeff 1.5 and volume 7 give stream volume 10, truncated.
		float vol=volume;			
		
		if (muteExt!=-1 && gpioForExt>4) 
		{
			toggleGPIO(gpioForExt, muteExt>0);
			if (muteExt>0)
				vol=volumeInt;
		}
		
		if (muteInt!=-1 && gpioForInt>4)
		{
			toggleGPIO(gpioForInt, muteInt>0? true:false);
			if (muteInt>0)
				vol=volumeExt;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(volumeKoeff*vol), 0);
		
		// When both channels are -1 only the volume changes and the indicator does not blink.
		if (muteExt==-1 && muteInt==-1)
			return;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Blinks dotSPK four times at 250 ms steps, then restores its earlier state after
				// 2 s.
				final boolean dotSPKchecked=dotSPK.isChecked();
				
				dotSPK.setChecked(true);
				
				dotSPK.postDelayed(new Runnable() 
				{
					public void run()
					{
						dotSPK.setChecked(false);
						dotSPK.postDelayed(new Runnable() 
						{
							public void run()
							{
								dotSPK.setChecked(true);
								dotSPK.postDelayed(new Runnable() 
								{
									public void run()
									{
										dotSPK.setChecked(false);
										dotSPK.postDelayed(new Runnable() 
										{
											public void run()
											{
												dotSPK.setChecked(true);
												dotSPK.postDelayed(new Runnable() 
												{
													public void run()
													{
														dotSPK.setChecked(false);
														dotSPK.postDelayed(new Runnable() 
														{
															public void run()
															{
																dotSPK.setChecked(true);
																dotSPK.postDelayed(new Runnable() 
																{
																	public void run()
																	{
																		dotSPK.setChecked(false);
																		dotSPK.postDelayed(new Runnable() 
																		{
																			public void run()
																			{
																				dotSPK.setChecked(dotSPKchecked);
																			}
																		}, 250);
																	}
																}, 250);															
															}
														}, 250);
													}
												}, 250);												
											}
										}, 250);										
									}
								}, 250);								
							}
						}, 250);						
					}
				}, 250);				
			}
		});
	}
	
	/**
	 * Only ports 5 to 10 are handled. On is written as 0 (LOW), so outputs are active low.
	 */
	void toggleGPIO(int port, boolean tOn)
	{		
		if (port<5) return;
		
		if (port>10)
			return;
		
		if (GPIOinited==0)
			initGPIO();
		
		// API level 10 or below uses the gpio library; later levels write the sysfs value through
		// su.
		if (Build.VERSION.SDK_INT<=10)			
			switch (port)
	    	{    		
			case 5: 
				gpio.setVal(gpio.GpioPin.MX53_PAD_EIM_DA3__GPIO3_3, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
			case 6: 
				gpio.setVal(gpio.GpioPin.MX53_PAD_NANDF_WE_B__GPIO6_12, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
			case 7: 
				gpio.setVal(gpio.GpioPin.MX53_PAD_PATA_DATA13__GPIO2_13, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
			case 8: 
				gpio.setVal(gpio.GpioPin.MX53_PAD_PATA_DMACK__GPIO6_18, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
			case 9: 
				gpio.setVal(gpio.GpioPin.MX53_PAD_EIM_D29__GPIO3_29, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
			case 10: 	    				
				gpio.setVal(gpio.GpioPin.MX53_PAD_EIM_DA2__GPIO3_2, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
	    	}
		else
			try
			{
				Process setproc = runtime.exec("su");
				DataOutputStream setos = new DataOutputStream(setproc.getOutputStream());
				
				// outArr is indexed by port-5, so port 7 writes to gpio9.
				setos.writeBytes("echo "+(tOn?"0":"1")+" > /sys/class/gpio/"+outArr[port-5]+"/value\n");
				
				setos.writeBytes("exit\n");
				setos.flush();					
			}
			catch (Exception e)    			{}
	}
	
	Runtime runtime;
	
	/**
	 * Returns the last line of the value file, or "" on IOException.
	 */
	private String do_execGPIO(String param){
		Process process;
		String output="";
		try {
			process = runtime.exec("cat /sys/class/gpio/"+param+"/value");
			BufferedReader in = new BufferedReader(
			new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				output=line;
			}
		} catch (IOException e) {
			Log.e(TAG, "do_execGPIO err: "+e.toString());
		}
		return output;
	}
	
	
}
