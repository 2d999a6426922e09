/*
 * Shows the driver's message thread from the local database and lets the driver send new messages.
 * showMessages rebuilds the whole list from the messages table each time, marks incoming messages
 * read and scrolls to the end. It runs at start, after each send and when sendService broadcasts a
 * dialog update. send writes the outgoing history row and the upload row in one transaction, then
 * starts sendService. The database handle is a static field shared by every instance, opened on
 * demand by connect2db and closed in onDestroy.
 */
package com.telrenex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Messages between the driver and dispatch, from the messages table: incoming rows (incoming=1)
 * come from the server through sendService; showing them marks them read (readSent=1). A sent
 * message is kept as an outgoing row (incoming=0) and handed to the server as a type-3 logs row
 * with the text as "incident", as main's alerts to dispatch are; sendService uploads it.
 */
public class chat extends Activity implements View.OnClickListener {

	String TAG = "djd";
	/**
	 * Being static, one open handle serves every chat instance, and onDestroy of any instance
	 * closes it for all.
	 */
	public static SQLiteDatabase db;
	SharedPreferences prefs;
	SharedPreferences prefs_default;
	View chatView;
	LinearLayout chatScrollLL;
	EditText chatEditText;
	BroadcastReceiver brNotif;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getApplicationContext().getSharedPreferences("Passio", MODE_PRIVATE);
		prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		setContentView(R.layout.chat);

		// Inflated without a parent and added to messagesBigLayout below, so its own layout params
		// come from that container.
		chatView = LayoutInflater.from(this).inflate(R.layout.chatdialogview, null);
		((TextView) chatView.findViewById(R.id.textView18)).setText("Messages");
		chatScrollLL = (LinearLayout) chatView.findViewById(R.id.chatScrollLL);
		chatEditText = (EditText) chatView.findViewById(R.id.chatEditText);
		((Button) chatView.findViewById(R.id.chatButton0)).setText("SEND");
		((Button) chatView.findViewById(R.id.chatButton1)).setText("CLOSE");
		chatView.findViewById(R.id.chatButton0).setOnClickListener(this);
		chatView.findViewById(R.id.chatButton1).setOnClickListener(this);
		// imageButton and chatButton1 both fall to the else branch of onClick and close the
		// screen.
		chatView.findViewById(R.id.imageButton).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.messagesBigLayout)).addView(chatView);
		// Set up front so the screen returns RESULT_OK however it is closed.
		setResult(RESULT_OK);

		connect2db();
		showMessages();

		// a message from dispatch arriving while the chat is open
		brNotif = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only broadcasts that carry dialog=true rebuild the list; other service results
				// are ignored.
				if (intent.getBooleanExtra("dialog", false))
					showMessages();
			}
		};
		registerReceiver(brNotif, new IntentFilter("PassioServiceDone"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(brNotif);
		if (db != null && db.isOpen())
			db.close();
		super.onDestroy();
	}

	void connect2db() {
		// Also reopens a handle closed by another instance's onDestroy.
		if (db == null || !db.isOpen()) {
			try {
				db = SQLiteDatabase.openDatabase(getDatabasePath("passio.db").getAbsolutePath(), null,
						SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
			} catch (Exception e) {
				Log.e(TAG, "chat: DB possibly locked! " + e);
				// A null db makes showMessages and send return without doing anything.
				db = null;
				Toast.makeText(getApplicationContext(), "Device storage fails!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	void showMessages() {
		connect2db();
		if (db == null)
			return;
		chatScrollLL.removeAllViews();
		// Ordering by id shows messages in the order they were inserted.
		Cursor c = db.rawQuery("select created,text1,incoming from messages order by id", null);
		while (c.moveToNext())
			addMessage(c.getString(0), c.getString(1), c.getInt(2) == 1);
		c.close();
		if (chatScrollLL.getChildCount() == 0)
			addMessage(null, "No messages", true);
		// Runs after the rows are drawn, so every incoming message marked read here has just been
		// shown.
		db.execSQL("update messages set readSent=1 where incoming=1 and readSent=0");
		final ScrollView sv = (ScrollView) chatView.findViewById(R.id.scrollView3);
		// Posted so the scroll happens after the new views are laid out; scrolling at once would
		// stop short of the last message.
		sv.post(new Runnable() {
			public void run() {
				sv.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	void addMessage(String created, String text1, boolean incoming) {
		TextView tv = new TextView(this);
		tv.setTextColor(0xFF000000);
		tv.setTextSize(20);
		tv.setPadding(10, 5, 10, 5);
		tv.setGravity(incoming ? Gravity.LEFT : Gravity.RIGHT);
		tv.setBackgroundColor(incoming ? 0xFFE8E8E8 : 0xFFC8F0C8);
		// For example, created "12:00" outgoing with text "ok" shows "12:00  me" on the first line
		// and "ok" on the second.
		tv.setText((created != null ? created + (incoming ? "  dispatch" : "  me") + "\n" : "") + (text1 != null ? text1 : ""));
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The wide margin on the far side moves dispatch messages to the left and the driver's to
		// the right.
		p.setMargins(incoming ? 5 : 60, 4, incoming ? 60 : 5, 4);
		tv.setLayoutParams(p);
		chatScrollLL.addView(tv);
	}

	void send(String text) {
		connect2db();
		if (db == null)
			return;
		long timeshift = prefs_default.getBoolean("currentTimeAlert", true) ? prefs.getLong("timeshift", 0) : 0;
		String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + timeshift));
		// The uid keeps device time to the millisecond without the timeshift, unlike created.
		String uid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
		try {
			JSONObject json = new JSONObject();
			json.put("uid", uid);
			json.put("datetime", created);
			json.put("deviceId", prefs.getInt("deviceId", -1));
			json.put("busId", prefs.getInt("currentVehicleId", -1));
			json.put("driverId", prefs.getInt("currentDriverId", -1));
			json.put("routeBlockId", prefs.getInt("currentRouteBlockId", -1));
			// Stop, load and position are read from preferences here, and stopId defaults to 0.
			json.put("stopId", prefs.getInt("currStopid", 0));
			json.put("paxLoad", prefs.getInt("paxLoad", 0));
			json.put("latitude", prefs.getFloat("currentLocationLatitude", 0));
			json.put("longitude", prefs.getFloat("currentLocationLongitude", 0));
			json.put("incident", text);
			// The transaction makes both rows land or neither, so history never shows a message
			// that will not be uploaded.
			db.beginTransaction();
			try {
				// outgoing rows are history only: readSent=1, the logs row carries the message
				db.execSQL("insert into messages (eventId,created,text1,incoming,readSent) values (0,?,?,0,1)", new Object[] { created, text });
				// Double quotes in the JSON are stored as backticks.
				db.execSQL("insert into logs (uid,type,json) values (?,3,?);", new Object[] { uid, json.toString().replaceAll("\"", "`") });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			Log.e(TAG, "chat send err " + e);
			Toast.makeText(getApplicationContext(), "Message not saved", Toast.LENGTH_SHORT).show();
			// Returning here leaves the typed text in the field so the driver can retry.
			return;
		}
		// The service starts only after the rows are committed, so it finds the new logs row.
		startService(new Intent(getApplicationContext(), sendService.class).putExtra("fastUpdateDeviceStatus", true));
		chatEditText.setText("");
		showMessages();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chatButton0) {
			// Blank or whitespace-only input is ignored.
			String text = chatEditText.getText().toString().trim();
			if (text.length() > 0)
				send(text);
		} else {
			finish();
		}
	}
}
