/*
 * Shows a panel of quick-setting switches in which each of nine icons reflects one device setting,
 * read through the model objects built in onCreate. Tapping a button goes through onclick to a
 * set* method. That method changes the setting in an AsyncTask background step, then calls the
 * matching update* method in onPostExecute to redraw that one icon on the UI thread. The models
 * and image views must exist before any update* method runs, because every update reads both. A
 * receiver for the "broadcast_update_widget" action redraws all icons while the activity is
 * started, and onStop unregisters it and finishes the activity.
 */
package com.lorvono.optimize.widget.switches;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorvono.optimize.MainActivity;
import com.lorvono.optimize.widget.switches.model.AutoSync;
import com.lorvono.optimize.widget.switches.model.Bluetooth;
import com.lorvono.optimize.widget.switches.model.MobileData;
import com.lorvono.optimize.widget.switches.model.Ringtone;
import com.lorvono.optimize.widget.switches.model.ScreenSetting;
import com.lorvono.optimize.widget.switches.model.Wifi;
import com.lorvono.optimize_oem9.R;

public class SwitchesActivity extends Activity {
    /**
     * Created in onCreate and unregistered in onStop; the same instance must be passed to both
     * calls.
     */
    private RefreshStateRecieve recieve;
    private ImageView imgWifi;
    private ImageView imgMoblieData;
    private ImageView imgLight;
    private ImageView imgVoume;
    private ImageView imgBluetooth;
    private ImageView imgHaptic;
    private ImageView imgRotate;
    private ImageView imgSync;
    private ImageView imgTimeout;
    private Wifi wifi;
    private MobileData data;
    private ScreenSetting screen;
    private Ringtone rintone;
    private Bluetooth bluetooth;
    private AutoSync sync;

    /**
     * For wifi, data, bluetooth and sync, the update methods map enabled to index 0, so the on
     * icon must stay first in those arrays.
     */
    private int[] iconsWifi = {
            R.drawable.ic_appwidget_settings_wifi_on,
            R.drawable.ic_appwidget_settings_wifi_off,
    };
    private int[] iconsData = {
            R.drawable.ic_appwidget_settings_data_on,
            R.drawable.ic_appwidget_settings_data_off,
    };

    /**
     * Indices 0 to 3 come from ScreenSetting.brightness2Index, and index 4 is chosen only by
     * updateLight when auto brightness is on.
     */
    private int[] iconsLight = {
            R.drawable.ic_appwidget_settings_screen_light_10,
            R.drawable.ic_appwidget_settings_screen_light_20,
            R.drawable.ic_appwidget_settings_screen_light_50,
            R.drawable.ic_appwidget_settings_screen_light_100,
            R.drawable.ic_appwidget_settings_screen_light_auto,
    };

    /**
     * Indices 0 to 3 come from Ringtone.volume2Index, and index 4 is chosen only by updateVolume
     * when that index is 0 and vibrate is on.
     */
    private int[] iconsVolume = {
            R.drawable.ic_appwidget_settings_volume_0,
            R.drawable.ic_appwidget_settings_volume_30,
            R.drawable.ic_appwidget_settings_volume_60,
            R.drawable.ic_appwidget_settings_volume_100,
            R.drawable.ic_appwidget_settings_vibrate_on,
    };

    private int[] iconsBluetooth = {
            R.drawable.ic_appwidget_settings_bluetooth_on,
            R.drawable.ic_appwidget_settings_bluetooth_off,
    };

    /**
     * The raw state from ScreenSetting is used as the index here, so 0 is the off icon and 1 the
     * on icon, the reverse of the order in the on/off arrays above.
     */
    private int[] iconsHaptic = {
            R.drawable.ic_appwidget_settings_haptic_off,
            R.drawable.ic_appwidget_settings_haptic_on,
    };

    private int[] iconsRotate = {
            R.drawable.ic_appwidget_settings_rorate_off,
            R.drawable.ic_appwidget_settings_rorate_on,
    };

    private int[] iconsSync = {
            R.drawable.ic_appwidget_settings_sync_on,
            R.drawable.ic_appwidget_settings_sync_off,
    };

    /**
     * Six entries indexed by ScreenSetting.timeout2Index, which setTimeoutState steps through one
     * at a time.
     */
    private int[] iconsTimeout = {
            R.drawable.ic_appwidget_settings_timeout_15s,
            R.drawable.ic_appwidget_settings_timeout_30s,
            R.drawable.ic_appwidget_settings_timeout_1m,
            R.drawable.ic_appwidget_settings_timeout_2m,
            R.drawable.ic_appwidget_settings_timeout_10m,
            R.drawable.ic_appwidget_settings_timeout_30m,

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, or findViewById returns null for every icon.
        setContentView(R.layout.activity_switch);
        wifi = new Wifi(this);
        data = new MobileData(this);
        screen = new ScreenSetting(this);
        rintone = new Ringtone(this);
        bluetooth = new Bluetooth(this);
        sync = new AutoSync(this);
        recieve = new RefreshStateRecieve();
        // initViews has to run before updateViews, since each update writes into these image
        // views.
        initViews();
        updateViews();

        // Registered after the first draw, so later broadcasts only refresh icons that already
        // show a state.
        this.registerReceiver(recieve, new IntentFilter("broadcast_update_widget"));
    }

    private void initViews() {
        imgWifi = (ImageView) findViewById(R.id.img_wifi);
        imgMoblieData = (ImageView) findViewById(R.id.img_data);
        imgLight = (ImageView) findViewById(R.id.img_light);
        imgVoume = (ImageView) findViewById(R.id.img_volume);
        imgBluetooth = (ImageView) findViewById(R.id.img_bluetooth);
        imgHaptic = (ImageView) findViewById(R.id.img_haptic);
        imgRotate = (ImageView) findViewById(R.id.img_rotate);
        imgSync = (ImageView) findViewById(R.id.img_sync);
        imgTimeout = (ImageView) findViewById(R.id.img_timeout);
    }

    /**
     * Re-reads every setting from the models each time, both at creation and on each broadcast.
     */
    private void updateViews() {
        updateWifiState();
        updateDataState();
        updateLight();
        updateVolume();
        updateBluetooth();
        updateHaptic();
        updateRotate();
        updateSync();
        updateTimeoutState();
    }

    private void updateTimeoutState() {
        int timeout = screen.getTtimeout();
        // The index is used directly on iconsTimeout, so it must fall in 0 to 5.
        timeout = ScreenSetting.timeout2Index(timeout);
        imgTimeout.setImageResource(iconsTimeout[timeout]);
    }

    private void updateSync() {
        // Enabled maps to 0, the on icon, and disabled maps to 1.
        int sync = this.sync.isEnabled() ? 0 : 1;
        imgSync.setImageResource(iconsSync[sync]);
    }

    private void updateRotate() {
        // getRotation is used directly as the index and must be 0 or 1.
        imgRotate.setImageResource(iconsRotate[screen.getRotation()]);
    }

    private void updateHaptic() {
        imgHaptic.setImageResource(iconsHaptic[screen.getHapticState()]);
    }

    private void updateBluetooth() {
        int bluetooth = this.bluetooth.isEnabled() ? 0 : 1;
        imgBluetooth.setImageResource(iconsBluetooth[bluetooth]);
    }

    private void updateVolume() {
        int mnRingMode = rintone.getRingerMode();
        // Stays -1 when the ringer is not in normal mode, so volume2Index then sees -1 rather than
        // a percentage.
        int volume = -1;
        if (mnRingMode == AudioManager.RINGER_MODE_NORMAL) {
            // 正常模式下取铃声音量百分比
            Ringtone.Volume mVolume = rintone.getRingVolumeEx();
            // Integer percentage of the ring volume; for example, current 7 with max 15 gives 700
            // / 15 = 46.
            volume = mVolume.current * 100 / mVolume.max;
        }

        int current = Ringtone.volume2Index(volume);
        // Index 0 covers both the lowest bucket and non-normal ringer modes, so the vibrate flag
        // decides between the vibrate icon 4 and the muted icon 0.
        if (current == 0) {
            current =  rintone.isVibrate() ? 4 : 0;
        }
        imgVoume.setImageResource(iconsVolume[current]);
    }

    private void updateLight() {
        int current;
        if (screen.isAutoBrightness()) {
            // Auto brightness takes precedence over the manual level, which is not read at all in
            // that case.
            current = 4;
        } else {
            int brightness = screen.getBrigtness();
            current = ScreenSetting.brightness2Index(brightness);
        }
        imgLight.setImageResource(iconsLight[current]);
    }

    /**
     * 更新移动数据的状态。
     */
    private void updateDataState() {
        int i = 0;
        // The initial 0 is always overwritten; enabled gives 0, the on icon.
        i = data.isEnabled() ? 0 : 1;
        imgMoblieData.setImageResource(iconsData[i]);
    }

    private void updateWifiState() {
        int i = wifi.isWifiOpen() ? 0 : 1;
        imgWifi.setImageResource(iconsWifi[i]);
    }

    /**
     * Dispatches by view id, and ids not listed are ignored. GPS and airplane mode open system
     * settings screens instead of changing state here, and the launch button opens MainActivity
     * and closes this panel.
     */
    public void onclick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_wifi:
                setWifiState();
                break;
            case R.id.btn_data:
                setDataState();
                break;
            case R.id.btn_light:
                setLightState();
                break;
            case R.id.btn_volume:
                setVolumeState();
                break;
            case R.id.btn_timeout:
                setTimeoutState();
                break;
            case R.id.btn_gps:
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Starts the settings screen in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.btn_airplane:
                Intent intentAirplane = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                intentAirplane.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentAirplane);
                break;
            case R.id.btn_bluetooth:
                setBluetoothState();
                break;
            case R.id.btn_sync:
                setSyncState();
                break;
            case R.id.btn_rotate:
                setRotateState();
                break;
            case R.id.btn_haptic:
                setHapticState();
                break;
            case R.id.btn_lauch:
                startActivity(new Intent(this, MainActivity.class));
                this.finish();
                break;
        }
    }

    private void setTimeoutState() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Reads the current timeout, maps it to an icon index, steps one index forward and
                // maps that back to a timeout; for example, index 2 becomes 3, and
                // index2Timeout(3) is stored.
                int timeout = screen.getTtimeout();
                timeout = ScreenSetting.timeout2Index(timeout);
                timeout ++;
                timeout = ScreenSetting.index2Timeout(timeout);
                screen.setTimeout(timeout);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateTimeoutState();
            }
        }.execute();
    }

    private void setRotateState() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Toggle rule: 1 becomes 0, and any other value becomes 1.
                screen.setRotation(screen.getRotation() == 1 ? 0 : 1);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateRotate();
            }
        }.execute();
    }

    private void setSyncState() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Read and write both happen off the UI thread, and updateSync reads the state
                // again afterward rather than assuming the new value.
                sync.enable(!sync.isEnabled());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateSync();
            }
        }.execute();
    }

    private void setHapticState() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                screen.setHapticState(screen.getHapticState() == 1? 0 : 1);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateHaptic();
            }
        }.execute();
    }

    private void setBluetoothState() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // When Bluetooth is unavailable nothing is changed, but onPostExecute still
                // redraws the icon.
                if (bluetooth.isAvailable()) {
                    bluetooth.enable(!bluetooth.isEnabled());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateBluetooth();
            }
        }.execute();
    }

    private void setVolumeState() {
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // The choice of the next volume step happens inside Ringtone.setVolume; this
                // activity only redraws the icon afterward.
                Ringtone.setVolume(SwitchesActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateVolume();
            }
        }.execute();
    }

    private void setLightState() {
        new AsyncTask<Void,Void,Integer>(){
            @Override
            protected Integer doInBackground(Void... params) {
                // The level that setLight returns is passed to onPostExecute and divided by 255
                // there.
                return ScreenSetting.setLight(SwitchesActivity.this, true);
            }

            @Override
            protected void onPostExecute(Integer brightness) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Applies the new level to this window right away; for example, 128 gives 128 /
                // 255f, about 0.50. Window attributes may only be changed on the UI thread, which
                // is why this is not done in doInBackground.
                lp.screenBrightness = brightness / 255f;
                getWindow().setAttributes(lp);

                updateLight();
            }
        }.execute();
    }

    private void setDataState() {
        // Availability is checked on the UI thread before any task starts, so when data is
        // unavailable there is no toggle and no redraw.
        if (data.isAvailable()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    data.enable(!data.isEnabled());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    updateDataState();
                }
            }.execute();
        }
    }

    private void setWifiState() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Toggles against the state read just now on the background thread.
                wifi.enable(!wifi.isWifiOpen());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateWifiState();
            }
        }.execute();
    }

    /**
     * Inner class, so onReceive can call the enclosing activity's updateViews; receivers
     * registered without a handler run onReceive on the main thread, where touching views is
     * allowed.
     */
    class RefreshStateRecieve extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViews();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onCreate; because the activity then finishes, the next
        // launch runs onCreate and registers again.
        unregisterReceiver(recieve);
        finish();
    }
}
