package com.telrenex.android;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener  {

    String TAG = "djd";

    TextView tvAPCon, tvAPCoff;
    ToggleButton dotLED, dotAPC1, buttonVolume;
    LinearLayout buttonCenterCoverLL, stopRequestLL;

    int currentRouteId = -1;
    int currStopid = -1;
    int nextStopid = -1;
    String destStopName = "";

    SharedPreferences prefs, prefs_default;
    public static SQLiteDatabase db;

    String defaultPassengerType = "one";

    int currentTrip = -1;
    int maxAllowedJumps = 0;
    boolean insideStopGeofence = false;
    int reiDelay = 250;

    boolean OOS = false;
    boolean omitLog = false;

    boolean sendLed = false;
    boolean sendToTransign = false, sendToLuminator = false;

    boolean ignoreFirstAPC = false;
    boolean waitForTimepoint = false;
    boolean sendAmp = false;
    boolean routeEnableAnn = true;

    int nextStopAnn = 1;
    int exitAnn = 1;

    ArrayList<Location> allStops = null;
    Location lastYardStopLocation;
    int lastYardStopPos = -1;

	void sendPanicToABCLEDs(String what){
		if(sendToTransign) {
			String panicTT2send = "aAH " + what;
			String toSend = "";
			Cursor c = db.rawQuery("select distinct address from routeLedSign where routeId=" + currentRouteId + " and address<>\"\"", null);
			if(c.getCount() > 0 && c.moveToFirst()) {
				do {
					String address = convertLEDaddress(c.getString(c.getColumnIndex("address")));
					// With ledPanicABC on (the default), only signs whose converted address is A,
					// B or C get the panic. With it off, every listed sign does.
					if (!prefs_default.getBoolean("ledPanicABC", true) || address.equals(":") || address.equals(";") || address.equals("<"))
						toSend += (toSend.length() > 0 ? "\n" : "") + panicTT2send.replaceAll("aAH", "aA" + address);
				} while (c.moveToNext());
				if (!toSend.equals(""))
					getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("text", toSend));
			}else{
				// With no sign rows, ledPanicABC sends to fixed addresses A, B and C. Otherwise
				// the raw text goes out without an address prefix.
				if (prefs_default.getBoolean("ledPanicABC", true)) {
					toSend += (toSend.length() > 0 ? "\n" : "") + panicTT2send.replaceAll("aAH", "aA:");
					toSend += (toSend.length() > 0 ? "\n" : "") + panicTT2send.replaceAll("aAH", "aA;");
					toSend += (toSend.length() > 0 ? "\n" : "") + panicTT2send.replaceAll("aAH", "aA<");
				}else
					toSend = what;
				getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("text", toSend));
			}
			c.close();
		}
	}
	
	String GetStopRequestWithAddresses(String res){
		// "=" is what convertLEDaddress gives for address D.
		String StopRequestAddr = "aA=";
		return StopRequestAddr + " " + res;
	}

	/**
	 * Maps hex digits A-F to the six ASCII characters after '9', e.g. "1b" becomes "1;". Input is
	 * upper-cased first, so lowercase also maps.
	 */
	String convertLEDaddress(String in){
		return in.toUpperCase().replace("A", ":").replace("B", ";").replace("C", "<").replace("D", "=").replace("E", ">").replace("F", "?");
	}

	void APCreset(boolean isOffline) {//resetAPC
		APCreset(isOffline, true);
	}

    boolean allowResetApcOnStopLeft = false;
    boolean need2resetAPC = false;

	void APCreset(boolean isOffline, Boolean postponed) {//resetAPC
		if(brAPC != null) {
			Log.d(TAG, "APCreset(resetAPCCounters=" + isOffline + ", postponed=" + postponed + ")");
			// A null postponed resets immediately but never sends apcStopLeft.
			if(allowResetApcOnStopLeft && postponed != null && postponed)
				need2resetAPC = true;
			else {
				if (isOffline) {
					// Offline resets also zero all counters and make the next APC count ignored.
					onCountAPC1 = onCountAPC2 = onCountAPC3 = offCountAPC1 = offCountAPC2 = offCountAPC3 = 0;
					ignoreFirstAPC = true;
				}

				if (allowResetApcOnStopLeft && postponed != null && !postponed)
					startService(new Intent(getApplicationContext(), sendService.class).putExtra("apcStopLeft", true));

				if (isOffline) runOnUiThread(new Runnable() {
					public void run() {
						tvAPCon.setText("   ");
						tvAPCoff.setText("   ");
					}
				});
			}
		}
	}
	
	void blinkDotAPC(boolean disturb4sure){
		animateMe(dotAPC1, null, 750, 0.3f, 1f);
	}
	
	void sendLEDpermanentInfo(boolean newline, boolean personal){
				// No permanent info is sent while the cover is shown with tag 1.
				if (sendLed && !(buttonCenterCoverLL.getVisibility() == View.VISIBLE && (Integer) buttonCenterCoverLL.getTag() == 1)) {

					runOnUiThread(new Runnable() {
						public void run() {
							dotLED.setEnabled(true);
							animateMe(dotLED, null, 300, 0.1f, 1f);
						}
					});

					String finalString = "";

					if (sendToTransign){

						String	sAA = stopRequestLL.getVisibility()!=View.GONE?GetStopRequestWithAddresses("STOP REQUEST"):"",
								line1="";

						int line = 0;

						// Bus full, out of service and training replace the whole Transign text,
						// stop request included. For Luminator, stop request outranks them
						// instead.
						if (LEDdisplay1Active) {
							line1 = "BUS FULL";
						} else if (OOS) {
							line1 = "NOT IN SERVICE";
						} else if (omitLog) {//TestingMode
							line1 = "Not in service";
						} else {

							if(LEDdisplay1Countdown > 0){
								line++;
								// The countdown is an absolute time in ms. Minutes truncate, e.g.
								// 150000 ms ahead shows "2 min".
								line1 += "Bus Leaving in " + (LEDdisplay1Countdown - System.currentTimeMillis()) / 60000 + " min";
							}

							String query = "select * from routeLedSign where routeId=" + currentRouteId + " and name<>\"\" and address<>\"\"";
							// Rows flagged stopAnn=1 are left out when newline is set.
							if (newline) query += " and stopAnn<>1 ";
							if(db != null)
							if (db.isOpen()){

								Cursor c = db.rawQuery(query, null);
								if (c.getCount() > 0)
									if (c.moveToFirst()) {
										do {
											int calendarId = c.getInt(c.getColumnIndex("calendarId"));
											if (!isOutdatedByCalendar(0, calendarId, false)) {
												String line1ol = c.getString(c.getColumnIndex("name"));
												int schrollCircleMarquee = c.getInt(c.getColumnIndex("scrolling"));
												int scrollTime = c.getInt(c.getColumnIndex("time"));
												line1ol = line1ol.replaceAll("\\[routeName\\]", prefs.getString("currentRouteName", ""));
												line1ol = line1ol.replaceAll("\\[driverName\\]", prefs.getString("currentDriverName", ""));
												line1ol = line1ol.replaceAll("\\[busName\\]", prefs.getString("currentVehicleName", ""));
												line1ol = line1ol.replaceAll("\\[busNumber\\]", prefs.getString("currentVehicleName", ""));
												line1ol = line1ol.replaceAll("\\[routeNumber\\]", getRouteBlockSomething(1, currentRouteBlockId) + "");
												line1ol = line1ol.replaceAll("\\[destStop\\]", destStopName);


												String address = convertLEDaddress(c.getString(c.getColumnIndex("address")));

												// The stop request line goes before every even line
												// number. With a stop request and three rows this
												// gives "\nSR\nR1\nR2\nSR\nR3". A countdown shifts
												// the count, so the first row is not preceded by it.
												// Only scroll times 1..9 are appended, as "<n>".
												line1 += (line % 2 == 0 && !sAA.equals("") ? "\n" + sAA + "\n" : (line == 0 ? "" : "\n"))
														+ (address != null && !address.equals("") && !address.equals("null") ? "aA" + address + " " : "")
														+ (schrollCircleMarquee == 1 ? "~ " : "")
														+ line1ol
														+ (scrollTime > 0 && scrollTime < 10 ? "<" + scrollTime + ">" : "");
												line++;
											}
										} while (c.moveToNext());
									}
								c.close();
							}

							// With no usable rows, only the stop request line is shown.
							if (line == 0 && !sAA.equals("")) line1 = sAA;
						}
						finalString = line1;

					}else if (sendToLuminator){
						finalString =  "Luminator sign";

						if(omitLog)
							finalString += "\nTraining mode code: " + prefs.getString("luminatorCodeTraining", "") + ".";
					}

					// The report still sends a ping through ledPing.
					if(personal){

						String ppp = ledPing();//ping and output result

						new AlertDialog.Builder(this)
								.setTitle("LED report")
								.setMessage((finalString.equals("")?"(No active permanent msg)":finalString)
										+ (sendToTransign?"\nPing: " + ppp + (prefs_default.getBoolean("ledNoPing", false)?"\nNO PING, alive emulation enabled!":""):"")
										+ (dotLED.getTag() != null?"\n"+dotLED.getTag():"")
								)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								})
								.create()
								.show();
					}else if(sendToTransign) {
						startService(new Intent("PassioLEDmsgToServiceInt").putExtra("permanent", true).putExtra("text", finalString));
					}else if(sendToLuminator){

						// The route code is the default, overridden in order by stop request, bus
						// full, out of service and training.
						String code = getRouteBlockSomething(2, currentRouteBlockId);
						if(stopRequestLL.getVisibility()!=View.GONE){
							code = prefs.getString("luminatorCodeStopRequest","");
							Log.d(TAG, "sendLEDpermanentInfo: stop request! send Dest as " + code);
						}else
						if (LEDdisplay1Active) {
							code = prefs.getString("luminatorCodeBusFull","");
							Log.d(TAG, "sendLEDpermanentInfo: Bus full! send Dest as " + code);
						} else if (OOS) {
							code = prefs.getString("luminatorCodeNotInService","");
							Log.d(TAG, "sendLEDpermanentInfo: OOS! send Dest as " + code);
						} else if (omitLog) {//TestingMode
							code = prefs.getString("luminatorCodeTraining","");
							Log.d(TAG, "sendLEDpermanentInfo: Trainingmode! send Dest as " + code);
						}

						startService(new Intent("PassioLEDmsgToServiceInt").putExtra("destination", code));
						sendBroadcast(new Intent("PassioServiceFromLED").putExtra("msg", "   Destination\n" + prefs.getString("currentRouteName", "")));

						final int luCode = getLEDdrivername();
						// Sent one second after the destination, on its own thread so the sleep
						// does not block the caller. Skipped in training and out of service.
						if(luCode >= 0 && !omitLog && !OOS) new Thread(new Runnable() { public void run() {

							try { Thread.sleep(1000); } catch (Exception e) { e.printStackTrace(); }

							startService(new Intent("PassioLEDmsgToServiceInt").putExtra("drivercode", luCode));
							sendBroadcast(new Intent("PassioServiceFromLED").putExtra("msg", "   Driver\n" + prefs.getString("currentDriverName", "")));

						}}).start();
					}

				}
	}

	String ledPing(){
		String out = "";
		if(db != null)
		if(db.isOpen()) if(sendToTransign){
			out = "";
			String pingCommand = "aH";
			// limit 1 means only one sign is pinged.
			String query = "select distinct address from routeLedSign where routeId=" + currentRouteId + " /*and stopAnn=1 0.25.13*/ and address<>\"\" limit 1";
			Cursor c = db.rawQuery(query, null);
			if(c.getCount() > 0) {
				if (c.moveToFirst()) {
					do {
						String address = convertLEDaddress(c.getString(c.getColumnIndex("address")));
						// The result is "a" plus the converted address, e.g. "1b" gives "a1;".
						out += pingCommand.replaceAll("aH", "a"+address);
					} while (c.moveToNext());
				}
				getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("ping", out));
			}else
				out = "no routeLedSign with stopAnn";
			c.close();
		}
		return out;
	}
	
	BroadcastReceiver brAPC = null;
	
	int onCountAPC1 = 0, offCountAPC1 = 0, onCountAPC2 = 0, offCountAPC2 = 0, onCountAPC3 = 0, offCountAPC3 = 0;

		
    long LEDdisplay1Countdown = 0;
    boolean LEDdisplay1Active = false;
	
    int nextPosition = -1;

    int looping = 0;

    Location currentStopLocation = null;
	Location nextRouteLocation = null;

	boolean utteranceDone = true;

	int currentRouteBlockId = -1;

	String nextStopSled = "";

	/**
	 * 300000 ms is 5 minutes.
	 */
	long lastUsedOutLimit = 300000;

    Location mLastLocation = null;

	Date lastCurrentEtaTime = null;

	void checkDistanceAll(){
		if(mLastLocation != null){
			int currentStopPosition = prefs.getInt("currentStopPosition", -1);
			if(currentStopPosition != -1){
				float[] results;

				//check whether the vehicle has left the yard stop or the current stop
				if(lastYardStopPos > 0 || currentStopLocation != null && currentStopLocation.getExtras() != null){
					results = new float[1];
					boolean leaved;
					// A pending yard stop takes precedence over the current stop. It needs only
					// the radius, with no time limit.
					if(lastYardStopPos > 0){
						Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), lastYardStopLocation.getLatitude(), lastYardStopLocation.getLongitude(), results);
						leaved = results[0] > lastYardStopLocation.getExtras().getInt("rad");
					}else{
						Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), currentStopLocation.getLatitude(), currentStopLocation.getLongitude(), results);
						// A stop is left only when outside its radius and lastUsedOut is set and
						// more than lastUsedOutLimit old. A stop whose lastUsedOut was never set
						// is never left here.
						leaved = results[0] > currentStopLocation.getExtras().getInt("rad")
								&& currentStopLocation.getExtras().getLong("lastUsedOut") > 0
								&& System.currentTimeMillis() - currentStopLocation.getExtras().getLong("lastUsedOut") > lastUsedOutLimit;
					}

					if(leaved){
						insideStopGeofence = false;
						if(lastYardStopPos > 0){
							// Cleared so the yard departure is reported once.
							lastYardStopPos = -1;
							if(prefs_default.getBoolean("onTimeReport", true))
								postPassLog(lastYardStopLocation.getExtras().getInt("id"), "1", 0, -1, "", "out", defaultPassengerType, "");
						}else{
							Bundle b = currentStopLocation.getExtras();
							// Stamping now means this stop cannot trigger a departure again for
							// another lastUsedOutLimit.
							b.putLong("lastUsedOut", System.currentTimeMillis());
							currentStopLocation.setExtras(b);

							if(routeEnableAnn && nextStopAnn == 1 && !nextStopSled.equals(""))
								sendLEDstopInfo("", nextStopSled);

							if(routeEnableAnn && buttonVolume.isChecked() && exitAnn == 1 && nextStopid >= 0){
								final String nextStopString = getStopAnnnameById(nextStopid, true, 2);
								if(!nextStopString.equals("")) new Thread(new Runnable() { public void run() {

									//wait for the previous announcement to finish
									while(!utteranceDone){
										try { Thread.sleep(2000); } catch (Exception e) { e.printStackTrace(); }
									}

									String phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(nextStopString, sendAmp);
									sayIt(1, phraze);
									if(sendAmp && phraze.length() < nextStopString.length()){
										muteREIchannel(0, 1);
										try { Thread.sleep(reiDelay); } catch (Exception e) { e.printStackTrace(); }
									}

								}}).start();
							}

							if(prefs_default.getBoolean("onTimeReport", true))
								postPassLog(currStopid, "1", 0, -1, "", "out", defaultPassengerType, "");

							turnStopRequestTVoff();
						}
						checkDoorTriggerBySpeed();
						checkAndResetAPCBySpeed();
					}
				}

				int size = allStops != null ? allStops.size() : 0;

				int stopIndexInAllStops = -1;
				for(int i = 0; i < size; i++){
					// Matched by trip and position. If no stop matches, the search below is
					// skipped.
					if(allStops.get(i).getExtras().getInt("trip") == currentTrip && allStops.get(i).getExtras().getInt("position") == currentStopPosition){
						stopIndexInAllStops = i;
						break;
					}
				}

				//end of the route: switch to the next route once its first stop is reached
				if(nextPosition == -2 && nextRouteLocation != null){
					Log.d(TAG, "checkDistanceAll(switch to next route): nextRouteLocation=" + nextRouteLocation);
					results = new float[1];
					Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), nextRouteLocation.getLatitude(), nextRouteLocation.getLongitude(), results);
					if(results[0] <= nextRouteLocation.getExtras().getInt("rad") && isTimeCloserToNext(nextRouteLocation.getExtras().getString("tripTimePoint"))){
						insideStopGeofence = true;
						undimForce();
						if(prefs_default.getBoolean("onTimeReport", true))
							postPassLog(nextStopid, "1", 0, -1, "", "in", defaultPassengerType, "");
						jumpToStop(1, false, false);
						return;
					}
				}

				//search stops ahead and behind the current one (wrapping around on looping routes) until one matches
				if(size > 0 && stopIndexInAllStops != -1){
					// The loop body is empty; the search runs in the condition and stops at the
					// first checkDistance4pos that returns true. For each distance it tries ahead,
					// ahead wrapped (looping == 1 only), behind with one less allowed jump, then
					// behind wrapped, so ahead wins at equal distance. Indices passed can fall
					// outside 0..size-1.
					for(int jump = 1; jump < size * 2
							&& !checkDistance4pos(stopIndexInAllStops + jump, false, currentStopPosition, maxAllowedJumps)
							&& (looping != 1 || !checkDistance4pos(stopIndexInAllStops + jump - size, false, currentStopPosition, maxAllowedJumps))
							&& !checkDistance4pos(stopIndexInAllStops - jump, true, currentStopPosition, maxAllowedJumps - 1)
							&& (looping != 1 || !checkDistance4pos(stopIndexInAllStops - jump + size, true, currentStopPosition, maxAllowedJumps - 1));
						jump++){
					}
				}
			}
		}
	}

	/**
	 * Returns how many stops of the current trip follow the current one, e.g. 2 for stop 3 of 5.
	 * It returns -1 when the list is empty, the position is 0 or less, or the position is not
	 * found. Trip stops must be contiguous, since the first other-trip entry ends the count.
	 */
	int ifWillGoOffline(){
		int currentStopPosition = prefs.getInt("currentStopPosition", -1);
		int size = allStops != null ? allStops.size() : 0;

		//count the stops left on the current trip after the current stop
		int left = -1;
		if(size > 0 && currentStopPosition > 0){
			for(int i = 0; i < size; i++){
				Location item = allStops.get(i);
				if(item.getExtras().getInt("trip") == currentTrip){
					if(left >= 0)
						left++;
					else if(item.getExtras().getInt("position") == currentStopPosition)
						left = 0;
				}else if(left >= 0)
					return left;
			}
		}
		return left;
	}

	boolean isTimeCloserToNext(String etaS){
		boolean closer = true;
		if(waitForTimepoint && lastCurrentEtaTime != null && etaS != null && !etaS.equals("")){
			// With waitForTimepoint off, or no usable times, the answer is true.
			Date myDate = parseTimePoint24hToDate(etaS);
			if(myDate != null){
				//midpoint between the current eta and the next time point
				myDate.setTime((myDate.getTime() + lastCurrentEtaTime.getTime()) / 2);
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
				// Now plus 5 minutes plus timeshift, reduced to time of day. If parsing fails,
				// currtime keeps its full timestamp.
				Date currtime = new Date(System.currentTimeMillis() + 300000 + prefs.getLong("timeshift", 0));
				try {
					currtime = sdf.parse(sdf.format(currtime));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				closer = currtime.after(myDate);
			}
		}
		return closer;
	}
}
