package com.telrenex.android;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import com.bradario.hardware.gpio.gpio;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{ 

	SharedPreferences prefs; 
	SharedPreferences prefs_default;
	public static SQLiteDatabase db;
	
	String TAG ="djd";


	boolean OOS = false;


	
	String audiopath;

	SoundPool soundPool;

	/**
	 * Pan for SoundPool playback. Below 0 plays on the left channel only, above 0 on the right
	 * only, and 0 on both at full volume.
	 */
	int volumePan = 0;
	int beepSoundId1 = -1;

	int GPIOinited =0;
	
	

	Runtime runtime;

	MediaPlayer mp3player;
	
	long soundLen;

	int lastTTSlang = -1;


	/**
	 * Language codes accepted for the second and third announcement parts.
	 */
	Set<String> supportedLanguages = new HashSet<String>(Arrays.asList("en", "ge", "de", "it", "sp", "es", "ru")); 
	
	
	
	/**
	 * GPIOinited is 1 once setup has started and -1 after a failure. API 10 and below use the gpio
	 * library. Newer versions go through sysfs as root.
	 */
	void initGPIO()
	{
		GPIOinited = 1;
		
		if (Build.VERSION.SDK_INT <= 10)
		{
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_A23__GPIO6_6, gpio.GpioDir.GPIO_DIR_INPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_CS1__GPIO2_24, gpio.GpioDir.GPIO_DIR_INPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_D20__GPIO3_20, gpio.GpioDir.GPIO_DIR_INPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_EB2__GPIO2_30, gpio.GpioDir.GPIO_DIR_INPUT);
			
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_DA2__GPIO3_2, gpio.GpioDir.GPIO_DIR_OUTPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_DA3__GPIO3_3, gpio.GpioDir.GPIO_DIR_OUTPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_D29__GPIO3_29, gpio.GpioDir.GPIO_DIR_OUTPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_NANDF_WE_B__GPIO6_12, gpio.GpioDir.GPIO_DIR_OUTPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_PATA_DATA13__GPIO2_13, gpio.GpioDir.GPIO_DIR_OUTPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_PATA_DMACK__GPIO6_18, gpio.GpioDir.GPIO_DIR_OUTPUT);
		}
		else
		{
			// newer devices: export the pins through sysfs, which needs root
			runtime = Runtime.getRuntime();
			boolean root = false;

			Process p = null;
			DataOutputStream os = null;
			try
			{
				// Root check: su is run with only "exit", and an exit code of 0 means root is
				// available.
				p = runtime.exec("su");
				os = new DataOutputStream(p.getOutputStream());

				os.writeBytes("exit\n");
				os.flush();
				int i = p.waitFor();

				if (i == 0) 
				{
					root = true;
				}
			}

			catch (Exception e) 
			{ 
			} 
			finally 
			{
				try 
				{
					if (os != null)
					{ 
						os.close();
					}
					p.destroy();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}

			}
			
			if (root)
			{

				// Every pin is exported before any direction is written, because a pin's direction
				// file exists only after its export. The first four pins are inputs and the other
				// six are outputs, matching the legacy branch's split.
				String[] initcommands = new String[]{
						"echo 92 > /sys/class/gpio/export",
						"echo 82 > /sys/class/gpio/export",
						"echo 57 > /sys/class/gpio/export",
						"echo 87 > /sys/class/gpio/export",

						"echo 191 > /sys/class/gpio/export",
						"echo 171 > /sys/class/gpio/export",
						"echo 174 > /sys/class/gpio/export",
						"echo 175 > /sys/class/gpio/export",

						"echo 9 > /sys/class/gpio/export",
						"echo 93 > /sys/class/gpio/export",
						
						
						"echo in > /sys/class/gpio/gpio92/direction",
						"echo in > /sys/class/gpio/gpio82/direction",
						"echo in > /sys/class/gpio/gpio57/direction",
						"echo in > /sys/class/gpio/gpio87/direction",

						"echo out > /sys/class/gpio/gpio191/direction",
						"echo out > /sys/class/gpio/gpio171/direction",
						"echo out > /sys/class/gpio/gpio174/direction",
						"echo out > /sys/class/gpio/gpio175/direction",

						"echo out > /sys/class/gpio/gpio9/direction",
						"echo out > /sys/class/gpio/gpio93/direction"
				};

				try 
				{
					int i=0;
					p = runtime.exec("su");
					os = new DataOutputStream(p.getOutputStream());

					for (i=0; i<initcommands.length; i++)
					{
						os.writeBytes(initcommands[i]+"\n");
					} 

					// The su process is not waited on. The commands run in the background, so an
					// exception here covers only starting the process or writing to it.
					os.writeBytes("exit\n");  
					os.flush();
				} 

				catch (Exception e) 
				{
					mytoast("GPIO init fail!");
					GPIOinited = -1;
				} 
			}
			else
			{	
				GPIOinited = -1;
				mytoast("GPIO fail, device is not rooted");

			}
			
		}
	}
	






	
	/**
	 * Plays one announcement and blocks the calling thread until it should be over. ind -1 plays
	 * the beep, a positive ind plays the file audiopath+ind, and anything else plays nothing and
	 * returns without waiting. Returns at once while OOS is set.
	 */
	void playName(int ind, boolean morePause)
	{
		if (OOS)
		{
			return;
		}
		
		if (ind == -1)  // beep instead of a stop name
		{
			// The beep's own length is not measured. The fixed 2500 ms wait covers it.
			soundLen = 2500;
			soundPool.play(beepSoundId1, volumePan <=0?1.0f:0.0f, volumePan>=0?1.0f:0.0f, 1, 0, 1.0f);
		}
		else if (ind > 0)  
		{
			String name = audiopath + ind;
			// The 100 ms floor keeps a short wait even when the duration can't be read and
			// getSoundDuration returns 0.
			soundLen = Math.max(100, getSoundDuration(1, name));
			
			if (morePause)
			{
				soundLen += 500;
			}
			
			// Example: a 4800 ms file with morePause gives 5300 ms, so it goes to MediaPlayer. A
			// 4800 ms file without morePause stays on SoundPool.
			if (soundLen > 5000)  // longer sounds are played with MediaPlayer instead of SoundPool
			{
				// Only one MediaPlayer is kept. The previous one is stopped and released before a
				// new one is created, so two long announcements never overlap.
				if (mp3player != null)
				{
					mp3player.stop();
					
					if (mp3player != null)
					{
						mp3player.release();
					}
					mp3player = null;				
				}
				else
				{
					Log.d(TAG, "mp3 player is null");
				}
				mp3player = MediaPlayer.create(getApplicationContext(), Uri.parse(name));
				mp3player.start();
			}
			else
			{
				try 
				{
					File file = new File (name);
					long file_size = file.length();
					FileInputStream in = new FileInputStream(file);					
					
					soundPool.load(in.getFD(), 0, file_size, 1);					
				} 
				catch (IOException e) 
				{
					Log.e(TAG, "mp3 play err " + e.toString());
				}							
			}			
		}
		else  // nothing to play
		{
			soundLen = 0;
		}
		
		if (soundLen > 0)
		{
			try
			{
				// The wait is capped at 30 s, however long the file reports itself to be.
				TimeUnit.MILLISECONDS.sleep(Math.min(30000, soundLen));
			}
			catch (InterruptedException e1)
			{
				Log.e(TAG, "" + e1);
			}
		}
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
	}
	
	/**
	 * Returns the length in ms, or 0 when no player can be created. resid is used only when
	 * fileName is null or empty. The temporary player is always released.
	 */
	private long getSoundDuration(int resid, String fileName)
	{
		MediaPlayer mp = null;
		int milisec = 0;

		if (fileName == null || fileName.equals(""))
		{
			mp = MediaPlayer.create(getApplicationContext(), resid);
		}
		else
		{
			mp = MediaPlayer.create(getApplicationContext(), Uri.parse(fileName));
		}

		milisec = (mp != null ? mp.getDuration() : 0);

		if(mp != null)
		{
			mp.release();
		} 
		
		return milisec;
	}
	
	
	
	/**
	 * AsIsOrApproachingOrNext: 1 prefixes the "approaching" phrases, 2 the "next stop" phrases,
	 * and any other value adds no prefix.
	 */
	String getStopAnnnameById(int id, boolean multiLang, int AsIsOrApproachingOrNext)
	{
		return getStopAnnnameById(id, multiLang, AsIsOrApproachingOrNext, false);
	}	
	
	
	/**
	 * Name fallback order is stopNameAnn, name, reportingName. A literal "null" string counts as
	 * empty. Returns "" when the id has no row. virtual suppresses the preceding phrases.
	 */
	String getStopAnnnameById(int id, boolean multiLang, int AsIsOrApproachingOrNext, boolean virtual)
	{
		String q1 = "";
		String stopNameAnn = "";
		Cursor c1 = null;
		q1 = "select name,stopNameAnn,stopNameAnn2,stopNameAnn3,reportingName from stops where id="+id+";";
		c1 = db.rawQuery(q1, null);
		if (c1.getCount()>0)
		{
			if (c1!= null)
			{
				if (c1.moveToFirst() ) 
				{
					stopNameAnn = c1.getString(c1.getColumnIndex("stopNameAnn"));
						
					if (stopNameAnn == null || stopNameAnn.equalsIgnoreCase("") || stopNameAnn.equalsIgnoreCase("null"))
					{
						stopNameAnn = c1.getString(c1.getColumnIndex("name"));
					}
						
					if (stopNameAnn == null || stopNameAnn.equalsIgnoreCase("") || stopNameAnn.equalsIgnoreCase("null"))
					{
						stopNameAnn = c1.getString(c1.getColumnIndex("reportingName"));								
					}
					
					if (multiLang)
					{
						String preceedPhrase = "";
						String preceedPhrase2 = "";
						String preceedPhrase3 = "";
						
						if (!virtual && prefs_default.getBoolean("precede", true))
						{
							if (AsIsOrApproachingOrNext==1)
							{
								preceedPhrase=prefs.getString("beforeAnn", "Now approaching");
								if (!preceedPhrase.equals(""))
								{
									preceedPhrase = preceedPhrase+": ";
								}

								preceedPhrase2=prefs.getString("beforeAnn2", "");
								if (!preceedPhrase2.equals(""))
								{
									preceedPhrase2 = preceedPhrase2+": ";
								}

								preceedPhrase3 =prefs.getString("beforeAnn3", "");
								if (!preceedPhrase3.equals(""))
								{
									preceedPhrase3 = preceedPhrase3+": ";
								}
							}
							else if (AsIsOrApproachingOrNext==2)
							{
								preceedPhrase=prefs.getString("nextStopAnn", "Next stop");
								if (!preceedPhrase.equals(""))
								{
									preceedPhrase = preceedPhrase+": ";
								}

								preceedPhrase2=prefs.getString("nextStopAnn2", "");
								if (!preceedPhrase2.equals(""))
								{
									preceedPhrase2 = preceedPhrase2+": ";
								}

								preceedPhrase3 =prefs.getString("nextStopAnn3", "");
								if (!preceedPhrase3.equals(""))
								{
									preceedPhrase3 = preceedPhrase3+": ";
								}
							}
						}
						
						String stopNameAnn2 = c1.getString(c1.getColumnIndex("stopNameAnn2"));
						String stopNameAnn3 = c1.getString(c1.getColumnIndex("stopNameAnn3"));
						// The result stays untagged only when lastTTSlang is 0 and both extra
						// names are empty. Otherwise every part gets a language tag.
						if (lastTTSlang==0 && stopNameAnn2.equals("") && stopNameAnn3.equals(""))
						{
							if (!stopNameAnn.equals(""))
							{
								stopNameAnn = preceedPhrase + stopNameAnn;
							}
						}
						else
						{
							if (!stopNameAnn.equals(""))
							{
								stopNameAnn = "<en>"+preceedPhrase + stopNameAnn;
							}
							
							// The second and third parts are kept only if the name is set and its
							// language pref is in supportedLanguages. Otherwise they are dropped.
							if (!stopNameAnn2.equals("") && !prefs.getString("annLanguage2", "").equals("") && supportedLanguages.contains(prefs.getString("annLanguage2", "")))
							{
								stopNameAnn2 = "<"+prefs.getString("annLanguage2", "")+">"+preceedPhrase2+stopNameAnn2;
							}
							else
							{
								stopNameAnn2 = "";
							}
							
							if (!stopNameAnn3.equals("") && !prefs.getString("annLanguage3", "").equals("") && supportedLanguages.contains(prefs.getString("annLanguage3", "")))
							{
								stopNameAnn3 = "<"+prefs.getString("annLanguage3", "")+">"+preceedPhrase3+stopNameAnn3;
							}
							else
							{
								stopNameAnn3 = "";
							}
							
							// Example: "Next stop" with "Central", plus "Zentrum" under
							// annLanguage2 "de" and an empty nextStopAnn2, gives "<en>Next stop:
							// Central<de>Zentrum<en>  ". The trailing "<en>  " is added only when
							// a second or third part was kept.
							stopNameAnn = stopNameAnn + stopNameAnn2 + stopNameAnn3+ (stopNameAnn2.equals("") && stopNameAnn3.equals("") ? "" : "<en>  ");
						}
					}
				}
			}
		}
		c1.close();
		return stopNameAnn;
	}
	
	/**
	 * Uses ledAnnouncement when set. Otherwise it falls back to the plain announcement name,
	 * without phrases or tags, passed through recognizeSpeakerTagsAndMuteREIandSetPanAndCutText.
	 */
	String getStopAnnLEDnameById(int id)
	{
		String q1 = "";
		String res = "";
		Cursor c1 = null;
		q1 = "select ledAnnouncement from stops where id="+id+";";
		c1 = db.rawQuery(q1, null);
		if (c1.getCount()>0)
		{
			if (c1!= null)
			{
				if (c1.moveToFirst() ) 
				{
					res = c1.getString(c1.getColumnIndex("ledAnnouncement"));	
					
						if (res == null || res.equalsIgnoreCase("") || res.equalsIgnoreCase("null"))
						{
							res = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(getStopAnnnameById(id, false, 0), false);
						}
				}
			}
		}
		c1.close();
		return res;
	}
	
	int getStopAudioById(int id)
	{
		String q1 = "";
		int res = 0;
		Cursor c1 = null;
		q1 = "select audio from stops where id="+id+";";
		c1 = db.rawQuery(q1, null);
		if (c1!= null)
		{
			if (c1.getCount()>0 && c1.moveToFirst() ) 
			{
				res = c1.getInt(c1.getColumnIndex("audio"));	
			}
		}
		c1.close();
		return res;
	}
	
	/**
	 * Returns the id of the row at zero-based pos in id order, or -1 when there are too few rows
	 * or pos is 999. Example: pos 2 gives limit 3, and the last of those rows is the third.
	 */
	int getInciTypeByPos(int pos)
	{
		String q1 = "";
		int res = -1;
		Cursor c1 = null;
		if(pos==999)
		{
			Log.d(TAG, "getInciTypeByPos pos==999!");
		}
		else
		{
			q1 = "select * from incidents order by id limit "+(pos+1);
			c1 = db.rawQuery(q1, null);
			if (c1.getCount()>0)
			{
				if (c1!= null)
				{
					if (c1.moveToLast() ) 
					{
						res = c1.getInt(c1.getColumnIndex("id"));	
					}
				}
			}
			c1.close();
		}
		return res;
	}
	
	String getPassTypeByPos(int pos)
	{
		// Defaults to "one" when no passenger type has this position.
		String res = "one";
		String q1 = "select key from passengerTypes where position="+pos+";";
		Cursor c1 = db.rawQuery(q1, null);
		if (c1.getCount()>0)
		{
			if (c1!= null)
			{
				if (c1.moveToFirst() ) 
				{
					res = c1.getString(c1.getColumnIndex("key"));
				}
			}
		}
		c1.close();
		return res;
	}
	

	
	int getRouteByBlock(int id)
	{
		String q1 = "";
		int res = -1;
		Cursor c1 = null;
		q1 = "select routeId from routeBlocks where id="+id+";";
		c1 = db.rawQuery(q1, null);
		if (c1.getCount()>0)
		{
			if (c1!= null)
			{
				if (c1.moveToFirst() ) 
				{
					res = c1.getInt(c1.getColumnIndex("routeId"));
				}
			}
		}
		c1.close();
		return res;
	}
	
	int getCapacityByBus(int id)
	{
		String q1 = "";
		// Defaults to 1 when the vehicle has no row.
		int res = 1;
		Cursor c1 = null;
		q1 = "select totalCap from vehicles where id="+id+";";
		c1 = db.rawQuery(q1, null);
		if (c1.getCount()>0)
		{
			if (c1!= null)
			{
				if (c1.moveToFirst() ) 
				{
					res = c1.getInt(c1.getColumnIndex("totalCap"));
				}
			}
		}
		c1.close();
		return res;
	}	
	
	/**
	 * Builds one Location per non-skipped route stop, repeated once for each trip of the block.
	 * Stop data goes in the extras, and "trip" holds the trip's index.
	 */
	ArrayList<Location> fillAllStops(int maxTripsAmount, int mycurrentRouteId, int mycurrentRouteBlockId)
	{
		ArrayList<Location> myAllStops = new ArrayList<Location>();
		
		if (db!= null)
		{ 
			if (db.isOpen())
			{
				String q0, q1;
				Location item;
				Bundle b;
				int position = 0;
				int tripId = -1;
				int tripIndex=0;
				int stopId = -1;
				
				int timePointId = 0;
				
				
				long cm = System.currentTimeMillis();
				
				Cursor c0, c1, c2, c3;
				boolean rowsFound;
				
				q0 = "select distinct tripId from timePoint where routeBlockId="+mycurrentRouteBlockId+";";
				c2 = db.rawQuery(q0, null);		
				if (c2!= null && c2.getCount()>0 && c2.moveToFirst()) 
				{	
					rowsFound = true;
				}
				else
				{					
					rowsFound = false;
				}
				
				// This do-while runs at least once. With no timePoint rows it makes a single pass
				// with tripId -1, and no stop is skipped. maxTripsAmount limits only the passes
				// after the first.
				do
				{				
					if (rowsFound)
					{
						tripId = c2.getInt(c2.getColumnIndex("tripId"));
					}
					
					q0 = "select * from routeStops where routeId="+mycurrentRouteId+" order by position";
					c0 = db.rawQuery(q0, null);		
					
					boolean firstPosition = true;
					if (c0!= null && c0.getCount()>0 && c0.moveToFirst()) 
					{					
						do 
						{					
							stopId =  c0.getInt(c0.getColumnIndex("stopId"));			
							boolean skip = false;
							
							int routeStopId = c0.getInt(c0.getColumnIndex("id"));
							int beforeAnnRadius = c0.getInt(c0.getColumnIndex("beforeAnnRadius"));
							
							String tripTimePoint = null;

							if (rowsFound)
							{
								q0 = "select value,skip,timePointId from timePoint where tripId="+tripId+" and routeStopId="+routeStopId+";";
								c3 = db.rawQuery(q0, null);		
								if (c3!= null && c3.getCount()>0 && c3.moveToFirst()) 
								{	
									tripTimePoint = c3.getString(c3.getColumnIndex("value"));
									timePointId = c3.getInt(c3.getColumnIndex("timePointId"));
									
									if (c3.getInt(c3.getColumnIndex("skip"))==1)
									{
										skip = true;
									}
									else
									{
										skip = false;
									}								
								}
								c3.close();
							}		
						
							if (!skip)
							{
								position = c0.getInt(c0.getColumnIndex("position"));
								
								q1 = "select * from stops where id="+stopId+" limit 1";
								c1 = db.rawQuery(q1, null);		
								if (c1.getCount()>0)
								{
									if (c1!= null && c1.moveToFirst()) 
									{		
										float x0 =  c1.getFloat(c1.getColumnIndex("latitude"));		
										float y0 =  c1.getFloat(c1.getColumnIndex("longitude"));									
										int rad =  c1.getInt(c1.getColumnIndex("radius"));
										int annStop =  c1.getInt(c1.getColumnIndex("annStop"));	
										int ledOnly =  c1.getInt(c1.getColumnIndex("ledOnly"));	
										int yard =  c1.getInt(c1.getColumnIndex("yard"));	
										String name = "unknown";
										String ledAnn = "";
							
										name  = c1.getString(c1.getColumnIndex("name"));	
										
										// Display name order is name, stopNameAnn, reportingName.
										// This differs from the announcement order in
										// getStopAnnnameById.
										if (name == null || name.equalsIgnoreCase("") || name.equalsIgnoreCase("null"))
										{
											name = c1.getString(c1.getColumnIndex("stopNameAnn"));
										}
										
										if (name == null || name.equalsIgnoreCase("") || name.equalsIgnoreCase("null"))
										{
											name = c1.getString(c1.getColumnIndex("reportingName"));								
										}
								
										ledAnn  = c1.getString(c1.getColumnIndex("ledAnnouncement"));	
										
										if (ledAnn == null || ledAnn.equalsIgnoreCase("") || ledAnn.equalsIgnoreCase("null"))
										{
											ledAnn = c1.getString(c1.getColumnIndex("stopNameAnn"));
										}
										
										if (ledAnn == null || ledAnn.equalsIgnoreCase("") || ledAnn.equalsIgnoreCase("null"))
										{
											ledAnn = c1.getString(c1.getColumnIndex("reportingName"));
										}
										
										item = new Location("");
										item.setLatitude(x0);
										item.setLongitude(y0);
										
										b = new Bundle();
										b.putInt("id", stopId); 		
										b.putInt("stopId", stopId); 
										
										b.putInt("routeBlockId", mycurrentRouteBlockId); 
										b.putInt("routeStopId", routeStopId); 
										
										b.putInt("rad", rad); 	
										
										// Falls back to the stop radius when beforeAnnRadius is
										// zero or negative.
										b.putInt("beforeAnnRadius", (beforeAnnRadius<=0 ? rad : beforeAnnRadius));
										
										b.putLong("beforeAnnMillis", System.currentTimeMillis()); 	
										b.putInt("annStop", annStop); 	
										b.putInt("ledOnly", ledOnly); 
										b.putInt("yard", yard); 
										// Stops marked annStop, yard or ledOnly are flagged hidden
										// but still included.
										b.putBoolean("hidden", (annStop>0||yard>0||ledOnly>0)); 	
										
										b.putInt("position", position);
										
										b.putInt("tripId", tripId);
										b.putInt("timePointId", timePointId);

										b.putInt("trip", tripIndex);
										b.putString("tripTimePoint", (tripTimePoint == null ? "" : tripTimePoint));
										
										
										b.putString("name", name); 		
										b.putString("ledAnn", ledAnn); 
										
										b.putLong("lastUsedOut", 0); 	
										// True only for the first stop added in each trip pass,
										// since skipped stops never clear it.
										b.putBoolean("firstPosition", firstPosition); 	
										
						
										item.setExtras(b);
										myAllStops.add(item);	
										
										firstPosition = false;
									}					
								}
								c1.close();			
							}				
						} 
						while (c0.moveToNext());	
					}	
					
					c0.close();
					
					tripIndex++;
					
				}
				while (tripIndex< maxTripsAmount && rowsFound && c2.moveToNext());
				
				c2.close();
			}
		}
		
		return myAllStops;
	}


	
	


}
