package com.telrenex.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Stores a device status text as a type-16 row of the logs table, {created, crash}, the way
 * main.postDeviceStatLog does; sendService uploads it later. It opens passio.db itself, because it
 * is also called before login has created the database and after opening it failed, and it does
 * the work on its own thread, so post() never blocks or throws.
 */
public class postlog {

	String TAG = "djd";
	Context ctx;

	public postlog(Context context) {
		ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void post(final String text) {
		new Thread(new Runnable() {
			public void run() {
				insert(text);
			}
		}).start();
	}

	/**
	 * The blocking part of post(): true when the row was stored.
	 */
	boolean insert(String text) {
		SQLiteDatabase db = null;
		try {
			File f = ctx.getDatabasePath("passio.db");
			if (!f.getParentFile().exists())
				f.getParentFile().mkdirs();
			db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null,
					SQLiteDatabase.CREATE_IF_NECESSARY + SQLiteDatabase.OPEN_READWRITE + SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// the same columns as login's table
			db.execSQL("create table if not exists logs (id integer primary key,uid text,type integer,json text);");
			String uid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
			JSONObject json = new JSONObject();
			json.put("created", uid);
			json.put("crash", "" + text);
			db.execSQL("insert into logs (uid,type,json) values (?,16,?)", new Object[] { uid, json.toString().replaceAll("\"", "'") });
			Log.d(TAG, "postlog: " + text);
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "postlog err: " + e + ", text: " + text);
			return false;
		} finally {
			try {
				if (db != null)
					db.close();
			} catch (Throwable e) {
			}
		}
	}
}
