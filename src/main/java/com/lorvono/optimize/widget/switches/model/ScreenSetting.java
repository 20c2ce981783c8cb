/*
 * Reads and writes screen settings in Settings.System: brightness and its auto mode, screen-off
 * timeout, accelerometer rotation and haptic feedback. The setters for brightness, timeout,
 * rotation and haptics write the value and then call notifyChange on its URI, which reaches
 * observers added through registerContentObserver with one of the four type constants. The static
 * helpers back a widget: updateLightImg picks a brightness icon, setLight steps brightness through
 * auto, 25, 63, 127 and 255, and the index and timeout pairs map between widget steps and
 * milliseconds.
 */
package com.lorvono.optimize.widget.switches.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.lorvono.optimize.widget.switches.DummyBrightnessActivity;
import com.lorvono.optimize_oem9.R;

public class ScreenSetting extends AppContext{
	/**
	 * Type keys for registerContentObserver; any other value registers nothing.
	 */
	public static final int SCREEN_BRIGHTNESS = 0x0;
	public static final int SCREEN_OFF_TIMEOUT = 0x1;
	public static final int SCREEN_ROTATION = 0x2;
	public static final int SCREEN_HAPTIC = 0x3;

    public ScreenSetting(Context context) {
        super(context);
    }
    /**
     * 获取亮度
     * @return
     */
    public int getBrigtness() {
        // -1 when the setting is missing, which brightness2Index maps to index 4.
        return Settings.System.getInt(mCtx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }
    /**
     * 设置亮度
     * @param brightness
     */
    public void setBrightness(int brightness)
    {
        final ContentResolver cr = mCtx.getContentResolver();
        final Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
        // Tells observers of this URI that the value changed, so registered ContentObservers run.
        cr.notifyChange(uri, null);
    }
    
    public int getBrightnessMode() {
		// -1 when missing, so isAutoBrightness then returns false.
		return Settings.System.getInt(mCtx.getContentResolver(), 
					Settings.System.SCREEN_BRIGHTNESS_MODE, 
					-1); 
	}

	public boolean isAutoBrightness() {
		return getBrightnessMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}
	
	public void setBrightnessMode(int mode){
		ContentResolver contentResolver = mCtx.getContentResolver();
		try {
			// Any exception from the write is swallowed; unlike the other setters, no notifyChange
			// follows.
			Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		} catch (Exception e) {}
	}
    /**
     * 获取关闭前的超时时间。
     * @return
     */
    public int getTtimeout() {
        return Settings.System.getInt(mCtx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }
    /**
     * 设置超时时间
     * @param timeout
     */
    public void setTimeout(int timeout)
    {
        final ContentResolver cr = mCtx.getContentResolver();
        final Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, timeout);
        cr.notifyChange(uri, null);
    }
    /**
     * 获取超时的模式。
     */
    public int getTimeoutMode(){
    	// Reads a key that is not a platform constant; 0 when it is absent.
    	return Settings.System.getInt(mCtx.getContentResolver(), "expanded_screentimeout_mode", 0);
    }
    /**
     * 获取屏幕翻转状态
     * @return
     */
    public int getRotation() {
        return Settings.System.getInt(mCtx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }
    /**
     * 设置旋转状态
     * @param state
     */
    public void setRotation(int state)
    {
        final ContentResolver cr = mCtx.getContentResolver();
        final Uri uri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, state);
        cr.notifyChange(uri, null);
    }
    /**
     * 获取触摸反馈的状态。
     * @return
     */
    public int getHapticState() {
        return Settings.System.getInt(mCtx.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
    }    
    /**
     * 设置触摸反馈的状态。
     * @param state
     */
    public void setHapticState(int state)
    {
        final ContentResolver cr = mCtx.getContentResolver();
        final Uri uri = Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED);
        Settings.System.putInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, state);
        cr.notifyChange(uri, null);
    }
    public void registerContentObserver(int type, boolean notifyForDescendents, ContentObserver observer){
	    Uri uri = null;
	    switch (type) {
		case SCREEN_BRIGHTNESS:
			uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
			break;
		case SCREEN_OFF_TIMEOUT:
			uri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
			break;
		case SCREEN_ROTATION:
			uri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
			break;
		case SCREEN_HAPTIC:
			uri = Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED);
			break;
		default:
			break;
		}
	    // Unknown types leave uri null and nothing is registered.
	    if (uri != null) {
	    	ContentResolver cr = mCtx.getContentResolver();
	    	cr.registerContentObserver(uri, notifyForDescendents, observer);
		}
	}
    public static void updateLightImg(Context cxt, RemoteViews views, int resId, int[] mIconIds) {
		ScreenSetting mLight = new ScreenSetting(cxt);
		// Index 4 stays in place when brightness is automatic or out of range, so mIconIds needs
		// five entries.
		int current = 4;
		if (mLight.isAutoBrightness()) {
			views.setImageViewResource(resId, R.drawable.ic_appwidget_settings_screen_light_auto);
		}else {
			int brightness = mLight.getBrigtness();
			current = brightness2Index(brightness);
		}
		views.setImageViewResource(resId, mIconIds[current]);
	}
	public static int brightness2Index(int brightness) {
		int layoutIndex = 4;
    	// Ranges: 1 to 30 gives 0, 31 to 100 gives 1, 101 to 200 gives 2, 201 to 255 gives 3; 0,
    	// negatives and values above 255 give 4.
    	if (brightness > 0 && brightness <= 30) {
    		layoutIndex = 0;
		}else if (brightness > 30 && brightness <= 100) {
			layoutIndex = 1;
		}else if (brightness > 100 && brightness <= 200) {
			layoutIndex = 2;
		}else if (brightness > 200 && brightness <= 255){
			layoutIndex = 3;
		}
		return layoutIndex;
	}
	
	public static int setLight(Context cxt, boolean isFromActivity) {
		ScreenSetting mLight = new ScreenSetting(cxt);
		int current = 4;
		if (mLight.isAutoBrightness()) {
			current = 0;
			// Auto mode becomes -1 here so the increment below yields index 0, the lowest manual
			// level, 25.
			current--;
		}else {
			int brightness = mLight.getBrigtness();
	    	current = brightness2Index(brightness);
		}
		// Manual levels move up one: 25 is index 0 and goes to 63, 63 to 127, 127 to 255, and 255
		// at index 3 becomes index 4, which index2Brightness turns into -1 and so back to auto.
		current++;
		int brightness = index2Brightness(current);
		
		// -1 selects automatic mode; the stored brightness value is left as it was.
		if(brightness == -1) {
			new ScreenSetting(cxt).setBrightnessMode(
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
		else {
			// Switches to manual mode, then writes the new level directly, without notifyChange.
			new ScreenSetting(cxt).setBrightnessMode(
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			Settings.System.putInt(
					cxt.getContentResolver(), 
					Settings.System.SCREEN_BRIGHTNESS, 
					brightness);
		}
		if(!isFromActivity){
			// When the call does not come from an activity, DummyBrightnessActivity is started
			// with the new value under "brightness value", -1 for auto; FLAG_ACTIVITY_NEW_TASK is
			// needed because cxt need not be an Activity.
			Intent intent = new Intent(cxt, DummyBrightnessActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("brightness value", brightness);
			cxt.startActivity(intent);
		}
		return brightness;
	}
	public static int index2Brightness(int index) {
		// Index 4 and any index outside 0 to 3 give -1, which setLight reads as automatic.
		int brightness = -1;
		switch (index) {
		case 0:
			brightness = 25;//10%
			break;
		case 1:
			brightness = 63;//25%
			break;
		case 2:
			brightness = 127;//50%
			break;
		case 3:
			brightness = 255;//100%
			break;
		case 4:
		default:
			break;
		}
		return brightness;
	}
	public static int timeout2Index(int timeout) {
		int layoutIndex = 0;
		// Upper bounds are inclusive and in milliseconds: 45,000 ms is past 30 s and within 60 s,
		// giving 2; anything over 10 minutes gives 5.
		if (timeout <= 15 * 1000) {
			layoutIndex = 0;
		} else if (timeout <= 30 * 1000) {
			layoutIndex = 1;
		} else if (timeout <= 60 * 1000) {
			layoutIndex = 2;
		} else if (timeout <= 120 * 1000) {
			layoutIndex = 3;
		} else if (timeout <= 10 * 60 * 1000){
			layoutIndex = 4;
		} else {
			//default 
			layoutIndex = 5;
		}
		return layoutIndex;
	}
	
	public static int index2Timeout(int index) {
		// An index outside 0 to 5 keeps the 15-second default.
		int timout = 15 * 1000;
		switch (index) {
		case 0:
			timout = 15 * 1000;//15s
			break;
		case 1:
			timout = 30 * 1000;//30s
			break;
		case 2:
			timout = 60 * 1000;//60s
			break;
		case 3:
			timout = 120 * 1000;//120s
			break;
		case 4:
			timout = 10 * 60 * 1000;//10min
			break;
		case 5:
			timout = 30 * 60 * 1000;//30min
			break;
		default:
			break;
		}
		return timout;
	}
}
