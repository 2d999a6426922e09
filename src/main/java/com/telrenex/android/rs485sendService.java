/*
 * Runs as an Android foreground service that drives serial-attached signs, sending text lines,
 * stop names, destinations and driver codes to either of two sign protocol families (Transign and
 * Luminator) over RS-485 or RS-232. onStartCommand routes each intent by its extras; text is split
 * by onStartCommandProc into per-address queues, which mHandler drains on timers, filling in
 * placeholders before calling sendToLEDorAPC. sendToLEDorAPC throttles sends, opens the port on
 * first use through checkAndConnect2SerialPort, and wraps each frame in setWriteToPort calls that
 * switch the line direction. One ReadThread per open port gathers reply bytes, mHandler485or232
 * flushes them to onDataReceived, and that method checks the reply and broadcasts the result. The
 * [weather] and [forecast] placeholders are filled by an asynchronous HTTP query whose callback
 * re-enters onStartCommand.
 */
package com.telrenex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The four port slots use a fixed index: 0 is RS-485 Transign, 1 is RS-232 Transign, 2 is RS-485
 * Luminator and 3 is RS-232 Luminator. The same index is ReadThread.signType0123, the what code of
 * mHandler485or232 messages, and the selector in onDataReceived.
 */
public class rs485sendService extends Service {
	/**
	 * Platform level read in onCreate. At 10 or below, setWriteToPort does nothing, the GPIO setup
	 * is skipped, and reads on ports 0 and 2 are delivered without accumulation.
	 */
	int SDK;

  String TAG = "";
	SharedPreferences prefs, prefs_default;

	SimpleDateFormat formatter = new SimpleDateFormat("");
  private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("", Locale.getDefault());
  private final SimpleDateFormat _sdfWatchDate = new SimpleDateFormat("MMM dd", Locale.getDefault());
  private final SimpleDateFormat _sdfWatchLEDTime = new SimpleDateFormat("MMM dd   h:mm a", Locale.getDefault());
	/**
	 * Stop names from the latest intents with tags stripped. mHandler substitutes them at send
	 * time, so a newer stop name also changes lines that are already queued.
	 */
	String currStop = "";
	String nextStop = "";
	/**
	 * The last intent flagged permanent, replayed by mHandler once every one-shot address has
	 * finished. A non-permanent intent leaves it in place as that fallback.
	 */
	Intent permanentIntent = null;
	/**
	 * ledRepeat sends each queued line a second time; ledOnlyWrite switches the direction to write
	 * once and never back to read.
	 */
	boolean permanentMode = false, ledRepeat = false, ledOnlyWrite = false;
	/**
	 * Set true after a switch to write and false after a switch back; with ledOnlyWrite it turns
	 * later write switches into no-ops.
	 */
	boolean suAlreadyToggledToWrite = false;
	/**
	 * Ping state: -1 is idle, 1 means a ping was requested, and 2 means the ping bytes were
	 * written, so the next unrecognised reply counts as its answer.
	 */
	int pingCheck = -1;
	
	/**
	 * Per-address state indexed by the address character code (0..254): sends still to do, the
	 * lines of that address, and the index of the last line sent (-1 before the first).
	 */
	int[] loopsInAddr = new int[255];
	String[][] textsInAddr = new String[255][];
	int[] textInAddrI = new int[255];
	
	/**
	 * Slot 0 doubles as the global send window of sendToLEDorAPC and may hold a future time, the
	 * estimated end of the current transmission; the other slots record the last send per address
	 * from mHandler, and address 0 shares slot 0.
	 */
	long[] lastLEDsend = new long[255];
	/**
	 * Minimum gap in ms between sends; onCreate doubles it to 200 when the slow speed factor is
	 * on.
	 */
	int minLEDsendInterval = 100;
	/**
	 * Settle time after switching to write; it is also weighted 1.5 times into the estimated send
	 * time and forced to 0 at platform level 10 or below.
	 */
	int led43delayFroSUwriteSwitching = 100;
	/**
	 * 1 or 2; it scales every per-character timing estimate.
	 */
	int  ledSpeedFactor = 1;
	/**
	 * Raised at the start of a direction switch and lowered when the switch completes, so it stays
	 * raised if a switch throws.
	 */
	int tmpLedcheck = 0;
	/**
	 * Incremented on each send and decremented, never below 0, on each valid reply; more than 10
	 * unanswered LED sends makes every further send broadcast an error.
	 */
	int sentWithoutAnswerAPC = 0;
	int sentWithoutAnswerLED = 0;
	
	
	/**
	 * Shell process reused by setWriteToPort, which destroys and nulls it after each command and
	 * starts a new one after each switch to write.
	 */
	Process su = null;
	String cmd = "";



    /**
     * The service goes foreground first, then scales timing from preferences, reads the output
     * flags and registers the receiver that stops the service. minLEDsendInterval is multiplied
     * only here, so a change to the speed preference takes effect only when the service is next
     * created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SDK = Build.VERSION.SDK_INT;
        prefs = getApplicationContext().getSharedPreferences("Passio", 0);
        prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Notification n   = new Notification(R.drawable.icon, "Acme Sign Service", System.currentTimeMillis());
        Intent intent =  new Intent(this, loader.class);
        intent.putExtra("fromLEDService", true);
        
        // Tapping the notification opens the loader activity with the fromLEDService extra.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);              
        try {
	        // setLatestEventInfo is looked up by reflection, so on a platform without it only a
	        // warning is logged and the notification is posted without its text.
	        Method deprecatedMethod = n.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
	        deprecatedMethod.invoke(n, this, "Acme Track System", "", pIntent);
        } catch (Exception e) {
           Log.w(TAG , "Method setLatestEventInfo not found! " + e);
        }    

        // Foreground id 1 is separate from id 2, which notifMe cancels.
        startForeground(1, n);
        // Example: with the slow factor on, the factor is 2 and the 100 ms gap becomes 200 ms.
        ledSpeedFactor = prefs_default.getBoolean("slowLedSpeedFactor", false)?2:1;
        minLEDsendInterval *= ledSpeedFactor;
        ledRepeat = prefs_default.getBoolean("ledRepeat", false);
        ledOnlyWrite = prefs_default.getBoolean("ledOnlyWrite", false);

        // This must run before any send, because checkAndConnect2SerialPort and sendToLEDorAPC
        // test these flags.
        figureOutTypeOfSign();

        led43delayFroSUwriteSwitching = SDK>10?led43delayFroSUwriteSwitching:0;
        
		// Zeroes every window so the first send is not throttled.
		for (int i = 0; i<255; i++) lastLEDsend[i] = 0;
		
		// Any broadcast of this action stops the service through stopSelfProc; the receiver is
		// unregistered in onDestroy.
		brNotif = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	stopSelfProc();
            }
        };
		IntentFilter intFilt3 = new IntentFilter("PassioLEDnotifier");
	    registerReceiver(brNotif, intFilt3);
    }
    
    
    /**
     * The result is true when the port was just opened (the caller then waits 100 ms), false when
     * it is already open or an attempt was already made, and null when the settings are invalid or
     * opening failed. The Tried flags block retries until destroyPorts clears them. The 485 branch
     * is tested before the 232 branch of each family, and an empty name only matches RS-485
     * Transign.
     */
    Boolean checkAndConnect2SerialPort(String periferal) throws Exception {
    	Boolean res = null;
		String path = "";
		int baudrate = 0, size = 0, parity = -1, stop = -1;
		if ((periferal.equals("") || periferal.equals("Transign")) && sendToTransign485) {
			if (mSerialPortRs485transign != null || mSerialPortRs485transignTried) return false;
			mSerialPortRs485transignTried = true;
			path = prefs_default.getString("device", "");
			// Integer.decode also accepts hex, so "0x4B0" gives 1200 like "1200"; a non-numeric
			// value throws, and the exception reaches the caller's catch.
			baudrate = Integer.decode(prefs_default.getString("baudrate", "1200"));
			// Transign ports use 7 data bits with parity code 2 and two stop bits; Luminator ports
			// use 8 data bits, parity code 0 and one stop bit.
			size = 7; parity = 2; stop = 2;
		} else if (periferal.equals("Transign") && sendToTransign232) {
			if (mSerialPortRs232transign != null || mSerialPortRs232transignTried) return false;
			mSerialPortRs232transignTried = true;
			path =  prefs_default.getString("", "");
			baudrate = Integer.decode(prefs_default.getString("", "1200"));
			size = 7; parity = 2; stop = 2;
		} else if (periferal.equals("Luminator") && sendToLuminator485) {
			if (mSerialPortRs485luminator != null || mSerialPortRs485luminatorTried) return false;
			mSerialPortRs485luminatorTried = true;
			path = prefs_default.getString("", "");
			baudrate = Integer.decode(prefs_default.getString("", ""));
			size = 8; parity = 0; stop = 1;
		} else if (periferal.equals("Luminator") && sendToLuminator232) {
			if (mSerialPortRs232luminator != null || mSerialPortRs232luminatorTried) return false;
			mSerialPortRs232luminatorTried = true;
			path = prefs_default.getString("deviceRs232", "");
			baudrate = Integer.decode(prefs_default.getString("baudrateRs232", ""));
			size = 8; parity = 0; stop = 1;
		}

    	// This happens when the name matches no enabled output; it returns null without the error
    	// broadcast below.
    	if (path.length()==0 || baudrate<=0 || size==0 || parity==-1 || stop==-1) {
    		Log.e( TAG, "mSerialPortRs485: wrong path/baudrate! periferal="+periferal+", path="+path+", baudrate="+baudrate+", size="+size+", parity="+parity+", stop="+stop);
    		return res;
    	}
    	
		SerialPort   serialport = null;
    	String err = "";
    	try    {
    		serialport = new SerialPort( new File (path), 0, baudrate, size,parity, stop);
    	}catch(Exception e) {
    		Log.e( TAG, "rs485sendService: port not opened! "+e  );
    		if (e!=null) err+=" "+e.toString();
    	}
    	
    	if (serialport!=null) {
	    	try {
				// The streams are set before the ReadThread starts, because the thread exits if
				// its input stream is still null. The port field is set last, so a failure here
				// leaves the slot empty while its Tried flag still blocks a retry.
				if ((periferal.equals("") || periferal.equals("Transign")) && sendToTransign485) {
					mOutputStreamRs485transign = serialport.getOutputStream();
					mInputStreamRs485transign = serialport.getInputStream();
					mReadThreadRs485transign = new ReadThread(); mReadThreadRs485transign.signType0123 = 0; mReadThreadRs485transign.start();
					mSerialPortRs485transign = serialport;
				} else if (periferal.equals("Transign") && sendToTransign232) {
					mOutputStreamRs232transign = serialport.getOutputStream();
					mInputStreamRs232transign = serialport.getInputStream();
					mReadThreadRs232transign = new ReadThread(); mReadThreadRs232transign.signType0123 = 1; mReadThreadRs232transign.start();
					mSerialPortRs232transign = serialport;
				} else if (periferal.equals("Luminator") && sendToLuminator485) {
					mOutputStreamRs485luminator = serialport.getOutputStream();
					mInputStreamRs485luminator = serialport.getInputStream();
					mReadThreadRs485luminator = new ReadThread(); mReadThreadRs485luminator.signType0123 = 2;  mReadThreadRs485luminator.start();
					mSerialPortRs485luminator = serialport;
				} else if (periferal.equals("Luminator") && sendToLuminator232) {
					mOutputStreamRs232luminator = serialport.getOutputStream();
					mInputStreamRs232luminator = serialport.getInputStream();
					mReadThreadRs232luminator = new ReadThread(); mReadThreadRs232luminator.signType0123 = 3;  mReadThreadRs232luminator.start();
					mSerialPortRs232luminator = serialport;
				}
	    		res = true;
			} catch (Exception e) {
				if (e!=null) err+=" "+e.toString();
				Log.e( TAG, "rs485sendService:  checkAndConnect2SerialPort: "+err);
				serialport  = null;
			}
    	}
    	
    	
    	
		// Above platform level 10 the sysfs GPIO commands export a pin, make it an output and
		// drive it low before the first write. A nonzero exit becomes a SecurityException and
		// counts the port as failed for the broadcast below.
		if (serialport!=null && SDK>10) {
    		try {
	    		su = Runtime.getRuntime().exec("");
	    		String cmd = "echo 106 > /sys/class/gpio/export\n" +
	    	              "echo out > /sys/class/gpio/gpio106/direction\n" +
	    	              "echo 0 > /sys/class/gpio/gpio106/value\nexit\n";
	    	    su.getOutputStream().write(cmd.getBytes());
	        	if(su.waitFor() != 0) 
					throw new SecurityException();
	    	    Thread.sleep(100);
	    	    su  = Runtime.getRuntime().exec("");
	    	    Thread.sleep(50);
    		}catch(Exception e) { Log.e( TAG,""+e.toString()); if (e!=null) err+=" "+e.toString(); serialport  = null;}
    		
    	}
		
		
		// Each failure that gets this far broadcasts the collected exception text.
		if (serialport==null) 
		 	sendBroadcast( new Intent("PassioServiceDone").putExtra("", "COM PORT error "+err) );
		
		// The decimal flag is refreshed on each open attempt that passed validation.
		sendToLuminatorInDecimal = prefs_default.getBoolean("sendToLuminatorInDecimal", false);
		
    	return res;
	}
    
    /**
     * Transign RS-485 defaults to on and the other outputs to off. If both outputs of a family are
     * on, the 485 checks come first everywhere, so 485 wins.
     */
    void figureOutTypeOfSign() {
    	sendToTransign485 = prefs_default.getBoolean("", true);
    	sendToTransign232 = prefs_default.getBoolean("", false);
    	sendToLuminator485 = prefs_default.getBoolean("", false);
    	sendToLuminator232 = prefs_default.getBoolean("", false);
    }
    
    
    /**
     * Clears the pending ticks of all 255 addresses before stopping, so no queued line is sent
     * afterwards; the ports are closed in onDestroy.
     */
    void stopSelfProc() {
    	Log.d(TAG, "rs485 stop");
		for (int i = 0; i<loopsInAddr.length; i++)
			mHandler.removeMessages(i);//stop ALL messages to addresses
	    notifMe("");
	    stopForeground(true);
        stopSelf();
        Log.d(TAG, "rs485 stop done");
    }
    
    /**
     * Repeatedly cuts from the first "<" through the next ">": "A<b>C<12>D" becomes "ACD". An
     * unmatched "<", as in "5<6", ends the loop and is kept.
     */
    String removeTags(String in) {
    	int index = 0;
    	while (index!=-1)  {
			index = in.indexOf("<");
			int index2 = in.indexOf(">", index);
			if (index !=-1 && index2!=-1) {
				in = in.substring(0, index).concat(in.substring(index2+1, in.length()));
			} else {
				break;
			}
    	}
    	return in;
    }
    
	BroadcastReceiver brNotif;
    /**
     * Cache for the weather placeholders: the intent whose text asked for them, plus its
     * "weather", "forecast" and "created" extras; null means nothing is cached.
     */
    Intent weatherIntent = null;
    /**
     * Runs only when a stored latitude is nonzero. It builds a current-weather or forecast URL in
     * imperial units and posts it asynchronously with a 7 s timeout. The callback reduces the
     * reply to "Weather desc,temp" or "Forecast desc,temp", or to an empty result on any error.
     */
    void queryWeather(boolean current, boolean thenOpposite) {
    	float currentLocationLatitude=0, currentLocationLongitude=0;
    	currentLocationLatitude = prefs.getFloat("currentLocationLatitude", 0f);
    	if (currentLocationLatitude != 0f) {
    		currentLocationLongitude = prefs.getFloat("currentLocationLongitude", 0f);
    		
    		String query = "http://api.openweathermap.org/data/2.5/"+(current?"weather":"forecast")+"?lat="+currentLocationLatitude+"&lon="+currentLocationLongitude+"&units=imperial";
    		String url = query+"&appid=YOUR_OPENWEATHERMAP_APP_ID";
            AsyncHttpPost post2 = new AsyncHttpPost(Uri.parse(url));
            post2.setTimeout(7000);//Millis
            // the app id is left out of the log
            Log.d(TAG, "weatherserver Knock to weather server... post="+query);
            // Traffic counters: the URL length and a request count here; the callback adds the
            // lengths of the reply text, the error and the response's toString.
            prefs.edit().putLong("trafficTx23", prefs.getLong("trafficTx23", 0) + url.length() ).commit();
            prefs.edit().putInt("trafficN23", prefs.getInt("trafficN23", 0) + 1).commit();
            AsyncHttpClient.getDefaultInstance().executeString(post2, new AsyncHttpClient.StringCallback() {
            									@Override
            									public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, String s) {
            										prefs.edit().putLong("trafficRx23", prefs.getLong("trafficRx23", 0) + (s!=null?s.length():0) + ( e!=null?e.toString().length():0 ) + (asyncHttpResponse!=null?asyncHttpResponse.toString().length():0) ).commit();
            										Log.d(TAG, "weatherserver answered... s="+s);
            										if (e!=null) {
            											Log.e(TAG, "weatherserver error, e="+e.toString());
                   										s = "";
            										}
            										
            										try {
            											JSONObject json = new JSONObject(s);
            											// A forecast reply carries "list", and only its
            											// first entry is used; any other reply is parsed as
            											// current weather.
            											if (json.has("list"))
            												s = "Forecast "+json.getJSONArray("list").getJSONObject(0).getJSONArray("weather").getJSONObject(0).getString("description")+","+json.getJSONArray("list").getJSONObject(0).getJSONObject("main").getString("temp")+"";
            											else
            												s = "Weather "+json.getJSONArray("weather").getJSONObject(0).getString("description")+","+json.getJSONObject("main").getString("temp")+"";
            										} catch (Exception jsonErr) {
            											Log.e(TAG, "queryWeather json err "+jsonErr);
            											s = "";
            										} 
            										
            										// The result is attached to the cached intent. With
            										// thenOpposite, the forecast is fetched next;
            										// otherwise the intent is re-run. Its "created"
            										// stamp is fresh, so the re-run substitutes the
            										// cached values without querying again. If the cache
            										// was cleared in the meantime, the result is
            										// dropped.
            										if (weatherIntent != null) {
            											if (current) weatherIntent.putExtra("weather", s);
            											else weatherIntent.putExtra("forecast", s);
            											
            											if (thenOpposite)
            												queryWeather(!current, false);
            											else
            												onStartCommand(weatherIntent, 0, 0);
            										}    										
            									}
            								});
    		
    	}
    }
    
	/**
	 * The first matching extra decides the branch, in the order written. The return value 1 is
	 * START_STICKY, so after a kill the system restarts the service with a null intent, which does
	 * nothing here.
	 */
	@Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
    	String text ="";
    	if (intent!=null) {
    		if (intent.getBooleanExtra("", false)) {
    			// Sends the msg extra directly with an empty peripheral name: it goes out on the
    			// Transign port and is counted as APC traffic.
    			sendToLEDorAPC(intent.getStringExtra("msg"), false, false, "");
    		} else if (intent.getBooleanExtra("stop", false)) {
    			stopSelfProc();
    		} else if (intent.getStringExtra("nextStop") != null) {
    			nextStop = removeTags(intent.getStringExtra("nextStop"));
    			// A literal "null" from the sender is treated as no stop.
    			if (nextStop.trim().equals("") || nextStop.equals("null")) nextStop = "";
    		} else if (intent.getStringExtra("currStop") != null) {
    			currStop = removeTags(intent.getStringExtra("currStop"));
    			if (currStop.trim().equals("") || currStop.equals("null")) currStop = "";
    		} else if (intent.getStringExtra("text")!=null || intent.getStringExtra("originalText")!=null) {
	    		// originalText is preferred so a re-run from the weather callback fills the
	    		// placeholders into the unmodified template, not into text that was already
	    		// replaced.
	    		text = intent.getStringExtra("originalText")!=null?intent.getStringExtra("originalText"):intent.getStringExtra("text");
	    		boolean weather = text.contains("[weather]"), forecast=text.contains("[forecast]");
	    		if (weather || forecast) {
	    			if (weather) {
		    			// With no cached result, the placeholder is removed and the cache dropped,
		    			// which forces the query below.
		    			if ( weatherIntent != null && weatherIntent.getStringExtra("weather")!=null ) 
		    				text = text.replaceAll("\\[weather\\]", weatherIntent.getStringExtra("weather"));
		    			else {
		    				text = text.replaceAll("\\[weather\\]", "");
		    				weatherIntent = null;
		    			}
	    			}
	    	
	    			if (forecast) {
		    			if (weatherIntent!=null && weatherIntent.getStringExtra("forecast")!=null) 
		    				text = text.replaceAll("\\[forecast\\]", weatherIntent.getStringExtra("forecast"));
		    			else {
		    				text = text.replaceAll("\\[forecast\\]", "");
		    				weatherIntent = null;
		    			}
	    			}
	    			
	    			// A query runs when nothing is cached or the cache is older than 15*60*1000 =
	    			// 900000 ms. This intent becomes the cache so the callback can re-run it; when
	    			// both placeholders are present, current weather is fetched first, then the
	    			// forecast.
	    			if (weatherIntent == null || System.currentTimeMillis() - weatherIntent.getLongExtra("created", 0) > 15*60*1000 ) {
	    				weatherIntent = intent;
	    				weatherIntent.putExtra("created", System.currentTimeMillis());
		    			queryWeather(weather,weather&&forecast);
	    			}
	    		}
	    		// Keeps the template on the first pass, before the text extra is overwritten with
	    		// substituted text.
	    		if (intent.getStringExtra("originalText")==null) intent.putExtra("originalText", intent.getStringExtra("text"));
	    		intent.putExtra("text", text);
	    		onStartCommandProc(intent);
	    	} else {
	    		// A non-empty destination is sent to the Luminator with the car type byte; an
	    		// empty one is only logged.
	    		if (intent.getStringExtra("destination")!=null) {
					if (!intent.getStringExtra("destination").equals("")) {
						String destination = removeTags(intent.getStringExtra("destination"));
						Log.d(TAG, "rs485sendService onStartCommand: destination="+destination);
						sendToLEDorAPC(destination, false, false, "Luminator");
					} else {
						Log.d(TAG, "rs485sendService onStartCommand: empty destination");
					}
	    		} else if (intent.getIntExtra("drivercode", -1)!=-1) {
	    			int drivercode = intent.getIntExtra("drivercode", 0);
	    			sendToLEDorAPC( ""+drivercode, false, false, "LuminatorPR");
	    		} else {
		    		// Ping requests and any other intents end up here.
		    		onStartCommandProc(intent);
	    		}
	    	}
    	}
    	
        
        return 1;
    }

    /**
     * A ping is sent at once; any other text replaces every address queue and schedules the first
     * tick of each address that received lines. Example: the lines L1 and L2 for address 0 and L3
     * for address 65 give loopsInAddr[0]=2 and loopsInAddr[65]=1; the address-0 tick is
     * rescheduled to 200 ms and the address-65 tick fires at 300 ms.
     */
    void onStartCommandProc(Intent intent) {
    	int i;
    	
    	if (intent!=null) {
			String s = intent.getStringExtra("ping");
			if (s!=null && !s.equals("") ) {
				// sendToLEDorAPC moves this to 2 once the ping bytes are written.
				pingCheck = 1;
				sendToLEDorAPC(s, false, false, "Transign");
				
			} else {
	    		if (intent.getStringExtra("text")!=null) s = intent.getStringExtra("text"); else s = "";

	    		int loopMe = 1;//when no permanent, then each message shown 1 time
	    		if (intent.getBooleanExtra("permanent",false)) {
	        		permanentIntent = intent;
	        		// Each line of a permanent text is shown up to 200000 times, so an address
	        		// with 2 lines gets 400000 sends.
	        		loopMe = 200000;
	        		permanentMode = true;
	        	} else
	    			permanentMode = false;
	        		    			
				// New text always wipes all queues, including the permanent ones.
				for (i = 0; i<loopsInAddr.length; i++) {
					mHandler.removeMessages(i);//stop ALL messages to addresses
					textInAddrI[i] = -1;
					loopsInAddr[i] = 0;//stop showing messages in all addresses
	        		textsInAddr[i] = new String[0];// and all texts
				}
	    		
	        	
	    		// The longest marker is removed first so "~ ~ ~ " disappears whole; each remaining
	    		// line is one display item.
	    		String[] ss = s.replaceAll("~ ~ ~ ", "").replaceAll("~ ~ ", "").replaceAll("~ ", "").split("\n");
				int addr = 0, addr_, ii, c;
	    		int[] counts = new int[loopsInAddr.length];
	    		for (i=0; i<counts.length;i++)
	    			counts[i]=0;
	    		for (i = 0, ii = 1; i<ss.length; i++) {
		    		s = ss[i];
		    		// The address is the character code taken from position 1 of a two-character
		    		// line or position 2 of a longer one, and codes of 255 or more fall back to 0.
		    		if (s.length()==2 && s.startsWith("")) {
							addr = s.charAt(1);	      		 	
		    		} else if (s.startsWith("") && s.length()>2) {
							addr = s.charAt(2);
		    		} else 
		    			addr = 0;
		    		if (addr >= loopsInAddr.length) addr = 0;
	    			textInAddrI[addr]=-1;
	    			counts[addr]++;
	    			loopsInAddr[addr] = counts[addr]*loopMe;//loopMe is loops number
	        		// Because each line reschedules its address, only one tick per address stays
	        		// pending, delayed 100 ms times the position of that address's last line.
	        		mHandler.removeMessages(addr);//stop previous messages to this address
					mHandler.sendMessageDelayed(Message.obtain(mHandler, addr, ""), ii*100);//100,200,300... ms
	    			ii++;
		    	}
	    		
	    		// The second pass must apply the same address rule as the first, so that
	    		// counts[addr] matches the number of lines copied; the lines keep their original
	    		// order.
	    		for (addr = 0; addr<counts.length; addr++) {
	    			if (counts[addr]>0) {
		    			textsInAddr[addr] = new String[counts[addr]];
		    			for (i=0, c = 0; i<ss.length; i++) {
				    		s = ss[i];
				    		if (s.length()==2 && s.startsWith("")) 
		      		 				addr_ = s.charAt(1);
				    		else if (s.startsWith("") && s.length()>2)
		      		 				addr_ = s.charAt(2);
				    		else 
		      		 			addr_ = 0;	      		 		
		      		 		if (addr_ >= loopsInAddr.length) addr_ = 0;
		      		 		if (addr_==addr) {
			      		 		textsInAddr[addr][c] = s;
			      		 		c++;
		      		 		}
		      		 	}
	      		 	}//if (counts[addr]>0)
	    		}//for (addr = 0; addr<counts.length; addr++) 
	    		
			}
		}

    }
    
    /**
     * Checks a reply assembled by ReadThread and reports it by broadcast, and it also settles the
     * ping state.
     */
    protected void onDataReceived(byte[] buffer, int signType0123) {
    	int size = buffer.length;
    	if (size>0) {
    		String s="";
    		for (int i = 0; i<size; i++) 
    			s = s+" "+Integer.toHexString(buffer[i]);

    		//from apc - "y..."
			if (signType0123==0 && size>3 && buffer[0]==0x79) {
				sentWithoutAnswerAPC = Math.max(0, sentWithoutAnswerAPC-1);
				byte[] body = new byte[size-1];
				byte LRC = buffer[size-1];
				System.arraycopy(buffer, 0, body, 0, size-1);
				byte computedLRC = calculateMyLRC(body);
				if (LRC == computedLRC) {
					//successfull
			    	sendBroadcast( new Intent("PassioServiceFromAPC").putExtra("msg", new String(buffer, 0, size-2)    )  );
			    	return;
				} else {
					sendBroadcast( new Intent("PassioServiceDone").putExtra("toast", ",RS485 checksum error\n")  );
				}
			//from led's
			} else if ( (signType0123==0 || signType0123==1) && size>1 && buffer[0]==0x61) {
				sentWithoutAnswerLED = Math.max(0, sentWithoutAnswerLED-1);

	    		byte[] body = new byte[size-1];
				byte LRC = buffer[size-1];
				System.arraycopy(buffer, 0, body, 0, size-1);
				byte computedLRC = calculateMyLRC(body);
				if (LRC == computedLRC) {			
			    	sendBroadcast( new Intent("PassioServiceDone").putExtra("", new String(buffer, 0, size-2))  );
			    	return;
				} else {
					sendBroadcast( new Intent("PassioServiceDone").putExtra("toast", ",RS485 checksum error\n")  );
				}
			} else if (signType0123==2 || signType0123==3) {
				Log.d(TAG, "onDataReceived Luminator 'ping'");
				sendBroadcast( new Intent("PassioServiceDone").putExtra("", "maybe")  );
				return;
			} else if (pingCheck == 2) {
				pingCheck = -1;
				Log.d(TAG, "onDataReceived pingCheck");
				sendBroadcast( new Intent("PassioServiceDone").putExtra("", "maybe")  );
				return;
			}
    	}
    	else
    		sendBroadcast( new Intent("PassioServiceDone").putExtra("toast", ",RS485 message: null\n")  );
    	// A checksum failure or an unrecognised reply clears any pending ping.
    	pingCheck = -1;
    }
	
    void notifMe(String s) {

    	// An empty argument cancels notification 2, which stopSelfProc relies on.
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	if (s.equals("")) {
     		mNotificationManager.cancel(2);
    	} else {
    		String s1 = ""+s;
     		Notification n   = new Notification(R.drawable.icon, s1, System.currentTimeMillis());
    	}
    }
        
    /**
     * Interrupts each reader, closes each open port and clears all Tried flags, so the next send
     * opens the ports again.
     */
    void destroyPorts() {

    	if (mSerialPortRs485transign != null) {
    		mHandler485or232.removeMessages(5); if (mReadThreadRs485transign!=null) mReadThreadRs485transign.interrupt();
    		mSerialPortRs485transign.close(); mSerialPortRs485transign = null;
    	}
    	if (mSerialPortRs232transign!=null) {
    		mHandler485or232.removeMessages(6); if (mReadThreadRs232transign!=null) mReadThreadRs232transign.interrupt();
    		mSerialPortRs232transign.close(); mSerialPortRs232transign = null;
    	}
    	if (mSerialPortRs485luminator!=null) {
    		mHandler485or232.removeMessages(5); if (mReadThreadRs485luminator!=null) mReadThreadRs485luminator.interrupt();
    		mSerialPortRs485luminator.close(); mSerialPortRs485luminator = null;
    	}
    	if (mSerialPortRs232luminator!=null) {
    		mHandler485or232.removeMessages(6); if (mReadThreadRs232luminator!=null) mReadThreadRs232luminator.interrupt();
    		mSerialPortRs232luminator.close(); mSerialPortRs232luminator = null;
    	}
    	mSerialPortRs485transignTried = false;
    	mSerialPortRs232transignTried = false;
    	mSerialPortRs485luminatorTried = false;
    	mSerialPortRs232luminatorTried = false;
    	
    }
    
    @Override
    public void onDestroy() {
    	Log.d(TAG, "rs485 sendService destroy");
    	// Ports are closed before the receiver is unregistered; a failed unregister is only
    	// printed.
    	destroyPorts();
    	if (brNotif!=null) {
	    	try {
	    		unregisterReceiver(brNotif);
	    		brNotif = null;
	    	} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	super.onDestroy();
    }
    
    @Override
    public IBinder onBind( Intent intent ) {
        // Binding is not supported, so the service is driven only through start intents.
        return null;
    }

        
    /**
     * Throttles the send, estimates its duration, optionally schedules one repeat, opens the port,
     * switches to write, writes the peripheral's frame and switches back. Callers include the
     * main-thread handlers and the retry threads started here.
     */
    void sendToLEDorAPC(String t, boolean logme, boolean repeat, String periferal) {
    	// lastLEDsend[0] can lie in the future, so the difference is negative during a
    	// transmission. Each early call sleeps 100 ms on a new thread and tries again, until the
    	// window has passed.
    	if ( System.currentTimeMillis()-lastLEDsend[0] < minLEDsendInterval ) {
    		String s = t;
    		new Thread(new Runnable() { @Override public void run() {
            	try {
            		TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	sendToLEDorAPC(s, logme, repeat, periferal);
    		} }).start();
    	} else {
    		String text = removeTags(t);
    		
        	// estimated time to send the bytes plus the write-switch delay
        	int ms = (int)( ( ( (text.length())+2 ) * 10 * ledSpeedFactor) + 1.5F*led43delayFroSUwriteSwitching );
        	// Example: "HELLO" with factor 1 and a 100 ms settle time gives (7*10*1)+150 = 220 ms,
        	// so the window stays closed until 220 ms plus minLEDsendInterval after the send.
        	lastLEDsend[0] = System.currentTimeMillis() + ms;
        	// The resend passes repeat=false, so each line is repeated only once, ms+300 ms later.
        	if ( repeat ) {
        		String s1 = text;
        		new Thread(new Runnable() { @Override public void run() {
        			Log.d(TAG, (""+(ms+300)+""));
                	try {
                		TimeUnit.MILLISECONDS.sleep(ms+300);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
                	sendToLEDorAPC(s1, logme, false, periferal);
        		} }).start();
        	}
        	
        	Boolean justOpened = null;
    		try {
    			// An empty name maps to the Transign port and "LuminatorPR" to the Luminator port;
    			// a freshly opened port gets 100 ms before the first write.
    			justOpened = checkAndConnect2SerialPort(periferal.equals("")?"Transign":(periferal.equals("LuminatorPR")?"Luminator":periferal));
    			if (justOpened)
    				TimeUnit.MILLISECONDS.sleep(100);
			} catch (Exception e) {
				Log.e(TAG, ""+e+", justOpened="+justOpened);
			}
    		// null means the port could not be opened or configured, which is reported in the else
    		// branch.
    		if (justOpened!=null) {
				setWriteToPort(true, 0);
		    	
		    	
		       	if (logme) sendBroadcast( new Intent("PassioServiceFromLED").putExtra("msg", text)  );
		    	
		        if (periferal.equals("Transign") || periferal.equals("") ) {
		            // A Transign frame is the text, a CR and one calculateMyLRC byte: "HI" gives
		            // 48 49 0D 73.
		            String withCr = text + "\r"; 
		            char [] text1 = new char[withCr.length()];
		            for (int i = 0; i < withCr.length(); i++) text1[i] = withCr.charAt(i);
		            if ( periferal.equals("Transign") )
		            	sentWithoutAnswerLED++;
		            else if ( periferal.equals("") )
		            	sentWithoutAnswerAPC++;
		            if ( sentWithoutAnswerLED>10 )
		            	sendBroadcast( new Intent("PassioServiceDone").putExtra("", "error, "+sentWithoutAnswerLED+" unanswered ")  );
					try {
						if (sendToTransign485) {
							mOutputStreamRs485transign.write(new String(text1).getBytes());
							mOutputStreamRs485transign.write(calculateMyLRC(new String(text1).getBytes()));
						}
						else if (sendToTransign232) {
							mOutputStreamRs232transign.write(new String(text1).getBytes());
							mOutputStreamRs232transign.write(calculateMyLRC(new String(text1).getBytes()));
						}
					} catch (Exception e) {
						Log.e("", ""+withCr+"\", err="+e.toString());
				    	sendBroadcast( new Intent("PassioServiceDone").putExtra("", ",RS485 error: mOutputStreamRs485_7e2.write\n")  );
				    }
					// The drain wait is based on the text plus CR.
					setWriteToPort(false, withCr.length());
		
		        } else if ( periferal.equals("Luminator") || periferal.equals("LuminatorPR") ) {
		        	
		        	Log.d(TAG, ""+text+""+(sendToLuminatorInDecimal?"decimal":"hex"));
		        	
		        	// In hex mode "123" becomes "7B", which is padded to "007B"; non-numeric text
		        	// stays as it is. In decimal mode "123" is padded to "0123".
		        	if (!sendToLuminatorInDecimal)
		        	try {
		        		text = Integer.toHexString(Integer.parseInt(text)).toUpperCase();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
		        	
		        	if (text.length()==1) text="000"+text;
		        	else if (text.length()==2) text="00"+text;
		        	else if (text.length()==3) text="0"+text;

	      			byte [] text1 = new byte[9];
	      			byte [] text1_2 = null;
	      			int text1_3ctr=0; int text1_3count=1;
	            	// The RS-485 frame is 5 header bytes and 4 characters, with cksum appended as
	            	// byte 10.
	            	if (sendToLuminator485) {
	        			text1[0] = (byte) 0xBC;
	        			text1[1] = (byte) 0xFF;
	        			text1[2] = (byte) 0xF5;
	        			text1[3] = (byte) 0x05;
	        			text1[4] = (byte) (periferal.equals("Luminator")?0x44:0x50);//type, car or platform
	    				for (int i = 0; i < text.length(); i++)
	    					text1[5+i] = (byte) ((byte)text.charAt(i)&0xFF);	        				
	    				
	    				text1_2 = new byte[text1.length+1];
	    				text1_2[text1.length] = cksum(text1);
	    		        System.arraycopy(text1, 0, text1_2, 0, text1.length);
	            	} else if (sendToLuminator232) {
	    				// The RS-232 body is 14 bytes: a 3-byte prefix, the header, type and 4
	    				// characters, and cksum over bytes 0..12 in the last byte. It is then
	    				// escaped into text1_2 after a leading 0xC0.
	    				text1 = new byte[14];
	    				text1_2 = new byte[28];
	    				
	    				text1[3] = (byte) 0xBC;
	    				text1[4] = (byte) 0xFF;
	    				text1[5] = (byte) 0xF5;
	    				text1[6] = (byte) 0x01;
	    				text1[7] = (byte) 0x05;
	    				text1[8] = (byte) (periferal.equals("Luminator")?0x44:0x50);//type, car or platform
	    				text1[9] = (byte) text.charAt(0);
	    				text1[10] = (byte) text.charAt(1);
	    				text1[11] = (byte) text.charAt(2);
	    				text1[12] = (byte) text.charAt(3);
	    				text1[0] = 0x00;
	    				text1[1] = 0x0C;
	    				text1[2] = 0x08;
	    				text1[13] = cksum(text1);
	
	    				// frame start, then 0xC0/0xDB inside the body are escaped
	    				text1_2[0] = (byte) 0xC0;
	    				// Each escape increases text1_3count, which shifts later bytes one place
	    				// to the right; the written length is text1_3ctr+text1_3count, so a body
	    				// without escapes is sent as 14+1 = 15 bytes.
	    				for (text1_3ctr = 0; text1_3ctr<text1.length; text1_3ctr++)
	            			if (text1[text1_3ctr]==(byte)0xC0) {
	            				text1_2[text1_3ctr+text1_3count] = (byte)0xDB;
	            				text1_2[text1_3ctr+(++text1_3count)] = (byte)0xDC;
	            			} else if (text1[text1_3ctr]==(byte)0xDB) {
	            				text1_2[text1_3ctr+text1_3count] = (byte)0xDB;
	            				text1_2[text1_3ctr+(++text1_3count)] = (byte)0xDD;
	            			} else text1_2[text1_3ctr+text1_3count] = text1[text1_3ctr];
	            	}
	    			
	    				
	        		if (text1_2!=null) {
		            	try {
		            		if (sendToLuminator485) {
				            	log(true, true, text1_2, text1_2.length);
		        				mOutputStreamRs485luminator.write( (text1_2) );   				    					
		    				}
		    				else if (sendToLuminator232) {
				            	log(true, false, text1_2, text1_3ctr+text1_3count);
		        				mOutputStreamRs232luminator.write(  text1_2, 0, text1_3ctr+text1_3count);   				    					
		    				}
		        		} catch (Exception e) {
							Log.e("", ""+text+"\", err="+e.toString());
					    	sendBroadcast( new Intent("PassioServiceDone").putExtra("", ",RS485 error: mOutputStreamRs485_7e2.write\n")  );
					    }
		        		// The drain estimate uses the unescaped length, 9 or 14.
		        		setWriteToPort(false, text1.length);
	        		}
		        }
		        
		    	// Only the send that follows a ping request arms the answer check; any other send
		    	// cancels it.
		    	if (pingCheck == 1)
		    		pingCheck = 2;
		    	else pingCheck = -1;
				
    		} else {
    			Log.e("", ""+periferal);
		        sendBroadcast( new Intent("PassioServiceDone").putExtra("", "error, "+periferal+" not active")  );
		        if (logme)sendBroadcast( new Intent("PassioServiceFromLED").putExtra("msg", "LED ERROR")  );
    		}
    	}
    }
    
    /**
     * Skipped entirely at platform level 10 or below. With ledOnlyWrite, the switch back to read
     * is skipped, and a switch to write is skipped once one has been done. Failures are logged and
     * broadcast with the fromRS485 extra.
     */
    void setWriteToPort(boolean write, int length) {
    	if (SDK<=10 || !write && ledOnlyWrite || write && ledOnlyWrite && suAlreadyToggledToWrite)
    		return;
    	
    	try {                                                  
    		// Waits for the bytes to leave before releasing: 6 bytes at factor 1 give 10*1*(6+2) =
    		// 80 ms.
    		if (!write) Thread.sleep(10*ledSpeedFactor*(length+2));//wait until the bytes are sent
    		
		    tmpLedcheck++;
    	    if(su==null) su  = Runtime.getRuntime().exec("");
    	    cmd = ( write?echoCom("1"):echoCom("0") ) + "exit\n";
    	    su.getOutputStream().write(cmd.getBytes());
    	    su.waitFor();
    	    
    	    su.destroy();
    	    su = null;
    	    // After a switch to write, a fresh shell is kept ready and the thread sleeps the
    	    // settle time before the caller writes.
    	    if (write) {
        	    su  = Runtime.getRuntime().exec("");
		    	tmpLedcheck--;
    	    	suAlreadyToggledToWrite = true;
    	    	Thread.sleep(led43delayFroSUwriteSwitching);
    	    }
    	    else {
    	    	tmpLedcheck--;
    	    	suAlreadyToggledToWrite = false;
    	    }
		} catch(Exception e) { Log.e(TAG, "LEDsendSerive setWriteToPort exception: "+e.toString() );
        sendBroadcast( new Intent("PassioServiceDone").putExtra("fromRS485", true).putExtra("info", ""+e.toString())  );
		}
    }	
    
    /**
     * Builds the echo command for a direction value; setWriteToPort appends the exit line.
     */
    String echoCom(String value)
    {
      String comString = "echo " + value + "" ;       
      return comString ;
    }    
    
    /**
     * Logs bytes as two-digit lowercase hex, masked to 0..255, so the byte 0xBC logs as "bc" and
     * not as a negative number.
     */
    void log(boolean sent, boolean isRs485, byte[] text, int len) {
    	String ss = ""+(sent?"sent":"")+""+(isRs485?"":"")+": ";
    	for (int i = 0; i<len; i++) {
    		String h = Integer.toHexString(text[i]&0b11111111);
    		if (h.length()==1) h="0"+h;
    		ss = ss+h+" ";
    	}
    	Log.d(TAG, ss);
    }
    
    /**
     * XORs all bytes, then keeps the low 7 bits of -(x+1). Example: 0x48,0x49,0x0D XOR to 0x0C;
     * -(13) is 0xF3, and 0xF3 & 0x7F gives 0x73.
     */
    public static byte calculateMyLRC(final byte[] bytes)//for apc
    {
          byte LRC = 0;
          for (int i = 0; i < bytes.length; i++)
          { LRC ^= bytes[i];}
          LRC = (byte) (-(LRC + 1) & (byte)0x7f);

          return LRC;
       }
    
    /**
     * Two's-complement negation of the byte sum modulo 256, so the frame plus its checksum sums to
     * 0. Example: a sum of 0x1F3 keeps 0xF3, which gives 0x0C+1 = 0x0D.
     */
    private byte cksum( byte[] commandBytes )
	  {
		int count = 0;
		for ( int i = 0; i < commandBytes.length; i++ )
		{
		  count += commandBytes[i] & 0xFF;
		}
		  byte checkSum = (byte) count;
      checkSum &= 0xFF;
		checkSum =  (byte) ~checkSum;
      checkSum++;

		return checkSum;
	  }



	/**
	 * Runs on the looper of the thread that created the service. A message whose what code is a
	 * port index delivers that port's collected bytes, if there are any, and resets the buffer.
	 */
	private Handler mHandler485or232 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
    		if (msg.what==0) {
	        	if (buffer_sumRs485transign.length>0) {
					onDataReceived(buffer_sumRs485transign, msg.what);
		    		buffer_sumRs485transign = new byte[0];
	        	}
    		} else if (msg.what==1) {
	        	if (buffer_sumRs232transign.length>0) {
					onDataReceived(buffer_sumRs232transign, msg.what);
		    		buffer_sumRs232transign = new byte[0];
	        	}
        	} else if (msg.what==2) {
	        	if (buffer_sumRs485luminator.length>0) {
					onDataReceived(buffer_sumRs485luminator, msg.what);
		    		buffer_sumRs485luminator = new byte[0];
	        	}
    		} else if (msg.what==3) {
	        	if (buffer_sumRs232luminator.length>0) {
					onDataReceived(buffer_sumRs232luminator, msg.what);
		    		buffer_sumRs232luminator = new byte[0];
	        	}
    		}
    }};
    
    /**
     * Reads one port in a loop. It passes each chunk on directly or adds it to that port's buffer,
     * where it waits for a size trigger or a 100 ms quiet period.
     */
    private class ReadThread extends Thread {
    	
    	Integer signType0123 = null;

        @Override
        public void run() {
            super.run();
            Log.d(TAG, "ReadThread "+signType0123+" was started.");
            while(!isInterrupted()) {
                int size = 0;
                try {           
                	// An unknown index or a missing stream ends the thread after 1 s, without
                	// retrying.
                	if (signType0123==null || signType0123>=4 ||
                			signType0123==0 && (mInputStreamRs485transign == null) ||	
                			signType0123==1 && (mInputStreamRs232transign == null)
                			|| signType0123==2 && (mInputStreamRs485luminator == null)
                			|| signType0123==3 && (mInputStreamRs232luminator == null)
                			) {
                		Log.d(TAG, "ReadThread stream is null, wait 1 sec and return");
                		TimeUnit.SECONDS.sleep(1);
                		return;
                	}
                    byte[] buffer = new byte[64];
                    if (signType0123 == 0) {
                    	size = mInputStreamRs485transign.read(buffer); 
                    } else if (signType0123 == 1) {
                    	size = mInputStreamRs232transign.read(buffer); 
                    } else if (signType0123 == 2) {
                    	size = mInputStreamRs485luminator.read(buffer);
                    } else if (signType0123 == 3) {
                    	size = mInputStreamRs232luminator.read(buffer);
                    }
                    // Cancels the pending flush, so a reply split across reads keeps collecting.
                    mHandler485or232.removeMessages(signType0123);
                    if (size>0) {
                		if (SDK<=10 && (signType0123==0 || signType0123==2) )
                			onDataReceived(buffer, signType0123);
                		else
                			if (signType0123==0) {

                        		// Example: reads of 5 and 4 bytes less than 100 ms apart form one
                        		// 9-byte reply, delivered 100 ms after the second read. More than
                        		// 30 bytes are delivered at once.
                        		byte[] c = new byte[buffer_sumRs485transign.length + size];
                        		if (buffer_sumRs485transign.length>0)
                        			System.arraycopy(buffer_sumRs485transign, 0, c, 0, buffer_sumRs485transign.length);
                        		System.arraycopy(buffer, 0, c, buffer_sumRs485transign.length, size);
                        		
                        		buffer_sumRs485transign = c;
	                    		if (buffer_sumRs485transign.length>30) {
	                				Log.d("" , "ReadThread buffer_sumRs485transign.length()>30!");
		                			onDataReceived(buffer_sumRs485transign, signType0123);
		                			buffer_sumRs485transign = new byte[0];
	                			} else
		    						mHandler485or232.sendMessageDelayed(Message.obtain(mHandler485or232, signType0123, ""), 100);
                			} else if (signType0123==1) {

                        		byte[] c = new byte[buffer_sumRs232transign.length + size];
                        		if (buffer_sumRs232transign.length>0)
                        			System.arraycopy(buffer_sumRs232transign, 0, c, 0, buffer_sumRs232transign.length);
                        		System.arraycopy(buffer, 0, c, buffer_sumRs232transign.length, size);
                        		
                        		buffer_sumRs232transign = c;
	                    		if (buffer_sumRs232transign.length>30) {
	                				Log.d("" , "ReadThread buffer_sumRs232transign.length()>30!");
		                			onDataReceived(buffer_sumRs232transign, signType0123);
		                			buffer_sumRs232transign = new byte[0];
	                			} else
		    						mHandler485or232.sendMessageDelayed(Message.obtain(mHandler485or232, signType0123, ""), 100);
                			} else if (signType0123 == 2) {
                        		byte[] c = new byte[buffer_sumRs485luminator.length + size];
                        		if (buffer_sumRs485luminator.length>0)
                        			System.arraycopy(buffer_sumRs485luminator, 0, c, 0, buffer_sumRs485luminator.length);
                        		System.arraycopy(buffer, 0, c, buffer_sumRs485luminator.length, size);
                        		
                        		buffer_sumRs485luminator = c;
	                    		if (buffer_sumRs485luminator.length>30) {
	                				Log.d("" , "ReadThread buffer_sumRs485luminator.length()>30!");
		                			onDataReceived(buffer_sumRs485luminator, signType0123);
		                			buffer_sumRs485luminator = new byte[0];
	                			} else
		    						mHandler485or232.sendMessageDelayed(Message.obtain(mHandler485or232, signType0123, ""), 100);
                			} else if (signType0123==3) {

                        		byte[] c = new byte[buffer_sumRs232luminator.length + size];
                        		if (buffer_sumRs232luminator.length>0)
                        			System.arraycopy(buffer_sumRs232luminator, 0, c, 0, buffer_sumRs232luminator.length);
                        		System.arraycopy(buffer, 0, c, buffer_sumRs232luminator.length, size);
                        		
                        		buffer_sumRs232luminator = c;
	                    		if (buffer_sumRs232luminator.length>30) {
	                				Log.d("" , "ReadThread buffer_sumRs232luminator.length()>30!");
		                			onDataReceived(buffer_sumRs232luminator, signType0123);
		                			buffer_sumRs232luminator = new byte[0];
	                			} else
		    						mHandler485or232.sendMessageDelayed(Message.obtain(mHandler485or232, signType0123, ""), 100);
                			} 
                		                	
                	}
                    
                } catch(Exception e) { 
                	// Any read error ends the thread; the port stays open but unread until
                	// destroyPorts runs and the port is opened again.
                	Log.e(TAG, "ReadThread returns, "+e); 
                	return;
                }               
            }
			Log.d(TAG, "ReadThread " + signType0123 + " was finished.");
        }
    }
    SerialPort mSerialPortRs485transign = null;
    SerialPort mSerialPortRs485luminator = null;
	private InputStream		mInputStreamRs485transign = null;
    private InputStream		mInputStreamRs485luminator = null;
	protected OutputStream  mOutputStreamRs485transign = null;
	protected OutputStream  mOutputStreamRs485luminator = null;	
	private ReadThread mReadThreadRs485transign = null;
	private ReadThread mReadThreadRs485luminator = null;
	boolean mSerialPortRs485transignTried = false;
	boolean mSerialPortRs485luminatorTried = false;
	/**
	 * Bytes waiting for delivery; they are replaced with new arrays and never changed in place.
	 */
	byte[] buffer_sumRs485transign = new byte[0];
	byte[] buffer_sumRs485luminator = new byte[0];

    SerialPort mSerialPortRs232transign = null;
    SerialPort mSerialPortRs232luminator = null;
	private InputStream		mInputStreamRs232transign = null;
    private InputStream		mInputStreamRs232luminator = null;
	protected OutputStream  mOutputStreamRs232transign = null;
	protected OutputStream  mOutputStreamRs232luminator = null;	
	private ReadThread mReadThreadRs232transign = null;
	private ReadThread mReadThreadRs232luminator = null;
	boolean mSerialPortRs232transignTried = false;
	boolean mSerialPortRs232luminatorTried = false;
	byte[] buffer_sumRs232transign = new byte[0];
	byte[] buffer_sumRs232luminator = new byte[0];
	/**
	 * Output selection, set by figureOutTypeOfSign; Transign RS-485 is on until that runs.
	 */
	boolean sendToTransign485=true, sendToTransign232=false;
	boolean sendToLuminator485=false;
	boolean sendToLuminator232=false;
	/**
	 * When false, Luminator numbers are converted to uppercase hex before sending.
	 */
	boolean sendToLuminatorInDecimal = false;
    
    
    /**
     * The message what code is an address. Each tick sends the next line of that address in turn
     * and reschedules itself until the address runs out of sends, then may fall back to the
     * permanent intent.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	long delta = System.currentTimeMillis() - lastLEDsend[msg.what];
        	// Example: with a 100 ms minimum and only 30 ms elapsed, the tick retries 120 ms
        	// later.
        	if (delta < minLEDsendInterval) {
				mHandler.sendMessageDelayed(Message.obtain(mHandler, msg.what, ""), minLEDsendInterval+50 - delta);
        	} else if (loopsInAddr[msg.what]>0) {//if there are lines to send - do send!
		    	textInAddrI[msg.what]++;
		    	// Wraps to the first line, so the lines of an address repeat in order.
		    	if (textInAddrI[msg.what] > textsInAddr[msg.what].length-1) textInAddrI[msg.what]=0;
        		String s = textsInAddr[msg.what][textInAddrI[msg.what]];
            	if (!s.startsWith("")) s = ""+s;

            	int secondsInterval = 6;
            	if (s.contains("<")) {
            		int pos1 = s.indexOf("<");
            		int pos2 = s.indexOf(">");
            		// One or two digits between angle brackets set the seconds until the next tick
            		// of this address; otherwise the default of 6 applies. "Hi <12> there" gives
            		// 12 s and "Hi  there".
            		if (pos2-pos1>1 && pos2-pos1<4) {//size of number without < and > may be 1,2
            			try {
	            			secondsInterval = Integer.parseInt( s.substring(pos1+1, pos2) );
            			} catch (Exception e) { Log.e(TAG, "rs485sendService err: "+e); }
            			if (pos1==0)
            				s = s.substring(1);
            			else
            				s = s.substring(0, pos1)+s.substring(pos2+1);
            			s = s.trim();
            		}
            	}
            	
            	if (s.contains("[time]") || s.contains("[date]") || s.contains("[datetime]")) {
                	// Times use the clock plus the timeshift preference in milliseconds.
                	s = s.replaceAll("\\[time\\]", (_sdfWatchTime.format(new Date(System.currentTimeMillis()+prefs.getLong("timeshift",0)))));
                	s = s.replaceAll("\\[date\\]", (_sdfWatchDate.format(new Date(System.currentTimeMillis()+prefs.getLong("timeshift",0)))));
                	s = s.replaceAll("\\[datetime\\]", (_sdfWatchLEDTime.format(new Date(System.currentTimeMillis()+prefs.getLong("timeshift",0)))));
                }
            	
            	
            	if (s.contains("[nextStop]"))
            		s = s.replaceAll("\\[nextStop\\]", nextStop);
            	if (s.contains("[currentStop]"))
            		s = s.replaceAll("\\[currentStop\\]", currStop);
            		
            	// Recorded before the send, so the next tick of this address measures from here.
            	lastLEDsend[msg.what] = System.currentTimeMillis();
            	sendToLEDorAPC(s, true, ledRepeat, "Transign");
            	notifMe(s);
            	
            	loopsInAddr[msg.what]--;
            	// The line is rescheduled even after the last loop; that extra tick finds zero and
            	// takes the branch below.
            	mHandler.sendMessageDelayed(Message.obtain(mHandler, msg.what, ""), secondsInterval*1000);
        	} else if (!permanentMode) {//if nothing to send for all adresses then go to permanent (but only WHEN ALL are finished, not just one of it!
        		// The bound of 100 ignores addresses that still hold permanent counts, which start
        		// at 200000 or more, but any one-shot address with sends left blocks the fallback.
        		boolean go2permanent = true;
        		for (int i=0; i<loopsInAddr.length; i++)
        			if (loopsInAddr[i]<100 && loopsInAddr[i]>0) {
        				go2permanent = false;
        				break;
        			}
        		if (go2permanent) {
        			permanentMode = true;
        			if (permanentIntent!=null) onStartCommandProc(permanentIntent);
        		}
        	}
    }};
}
