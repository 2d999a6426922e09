/*
 * A diagnostic screen whose buttons each run one server check, show "run", then "wait", then a
 * verdict in a result TextView, and append timestamped lines to a shared log view. onClick routes
 * each button to its testN method. Each method shows the progress bar, sends an async HTTP POST
 * (test8 opens a websocket instead) to the server base read from the "Passio" preferences, and
 * hides the bar from its final callback. test5 logs in and stores userIdTest, deviceIdTest,
 * deviceNameTest and tokenTest, which tests 6 to 10 read, so it has to succeed before they can
 * pass. test101 uses the app's own userId and fills the unitTestLocation table through the static
 * db opened by connect2db.
 */
package com.telrenex.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.body.JSONObjectBody;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-test state beyond ws; each test passes its own button and result TextView down to
 * its callbacks, so several tests can be in flight at once and write to separate result views.
 */
public class unitTest extends Activity implements View.OnClickListener {
	/**
	 * Logcat tag; log sends only the bare message here, without the button label or timestamp
	 * added for the on-screen log.
	 */
	String TAG = "djd"; // Log
    /**
     * The Test-suffixed keys written by test5 differ from the userId and deviceId keys that
     * onCreate and test101 read, so a test login does not overwrite them.
     */
    SharedPreferences prefs;			// preferences (internal, non-volatile memory)
    SharedPreferences prefs_default;	// preferences (settings menu)
    TextView logTestTV;
    ProgressBar pg;
	/**
	 * Formats the on-screen log prefix, for example "14:03:07.250"; it is only used inside log's
	 * UI-thread runnable, so calls never overlap.
	 */
	private final SimpleDateFormat _sdfWatchTimeFullS = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
	/**
	 * Set by test8's connect callback so its string callback can close the socket after the first
	 * reply.
	 */
	WebSocket ws;
	/**
	 * Static, so it outlives this activity instance; it is opened lazily by connect2db and only
	 * test101 writes through it.
	 */
	public static SQLiteDatabase db;	// SQLite database engine
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unit_test);
		
	    // Mode 0 is MODE_PRIVATE; this file holds the server base, API level, login results and
	    // device names used by every test.
	    prefs = getApplicationContext().getSharedPreferences("Passio", 0);
	    prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    logTestTV = (TextView)findViewById(R.id.logTest);
	    pg = (ProgressBar)findViewById(R.id.progressBarTest);

	    // A null view makes the entry start with ": " because there is no button label to prefix.
	    log(null, "opened.");
		log( null, "Device name:  " + prefs.getString("deviceName", "unknown") );
		log( null,"Hardware name: " + prefs.getString("hardwareName", "unknown") );
		// A value of -1 means the key was never stored.
		log( null, "deviceId: " + prefs.getInt("deviceId", -1));
		log( null, "userId: " + prefs.getInt("userId", -1));
		((Button)findViewById(R.id.buttonTest101)).setText("Get locations for Preloaded Virtual Run (userId="+prefs.getInt("userId", -1)+")");
	}
	
	@Override
	public void onClick(View v) {
		// Matches by identity against freshly looked-up views and hands each test the result
		// TextView paired with its button; a click on any other view does nothing.
		if ( v == findViewById(R.id.buttonTest4) ) test4(v, (TextView)findViewById(R.id.textViewTest4));
		else if ( v == findViewById(R.id.buttonTest5) ) test5(v, (TextView)findViewById(R.id.textViewTest5));
		else if ( v == findViewById(R.id.buttonTest6) ) test6(v, (TextView)findViewById(R.id.textViewTest6));
		else if ( v == findViewById(R.id.buttonTest7) ) test7(v, (TextView)findViewById(R.id.textViewTest7));
		else if ( v == findViewById(R.id.buttonTest8) ) test8(v, (TextView)findViewById(R.id.textViewTest8));
		else if ( v == findViewById(R.id.buttonTest9) ) test9(v, (TextView)findViewById(R.id.textViewTest9));
		else if ( v == findViewById(R.id.buttonTest10) ) test10(v, (TextView)findViewById(R.id.textViewTest10));
		else if ( v == findViewById(R.id.buttonTest101) ) test101(v, (TextView)findViewById(R.id.textViewTest101));
	}

	
	// knock knock to server -- hacker's login, password should be wrong
	void test4(final View v, final TextView tv) {
		// Called from onClick on the UI thread, so this runnable runs at once; the matching hide
		// happens in the request callback.
		runOnUiThread( new Runnable() { @Override public void run() {
			pg.setVisibility(View.VISIBLE);
		}});
		// The status goes "run", then "wait" once the request is queued, and the callback
		// overwrites it with the verdict.
		print(tv,"run");      				
		log(v,"run.");

		// Built as serverSSL + apilevel + "/api.php?action=login"; with apilevel unset the path
		// goes directly after the server base.
		String s = prefs.getString("serverSSL", "https://transit-server.example") + prefs.getString("apilevel", "")+"/api.php?action=login";
		AsyncHttpPost post = new AsyncHttpPost(Uri.parse(s));
		JSONObject json = new JSONObject();
		try {
			// No password field is sent, so a correctly behaving server has to refuse this login.
			json.put("username", "healthcheckhacker");
			json.put("deviceName", prefs.getString("hardwareName", "unknown"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObjectBody body = new JSONObjectBody(json);
		post.setBody(body);
		// 2000 ms; a timeout reaches the callback as a non-null exception and counts as denied.
		post.setTimeout( 2000);
		log(v,"Knock to server... post=" + s);		
		log(v,"Knock to server..." + json.toString());		
		AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e,AsyncHttpResponse asyncHttpResponse, String s) {
				log(v,"server answered... s=" + s);		
				String token = "";	
				// && binds tighter than ||, so the login counts as denied when there is an
				// exception, no body, a body equal to "false" ignoring case, or a body containing
				// a quoted "err" key; the null check comes before any call on s, so a null body
				// never reaches equalsIgnoreCase.
				boolean accessDenied = (e!= null) || (s == null) ||((e == null) && (s.equalsIgnoreCase("false")) || (s.contains("\"err\"")));
				if (e == null && !accessDenied) {		// now we got response from the server, let's parse	
					JSONObject json;
					try {
                        json = new JSONObject(s);
                        log(v,"login: got json="+json.toString());
                        // The token is the value of the first cookie pair: "sid=abc123; Path=/"
                        // splits on ";" to "sid=abc123", then on "=" to ["sid","abc123"], giving
                        // "abc123"; with no header the empty string splits to one part and no
                        // token is taken.
                        String cookie = asyncHttpResponse.headers().get("Set-Cookie");
                        String[] parts = (cookie == null ? "" : cookie).split(";")[0].split("=");
                        if ( parts.length > 1 ) token = parts[1].trim();	// get login token, to use it later for all other commands
                        
                    } catch (JSONException e1) {
                      }
				} 
				// The verdict is inverted: getting a token means the bogus login succeeded, so the
				// test fails; a refusal, a network error or an unparsable body all leave the token
				// empty and pass.
				if ( !token.equals("") ) {
					log(v,"logged! got token=" + token);							
					print(tv,"error");							
				} else {
					print(tv,"ok!");							
				}
				log(v, "done.");				
				runOnUiThread( new Runnable() { @Override public void run() {
					pg.setVisibility(View.INVISIBLE);
				}});				
			}
		});
		// Runs before the callback in the normal case, so the "wait" shown here is later replaced
		// by the verdict.
		print(tv,"wait");		
	}
	
	
	// knock knock to server with the health check login
	void test5(final View v, final TextView tv) {
		runOnUiThread( new Runnable() { @Override public void run() {
			pg.setVisibility(View.VISIBLE);
		}});
		print(tv,"run");      				
		log(v,"run.");
		String s = prefs.getString("serverSSL", "https://transit-server.example") + prefs.getString("apilevel", "")+"/api.php?action=login";
		AsyncHttpPost post = new AsyncHttpPost(Uri.parse(s));
		JSONObject json = new JSONObject();
		try {
			// Logs in with the fixed health-check account; a success here provides the identity
			// that the later tests reuse.
			json.put("username", "healthcheck");
			json.put("password", "HEALTHCHECK_PASSWORD");
			json.put("deviceName", prefs.getString("hardwareName", "unknown"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObjectBody body = new JSONObjectBody(json);
		post.setBody(body);
		post.setTimeout( 2000);
		log(v,"Knock to server... post=" + s);		
		log(v,"Knock to server..." + json.toString());		
		AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e,AsyncHttpResponse asyncHttpResponse, String s) {
				log(v,"server answered... s=" + s);
				// Network failures and the 2000 ms timeout both arrive here as e.
				if ( e != null ) { // call network error
					log(v,"server error, e="+e.toString());							
					print(tv,"error");							
				} else if ( (e == null) && !s.equalsIgnoreCase("false")  && !s.contains("\"err\"") ) {
					JSONObject json;
					try {
                        json = new JSONObject(s);
                        log(v,"login: got json="+json.toString());
                        String cookie = asyncHttpResponse.headers().get("Set-Cookie");
                        // Same cookie parsing as test4: the text after the first "=" in the first
                        // ";" segment becomes the token.
                        String[] parts = (cookie == null ? "" : cookie).split(";")[0].split("=");
                        if ( parts.length > 1 ) {
                            String token = parts[1].trim();
                            // A missing userId, deviceId or deviceName throws here, before the
                            // editor is opened, so nothing is stored and the catch below reports
                            // the error.
                            log(v,"got userId="+json.getInt("userId"));
                            log(v,"got deviceId="+json.getInt("deviceId"));
                            log(v,"got deviceName="+json.getString("deviceName"));
                            log(v,"got token="+token);
                            // These stored values are read by tests 6 to 10.
                            SharedPreferences.Editor ed = prefs.edit();	// to update settings
                            ed.putInt("userIdTest", json.getInt("userId")); // after login, get user's id and store it into settings
                            ed.putInt("deviceIdTest", json.getInt("deviceId")); // after login, get devices's id and store it into settings
                            ed.putString("deviceNameTest", json.getString("deviceName"));
                            ed.putString("tokenTest",token); // yes, we were logged, save token to use to access to server
                            ed.apply();
                            ed.commit();								
                            print(tv,"ok!");							
                        } else {
                            log(v,"cookie error");		
                            print(tv,"error");							
                        }
                    } catch (JSONException e1) {
                        log(v,"json parse error: "+e1.toString());							
                        print(tv,"error");							
                    }
				} else {
					log(v,"Login on server failed");							
					print(tv,"error");							
				}
				log(v,"done.");				
				runOnUiThread( new Runnable() { @Override public void run() {
					pg.setVisibility(View.INVISIBLE);
				}});				
			}
		});
		print(tv,"wait");
	}

	
	// get resources and check resources' array
	void test6(final View v, final TextView tv) {
		runOnUiThread( new Runnable() { @Override public void run() {
			pg.setVisibility(View.VISIBLE);
		}});		
		
		print(tv,"run");      				
		log(v,"run.");
		// Empty unless test5 stored a token; the request is still sent and the server's refusal is
		// then reported as an error.
		String token = prefs.getString("tokenTest", "");
		int userId = prefs.getInt("userIdTest", -1);
		// The access token travels in the query string, while the body describes what to fetch.
		String s = prefs.getString("serverSSL", "https://transit-server.example") + prefs.getString("apilevel", "")+"/api.php?action=get&accessToken="+token;
		AsyncHttpPost post = new AsyncHttpPost(Uri.parse(s));
		JSONObject json = new JSONObject();
		try {
			// Asks for the test user's record together with nine related child collections listed
			// below.
			json.put("type", "user");
			json.put("deviceId", prefs.getInt("deviceIdTest", -1));
			json.put("id", userId);
			JSONArray child = new JSONArray();
				child.put("device");
				child.put("passengerType");
				child.put("bus");
				child.put("driver");
				child.put("route");
				child.put("stop");
				child.put("specialAnn");
				child.put("optionLabel");
				child.put("incident");
			json.put("child", child);  
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObjectBody body = new JSONObjectBody(json);
		post.setBody(body);
		post.setTimeout( 2000);
		log(v,"Knock to server... post=" + s);		
		log(v,"Knock to server..." + json.toString());		
		AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e,AsyncHttpResponse asyncHttpResponse, String s) {
				log(v,"server answered... s=" + s);
				if ( e != null ) { // call network error
					log(v,"server error, e="+e.toString());							
					print(tv,"error");							
				} else if ( !s.equalsIgnoreCase("false") && !s.endsWith("denied.") && !s.endsWith("orbidden") ) {
					JSONObject jsonAll = null;
					
					try {
                        jsonAll = new JSONObject(s);
                    } catch (JSONException e1) {
                    }
					// jsonAll stays null when the body is not a JSON object, because the parse
					// exception above is swallowed.
					if ( jsonAll == null ) {
						// test fails here
						log(v,"some json parse error");							
						print(tv,"error");												
					} else {
						log(v,"check four main json's arrays");	
						// Only four of the nine requested children are checked, and every check
						// runs even after one fails, so each missing or non-array key is logged
						// separately.
						boolean fine = true;
						try {jsonAll.getJSONArray("bus");} catch (Exception e1) {log(v,"bad array bus");fine=false;}
						try {jsonAll.getJSONArray("driver");} catch (Exception e1) {log(v,"bad array driver");fine=false;}
						try {jsonAll.getJSONArray("route");} catch (Exception e1) {log(v,"bad array route");fine=false;}
						try {jsonAll.getJSONArray("stop");} catch (Exception e1) {log(v,"bad array stop");fine=false;}
						print(tv,fine?"ok!":"error");												
					}
				} else {
					log(v,"request from server failed");							
					print(tv,"error");							
				}
				log(v,"done.");				
				runOnUiThread( new Runnable() { @Override public void run() {
					pg.setVisibility(View.INVISIBLE);
				}});				
			}
		});
		print(tv,"wait");
	}

	
	
	// check the test user via unitTest.php
	void test7(final View v, final TextView tv) {
		runOnUiThread( new Runnable() { @Override public void run() {
			pg.setVisibility(View.VISIBLE);
		}});		

		print(tv,"run");      				
		log(v,"run.");
		// Goes to /www/unitTest.php directly under serverSSL, without apilevel, and sends no body;
		// the server-side check is selected by testNo=7.
		String s = prefs.getString("serverSSL", "https://transit-server.example") + "/www/unitTest.php?userId=" + prefs.getInt("userIdTest", -1) + "&testNo=7";
		AsyncHttpPost post = new AsyncHttpPost(Uri.parse(s));
		post.setTimeout( 2000);
		log(v,"Knock to server... post=" + s);		
		AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e,AsyncHttpResponse asyncHttpResponse, String s) {
				log(v,"server answered... s=" + s);
				if ( e != null ) { // call network error
					log(v,"error "+e.toString());							
					print(tv,"error");							
				}
				else if ( !s.equals("") ) {			// now s have to keep the answer from the server
					// Any "error" substring fails the test before parsing, so no JSON is required
					// in that case.
					if ( s.contains("error") ) {
						log(v,"error "+s);							
						print(tv,"error");							
					} else {
						try {
                            JSONObject jsonAll = new JSONObject(s);
                            log(v,"==> result: " + jsonAll.getString("result"));
                            // Passes only when result is exactly "ok"; a missing result key throws
                            // and is caught as a json error.
                            if ( jsonAll.getString("result").equals("ok") ) {
                                print(tv,"ok!");							
                            } else {
                                print(tv,"error");							
                            }
                        } catch (JSONException e1) {
                            log(v,"error json "+e1.toString());							
                            print(tv,"error");							
                        }
					}
				} else {
					print(tv,"error");							
				}
				log(v,"done.");
				runOnUiThread( new Runnable() { @Override public void run() {
					pg.setVisibility(View.INVISIBLE);
				}});				
			}
		});
		print(tv,"wait");
	}

	
	
	// check server websocket
	void test8(final View v, final TextView tv) {
		runOnUiThread( new Runnable() { @Override public void run() {
			pg.setVisibility(View.VISIBLE);
		}});		

		print(tv,"run");      				
		log(v,"run.");
		// A fixed websocket address, not taken from the preferences like the HTTP tests.
		String hostAddress = "wss://transit-server.example/ws";
		log(v,"Knock to server... hostAddress=" + hostAddress);		
		AsyncHttpClient mAsyncHttpClient = AsyncHttpClient.getDefaultInstance();
		// The null argument means no subprotocol is requested.
		mAsyncHttpClient.websocket(hostAddress, null,
			new AsyncHttpClient.WebSocketConnectCallback() {
				@Override
				public void onCompleted(Exception ex, WebSocket webSocket) {
					log(v,"server answered.");

					if ( ex != null ) {
						log(v,"server error, ex="+ex.toString());							
						print(tv,"error");							
					}
					else {
						ws = webSocket;  // store the ws-connection
						// Only the first text frame decides: a non-null "err" fails, otherwise a
						// non-null "action" passes, anything else fails; isNull is true for a
						// missing key or an explicit JSON null, and the socket is then closed so
						// later frames are not judged.
						webSocket.setStringCallback(new WebSocket.StringCallback() {
							public void onStringAvailable(String s) {
								log(v,"websocket got "+s);
								try {
		                            JSONObject wsjs = new JSONObject(s);
		                            if ( !wsjs.isNull("err") ) {
		                                print(tv,"error");
		                            }
		                            else if ( !wsjs.isNull("action") ) {
		                                print(tv,"ok");
		                            } else {
		                                print(tv,"error");
		                                log(v,"no login info (no \"action\" field)");
		                            }
								} catch (Exception e) {
									log(v,"some json error, e="+e.toString());							
									print(tv,"error");							
								}
								log(v,"done.");
								// On the websocket path the progress bar is hidden only here, so
								// if no text frame arrives, or the connect fails at the branch
								// above, it stays visible.
								runOnUiThread( new Runnable() { @Override public void run() {
									pg.setVisibility(View.INVISIBLE);
								}});							
								ws.close();
							}
						});

						// The data, closed, end and pong callbacks only log, so they never change
						// the verdict.
						webSocket.setDataCallback(new DataCallback() {
							public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
								log(v,"websocket: emitter=> " + emitter + " | bb => " + bb);
							}
						});

						webSocket.setClosedCallback(new CompletedCallback() {
							public void onCompleted(Exception e) {
								log( v,"websocket ClosedCallback");
							}
						});

						webSocket.setEndCallback(new CompletedCallback() {
							public void onCompleted(Exception e) {
								log( v,"websocket EndCallback");
							}
						});

						webSocket.setPongCallback(new WebSocket.PongCallback() {
							public void onPongReceived(String s) {
								log( v,"websocket onPongReceived " + s);
							}
						});

						log( v,"websocket login...");
						String versionName = "";
						try {
							// The installed version name is used only as the default for the
							// "firmware" preference below; if the package lookup fails it stays
							// empty.
							versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException e1) {
						}						
						JSONObject json = new JSONObject();
						try {
							json.put("action", "auth");
							// Concatenating with "" makes the token always go out as a JSON
							// string.
							json.put("accessToken", ""+prefs.getString("tokenTest", ""));
							json.put("deviceId", prefs.getInt("deviceIdTest", -1));
							json.put("firmware", prefs.getString("firmware", versionName));
						} catch (JSONException e) {
							log(v,"some json error, e="+e.toString());							
							print(tv,"error");
						}
						// Sent after all callbacks are registered, so the server's reply to this
						// auth message always meets the string callback.
						webSocket.send(json.toString());						
					}
				}
			});
		log(v,"getting ws connection");
		// The connect callback keeps the socket in ws; the string callback closes ws after the
		// first message.
		
		print(tv,"wait");
	}

	
	
	// set an event on the server via unitTest.php, then read the device's events back
	void test9(final View v, final TextView tv) {
		runOnUiThread( new Runnable() { @Override public void run() {
			pg.setVisibility(View.VISIBLE);
		}});		

		print(tv,"run");
		log(v,"run.");
		log(v,"Setting event to server via unitTest.php");
        // Step one asks unitTest.php (testNo=9) to create an event for the test device;
        // deviceIdTest defaults to 0 here but to -1 in step two.
        String s = prefs.getString("serverSSL", "https://transit-server.example") + "/www/unitTest.php?userId=" + prefs.getInt("userIdTest", -1) + "&deviceId=" + prefs.getInt("deviceIdTest", 0) + "&testNo=9";
        AsyncHttpPost post = new AsyncHttpPost(Uri.parse(s));
        post.setTimeout( 2000);
        AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e,AsyncHttpResponse asyncHttpResponse, String s) {
                // The first reply and any exception are only logged; the read-back request is sent
                // whatever happened.
                log(v,"server answered... s=" + s);
                log(v,"Getting event from server");
        		String token = prefs.getString("tokenTest", "");
        		int deviceId = prefs.getInt("deviceIdTest", -1);
        		String s2 = prefs.getString("serverSSL", "https://transit-server.example") + prefs.getString("apilevel", "")+"/api.php?action=get&accessToken="+token;
        		AsyncHttpPost post2 = new AsyncHttpPost(Uri.parse(s2));
        		JSONObject json_final = new JSONObject();
        		try {
        			json_final.put("type", "deviceEvent");
        			// deviceId is sent as a string here, and limit is the string "10".
        			json_final.put("deviceId", ""+deviceId); // deviceId from login, all other messages have to have it
        			json_final.put("limit", "10");
        			// The filter object maps "done" to JSON null.
        			json_final.put("filter", new JSONObject().put("done", JSONObject.NULL) );
        		} catch (JSONException e1) {
        			e1.printStackTrace();
        		}
        		JSONObjectBody body = new JSONObjectBody(json_final);
        		post2.setBody(body);
        		post2.setTimeout( 2000);
        		log(v,"Knock to server... post=" + s2);		
        		log(v,"Knock to server..." + json_final.toString());		
        		AsyncHttpClient.getDefaultInstance().executeString(post2, new AsyncHttpClient.StringCallback() {
        			@Override
        			public void onCompleted(Exception e,AsyncHttpResponse asyncHttpResponse, String s) {
        				log(v,"server answered... s=" + s);
        				if ( e != null ) { // call network error
        					log(v,"server error, e="+e.toString());							
        					print(tv,"error");							
        				}
        				else if ( s.equals("") ) {
        					log(v,"empty answer");							
        					print(tv,"error");							
        				}
        				else  {
        					try {
								// The reply must be a JSON array; only its last element is
								// examined, and its "event" field is itself a JSON string that is
								// parsed a second time.
								JSONArray jsonAll = new JSONArray(s);
								if ( jsonAll.length() > 0 ) {
									if ( jsonAll.getJSONObject(jsonAll.length()-1).isNull("event") == false ) {
                                        JSONObject msgJSON = new JSONObject(jsonAll.getJSONObject(jsonAll.length()-1).getString("event"));
                                        log(v,"last event: " + msgJSON.toString());
                                        Log.d(TAG, "jsonAll.length()="+jsonAll.length()+", event: " + msgJSON.toString() );
                                        // Example: a last element {"event":"{\"text\":\"ok\"}"}
                                        // passes, while an empty array, a missing event or any
                                        // other text fails.
                                        if ( msgJSON.isNull("text") == false && msgJSON.getString("text").equals("ok")) {
                                            print(tv,"ok");
                                        } else {
                                            log(v,"event msg does not match, or more than 10 events not done");
                                            print(tv,"error");
                                        }
									} else {
										log(v,"last entry has no event");
										print(tv,"error");
									}

								} else {
    								log(v,"not enough answer");							
									print(tv,"error");
                                }
							} catch (JSONException e1) {
								log(v,"wrong answer, "+e1.toString());							
    							print(tv,"error");							
							}
        				}
        				log(v,"done.");			
        				runOnUiThread( new Runnable() { @Override public void run() {
        					pg.setVisibility(View.INVISIBLE);
        				}});		
        			}
        		});
            }
        });		
		print(tv,"wait");

	}


	
	
	// send logTest to server
	void test10(final View v, final TextView tv) {
		runOnUiThread( new Runnable() { @Override public void run() {
			pg.setVisibility(View.VISIBLE);
		}});
		
		print(tv,"run");
		log(v,"run.");
		log(v,"constructing json...");
        // Math.random() is in [0,1), so the product floors to 0..99999999 and the +1 gives
        // 1..100000000; the value marks this log entry so step two can ask for exactly this
        // record.
        int driverId = (int)(Math.random() * ( 100000000)) + 1; // random
        // The log array holds one object with deviceId and driverId.
        JSONArray json_a = new JSONArray();	// that will be an array containing single object with single log entry description (as JSONObject)
        int deviceId = prefs.getInt("deviceIdTest", -1);
        JSONObject json_ = new JSONObject();
        try {
            json_.put("deviceId", deviceId);
            json_.put("driverId", driverId);
		} catch (Exception e) {
			log(v,"json packing0 error err="+e.toString());							
		}
        if ( json_ != null ) json_a.put(json_);

        String versionName = "";
		try {
			versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e2) {
		}
        JSONObject json_final = new JSONObject();
		try {
			json_final.put("updated", "");
			// The firmware preference takes precedence; the package version name is only its
			// fallback.
			json_final.put("firmware", prefs.getString("firmware", versionName));
			json_final.put("userId", prefs.getInt("userIdTest", -1));
			// userId and id both carry the test user's id.
			json_final.put("id", prefs.getInt("userIdTest", -1));
			json_final.put("log", json_a);
		} catch (JSONException e2) {
			log(v,"json packing1 error err="+e2.toString());							
		}
		
		String token = prefs.getString("tokenTest", "");
		String s = prefs.getString("serverSSL", "https://transit-server.example") + prefs.getString("apilevel", "") + "/api.php?action=saveLog&accessToken=" + token;
		AsyncHttpPost post = new AsyncHttpPost(Uri.parse(s));
		JSONObjectBody body = new JSONObjectBody(json_final);
		post.setBody(body);
		post.setTimeout(2000);
		log(v,"Knock to server... post=" + s);		
		log(v,"Knock to server..." + json_final.toString());		
		AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e,AsyncHttpResponse asyncHttpResponse, String s) {
				log(v,"server answered... s=" + s);		
				// When the read-back request is sent, its callback logs "done." and hides the bar,
				// so the outer callback must skip that at the end.
				boolean checking = false;	// true once the read-back request has been sent
				if ( e != null ) {
        			log(v,"error err="+e.toString());							
        			print(tv,"error");
				} else if ( s != null && !s.equalsIgnoreCase("false") && !s.equalsIgnoreCase("null") && !s.contains("orbidden")) {
					try {
    					JSONObject json_answer = new JSONObject(s);
    					// A missing, null or zero logLength means nothing was saved, so no
    					// read-back is attempted.
    					if ( json_answer.isNull("logLength") || json_answer.getInt("logLength") == 0 ) {
    	        			log(v,"error, no user  or logLenght is 0 ");							
    	        			print(tv,"error");
    					} else {	// yes, log has been saved on server
    						// request from server to check it
							log(v,"Request the record from server via unitTest.php");
					        // Step two asks unitTest.php (testNo=10) to find the record saved with
					        // this driverId.
					        String s2 = prefs.getString("serverSSL", "https://transit-server.example") + "/www/unitTest.php?userId=" + prefs.getInt("userIdTest", -1) + "&deviceId=" + prefs.getInt("deviceIdTest", 0) + "&testNo=10&driverId="+driverId;
					        AsyncHttpPost post2 = new AsyncHttpPost(Uri.parse(s2));
					        post2.setTimeout( 2000);
					        checking = true;
					        AsyncHttpClient.getDefaultInstance().executeString(post2, new AsyncHttpClient.StringCallback() {
					            @Override
					            public void onCompleted(Exception e,AsyncHttpResponse asyncHttpResponse, String s) {
					                log(v,"server answered... s=" + s);
					                // The inner exception is not inspected; it passes only when
					                // the body contains a quoted "ok" somewhere.
					                if ( s != null && s.contains("\"ok\"") ) {
					                	print(tv,"ok");
					                } else {
					                	print(tv,"error");
					                }
									log(v,"done.");
									runOnUiThread( new Runnable() { @Override public void run() {
										pg.setVisibility(View.INVISIBLE);
									}});
					        		
					            }
					        });					        
    					}
    				} catch (JSONException e1) {
	        			log(v,"error json err="+e1.toString());							
	        			print(tv,"error");
    				}
				} else {
        			log(v,"error s="+s);							
        			print(tv,"error");
				}
				// Reached by every branch of the outer callback; it only finishes here when no
				// read-back is pending.
				if ( !checking ) {
					log(v,"done.");
					runOnUiThread( new Runnable() { @Override public void run() {
						pg.setVisibility(View.INVISIBLE);
					}});
				}
			}
		});
		print(tv,"wait");
	}
	
	

	
	// get locations of the user's Virtual Run and store them in the local database
	void test101(final View v, final TextView tv) {
		runOnUiThread( new Runnable() { @Override public void run() {
			pg.setVisibility(View.VISIBLE);
		}});		

		print(tv,"run");      				
		log(v,"run.");
		// Uses the app's real userId, not the test login, so it matches the label set on the
		// button in onCreate.
		String s = prefs.getString("serverSSL", "https://transit-server.example") + "/www/unitTest.php?userId=" + prefs.getInt("userId", -1) + "&testNo=101";
		AsyncHttpPost post = new AsyncHttpPost(Uri.parse(s));
		// 20000 ms, ten times the other requests' timeout.
		post.setTimeout( 20000);
		log(v,"Knock to server... post=" + s);		
		AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e,AsyncHttpResponse asyncHttpResponse, String s) {
				// Only the first 100 characters of the body are logged.
				log(v,"server answered... s=" + (s != null && s.length()>100?s.substring(0,100):s));
				if ( e != null ) { // call network error
					log(v,"error "+e.toString());							
					print(tv,"error");							
				}
				else if ( !s.equals("") ) {			// now s have to keep the answer from the server
					if ( s.contains("error") ) {
						log(v,"error "+s);							
						print(tv,"error");							
					} else {
						try {
                            JSONObject jsonAll = new JSONObject(s);
                            log(v,"==> result: " + jsonAll.getString("result"));
                            // A result starting with "error" fails, "ok" reloads the table, and
                            // any other result text is shown as-is in the result view.
                            if ( jsonAll.getString("result").startsWith("error") ) {
                                print(tv, "error");                                
                            } 
                            else if ( jsonAll.getString("result").equals("ok") ) {
                            	JSONArray select = jsonAll.getJSONArray("select");
                            	// If the database cannot be opened, db stays null or closed,
                            	// execSQL throws, and the catch below reports an error.
                            	connect2db();
                            	// Clears every stored location first, so the table holds only this
                            	// download; there is no transaction, so rows inserted before a
                            	// failing row remain.
                            	db.execSQL("delete from unitTestLocation");
                            	log(v,"downloaded "+select.length() + " locations to virtual run");
                                // An empty select still reports "ok", leaving the table empty.
                                if ( select.length() > 0 ) {
                                	for (int i = 0; i < select.length(); i++) {
                                		JSONObject row = select.getJSONObject(i);
                                		String ss = "insert into unitTestLocation (" +
                								"latitude,longitude,speed,created," +
                								"paxLoad,routeBlockId,outOfService) values (" +
                								"?,?,?,?,?,?,?);";
                                		// Values are bound to the ? placeholders in order; a
                                		// missing or mistyped field throws and ends the loop with
                                		// an error.
                                		db.execSQL(ss, new Object[] {
                								row.getDouble("latitude"),
                								row.getDouble("longitude"),
                								row.getDouble("speed"),
                								row.getString("created"),
                								row.getInt("paxLoad"),
                								row.getInt("routeBlockId"),
                								row.getInt("outOfService") });
                                	}
                            		log(v,"Now you can run this route. Open Main Count Screen, toggle Map button and press Virtual.");
                                }
                                print(tv, "ok");                                
                            } else {
                                print(tv,jsonAll.getString("result"));
                            }
                        } catch (Exception e1) {
                            log(v,"error " + e1.toString());
                            print(tv, "error");
                        }
					}
				} else {
					print(tv,"error");							
				}
				log(v,"done.");
				runOnUiThread( new Runnable() { @Override public void run() {
					pg.setVisibility(View.INVISIBLE);
				}});				
			}
		});
		print(tv,"wait");
	}

	
	
	// <BACK> closes the screen with result 999
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
    	// ret stays false for every key, so the event is always reported as unhandled; for BACK
    	// the result 999 is set and the activity finishes first.
    	boolean ret = false;
    	switch (keyCode) {
   		case KeyEvent.KEYCODE_BACK:
    		setResult(999, null);
    		this.finish();
    		break;
    	}
        return ret;
    }

    
    
    // cover with runOnUiThread()
	void log( final View vv, final String logS) {
		runOnUiThread( new Runnable() { @Override public void run() {
    		// vv must be a Button or null, because its text becomes the entry label; the result
    		// looks like "14:03:07.250: <button text>: message".
    		String logS_ = (vv==null?"":((Button)vv).getText().toString()) + ": " + logS;
    		Log.d(TAG, logS);   
        	logS_ = _sdfWatchTimeFullS.format(new Date()) + ": " + logS_ + "\n";
    		logTestTV.append(logS_);
    		// Keeps only the newest 3000 characters: at length 3200, substring(200) drops the
    		// oldest 200.
    		if ( logTestTV.length() > 3000 ) {
    			logTestTV.setText(logTestTV.getText().toString().substring(logTestTV.length() - 3000));
    		}
		}});
	}
	
    
    
    // cover with runOnUiThread()
	void print( final TextView tv, final String logS) {
		runOnUiThread( new Runnable() { @Override public void run() {
			// Like log, it can be called from network callbacks because the text change is posted
			// to the UI thread.
			tv.setText(logS);
		}});
	}
	
    
	 void connect2db() {
		 // Reuses an already open static connection and only opens when db is null or closed.
		 if ( db == null || !db.isOpen() ) {
			 String databaseName = "passio.db";
			 // Resolves "passio.db" inside the app's private databases directory.
			 File myDatabaseFile = getDatabasePath(databaseName);
			 String myDatabaseFileName = myDatabaseFile.getAbsolutePath();
			 try {
				 // OPEN_READWRITE without a create flag, so the file, and the unitTestLocation
				 // table, must already exist.
				 db = SQLiteDatabase.openDatabase( myDatabaseFileName,  null, SQLiteDatabase.OPEN_READWRITE);
			 } catch (Exception e) {
				 Log.e(TAG, "unitTest: database opening err !"+e.toString());
				 log(null, "database opening error: "+e.toString());
				 e.printStackTrace();
			 }
			 // On failure db keeps its previous value, so callers must handle a null or closed db
			 // themselves.
			 if ( !(db != null && db.isOpen()) ) {
				 Log.e(TAG, "DB not opens!");
			 }
	     }
	 }


}
