/*
 * Plays the default notification sound on a new background thread. That thread returns without
 * playing if the notification stream volume is zero or if no player can be created for the default
 * sound. Otherwise it waits by sleeping until playback ends, then resets and releases the player.
 */
package com.welrevia.appmail.utl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.SystemClock;

public class VoiceUtl {
	private static final String TAG = "VoiceUtl";

	public static void playNotification(Context c) {
		playRingToneThread(c, AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION);
	}
	
	private static void playRingToneThread(final Context context, final int nStreamType, final int nRingToneType) {
    	Runnable runable = new Runnable() { 
			@Override 
			public void run() { 
				android.util.Log.i(TAG, "playRingToneHandler::run"); 
				playRingTone(context, nStreamType, nRingToneType);
			} 
		}; 
		// Uses a new thread for each call, so the sleeping wait below never blocks the caller.
		Thread thread = new Thread(runable); 
        thread.start();
    }
	
	private static void playRingTone(Context c, int STREAM_TYPE, int nRingToneType) {
		android.util.Log.i(TAG, "playRingTone");
		
		//validate volume for playing sound
		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);  
		int current = am.getStreamVolume(STREAM_TYPE);
		
		android.util.Log.d(TAG, "Volume::current = " + current);
		// A muted notification stream means no sound is played.
		if(current == 0){
			return;
		}
		
		MediaPlayer mMediaPlayer = MediaPlayer.create(c, RingtoneManager.getActualDefaultRingtoneUri(c,
				nRingToneType));
		//no playable default ringtone
		if(mMediaPlayer == null){
			// create returns null when the default URI cannot be prepared, for example when no
			// default sound is set.
			return;
		}

		mMediaPlayer.setLooping(false);

		mMediaPlayer.start();
		
		int duration = mMediaPlayer.getDuration();
		// Each pass sleeps for the whole clip length, so a 2000 ms sound usually needs one 2000 ms
		// sleep before isPlaying turns false.
		while(mMediaPlayer.isPlaying()){
			android.util.Log.d(TAG, "mMediaPlayer.isPlaying()" + "::" + 
					"mMediaPlayer.getCurrentPosition() = " + mMediaPlayer.getCurrentPosition() + "; " + 
					"SystemClock.sleep(" + duration + ")");
			SystemClock.sleep(duration);
		}
		android.util.Log.d(TAG, "mMediaPlayer::reset, release");
		mMediaPlayer.reset();
		// Frees the player's native resources once playback has ended.
		mMediaPlayer.release();
	}
}
