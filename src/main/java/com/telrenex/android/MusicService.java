package com.telrenex.android;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays sounds on two MediaPlayers in turn, so a new request can start while the other player is
 * still sounding. Playback state is announced with "PTMusicServiceStatus" broadcasts carrying the
 * extras "status", "id" and, while playing, "duration" and "position".
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MusicFocusable {

    // The tag we put on debug messages
    final static String TAG = "djd";

    // These are the Intent actions that this service handles.
    public static final String ACTION_TOGGLE = "com.telrenex.android.action.TOGGLE";
    public static final String ACTION_PLAY = "com.telrenex.android.action.PLAY";
    public static final String ACTION_STOP = "com.telrenex.android.action.STOP";
    public static final String ACTION_HALT = "com.telrenex.android.action.HALT";
    // Media Player
    MediaPlayer mPlayer1 = null;
    MediaPlayer mPlayer2 = null;
    /**
     * id1/id2 are the ids reported for what each player is playing. -1 means there is nothing left
     * to report.
     */
    int id1 = -1;
    int id2 =-1;
    /**
     * Holds the id of the song being prepared on player 1. It is copied into id1 only when that
     * player actually starts.
     */
    int id1_ = -1; // track the next player to play id
    int id2_ = -1; // track the next player to play id
    /**
     * Start times in milliseconds; playNextSong picks the player with the smaller value. Both
     * begin at 0, so the first request goes to player 1.
     */
    long lastStarted1 =0;
    long lastStarted2 =0;

    // our media player focus helper
    MusicFocusHelper mMusicFocusHelper = null;
    
    /**
     * Ends the status thread started in onCreate; onDestroy sets it.
     */
    volatile boolean stopMe = false;

    // Indicates the local conditions of this music service.
    State mState = State.Stopped;

    PauseReason mPauseReason = PauseReason.UserRequest;

    // Do we have audio focus?
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    // Player left paused or unstarted because focus was lost without ducking.
    MediaPlayer mFocusPausedPlayer = null;
    
    // The volume we set the media player to when we lose audio focus, but are
    // allowed to reduce
    // the volume instead of stopping playback.
    public final float DUCK_VOLUME = 0.1f;

    /**
     * Any value other than 1 selects player 2. A player that is reused is reset to idle, so
     * setDataSource can be called on it again.
     */
    void createMediaPlayerIfNeeded(int player) {
    	if (player == 1){
    	    if (mPlayer1 == null) {
    	        mPlayer1 = new MediaPlayer();
    	
    	        // Make sure the media player will acquire a wake-lock while
    	        // playing. If we don't do that, the CPU might go to sleep while the
    	        // song is playing, causing playback to stop.
    	        mPlayer1.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    	
    	        // we want the media player to notify us when it's ready preparing, and when it's done
    	        // playing:
    	        mPlayer1.setOnPreparedListener(this);
    	        mPlayer1.setOnCompletionListener(this);
    	        mPlayer1.setOnErrorListener(this);
    	        // Looping is on, so a song repeats until it is stopped, paused or halted.
    	        mPlayer1.setLooping(true);
    	    }else {
    	        mPlayer1.reset();
    	    }
    	}else {
    		 if (mPlayer2 == null) {
    	        mPlayer2 = new MediaPlayer();
    	
    	        // Make sure the media player will acquire a wake-lock while
    	        // playing. If we don't do that, the CPU might go to sleep while the
    	        // song is playing, causing playback to stop.
    	        mPlayer2.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    	
    	        // we want the media player to notify us when it's ready preparing, and when it's done
    	        // playing:
    	        mPlayer2.setOnPreparedListener(this);
    	        mPlayer2.setOnCompletionListener(this);
    	        mPlayer2.setOnErrorListener(this);
    	        mPlayer2.setLooping(true);
    	    }else {
    	        mPlayer2.reset();
    	    }
    	}
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        // create the Audio Focus Helper
        mMusicFocusHelper = new MusicFocusHelper(getApplicationContext(), this );
        
        // Broadcasts the playback status of both players every 250 ms until the service is destroyed
        new Thread(new Runnable() {
            public void run() {
            	// Polls both players every 250 ms. A playing player is reported on each pass.
            	while(!stopMe) { 
            	synchronized (MusicService.this) {
	            	if(mPlayer1 != null && mPlayer1.isPlaying()){ 
	            		Intent xIntent = new Intent("PTMusicServiceStatus");
	            		xIntent.putExtra("status", true); 
	                	xIntent.putExtra("id", id1 ); 
	                    xIntent.putExtra("duration", mPlayer1.getDuration()); 
	                    xIntent.putExtra("position", mPlayer1.getCurrentPosition());
	                    sendBroadcast(xIntent); 
	            	} else { 
	            		// After a player stops, a single status=false broadcast is sent and the id
	            		// is cleared, so the stop is reported only once.
	            		if( id1 >= 0) { 
		            		Intent xIntent = new Intent("PTMusicServiceStatus");
		            		xIntent.putExtra("status", false); 
		                	xIntent.putExtra("id", id1 ); 
		                    sendBroadcast(xIntent);
		                    id1 = -1; 
	            		}
	            	}
	            	
	            	if(mPlayer2 != null && mPlayer2.isPlaying()){ 
	            		Intent xIntent = new Intent("PTMusicServiceStatus");
	            		xIntent.putExtra("status", true); 
	                	xIntent.putExtra("id", id2 ); 
	                    xIntent.putExtra("duration", mPlayer2.getDuration()); 
	                    xIntent.putExtra("position", mPlayer2.getCurrentPosition());
	                    sendBroadcast(xIntent); 
	            	} else { 
	            		if( id2 >= 0) { 
		            		Intent xIntent = new Intent("PTMusicServiceStatus");
		            		xIntent.putExtra("status", false); 
		                	xIntent.putExtra("id", id2 ); 
		                    sendBroadcast(xIntent);  
		                    id2 = -1;
	            		}
	            	} 
	            	
	             	
            	}
	            	try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
            	}
            }
        }).start(); 
    }

    /**
     * Called when we receive an Intent. When we receive an intent sent to us via startService(), this is the method that gets called. So here we react appropriately depending on the
     * Intent's action, which specifies what is being requested of us.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        String url = null;

        // PLAY needs a non-empty "fileName"; a missing "id" defaults to -1.
        if (action.equals(ACTION_PLAY)) { 
            url = intent.getStringExtra("fileName");
            int id = intent.getIntExtra("id", -1);

            if (url != null && !url.equalsIgnoreCase("")) { 
                tryToGetAudioFocus();
                playNextSong(url,id);
            }
        } else if (action.equals(ACTION_TOGGLE)) {
            // When something is playing, TOGGLE stops it and starts nothing. Player 1 is checked
            // first, so only one player is stopped. When nothing is playing, the file is started
            // with id 0.
            boolean stopped = false;
            if(mPlayer1 != null && mPlayer1.isPlaying()) {
            	mPlayer1.stop();
            	stopped = true;
            } else if( mPlayer2!=null && mPlayer2.isPlaying()) {
            	mPlayer2.stop(); 
            	stopped = true;
            }
            
            if(!stopped) {
	            url = intent.getStringExtra("fileName");  
	            if (url != null && !url.equalsIgnoreCase("")) { 
	                tryToGetAudioFocus();
	                playNextSong(url,0);
	            }
            } 
            
        } else if (action.equals(ACTION_HALT)) {  
        	// Both players are released and set to null, so a later PLAY builds new ones. The
        	// broadcast that follows carries no id.
        	if(mPlayer1 != null) {
	            mPlayer1.reset();
	            mPlayer1.release();
	            mPlayer1 = null;
        	}
        	if(mPlayer2 != null) {
	            mPlayer2.reset();
	            mPlayer2.release();
	            mPlayer2 = null;
        	}

            Intent xIntent = new Intent("PTMusicServiceStatus");
            xIntent.putExtra("status", false);
            sendBroadcast(xIntent);

           
            giveUpAudioFocus();
            stopSelf();

        } else if (action.equals(ACTION_STOP)) {
            mState = State.Stopped;
            
            // A negative id stops every playing player. Otherwise only the player whose current id
            // matches is stopped. The broadcast echoes the requested id even if nothing was
            // stopped.
            int id = intent.getIntExtra("id", -1);
            if(mPlayer1 != null && mPlayer1.isPlaying() && ((id == id1) || (id<0))) {
            	mPlayer1.stop();
            } 
            if( mPlayer2!=null && mPlayer2.isPlaying() && ((id == id2) || (id<0))) {
            	mPlayer2.stop(); 
            }  
            Intent xIntent = new Intent("PTMusicServiceStatus");
            xIntent.putExtra("status", false);
            xIntent.putExtra("id", id);
            sendBroadcast(xIntent);
            giveUpAudioFocus();
        }

        return START_NOT_STICKY; // Means we started the service, but don't
        // want it to restart in case it's killed.
    }
    
    /**
     * The state changes only when the helper reports that focus was abandoned.
     */
    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && mMusicFocusHelper != null
        		&& mMusicFocusHelper.abandonFocus())
        {
        	mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings and starts/restarts it. This
     * method starts/restarts the MediaPlayer respecting the current audio focus state. So if we
     * have focus, it will play normally; if we don't have focus, it will either leave the
     * MediaPlayer paused or set it to a low volume, depending on what is allowed by the current
     * focus settings. Does nothing if player is null.
     */
    synchronized void configAndStartMediaPlayer(MediaPlayer player) {
        Log.d(TAG, "configAndStartMediaPlayer, player is null? " + (player==null) + ", player1 ? " + (player==mPlayer1));
        // Focus callbacks pass null when no player is playing, which makes this a no-op.
        if (player == null ) return;
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            Log.d(TAG,"configAndStartMediaPlayer mAudioFocus case 0");
            mFocusPausedPlayer = player;
            // If we don't have audio focus and can't duck, we have to pause,
            // even if mState
            // is State.Playing. But we stay in the Playing state so that we know
            // we have to resume
            // playback once we get the focus back.
        	if(player == mPlayer1 && mPlayer1.isPlaying()) {
        		mPlayer1.pause();
	            // send Pause to UI
	            Intent xIntent = new Intent("PTMusicServiceStatus");
	            xIntent.putExtra("status", false);
	            xIntent.putExtra("id", id1);
	            sendBroadcast(xIntent);
        	}
        	if(player == mPlayer2 && mPlayer2.isPlaying()) {
        		mPlayer2.pause();
	            // send Pause to UI
	            Intent xIntent = new Intent("PTMusicServiceStatus");
	            xIntent.putExtra("status", false);
	            xIntent.putExtra("id", id2);
	            sendBroadcast(xIntent);
        	}
        }
        else { // we have audio focus or may duck:
            if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
                Log.d(TAG,"configAndStartMediaPlayer mAudioFocus case 1");
                // If we're permitted to duck, we're going to lower the volume
                // on the player and let it continue playing.
            	if(player == mPlayer1)
                    mPlayer1.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            	if(player == mPlayer2)
            		mPlayer2.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            } else {
                Log.d(TAG,"configAndStartMediaPlayer mAudioFocus case 2");
                // If we have full audio focus, we can be relaxed: set the
                // player to full  volume.
            	if(player == mPlayer1)
            		mPlayer1.setVolume(1.0f, 1.0f);
            	if(player == mPlayer2)
            		mPlayer2.setVolume(1.0f, 1.0f);
            }
            
			if(player == mPlayer1) {
				// Focus changes also call this for a player that is already playing. The check
				// lets those calls change only the volume.
				if(!mPlayer1.isPlaying()) mPlayer1.start(); 
				// The pending id becomes the reported id only now that playback has begun.
				id1 = id1_;
	            Intent xIntent = new Intent("PTMusicServiceStatus");
	            xIntent.putExtra("status", true);
	            xIntent.putExtra("id", id1);
	            sendBroadcast(xIntent);
        	}
			if(player == mPlayer2) {
				if(!mPlayer2.isPlaying()) mPlayer2.start(); 
				id2 = id2_;
	            Intent xIntent = new Intent("PTMusicServiceStatus");
	            xIntent.putExtra("status", true);
	            xIntent.putExtra("id", id2);
	            sendBroadcast(xIntent);
        	}
        }
    }

    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && mMusicFocusHelper != null
        		&& mMusicFocusHelper.requestFocus())
        {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Starts playing the given URL on whichever of the two players was started less recently.
     * 
     * @param manualUrl URL of song to play next.
     * @param id id reported with the status broadcasts of this song.
     */
    void playNextSong(String manualUrl , int id) {
        mState = State.Stopped;
        try {
            // The less recently started player gets the song, and ties go to player 1. Example:
            // with both at 0, player 1 plays and lastStarted1 becomes the current time, so the
            // next request goes to player 2.
            if (lastStarted1 <= lastStarted2) {
            	createMediaPlayerIfNeeded(1);
            	// The timestamp is set before setDataSource. A source that fails still counts as
            	// started, and the next request goes to the other player.
            	lastStarted1 = System.currentTimeMillis();
            	id1_ = id;
            	// The stream type has to be set before preparing.
            	mPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer1.setDataSource(getApplicationContext(), Uri.parse(manualUrl));
                mState = State.Preparing;
                // Playback starts in onPrepared, once preparation finishes.
                mPlayer1.prepareAsync(); 
	        

            } else { 
            	createMediaPlayerIfNeeded(2);
            	lastStarted2 = System.currentTimeMillis();
            	id2_ = id;
            	mPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer2.setDataSource(getApplicationContext(), Uri.parse(manualUrl));
                mState = State.Preparing;
                mPlayer2.prepareAsync(); 
	        

            } 
        } catch (IOException ex) {
            Log.e("djd", "IOException playing next song: " + ex.toString() );
            Intent xIntent = new Intent("PTMusicServiceStatus");
            xIntent.putExtra("status", false);
            xIntent.putExtra("id", id);
            sendBroadcast(xIntent);
        }
    }

    /**
     * Called when media player is done preparing.
     */
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
        mState = State.Playing;
        // mState is shared by both players and is set to Playing whichever one became ready.
        configAndStartMediaPlayer(player);
    }

    /**
     * Called when media player is done playing current song.
     */
    public void onCompletion(MediaPlayer player) {
        mState = State.Stopped;
        Intent xIntent = new Intent("PTMusicServiceStatus");
        xIntent.putExtra("status", false); 
    	// Completion is reported with the id of the player that finished.
    	if(player == mPlayer1)
            xIntent.putExtra("id", id1 );
    	else xIntent.putExtra("id", id2);
        sendBroadcast(xIntent); 
    }
    
    
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e("djd", "Error (player1 ? " + (player==mPlayer1) + "): what=" + String.valueOf(what) +
                ", extra=" + String.valueOf(extra));
        Intent xIntent = new Intent("PTMusicServiceStatus");
        xIntent.putExtra("status", false);
        xIntent.putExtra("id", player == mPlayer1 ? id1_ : id2_);
        sendBroadcast(xIntent);
        // Returning true marks the error as handled, so onCompletion is not called for it.
        return true;
    }

    /**
     * Called when we gain audio focus. Resumes the playing player at full volume.
     */
    public void onGainedAudioFocus() {
        Log.d("djd", "gained audio focus.");
        mAudioFocus = AudioFocus.Focused;
        // Focus is reapplied only while mState is Playing, to a player that is currently playing or
        // was held back by focus loss. Player 1 wins when both are playing.
        if ( mState == State.Playing) {
        	MediaPlayer playingPlayer = null;
        	if(mPlayer1!=null && mPlayer1.isPlaying()) {
        		playingPlayer = mPlayer1;
        	}else if(mPlayer2 != null && mPlayer2.isPlaying()){
        		playingPlayer = mPlayer2;
        	}else if(mFocusPausedPlayer != null && (mFocusPausedPlayer == mPlayer1 || mFocusPausedPlayer == mPlayer2)){
        		playingPlayer = mFocusPausedPlayer;
        	}
        	mFocusPausedPlayer = null;
            configAndStartMediaPlayer(playingPlayer);
        }
    }

    /**
     * Called when we lose audio focus. Playback is ducked if canDuck is true,
     * otherwise it is paused.
     */
    public void onLostAudioFocus(boolean canDuck) {
        Log.d("djd", "lost audio focus." + (canDuck ? "can duck" :
        "no duck"));
        // Ducks or pauses whichever player is playing, with player 1 checked first.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        
        MediaPlayer playingPlayer = null;
    	if(mPlayer1!=null && mPlayer1.isPlaying()) {
    		playingPlayer = mPlayer1;
    	}else if(mPlayer2 != null && mPlayer2.isPlaying()){
    		playingPlayer = mPlayer2;
    	}
        configAndStartMediaPlayer(playingPlayer);
    }

    @Override
    public synchronized void onDestroy() {
        // Service is being killed, so make sure we release our resources
	   stopMe = true;
        mState = State.Stopped;
        if(mPlayer1 != null) {
	        mPlayer1.reset();
	        mPlayer1.release();
	        mPlayer1 = null;
    	}
    	if(mPlayer2 != null) {
	        mPlayer2.reset();
	        mPlayer2.release();
	        mPlayer2 = null;
    	}

        giveUpAudioFocus();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }
    
    enum PauseReason {
        UserRequest,
        FocusLoss,
    };
}
