/*
 * Imports timetable time points from a JSON file named in a start intent into the app's database.
 * onStartCommand goes to the foreground, then hands the file to a single-thread executor that
 * reads it, parses it and calls insert. insert fills a timePoint table in the scratch database
 * passio_tmp.db inside one transaction, decoding each trip's Base64 bit-packed timePoint string
 * into rows. It then copies that table into passio.db in place of the old timePoint table. The
 * static db handle is shared by connect2db and insert and is closed and cleared at the end of each
 * successful import; progress and results go out as broadcasts.
 */
package com.telrenex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class insertJSONtoDBservice extends Service {
	String TAG="djd";
	SharedPreferences prefs;
	/**
	 * Handle to the scratch database. When it is null or closed, connect2db reopens the file and
	 * recreates an empty timePoint table.
	 */
	public static SQLiteDatabase db;
	boolean sd=true;
	/**
	 * Static, so imports queue on one thread for the whole process, not per service instance.
	 */
	static final ExecutorService importer = Executors.newSingleThreadExecutor();
	NotificationManager  notificationManager;

	@Override 
	public void onCreate(){
		super.onCreate(); Log.d(TAG,"insertJSONtoDBservice started");
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, including starts without a filename.
		sendNotification("Service started", "Service", "started");

		Log.d(TAG,"insertJSONtoDBservice service onStartCommand, "+(intent!=null && intent.getExtras()!=null?intent.getExtras().toString():""));
		if (intent!=null && intent.hasExtra("filename")) {
			final String filename=intent.getStringExtra("filename");
			// The import runs on one background thread, so starts are handled one after another.
			importer.execute(new Runnable() { public void run() {
			try {
				File sFile=new File(filename);
				String l,jsonS="";
				// A missing or unreadable file leaves jsonS empty, and parsing the empty string
				// throws. The catch only logs, so the file is kept and the sticky service keeps
				// running.
				if (sFile.exists() && sFile.canRead()) {
					BufferedReader br = new BufferedReader(new FileReader(sFile));
					// Lines are joined without newline characters.
					while (( l = br.readLine()) != null) { jsonS+=l; }
				}
				Log.d(TAG,"insertJSONtoDBservice got jsonS len="+jsonS.length());
				JSONObject jsonAll=new JSONObject(jsonS);
				Log.d(TAG,"insertJSONtoDBservice parsed JSON");
				
				prefs=getApplicationContext().getSharedPreferences("Passio", MODE_PRIVATE);
				sd=Environment.getExternalStorageDirectory().isDirectory()
						&& Environment.getExternalStorageDirectory().canWrite();

				insert(jsonAll);

				// Reached only after insert returns; any exception skips this broadcast, the file
				// deletion and the stop.
				sendBroadcast(new Intent("PassioServicePrefChanged"));
				sFile.delete();
				stopForeground(true); 
				stopSelf();
			} catch (Exception e) {
				Log.e(TAG,"insertJSONtoDBservice "+e);
			}
			}});
		}
		// We want this service to continue running until it is explicitly stopped, so
		// return sticky. 
		return START_STICKY;
	}

	/**
	 * Throws JSONException when the route array is missing or a trip has no integer id; in the
	 * latter case the transaction is rolled back before the exception is rethrown.
	 */
	void insert(JSONObject jsonAll) 
			throws JSONException {
		connect2db();
		sendBroadcast(new Intent("PassioServiceProgress"));

		JSONArray json = jsonAll.getJSONArray("route");
		if (json.length()>0) {
			db.beginTransaction();
			// The scratch table is emptied inside the transaction, so a rolled-back run keeps the
			// previous rows.
			db.execSQL("delete from timePoint;");
			int i,a_i;
			long routeBlockId;
			int s;

			long tdecode=0, tdata=0, tdb1=0, tdb2=0;  
			int timePointAmnt=0;
			try {
				for (i = 0; i < json.length(); i++) {
					if (!json.getJSONObject(i).isNull("routeBlock")) {
						JSONArray routeBlocks = json.getJSONObject(i).getJSONArray("routeBlock");
						for (int ib = 0; ib < routeBlocks.length(); ib++) {
							// Progress is broadcast every tenth route block and every 300 inserted
							// rows.
							if (ib%10==0) sendBroadcast(new Intent("PassioServiceProgress"));
							boolean isArchive = false;
							// A missing or null archive value throws here, and such a block counts
							// as not archived. Exceptions whose text contains null are not logged.
							try {
								if (routeBlocks.getJSONObject(ib).getInt("archive")==1) { 
									isArchive=true; 
								}
							} catch (JSONException e) {
								if (e==null || !e.toString().contains("null"))
									Log.e(TAG,""+e);
							}
							if (!isArchive && !routeBlocks.getJSONObject(ib).isNull("trip")) {
								JSONArray trips = routeBlocks.getJSONObject(ib).getJSONArray("trip");
								for (int it = 0; it < trips.length(); it++) {
									// The value is discarded, but a trip without an integer id
									// throws a JSONException that aborts and rolls back the whole
									// import.
									trips.getJSONObject(it).getInt("id");

									routeBlockId = 0;
									try {
										routeBlockId = trips.getJSONObject(it).getInt("routeBlockId");
									} catch (JSONException e) {
										if (e==null || !e.toString().contains("null"))
											Log.e(TAG,""+e);
									}
									// Trips with a missing or non-positive routeBlockId are
									// skipped.
									if (routeBlockId>0) {
										if (!trips.getJSONObject(it).isNull("timePoint")) {
											// Double quotes become spaces before Base64 decoding.
											String timepoints = trips.getJSONObject(it).getString("timePoint").replaceAll("\"", " ");
											long ts1;
											// An error while decoding one trip is logged and ends
											// only that trip; rows already inserted for it stay in
											// the transaction.
											try {
												ts1 = System.currentTimeMillis();
												long[] timePointId; long[] tripId1; long[] routeStopId; byte[] value1; boolean skip;
												
												byte[] array = Base64.decode(timepoints, 0);
												tdecode+=System.currentTimeMillis()-ts1;
												int arrLen = array.length*8;
												if (array.length>0) {
													
													// BitSet.valueOf numbers the bits of each byte from
													// the least significant end. bs1 renumbers them so
													// index s is the s-th bit read from the most
													// significant end; for example, a first byte of 0x80
													// sets bs1 bit 0.
													BitSet bs = BitSet.valueOf(array);
													BitSet bs1 = new BitSet(bs.size()); 
													// reverse the bit order inside every byte
													for (s=0; s<bs.size(); s++) {
														int b4 = s%8; 
														if (bs.get(s)) { 
															bs1.set(7-b4+(s/8)*8); 
														}
														if (s>=arrLen) break;
													}
											 
													// the first byte holds the bit length of each id field
													int tripId_b = bs.get(0,8).toByteArray()[0]&0xFF;
													// tripId_b comes from bs, whose first eight bits are
													// the first byte unchanged. A zero first byte makes
													// toByteArray empty, so the index throws into the
													// per-trip catch. Decoding starts right after that
													// byte.
													s = 8;
													// bs1.length() is one past the last set bit, so
													// trailing zero padding is not read as further
													// records.
													int sz = bs1.length();
													String cmdFirst="", insertSQL = "insert into timePoint (tripId,routeBlockId,routeStopId,value,skip,timePointId) values ";
													// every field is preceded by a flag bit; a clear flag means the field follows
													while (s < sz) {
														ts1 = System.currentTimeMillis();
														// Each id is tripId_b bits, most significant first.
														// Example: with tripId_b 4, bits 0101 set brouteId
														// bits 2 and 0, giving 5. An id of 0 yields an empty
														// long array and so counts as absent below.
														if (!bs1.get(s)) {
															s++;
															BitSet brouteId = new BitSet(tripId_b); 
															for (a_i=0; a_i<tripId_b; a_i++) { 
																if (bs1.get(s+a_i)) brouteId.set(tripId_b-1-a_i);
															}
															timePointId = brouteId.toLongArray(); s+=tripId_b;
														} else {timePointId=null; s++;}

														if (!bs1.get(s)) {
															s++;
															BitSet brouteId = new BitSet(tripId_b); 
															for (a_i=0; a_i<tripId_b; a_i++) { 
																if (bs1.get(s+a_i)) brouteId.set(tripId_b-1-a_i);
															}
															tripId1 = brouteId.toLongArray(); s+=tripId_b;
														} else {tripId1=null; s++;}

														if (!bs1.get(s)) {
															s++;
															BitSet brouteId = new BitSet(tripId_b); 
															for (a_i=0; a_i<tripId_b; a_i++) { 
																if (bs1.get(s+a_i)) brouteId.set(tripId_b-1-a_i); 
															}
															routeStopId = brouteId.toLongArray(); s+=tripId_b;
														} else {routeStopId=null; s++;}
													
														if (!bs1.get(s)) {
															s++;
															BitSet bday = new BitSet(24);
															// toByteArray is little-endian and drops high zero
															// bytes, so value1 is {sec,min,hour}. 0x0E1E05 gives
															// {5,30,14}, written as "14:30:05". Zero bytes are
															// padded back, so hour 0 keeps three bytes.
															for (a_i=0; a_i<24; a_i++) { if (bs1.get(s+a_i)) bday.set(23-a_i); } s+=24;
															value1 = Arrays.copyOf(bday.toByteArray(), 3);
														} else {value1=null; s++;}
													
														// skip has a flag like the other fields, then one
														// data bit; an absent skip counts as false.
														if (!bs1.get(s)) {s++;skip=bs1.get(s);s++;} else {skip=false;s++;}
														tdata+=System.currentTimeMillis()-ts1;

														// A row needs non-zero trip and stop ids and either
														// a full time or skip. A skipped row stores an empty
														// time string, and a missing timePointId is written
														// as 0.
														if (tripId1!=null && tripId1.length>0 && routeStopId!=null && routeStopId.length>0 && 
																(  (value1!=null&&value1.length==3) || skip) ) {
															ts1 = System.currentTimeMillis();
															cmdFirst = (insertSQL+"(");
															cmdFirst+= tripId1[0]				+",";
															cmdFirst+= routeBlockId				+",";
															cmdFirst+= routeStopId[0]			+",";
															
															cmdFirst+= "\"";
															if (!skip && value1!=null && value1.length==3) {
																cmdFirst+= ((value1[2]<10)?"0":"") + value1[2]+":";
																cmdFirst+= ((value1[1]<10)?"0":"") + value1[1]+":";
																cmdFirst+= ((value1[0]<10)?"0":"") + value1[0];
															}
															cmdFirst+= "\",";
															cmdFirst+= skip? "1,":"0,";
															cmdFirst+= (timePointId!=null && timePointId.length>0 ? timePointId[0] : 0)+");";
															tdb1+=System.currentTimeMillis()-ts1;
															ts1 = System.currentTimeMillis();
															db.execSQL(cmdFirst);
															tdb2+=System.currentTimeMillis()-ts1;
															timePointAmnt++;
															if (timePointAmnt%300==0) sendBroadcast(new Intent("PassioServiceProgress"));
														}
													}
												}
											} catch (Exception e) {
												Log.e(TAG,"timePoint: error while decoding "+e);
											}
										}
									}
								} // trip
							}
						} // routeBlock
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "sendService timepoint thread err " + e);
				// nothing is committed or copied; the file stays for a later start
				db.endTransaction();
				throw e;
			}
			
		// Reports the row count through PassioServiceDone before committing.
		msgToAssignment(new StringBuilder().append(",updates: got timepoints ").append(timePointAmnt).toString());
			
		db.setTransactionSuccessful();
		db.endTransaction();
		}
		// Closing and clearing db makes the next connect2db reopen the file with a fresh table. An
		// empty route array skips the transaction and comes straight here.
		db.close();
		db.releaseReference();
		db = null;
		Log.d(TAG,"insertJSONtoDBservice: attaching to main db");
		// The scratch table is copied into passio.db under a temporary name, then swapped in for
		// the old timePoint table. CREATE TABLE AS copies no indexes, so both are rebuilt on the
		// renamed table; index names are per database, so they do not clash with the scratch ones.
		SQLiteDatabase db_orig = SQLiteDatabase.openDatabase(getDatabasePath("passio.db").getAbsolutePath(), null, 0);
		Log.d(TAG,"insertJSONtoDBservice: attaching to main db3");
		db_orig.execSQL("ATTACH DATABASE '" + getDatabasePath("passio_tmp.db").getAbsolutePath() + "' AS tempDb");
		Log.d(TAG,"insertJSONtoDBservice: attaching to main db5");
		String sql = "CREATE TABLE main.timePoint_tmp AS SELECT * FROM tempDb.timePoint";
		db_orig.execSQL(sql);
		Log.d(TAG,"insertJSONtoDBservice: attaching to main db6");
		db_orig.execSQL("DETACH tempDb");
		Log.d(TAG,"insertJSONtoDBservice: attaching to main db7");
		db_orig.execSQL("DROP TABLE IF EXISTS timePoint");
		db_orig.execSQL("ALTER TABLE timePoint_tmp RENAME TO timePoint");
		Log.d(TAG,"insertJSONtoDBservice: attaching to main db8");
		db_orig.execSQL("create INDEX timePoint_index1 ON timePoint (routeBlockId);");
		Log.d(TAG,"insertJSONtoDBservice: attaching to main db9");
		db_orig.execSQL("create INDEX timePoint_index2 ON timePoint (tripId,routeStopId);");
		Log.d(TAG,"insertJSONtoDBservice: attaching to main db10");
		db_orig.close();

		Log.d(TAG,"insertJSONtoDBservice: done attaching.");
	}

	/**
	 * Reuses an open handle as it is. Otherwise it opens or creates passio_tmp.db and rebuilds an
	 * empty timePoint table with the same two indexes the copy in insert recreates. Errors are
	 * only logged.
	 */
	void connect2db() {
		if (db==null || !db.isOpen()) {
	  		SQLiteDatabase.CursorFactory cf=null;
	  		String path = getDatabasePath("passio_tmp.db").getAbsolutePath();
	  		try {
	  		db=SQLiteDatabase.openDatabase(path, cf, SQLiteDatabase.CREATE_IF_NECESSARY);
	  		db.execSQL("drop table IF EXISTS timePoint");
	  		db.execSQL("create table timePoint (tripId integer,routeBlockId integer,routeStopId integer,value text,skip integer,timePointId integer);");
	  		db.execSQL("create INDEX timePoint_index1 ON timePoint (routeBlockId);");
	  		db.execSQL("create INDEX timePoint_index2 ON timePoint (tripId,routeStopId);");
	  		} catch (Exception e) { Log.e(TAG,"insertJSONtoDBservice: database opening err !"+e); }
	  		if (db == null || (db != null && !db.isOpen())) { Log.e(TAG,"insertJSONtoDBservice: DB not opens!"); }
	    }
	}
	
	/**
	 * Sends s in the toast extra; mytoast below does the same with PassioServiceToast.
	 */
	void msgToAssignment(String s) {
		Intent si=new Intent("PassioServiceDone");
		si.putExtra("toast", s);
		sendBroadcast(si);
	}
	
	void mytoast(String s) {
		Intent si=new Intent("PassioServiceToast");
		si.putExtra("toast", s);
		sendBroadcast(si);
	}
	
	/**
	 * Builds the notification with the old Notification constructor and sets its event info by
	 * reflection, so a missing setLatestEventInfo only logs a warning. Tapping it opens loader
	 * with fromLEDService set.
	 */
	public void sendNotification(String Ticker, String Title, String Text) {
		Intent notificationIntent = new Intent(this, login.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 
		        0x08000000);
		
		Notification notif = new Notification(R.drawable.icon, "Passio update Service", System.currentTimeMillis());
		Intent intentMain = new Intent(this,loader.class);
		intentMain.putExtra("fromLEDService", true);
		PendingIntent pIntent = PendingIntent.getActivity(this,0,intentMain,0);
		
	    try {
	        Method deprecatedMethod = notif.getClass().getMethod("setLatestEventInfo", new Class[] { Context.class, CharSequence.class,CharSequence.class, PendingIntent.class });
	        deprecatedMethod.invoke(notif, this, "Passio update System", "",pIntent);
	    } catch (Exception e) {
	        Log.w(TAG, "Method setLatestEventInfo not found! "+e);
	    }
	    
	    // Id 1 matches the cancel in onDestroy.
	    startForeground(1, notif);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"insertJSONtoDBservice onDestroy");
		notificationManager.cancel( 1 );
		stopSelf();
		super.onDestroy();
	}
}
