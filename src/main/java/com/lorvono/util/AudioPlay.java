/*
 * Plays the bundled raw audio clip once. If the ringer volume is zero, the media stream is muted
 * first, and the saved media volume is restored when playback completes.
 */
package com.lorvono.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.lorvono.optimize_oem9.R;

public class AudioPlay
{
	public AudioPlay(Context c)
	{
		ctx = c;
	}
	MediaPlayer mediaPlayer;
	
	Context ctx;
	public void play()
	{
		// Must run before the clip starts, so savedMediaVolume holds the level from before any
		// muting.
		prepare();
		mediaPlayer = MediaPlayer.create(ctx, R.raw.audio);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				// Releases the player when playback ends; volume is restored only on this path.
				mp.release();
				mediaPlayer = null;
				
				revertMediaVolume();
			}

		});
	
		mediaPlayer.start();
	}
	
	int savedMediaVolume;
	private void prepare()
	{
		AudioManager mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                
                //获取系统当前铃声音量   
        int ring = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);   
                 
                //获取当前多媒体声音大小   
        savedMediaVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                 
                //铃声静音时，多媒体也静音   
        if(ring == 0) 
        {
        	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ring, 0);   
        }
	}
	/**
	 * 恢复原多媒体音量  
	 */
	private void revertMediaVolume()
	{
		AudioManager mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

		if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != savedMediaVolume)
		{
			// Writes only when the level differs, restoring what prepare saved.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMediaVolume, 0);
		}
	}
}
