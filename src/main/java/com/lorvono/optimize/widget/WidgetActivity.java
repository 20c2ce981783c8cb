/*
 * Runs the widget-triggered clean screen. After a serial check and a ten-second throttle, it
 * starts WidgetAnimHelper's staged animation, which calls back onProgress to record free memory
 * and start the optimize service. Progress broadcasts from the service advance the animation
 * stages through the receiver, and the clean-over broadcast is kept for the result. onComplete
 * shows a toast summarising freed memory, cache and history, stamps the last clean time, and then
 * either finishes or waits for a rating prompt. isComplete stops onStop from showing its cancel
 * toast when the screen closes on purpose.
 */
package com.lorvono.optimize.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvono.cmm.AppContext;
import com.lorvono.cmm.GA;
import com.lorvono.cmm.Settings;
import com.lorvono.optimize.MemoryHelper;
import com.lorvono.optimize.accelerate.Result;
import com.lorvono.optimize.auth.Auth;
import com.lorvono.optimize.auth.SnInputActivity;
import com.lorvono.optimize.service.Command;
import com.lorvono.optimize.service.OptimizeService;
import com.lorvono.optimize.tip.MarkGuideDialog;
import com.lorvono.optimize_oem9.R;
import com.lorvono.util.AudioPlay;

/**
 * 小部件加速
 */
public class WidgetActivity extends Activity implements WidgetAnimHelper.CallBack
{
    ImageView imgHalfRotate, imgRotate;
    RelativeLayout backgroud;
    FrameLayout layout;
    ProcessReciever receiver;
    WidgetAnimHelper animHelper;
    Intent recieveIntent;
    /**
     * Set on every path that finishes on purpose, so onStop does not treat that finish as a user
     * cancel.
     */
    boolean isComplete;
    /**
     * Pending delay before the rating prompt; both onStop and onBackPressed cancel it.
     */
    MarkDialogShow task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_widget);

        MarkGuideDialog.init(this);
        GA.getInstance(this).sendEvent("ui_action", "button_press", "widget_accelerate", null);
        sendBroadcast(new Intent("oem9_broadcast_check_wake_up"));
        Auth auth = new Auth(this);
        auth.setOnAuthSuccessListener(new Auth.IAuthSuccessListener() {
            public void onAuthSuccess(String sn) {
            }

            public void onAuthFailed() {
                isComplete = true;
                Intent intent = new Intent(WidgetActivity.this, SnInputActivity.class);
                startActivity(intent);
                finish();
                stopService(new Intent(WidgetActivity.this, OptimizeService.class));
            }
        });
        auth.checkSn();
        // If the auth failure callback has already called finish() during checkSn, stop here,
        // before the receiver is registered or any animation starts.
        if (isFinishing()) return;
        if (isNeedClean()) {
            // If another clean is already running, finish with a toast instead of starting a
            // second one.
            boolean isCleanRunning  = ((AppContext)getApplication()).getCleanRunState();
            if (isCleanRunning) {
                isComplete = true;
                NewDataToast.makeText(WidgetActivity.this, R.string.widget_clean_running).show();
                finish();
            } else {
                init();
                animHelper.startAnim();
            }
        } else {
            isComplete = true;
            NewDataToast.makeText(this, R.string.main_no_need_accelerate).show();
            finish();
        }
    }

    private boolean isNeedClean() {
        // 10s内不重复执行
        long lastTime = Settings.getLong(this, "widget_last_clean_time", 0);
        // No stored time means no clean has run yet. For example, a stored 100000 with now at
        // 105000 gives a diff of 5000, which is under 10000, so the method returns false.
        if (lastTime == 0) return true;
        // The clock has moved backwards. Without this reset, the negative diff would block
        // cleaning until the clock passed the stored time.
        if (System.currentTimeMillis() < lastTime) {
            Settings.set(this, "widget_last_clean_time", System.currentTimeMillis());
            return true;
        } else {
            long diff = System.currentTimeMillis() - lastTime;
            if (diff >= 10 * 1000) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void init() {
        imgHalfRotate = (ImageView) findViewById(R.id.widget_image_arrow);
        imgRotate = (ImageView) findViewById(R.id.widget_image_cycle);
        layout = (FrameLayout) findViewById(R.id.widget_layout);
        backgroud = (RelativeLayout) findViewById(R.id.widget_backgroud);
        // The receiver is only created on the cleaning path, which is why onDestroy checks it for
        // null before unregistering.
        receiver = new ProcessReciever();
        IntentFilter fiter = new IntentFilter("oem9_broadcast_widget_clean");
        fiter.addAction("oem9_broadcast_widget_clean_over");
        registerReceiver(receiver, fiter);
        // The helper's constructor reads settings and may count installed apps to size the scan
        // stage.
        animHelper = new WidgetAnimHelper(this, backgroud, layout, imgHalfRotate, imgRotate);
        animHelper.SetCallBack(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(task!= null){
            // cancel(false) keeps onPostExecute from running, so no rating dialog appears after
            // the user leaves.
            task.cancel(false);
            task = null;
        }
        // Leaving the screen before onComplete aborts it with a cancel toast.
        if (!isComplete) {
            NewDataToast.makeText(this, R.string.widget_clean_cancle).show();
            this.finish();
        }
    }
    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        if(task!= null){
            task.cancel(false);
            task = null;
        }
        super.onBackPressed();
    }
    private void showResult() {
        playAudio();
        // If the clean-over broadcast has not arrived yet, only the sound plays and no toast is
        // shown.
        if(recieveIntent != null) {
            Object extra = recieveIntent.getSerializableExtra("result");
            if (extra instanceof Result) {
                String textShow = buildResultString((Result) extra);
                NewDataToast.makeText(this, textShow).show();
            }
        }
    }
    private String buildResultString(Result result) {
        String textShow = "";
        boolean isCleanTask = Settings.getBoolean(this, "bkgndclean.item.task", true);
        // Freed memory is measured against the baseline taken in onProgress, so it can be zero or
        // negative.
        long memValue = MemoryHelper.getAvailMemory(this) - oldMemAvail;
        if (isCleanTask) {
            // With task cleaning on, nothing freed and no cache or history means there is nothing
            // to report. For example, memValue 0 with a cacheSize of 5 MB fails this test; if
            // cache cleaning is off, no line is added and the method reaches the final empty
            // check.
            if (memValue <= 0 && result.cacheSize == 0 && result.historyCount == 0) {
                textShow = getString(R.string.main_no_need_accelerate);
                return textShow;
            } else if (memValue > 0 && result.taskCount > 0) {
                textShow = getString(R.string.widget_clean_item_task)
                        + getString(R.string.accelerate_over_tip_format1,
                        Formatter.formatFileSize(this, (memValue >= 0) ? memValue : 0), result.taskCount);
            }
        }
        boolean isCleanCache = Settings.getBoolean(this, "bkgndclean.item.cache", false);
        if (isCleanCache) {
            if (result.cacheSize > 0) {
                // Every section after the first starts on a new line.
                if (!TextUtils.isEmpty(textShow)) textShow += "\n";
                textShow += getString(R.string.widget_clean_item_cache)
                        + getString(R.string.accelerate_over_tip_format1,
                        Formatter.formatFileSize(this, result.cacheSize), result.cacheCount);
            }
        }
        boolean isCleanHistory = Settings.getBoolean(this, "bkgndclean.item.history", false);
        if (isCleanHistory) {
            if (result.historyCount > 0) {
                if (!TextUtils.isEmpty(textShow)) {
                    textShow += "\n";
                }
                textShow += getString(R.string.widget_clean_item_history)
                        + getString(R.string.accelerate_over_tip_format2, result.historyCount);
            }
        }
        // Reached when no enabled category had a positive amount, for example memory freed while
        // taskCount is 0.
        if (TextUtils.isEmpty(textShow)) {
            textShow = getString(R.string.main_no_need_accelerate);
        }
        return textShow;
    }

    public void onPrepare() {
    }
    long oldMemAvail = 0;
    public void onProgress() {
        // The baseline must be read before the service starts, so that buildResultString measures
        // only what this clean frees.
        oldMemAvail = MemoryHelper.getAvailMemory(this);
        Intent intent = new Intent();
        intent.putExtra("type", Command.CLEAN_TYPE_WIDGET);
        intent.setAction("com.lorvono.optimize.service.OptimizeOem9Service");
        // Setting the package makes the implicit action resolve within this app.
        intent.setPackage(getPackageName());
        startService(intent);
    }

    private void playAudio() {
        boolean soundTip = Settings.getBoolean(this, "bkgndclean.audio.tip", true);
        if (soundTip) {
            AudioPlay audio = new AudioPlay(this);
            audio.play();
        }
    }
    public void onComplete() {
        showResult();
        isComplete = true;
        // isNeedClean compares against this stamp to throttle repeat runs.
        Settings.set(this, "widget_last_clean_time", System.currentTimeMillis());
        int count = Settings.getInt(this, "app_start_count", 0);

        // Once app_start_count reaches 10, the activity stays open so MarkDialogShow can offer the
        // rating dialog; otherwise it closes at once.
        if (count >= 10) {
            task = new MarkDialogShow();
            task.execute();
        }else{
            this.finish();
        }
    }

    class ProcessReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            int flag = intent.getIntExtra("flag", 0);
            // flag names the stage the service has passed and feeds the helper's rendezvous. A
            // missing extra counts as stage 0.
            if (action.equals("oem9_broadcast_widget_clean")) {
                animHelper.startHalfRotate(flag);
            }
            if (action.equals("oem9_broadcast_widget_clean_over")) {
                // Kept for showResult. If this broadcast arrives after onComplete, no result toast
                // is shown.
                recieveIntent = intent;
            }
        }
    }
    /**
     * 清理结束 引导评分
     *
     */
    class MarkDialogShow extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Sleeps on the background thread, so the rating prompt follows the result toast
                // by about two seconds.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            MarkGuideDialog.checkAndShow(WidgetActivity.this);
        }
    }
}
