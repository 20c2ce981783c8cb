/*
 * Runs a signal refresh that briefly switches airplane mode on and then off while a full-screen
 * overlay is shown. showFloatWindow checks for a ready SIM and for airplane mode being off, turns
 * airplane mode on, adds the overlay and starts EnhanceSignalTask. The task waits, turns airplane
 * mode off and updates the overlay text; a follow-up thread turns it off again if needed, then
 * calls dismiss to remove the overlay. mviewFloat is the shared state: it is non-null while a run
 * is in progress, which also blocks a second start. Airplane mode is written only below API 17.
 */
package com.lorvono.optimize.signal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.optimize_oem9.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FloatSignalWindow {
    Activity mctx;
    WindowManager windowManager;
    View mviewFloat;

    public FloatSignalWindow(Activity activity) {
        this.mctx = activity;
        // The application context's window manager is used for both adding and removing the
        // overlay, so both calls go through the same manager.
        windowManager = (WindowManager) mctx.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
    }

    public void showFloatWindow() {
        // A non-null overlay means a run is still going, so repeated calls do nothing until
        // dismiss clears it.
        if (mviewFloat == null) {
            if (!MobileHelper.isMobileConnected(mctx)) {
                Toast.makeText(mctx, R.string.signal_no_network, Toast.LENGTH_SHORT).show();
            } else if (isAirplaneMode()) {
                Toast.makeText(mctx, R.string.signal_airplane_on, Toast.LENGTH_SHORT).show();
            } else {
                // Airplane mode is switched on before the overlay appears; on API 17 and above
                // setMode does nothing here.
                setMode(1);
                mviewFloat = LayoutInflater.from(mctx).inflate(R.layout.window_float, null);
                windowManager.addView(mviewFloat, getLayoutParams());
                new EnhanceSignalTask().execute();
            }
        }
    }

    public void dismiss() {
        if (mviewFloat != null) {
            windowManager.removeView(mviewFloat);
            // Setting the view to null lets showFloatWindow start again, and it tells
            // onPostExecute that the overlay is gone.
            mviewFloat = null;
        }
    }

    private WindowManager.LayoutParams getLayoutParams() {
        // Builds a phone-type overlay that does not take key focus; the later FILL_PARENT
        // assignments are the ones that take effect, so it covers the whole screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置窗口位置
        layoutParams.x = 0;
        layoutParams.y = 0;
        // 设置宽和高
        layoutParams.width = 350;
        layoutParams.height = 150;
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        return layoutParams;
    }

	/* 切换飞行模式（仅 SDK 17 以下） */

    private void setMode(int state) {
        // Writes AIRPLANE_MODE_ON (1 on, 0 off) and broadcasts the change with a boolean "state"
        // extra, so state 1 sends true. This happens only below API 17.
        if (android.os.Build.VERSION.SDK_INT < 17) {
            boolean isEnable = state == 1;
            Settings.System.putInt(mctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON,
                    state);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", isEnable);
            mctx.sendBroadcast(intent);
        }
    }

    /**
     * Reads the same system setting. If the setting is missing, the exception is logged and the
     * value stays 0, so the method reports airplane mode as off.
     */
    public boolean isAirplaneMode() {
        int isAirplaneMode = 0;
        try {
            isAirplaneMode = Settings.System.getInt(mctx.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return isAirplaneMode == 1;
    }

    /**
     * Records whether setMobileDataUnenabled switched mobile data off, so setMobileDataEnabled
     * restores it only in that case and only once.
     */
    boolean isNeedMobileData = false;

    // 将Gingerplus机器移动数据关闭
    private void setMobileDataUnenabled() {
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile data is switched off only when the mobile network is connected or connecting,
            // and only on API 17 and above.
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                    || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTING) {
                isNeedMobileData = true;
                setMobileDataEnabledGingerplus(false);
            } else {
                isNeedMobileData = false;
            }
        }
    }

    private void setMobileDataEnabled() {
        if (android.os.Build.VERSION.SDK_INT >= 17 && isNeedMobileData) {
            isNeedMobileData = false;
            setMobileDataEnabledGingerplus(true);
        }
    }

    /**
     * Uses reflection to read the connectivity manager's internal "mService" field and call its
     * setMobileDataEnabled(boolean). Any failure along the way, such as the field or method not
     * existing, is swallowed, so the call then has no effect.
     */
    private void setMobileDataEnabledGingerplus(boolean enabled) {
        try {
            final ConnectivityManager conman = (ConnectivityManager) mctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final Class conmanClass = Class.forName(conman.getClass().getName());
            final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField.get(conman);
            final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass()
                    .getName());
            final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod(
                    "setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Timeline: 2 s after start airplane mode is turned off, and 3 s later the overlay shows the
     * recovery text. About 2 s after that, a plain thread clears airplane mode again if it is
     * still on and removes the overlay, for roughly 7 s in all.
     */
    class EnhanceSignalTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // These sleeps run on the task's background thread, so the UI keeps responding
                // while the radios switch.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            setMode(0);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The overlay may already have been removed by dismiss, so its views are touched only
            // while it still exists.
            if (mviewFloat != null) {
                TextView tvContent = (TextView) mviewFloat.findViewById(R.id.window_wifi_tv_content);
                tvContent.setText(R.string.window_wifi_tv_recover);
                ((ImageView) mviewFloat.findViewById(R.id.window_wifi_img)).setVisibility(View.VISIBLE);
                ((ProgressBar) mviewFloat.findViewById(R.id.window_wifi_progress)).setVisibility(View.GONE);
            }
            // After a further 2 s on a plain thread, airplane mode is turned off again if it is
            // still on, and then the overlay is removed on the UI thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isAirplaneMode()) {
                        setMode(0);
                    }
                    // dismiss works on the window manager, so it is posted back to the activity's
                    // UI thread.
                    mctx.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            }).start();
        }

    }
}
