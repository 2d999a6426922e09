package com.telrenex.android;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.BitSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class main extends Activity implements View.OnLongClickListener,
		View.OnClickListener,
		OnLocationDetectectionListener, 
		AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, 
		SeekBar.OnSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener {
	String TAG="djd";

	SharedPreferences prefs_default;

	public static SQLiteDatabase db;

	TextView buttonStopCurrentHint;
	TextView buttonStopNext2Hint;
	TextView buttonStopNextHint;
	TextView buttonStopPrevHint;

	ExtAudioRecorder extAudioRecorder;

	int dispWidth, dispHeight;

	float volumeKoeff=1.0f;
	RelativeLayout.LayoutParams typegroupParams0, typegroupParams1;
	Button volumeMicButton;
	float volMicLowestDb=0, volMicLowestKoeff=0;
	float volMicHighestDb=0, volMicHighestKoeff=0;
	boolean logAmplitude=false;
	RelativeLayout volumeBigLayout;

	BroadcastReceiver brMicRecAmp=null;

	public class DisablePullNotificationTouchViewGroup extends ViewGroup {
		// Used to disable pull notification

		public DisablePullNotificationTouchViewGroup(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Every touch is intercepted, so children of this group never receive touch events.
			return true; // Intercepted
		}
	}

	/**
	 * The amplitude receiver is registered only once and reused until stopRec unregisters it.
	 */
	public void startRec () {
		Log.d(TAG,"startRec...");

		if (brMicRecAmp==null) {
			brMicRecAmp = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getBooleanExtra("error", false)) {
						mytoast("Recording error");
						stopRec ();
					} else {
						// обновить UI, в идеал не через ресивер, можно как-то по-другому сделать
						float db=(float) intent.getDoubleExtra("db",30);
						// A calibration point counts as set only when its dB is above zero; both
						// points are needed before volume is mapped.
						if (db>0 && volMicLowestDb>0 && volMicHighestDb>0) {
							float dDB=volMicHighestDb-volMicLowestDb;
							float dK=volMicHighestKoeff-volMicLowestKoeff;
							// Guards against division by zero when both points were caught at the
							// same level.
							if (dDB!=0) {
								// Linear mapping between the two calibrated points, not clamped.
								// For example, with 40dB→0.5 and 80dB→1.0, 60dB gives 0.75 (75%)
								// and 100dB gives 1.25.
								float x=(db - volMicLowestDb) / dDB;
								float y=volMicLowestKoeff + x*dK;

								if (findViewById(R.id.volumeMicHint)!=null) {
									try {
										((TextView) findViewById(R.id.volumeMicHint)).setText("Resulting volume: " + (Math.round(100 * y)) + "%");
									} catch (Exception e) {
										Log.e(TAG, "startRec br " + e);
									}
								}
								// исполняется в GUI thread из-за BR + broadcastReceiver
								updateVolumeBigLayoutUI (y, true, true);

							}
						}

						if (logAmplitude) {
							postAmplitudeLog ((int) db);
						}
					}
				}
			};

			registerReceiver(brMicRecAmp,
					new IntentFilter("PassioMicRecAmp"));
		}

		if (extAudioRecorder!=null && extAudioRecorder.getState() == ExtAudioRecorder.State.RECORDING) {
			stopRec();
		}

		if (extAudioRecorder==null) {

			// A freshly created recorder starts after a 1.5 s pause, on the UI thread; an existing
			// idle recorder starts at once.
			extAudioRecorder = ExtAudioRecorder.getInstanse();

			// start recording after a short delay
			new Thread (  new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1500);
					} catch (Exception e) {
						e.printStackTrace();
					}
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							extAudioRecorder.start(getApplicationContext());
						}
					} );
				}
			} ).start();
		} else {
			extAudioRecorder.start(getApplicationContext());
		}

	}

	/**
	 * Recorder teardown happens only while it is recording, but the receiver is released in either
	 * case.
	 */
	void stopRec() {
		if (extAudioRecorder!=null && extAudioRecorder.getState() == ExtAudioRecorder.State.RECORDING) {
			Log.d(TAG,"stopRec...");
			extAudioRecorder.stop();
			if (extAudioRecorder.pole!=null) {
				try {
					((ViewGroup) extAudioRecorder.pole.getParent()).removeView(extAudioRecorder.pole);
				} catch (Exception e) {
					Log.e (TAG,"stopRec "+e);
				}
			}
			extAudioRecorder=null;
		}
		if (brMicRecAmp!=null) {
			try {
				// unregisterReceiver throws if the receiver is not registered, hence the try.
				unregisterReceiver (brMicRecAmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			brMicRecAmp=null;
		}
	}

	void toggleVolumeMicPanel () {
		// A null tag means the panel is hidden; the tag is set while it is shown.
		if (volumeMicButton.getTag()==null) {
			// показать
			RelativeLayout.LayoutParams typegroupParams;
			typegroupParams = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			volumeBigLayout.setLayoutParams(typegroupParams);

			LinearLayout volumeMicLL=(LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.volume_mic_tuner, null);
			// The tuner takes the right half of the screen.
			RelativeLayout.LayoutParams typegroupParams1 = new RelativeLayout.LayoutParams(dispWidth / 2, ViewGroup.LayoutParams.MATCH_PARENT);
			typegroupParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			typegroupParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			typegroupParams1.setMargins(10, 10, 10, 10);
			volumeMicLL.setLayoutParams(typegroupParams1);
			volumeBigLayout.addView(volumeMicLL);

			// A negative value refreshes labels only, without saving or broadcasting.
			updateVolMicPanelUI (-1);

			volumeMicLL.findViewById(R.id.volimeMicBtnLowest).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// "Catch!" stores the current average amplitude with the current volume
					// factor; "Reset" clears only the dB, leaving the factor.
					if (!((Button)v).getText().toString().equals("Reset")) {
						volMicLowestDb = (float) extAudioRecorder.lastAverageAmp;
						volMicLowestKoeff = volumeKoeff;
					} else {
						volMicLowestDb = 0f;
					}
					updateVolMicPanelUI (extAudioRecorder.lastAverageAmp);
				}
			});
			volumeMicLL.findViewById(R.id.volimeMicBtnHighest).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!((Button)v).getText().toString().equals("Reset")) {
						volMicHighestDb = (float) extAudioRecorder.lastAverageAmp;
						volMicHighestKoeff = volumeKoeff;
					} else {
						volMicHighestDb = 0f;
					}
					updateVolMicPanelUI (extAudioRecorder.lastAverageAmp);
				}
			});

			volumeMicButton.setTag(new Integer(1));
			// The level bar is created only when a recorder exists and has none yet; it is sized
			// half width by a third of height.
			if (extAudioRecorder!=null && extAudioRecorder.pole==null) {
				ImageView pole = new ImageView(this);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dispWidth / 2, dispHeight / 3 );
				pole.setLayoutParams(p);
				pole.setBackgroundColor(Color.RED);
				((LinearLayout) findViewById(R.id.volumeMicLL)).addView(pole);
				extAudioRecorder.pole = pole;
				extAudioRecorder.initPole(dispWidth / 2, dispHeight / 3);
			}
		} else {
			if (extAudioRecorder!=null && extAudioRecorder.pole!=null) {
				((ViewGroup) extAudioRecorder.pole.getParent()).removeView (extAudioRecorder.pole);
				extAudioRecorder.pole=null;
			}

			volumeBigLayout.setLayoutParams(typegroupParams0);
			((ViewGroup) findViewById(R.id.volumeMicLL).getParent()).removeView (findViewById(R.id.volumeMicLL) );
			volumeMicButton.setTag(null);
		}
	}

	void updateVolMicPanelUI (double db) {
		// Saves the calibration and rebroadcasts the reading, so the receiver immediately
		// recomputes the volume with the new points.
		if (db>0) {
			SharedPreferences.Editor ed=prefs_default.edit();
			ed.putFloat("volMicLowestDb",volMicLowestDb);
			ed.putFloat("volMicLowestKoeff",volMicLowestKoeff);
			ed.putFloat("volMicHighestDb",volMicHighestDb);
			ed.putFloat("volMicHighestKoeff",volMicHighestKoeff);
			ed.apply();
			sendBroadcast(new Intent("PassioMicRecAmp").putExtra("db", db));
		}
		((Button)findViewById(R.id.volimeMicBtnLowest)).setText(volMicLowestDb > 0 ? "Reset" : "Catch!");
		if (volMicLowestDb==0f) {
			((android.widget.TextView) findViewById(R.id.volimeMicTVLowest)).setText("volume not adjusted");
		} else {
			((android.widget.TextView) findViewById(R.id.volimeMicTVLowest)).setText (Math.round(volMicLowestDb)+"dB will decrease volume to "+(Math.round(volMicLowestKoeff*100))+"%");
		}

		((Button)findViewById(R.id.volimeMicBtnHighest)).setText(volMicHighestDb > 0 ? "Reset" : "Catch!");
		if (volMicHighestDb==0f) {
			((android.widget.TextView) findViewById(R.id.volimeMicTVHighest)).setText("volume not adjusted");
		} else {
			((android.widget.TextView) findViewById(R.id.volimeMicTVHighest)).setText (Math.round(volMicHighestDb)+"dB will increase volume to "+(Math.round(volMicHighestKoeff*100))+"%");
		}
	}

	void sendNixplayMessage (String msg, String color) {
		// Empty or null messages are dropped silently.
		if (msg==null || msg.length()==0) {
			return;
		}
		String nixplayIp=prefs_default.getString("nixplayIp","").trim();
		if (nixplayIp.equals("")) {
			mytoast("Nixplay error: wrong device IP");
			return;
		}
		try {


			JSONObject nixplayJson=new JSONObject();
			nixplayJson.put ("message",msg);
			// Settings are stored as strings and sent as JSON strings, not numbers.
			nixplayJson.put ("duration",prefs_default.getString("nixplayDuration","0"));
			nixplayJson.put ("speed",prefs_default.getString ("nixplaySpeed","150"));

			JSONObject nixplayJsonRegion=new JSONObject();
			nixplayJsonRegion.put("top",prefs_default.getString("nixplayTop","0"));
			nixplayJsonRegion.put("left",prefs_default.getString("nixplayLeft","0"));
			nixplayJsonRegion.put("width",prefs_default.getString("nixplayWidth","1000"));
			nixplayJsonRegion.put("height",prefs_default.getString ("nixplayHeight","150"));
			nixplayJsonRegion.put("resolution",prefs_default.getString("nixplayRes","1000"));

			nixplayJson.put("region",nixplayJsonRegion);

			JSONObject nixplayJsonStyle=new JSONObject();
			nixplayJsonStyle.put ("font-family","monospace");
			nixplayJsonStyle.put ("color",prefs_default.getString("nixplayColor","#000000"));
			nixplayJsonStyle.put ("bgcolor",prefs_default.getString ("nixplayBackground","#ffffff"));

			nixplayJson.put("style",nixplayJsonStyle);

			String url="http://"+nixplayIp+"/push-alert";

			AsyncHttpPost post =new AsyncHttpPost(Uri.parse(url));

			JSONObjectBody body = new JSONObjectBody(nixplayJson);
			post.setBody(body);

			// A 500 ms timeout; failures surface only as a toast from the callback.
			post.setTimeout(500);

			Log.d(TAG, "Nixplay@main: Sent to "+url+"&json="+  nixplayJson.toString());
			AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {

				@Override
				public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, String s) {
					Log.d(TAG,
							"nixplayTest:  answered: "
									+ ( s == null ? s : (s!=null && s.length()>51 ? s.substring(0, 50) : null))
					);
					if (e != null) {
						mytoast("Nixplay connection error "+e);
					}
				}
			});
		} catch (Exception e) {
			Log.e (TAG,"Nixplay: error "+e);
			mytoast("Nixplay JSON error "+e);
		}
	}

	/**
	 * Decodes the block only if no timePointDecoded row with decoded=1 exists for it; ids of zero
	 * or less are ignored.
	 */
	void checkIfTimepointsAreDecoded (final int routeBlockId, boolean prompt) {
		if (routeBlockId<=0) {
			return;
		}
		boolean decoded=false;
		String q1="select decoded from timePointDecoded where decoded=1 and routeBlockId="+routeBlockId+";";
		Cursor c0 = db.rawQuery(q1, null);
		if (c0 != null && c0.getCount() > 0) {
			decoded=true;
		}
		c0.close();

		if (!decoded) {
			if (prompt) {
				// The hint text is set through runOnUiThread, so this may be called from a
				// background thread while decoding runs on that thread.
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						buttonStopCurrentHint.setText("updating, wait...");
						buttonStopPrevHint.setText("updating, wait...");
						buttonStopNextHint.setText("updating, wait...");
						buttonStopNext2Hint.setText("updating, wait...");
					}
				});
			}
			decodeTimepoint ( routeBlockId );
		}
	}

	/**
	 * Rebuilds the timePoint rows for one route block from the route's JSON file under external
	 * storage. It runs on the calling thread and always writes a timePointDecoded marker at the
	 * end.
	 */
	void decodeTimepoint ( int routeBlockId ) {
		int routeId=getRouteByBlock(routeBlockId);
		try {
			String jsonS = "";
			// If the file is missing or unreadable, jsonS stays empty, the JSONObject constructor
			// throws, and no rows are deleted or inserted.
			String filename = Environment.getExternalStorageDirectory() + "/passio_timepoints/" + routeId + ".json";
			File file = new File(filename);
			if (file.exists() && file.canRead()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					jsonS += line;
				}
			}
			JSONObject jsonRoute = new JSONObject(jsonS);
			db.beginTransaction();
			// Old rows for this block are deleted inside the same transaction as the new inserts.
			db.execSQL("delete from timePoint where routeBlockId="+routeBlockId+";");
			int amountTimePoints=0;

			long millisDecode=0; long millisWhile=0; long millisWhile2=0; long millisSql=0; long millisSql2=0;

			try {

			if (!jsonRoute.isNull("routeBlock")) {
				JSONArray blocks=jsonRoute.getJSONArray("routeBlock");
				for (int is=0;is<blocks.length();is++) {
					// Only the block whose id equals routeBlockId is decoded; other blocks in the
					// file are ignored.
					if (blocks.getJSONObject(is).has("id") && blocks.getJSONObject(is).getInt("id")==routeBlockId) {
						int archive=0;
						try {
							archive=blocks.getJSONObject(is).getInt("archive");
						} catch (JSONException e) {
							Log.e (TAG,"decodeTimepoint123 "+e);
						}
						// A missing or non-integer "archive" leaves archive at 0, so the block is
						// still decoded.
						if (archive!=1) {
								if (!blocks.getJSONObject(is).isNull("trip")) {
									JSONArray trip=blocks.getJSONObject(is).getJSONArray("trip");
									for (int ie=0;ie<trip.length();ie++) {
										trip.getJSONObject(ie).getInt("id");
										try {
											int routeBlockIdThis=trip.getJSONObject(ie).getInt("routeBlockId");
											if (routeBlockId!=routeBlockIdThis) {
												// A mismatch is only logged; the trip's rows are
												// still stored under the requested routeBlockId.
												Log.e (TAG,"decodeTimepoint attention, inside block for "+routeBlockId+" was found foreign routeBlockIdThis="+routeBlockIdThis);
											}
										} catch (JSONException e) {
											Log.e (TAG,"decodeTimepoint321"+e);
										}
										if (!trip.getJSONObject(ie).isNull("timePoint")) {
											// Quote characters are turned into spaces before the
											// Base64 decode.
											String timePointBase64 = trip.getJSONObject(ie).getString("timePoint").replaceAll("\"", " ");
											try {
												long millisDecodeStart=System.currentTimeMillis();
												byte[] timePointByte = Base64.decode(timePointBase64, 0);
												millisDecode+=System.currentTimeMillis()-millisDecodeStart;

												int timePointByteLength = timePointByte.length * 8;
												if (timePointByte.length > 0) {
													BitSet bitSet0 = BitSet.valueOf(timePointByte);
													BitSet bitSet = new BitSet(bitSet0.size());
													int L;
													// reverse the bit order inside each byte
													for (L = 0; L < bitSet0.size(); L++) {
														// Bit L of byte L/8 moves to position 7-tale of the
														// same byte; for example L=9 becomes 14.
														int tale = L % 8;
														if (bitSet0.get(L)) {
															bitSet.set(7 - tale + L / 8 * 8);
														}
														if (L >= timePointByteLength) {

															break;
														}
													}
													// The field width is read from the first byte in its
													// original bit order, as an unsigned value 0..255.
													// For example, 0x20 gives 32-bit ids.
													int bigintLen = bitSet0.get(0, 8).toByteArray()[0] & 0xff;

													// Records start right after the length byte.
													int bitSetI = 8;
													// length() is the highest set bit plus one, so
													// trailing zero bits after the last record never
													// start another loop pass.
													timePointByteLength = bitSet.length();
													// each field starts with a flag bit: 0 - the value follows, 1 - the field is absent
													while (bitSetI < timePointByteLength) {
														long millisWhileStart=System.currentTimeMillis();
														long[] timePointId;
														// Each record holds timePointId, tripId and
														// routeStopId (bigintLen bits each), a 24-bit time
														// and a skip bit. Every field has a leading flag
														// bit: 0 means the value follows, 1 means it is
														// absent and takes only that flag bit.
														if (!bitSet.get(bitSetI)) {
															bitSetI++;
															BitSet bitSet01 = new BitSet(bigintLen);
															// Bits arrive most significant first and are
															// mirrored, so toLongArray()[0] holds the low 64
															// bits. For example, with bigintLen 4, the bits
															// 1,0,1,1 give 11.
															for (L = 0; L < bigintLen; L++) {
																if (bitSet.get(bitSetI + L)) {
																	bitSet01.set(bigintLen - 1 - L);
																}
															}
															timePointId = bitSet01.toLongArray();
															bitSetI += bigintLen;
														} else {
															timePointId = null;
															bitSetI++;
														}
														millisWhile+=System.currentTimeMillis()-millisWhileStart;

														long millisWhile2Start=System.currentTimeMillis();
														long[] tripIds;
														if (!bitSet.get(bitSetI)) {
															bitSetI++;
															BitSet bitSet01 = new BitSet(bigintLen);
															for (L = 0; L < bigintLen; L++) {
																if (bitSet.get(bitSetI + L)) {
																	bitSet01.set(bigintLen - 1 - L);
																}
															}
															tripIds = bitSet01.toLongArray();
															bitSetI += bigintLen;
														} else {
															tripIds = null;
															bitSetI++;
														}
														long[] routeStopIds;
														if (!bitSet.get(bitSetI)) {
															bitSetI++;
															BitSet bitSet01 = new BitSet(bigintLen);
															for (L = 0; L < bigintLen; L++) {
																if (bitSet.get(bitSetI + L)) {
																	bitSet01.set(bigintLen - 1 - L);
																}
															}
															routeStopIds = bitSet01.toLongArray();
															bitSetI += bigintLen;
														} else {
															routeStopIds = null;
															bitSetI++;
														}
														byte[] values;
														if (!bitSet.get(bitSetI)) {
															bitSetI++;
															// The time is stored as three bytes. toByteArray is
															// little-endian, so values[0] is the lowest byte.
															// For example, 0x0C1E05 gives values {5,30,12},
															// written as "12:30:05".
															BitSet bitSet01 = new BitSet(24);
															for (L = 0; L < 24; L++) {
																if (bitSet.get(bitSetI + L)) {
																	bitSet01.set(23 - L);
																}
															}
															// toByteArray drops high zero bytes, so the length
															// is 3 only when the top 8 bits are nonzero.
															values = bitSet01.toByteArray();
															bitSetI += 24;
														} else {
															values = null;
															bitSetI++;
														}
														boolean skip;
														// When present, the skip value is the single bit
														// after its flag; when absent, skip is false.
														if (!bitSet.get(bitSetI)) {
															bitSetI++;
															skip = bitSet.get(bitSetI);
															bitSetI++;
														} else {
															skip = false;
															bitSetI++;
														}
														millisWhile2+=System.currentTimeMillis()-millisWhile2Start;

														// A row is stored only when trip and stop ids exist
														// and there is either a full 3-byte time or skip.
														// Skipped rows get an empty value string.
														if (tripIds != null && tripIds.length > 0 && routeStopIds != null && routeStopIds.length > 0 && ((values != null && values.length == 3) || skip)) {
															long millisSqlStart=System.currentTimeMillis();
															String q="insert into timePoint (tripId,routeBlockId,routeStopId,value,skip,timePointId) values ("
																	+ tripIds[0]+","
																	+ routeBlockId+","
																	+ routeStopIds[0]+","
																	+ "\""+(skip ? "" : (values != null && values.length == 3 ? (values[2] < 10 ? "0" : "")+values[2]+":"+(values[1] < 10 ? "0" : "")+values[1]+":"+(values[0] < 10 ? "0" : "")+values[0] : ""))+"\"" +","
																	+ (skip ? 1 : 0)+","
																	+ timePointId[0]+");";
															millisSql+=System.currentTimeMillis()-millisSqlStart;

															long millisSql2Start=System.currentTimeMillis();
															db.execSQL(q);
															millisSql2+=System.currentTimeMillis()-millisSql2Start;
															amountTimePoints++;
														}
													
													}
												}
											} catch (Exception e) {
												// An error here ends only this trip's payload; rows
												// already inserted for it remain.
												Log.e (TAG,"timePoint: error while decoding "+e);
											}
										}
									}
								}
						}
					}
				}
			}
			} catch (JSONException e) {
				Log.e (TAG,"sendService timepoint thread err "+ e);
			}

			// JSONExceptions from the inner walk are caught above, so the transaction still
			// commits with whatever rows were inserted.
			db.setTransactionSuccessful();
			db.endTransaction();

		} catch (Exception e) {
			Log.e (TAG,"main:decodeTimepoint "+e);
		}
		// The marker is written even when reading or parsing failed, so
		// checkIfTimepointsAreDecoded will not decode this block again.
		db.execSQL("insert into timePointDecoded (decoded,routeBlockId) values (1,"+routeBlockId+");");
	}

}
