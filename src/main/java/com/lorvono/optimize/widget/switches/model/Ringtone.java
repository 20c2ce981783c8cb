/*
 * Reads and changes the ringer mode, ring volume and vibrate settings through AudioManager, and
 * drives a widget volume button. The static updateVolume maps the current state to one of five
 * icons, and setVolume(Context) steps through a cycle: silent, 25%, 50% and 100% of the maximum,
 * then vibrate only, then silent again. Where Env.isMIUIOrLowVersion holds, volume is read and
 * written on the notification stream instead of the ring stream.
 */
package com.lorvono.optimize.widget.switches.model;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.RemoteViews;

public class Ringtone extends AppContext{
	private static final String NOTIFICATIONS_USE_RING_VOLUME = "notifications_use_ring_volume";
	/**
	 * Fetched once per instance from the application context; every getter and setter goes through
	 * it.
	 */
	private AudioManager mAudioManager = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
	
	public Ringtone(Context context) {
		super(context);
	}
	/**
	 * 获取铃声模式
	 */
	public int getRingerMode(){
		AudioManager am = mAudioManager;
		return am.getRingerMode();
	}
	/**
	 * 设置铃声模式
	 */
	public void setRingerMode(int ringerMode){
		AudioManager am = mAudioManager;
		am.setRingerMode(ringerMode);
	}
	/**
	 * 获取铃声音量
	 * @return
	 */
	public Volume getRingVolume(){
		AudioManager am = mAudioManager;
		Volume vol = new Volume();
		vol.max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		vol.current = am.getStreamVolume(AudioManager.STREAM_RING);
		return vol;
	}
	
	public Volume getRingVolumeEx() {
		AudioManager am = mAudioManager;
		Volume vol = new Volume();
		
		ContentResolver cr = mCtx.getContentResolver();
		
		if (Env.isMIUIOrLowVersion()) {
			// 对于MIUI或者低版本的系统，读取通知音量
			if (Settings.System.getInt(cr, NOTIFICATIONS_USE_RING_VOLUME, 0) == 0) {
				// When notifications do not follow ring volume, the flag is set to 1 only for the
				// read and put back to 0 afterwards; both branches read the same notification
				// stream.
				Settings.System.putInt(cr, NOTIFICATIONS_USE_RING_VOLUME, 1);
				vol.current = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				vol.max = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
				
				Settings.System.putInt(cr, NOTIFICATIONS_USE_RING_VOLUME, 0);
			}else {
				
				vol.current = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				vol.max = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			}
		}else {
			vol.max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
			vol.current = am.getStreamVolume(AudioManager.STREAM_RING);
		}
		return vol;
	}	
	/**
	 * 设置铃声音量。
	 * @param volume
	 */
	public void setRingVolume(int volume){
		AudioManager am = mAudioManager;
		ContentResolver contentResolver = mCtx.getContentResolver();
		// On MIUI or API < 14 devices, the notification stream is written; when the flag is 0 it
		// is set to 1 only for the write, as in getRingVolumeEx.
		if (Env.isMIUIOrLowVersion()) {
			// 对于MIUI或者低版本的系统，设置通知音量
			if (Settings.System.getInt(contentResolver, NOTIFICATIONS_USE_RING_VOLUME, 0) == 0) {
				Settings.System.putInt(contentResolver, NOTIFICATIONS_USE_RING_VOLUME, 1);
				mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
				Settings.System.putInt(contentResolver, NOTIFICATIONS_USE_RING_VOLUME, 0);
			}else {
				mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
			}
		}else if (Env.isMiuiSys(mCtx)) {
			// Reached only when isMIUIOrLowVersion is false, that is newer MIUI installs found by
			// the package check; these also write the notification stream, without touching the
			// flag.
			am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
		}else {
			am.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
		}
		
	}
	/**
	 * 获取震动标识
	 */
	public int getVibrate(){
		AudioManager am = mAudioManager;
		int vs = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		// VIBRATE_SETTING_ONLY_SILENT is reported as off on MIUI or API < 14 devices.
		if (Env.isMIUIOrLowVersion() && vs == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
			vs = AudioManager.VIBRATE_SETTING_OFF;
		}
		return vs;
	}
	/**
	 * 设置震动标识。
	 * @param vibrate AudioManager#VIBRATE_SETTING_OFF
     * @see AudioManager#VIBRATE_SETTING_ON
     * @see AudioManager#VIBRATE_SETTING_ONLY_SILENT	
	 */
	public void setVibrate(int vibrate){
		AudioManager am = mAudioManager;
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrate);
		// The same value goes to both the ringer and notification vibrate types so the two stay in
		// step.
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrate);
	}
	public void onlyRing(){
		AudioManager am = mAudioManager;
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
		setVibrateWhenRinging(false);
	}
	public void setVibrateWhenRinging(boolean bVibrateWhenRinging) {
        ContentResolver resolver = mCtx.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.VIBRATE_WHEN_RINGING, bVibrateWhenRinging ? 1 : 0);
    }
	/**
	 * 铃声和震动都震动一下。
	 */
	public void ringAndVibrate(){
		AudioManager am = mAudioManager;
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
		setVibrateWhenRinging(true);
	}
	/**
	 * 只有震动。
	 */
	public void onlyVibrate(){
		// Unlike the other presets, this one leaves VIBRATE_WHEN_RINGING as it is.
		AudioManager am = mAudioManager;
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
	}
	/**
	 * 何都不要。
	 */
	public void neitherRingOrVibrate(){
		AudioManager am = mAudioManager;
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
		setVibrateWhenRinging(false);
	}
	
	/**
	 * 手机铃音是否是静音模式
	 */
	public boolean isSilent() {
		// Vibrate mode counts as silent too: any mode other than RINGER_MODE_NORMAL returns true.
		return AudioManager.RINGER_MODE_NORMAL != getRingerMode();
	}
	/**
	 * 手机是否具有震动的状态
	 */
	public boolean isVibrate() {
		int mode = getRingerMode();
		if (mode == AudioManager.RINGER_MODE_SILENT) {
			return false;
		} else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
			return true;
		} else {
			// In normal mode the phone vibrates unless the ringer vibrate setting is off;
			// ONLY_SILENT counts as vibrating except where getVibrate maps it to off.
			return AudioManager.VIBRATE_SETTING_OFF != getVibrate();
		}
	}
	
	/**
     * Notifies if the device has a vibrator.
     * 
     * @param context
     *     Context, used to get reference to {@code Vibrator} service.
     * 
     * @return {@code true} if vibrator is available, {@code false}
     *     otherwise.
     */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean isVibrateAvailable(Context context) {
        Vibrator mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        return mVibrator.hasVibrator();
    }
    
	public static void updateVolume(Context cxt, RemoteViews rv, int resId,
			int[] mIconIds) {
		Ringtone rintone = new Ringtone(cxt);
		int mnRingMode = rintone.getRingerMode();
		int volume = -1;
		if (mnRingMode == AudioManager.RINGER_MODE_NORMAL) {
			Volume mVolume = rintone.getRingVolumeEx();
			// Converts to a percentage with integer division: 5 of 7 gives 500 / 7 = 71, which
			// volume2Index maps to index 2. Outside normal mode volume stays -1 and maps to index
			// 0.
			volume = mVolume.current * 100 / mVolume.max;
		}
		int current = volume2Index(volume);
		if (current == 0) {//静音
			if (rintone.isVibrate()) {//震动
				// Index 4 marks silent but vibrating, so mIconIds must hold at least five entries.
				current = 4;
			}
		}
		rv.setImageViewResource(resId, mIconIds[current]);
	}
	public static void setVolume(Context cxt) {
		Ringtone rintone = new Ringtone(cxt);
		if (rintone.isVibrate()) {
			// Any vibrating state, including normal mode with ringer vibration on, is followed by
			// silent mode.
			rintone.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else {
			int mnRingMode = rintone.getRingerMode();
			int volume = -1;
			Volume mVolume = rintone.getRingVolumeEx();
			if (mnRingMode == AudioManager.RINGER_MODE_NORMAL) {
				volume = mVolume.current * 100 / mVolume.max;
			}
			int current = volume2Index(volume);
			// Full volume, index 3, is followed by vibrate-only mode rather than another volume
			// step.
			if (current == 3) {
				rintone.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			} else {
				// 切换到下一档音量
				current++;
				// Trace with max 7: from silent, index 1 gives 25 * 7 / 100 = 1; 1 of 7 is 14%,
				// index 1, so the next step is 50 * 7 / 100 = 3; 3 of 7 is 42%, index 2, so next
				// is 7; 7 of 7 is 100%, index 3, which switches to vibrate.
				setVolume(rintone, current, mVolume.max);
			}
		}
	}
	/**
	 * 根据轮换的情况，来分别设置当前的音量。
	 * @param rt
	 * @param index 在index2Volume函数范围内的，否则调用rt.onlyVibrate();
	 * @param max 最大音量
	 */
	public static void setVolume(Ringtone rt, final int index, final int max) {
		// Indices above 3 or below 0 fall to the default case and switch to vibrate only.
		switch (index) {
		case 0:// 静音
			// Keeps vibration if it is on, otherwise makes the phone fully silent.
			if (!rt.isVibrate()) {
				rt.neitherRingOrVibrate();
			} else {
				rt.onlyVibrate();// 仅仅震动
			}
			break;
		case 1:// 25%
			// Integer arithmetic rounds down: a max of 15 gives 25 * 15 / 100 = 3.
			setVolume(rt, 25 * max / 100);
			break;
		case 2:// 50%
			setVolume(rt, 50 * max / 100);
			break;
		case 3:// 100%
			setVolume(rt, max);
			break;
		default://进行震动
			rt.onlyVibrate();
			break;
		}
	}
	/**
	 * 设置当前的音量，并且对应响铃的震动状态
	 * @param rt
	 * @param volume
	 */
	protected static void setVolume(Ringtone rt, final int volume) {
		// Checked before the ringer mode is forced to normal, so the current vibrate state carries
		// over to the new volume.
		if (rt.isVibrate()) {
			rt.ringAndVibrate();// 响铃以及震动
		} else {
			rt.onlyRing();
		}
		// 设置音量
		rt.setRingVolume(volume);
	}
	public static int index2Volume(int index) {
		// -1 covers index 0 and any index outside 1 to 3.
		int volume = -1;
		switch (index) {
		case 1://25%
			volume = 25;
			break;
		case 2://50%
			volume = 50;
			break;
		case 3://100%
			volume = 100;
			break;
		default:
			break;
		}
		return volume;
	}
	public static int volume2Index(int volume) {
		// Ranges: -1 gives 0, 0 to 37 gives 1, 38 to 99 gives 2, and 100 or any other value gives
		// 3; a volume of 0 in normal mode therefore gives 1, not 0.
		int index = 3;
		if (volume == -1) {
			index = 0;
		} else if (volume >= 0 && volume < 38) {
			index = 1;
		} else if (volume >= 38 && volume < 100) {
			index = 2;
		}
		return index;
	}
	public static class Volume {
		/**
		 * 当前音量
		 */
		public int current;
		/**
		 * 最大音量
		 */
		public int max;
	}

}
