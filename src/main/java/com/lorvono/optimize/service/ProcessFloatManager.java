/*
 * Shows a draggable floating bubble over other apps with the used-memory percentage; dropping it
 * on a pad at the bottom of the screen plays a rocket animation and then starts the optimize
 * service to clean. show() adds the bubble and starts two self-reposting runnables on one Handler:
 * updatePercent every 10 seconds, and refreshHome every 2 seconds, which hides the bubble unless a
 * home app is in front. A release either launches, through startRocketFly, createRealLaucher,
 * initRealLaucher, fly and removeClound, or snaps the bubble to the nearer edge and saves the
 * spot. The bubble is static, so all instances share it.
 */
package com.lorvono.optimize.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvono.cmm.GA;
import com.lorvono.cmm.Settings;
import com.lorvono.optimize.MemoryHelper;
import com.lorvono.optimize_oem9.R;
import com.lorvono.util.DenstyUtil;

import java.util.ArrayList;
import java.util.List;

public class ProcessFloatManager implements View.OnClickListener {
    private int mLauncherWidth;
    private int mLauncherHeight;
    private Context mCtx;
    private int mWindowWidth;
    private int mWindowHeight;
    private WindowManager wm;
    private Vibrator mVibrator;
    /**
     * Static, so every instance shares it; null means no bubble exists, and show() and
     * createIcon() use that to decide whether to build one.
     */
    private static FloatView floatView;
    private WindowManager.LayoutParams launcherParams;
    private WindowManager.LayoutParams iconParams;
    private View rocket_launcher;
    /**
     * Available memory recorded just before a launch; the monitor subtracts it to work out how
     * much a clean freed, then resets it to 0.
     */
    private long oldMemAvail = 0;
    /**
     * Set once updatePercent has been posted after the bubble reappears on a home screen, so
     * repeated refreshHome ticks do not keep delaying it; cleared when the bubble hides.
     */
    boolean flagHasPost;
    private View realLaucherView;
    private ImageView iv_cloud, iv_cloud_line, iv_rocket;
    private AnimationDrawable fireAnimationDrawable;
    private AnimationDrawable mLauncherAnimationDrawable;
    /**
     * True while the finger is over the pad, as set by changelauncherState.
     */
    private boolean mbLauncherReady;
    private RelativeLayout rl_cloud;

    public ProcessFloatManager(Context ctx) {
        mCtx = ctx;
        wm = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
        mVibrator = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void setMetrics() {
        // 获取窗口大小
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        mWindowWidth = metrics.widthPixels;
        mWindowHeight = metrics.heightPixels;

    }

    /**
     * Metrics are re-read first so the new bubble and pad use the rotated width and height;
     * dismiss() must run before show() because show() does nothing while the bubble exists.
     */
    public void orientionChanged() {
        setMetrics();
        dismiss();
        show();
    }

    /**
     * With nothing saved, the bubble starts at x equal to the window width and half way down, e.g.
     * (1080, 960) on a 1080x1920 screen.
     */
    private void getWH(WindowManager.LayoutParams params) {
        SharedPreferences pre = mCtx.getSharedPreferences("float_location", 0);
        params.x = pre.getInt("width", mWindowWidth);
        params.y = pre.getInt("height", mWindowHeight / 2);
    }

    /**
     * commit() writes synchronously, so the spot is stored before the call returns; getWH reads it
     * back the next time the bubble is built.
     */
    public void savaWHConfig(int x, int y) {
        SharedPreferences pre = mCtx.getSharedPreferences("float_location", 0);
        pre.edit().putInt("width", x).putInt("height", y).commit();
    }

    /**
     * Builds and adds the bubble window only when none exists; otherwise it just re-applies the
     * current params to the existing one.
     */
    private void createIcon() {
        if (floatView == null) {
            iconParams = new WindowManager.LayoutParams();
            floatView = new FloatView(mCtx);
            floatView.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;
                float startY = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Both runnables pause while dragging so percent updates and home checks
                        // do not redraw or hide the bubble under the finger; up and cancel post
                        // them again.
                        case MotionEvent.ACTION_DOWN: {
                            handlerUpdatePercent.removeCallbacks(updatePercent);
                            handlerUpdatePercent.removeCallbacks(refreshHome);
                            startX = event.getX();
                            startY = event.getY();
                            iconParams.width = LayoutParams.WRAP_CONTENT;
                            iconParams.height = LayoutParams.WRAP_CONTENT;
                            // Height was just set to WRAP_CONTENT, which is -2, so this lifts the
                            // bubble by twice its height minus 2, e.g. y 960 with a 60-pixel
                            // bubble becomes 960 + 2 - 120 = 842.
                            iconParams.y = iconParams.y
                                    - iconParams.height
                                    - floatView.getHeight() * 2;
                            floatView.showRocket(true);
                            wm.updateViewLayout(floatView, iconParams);
                            // The pad is added on each touch down and removed on release, cancel
                            // or launch.
                            createLauncher();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // 获取相对屏幕的坐标，即以屏幕左上角为原点
                            float newX = event.getRawX();
                            // Raw coordinates are screen based; subtracting the bubble height and
                            // iconParams.height (-2) sets the bubble above the finger, and startX
                            // and startY keep the grab point in place.
                            float newY = event.getRawY() - floatView.getHeight()
                                    - iconParams.height;
                            // The layout is applied before x and y are updated, so each move shows
                            // the position worked out on the previous event.
                            wm.updateViewLayout(floatView, iconParams);
                            // 更新悬浮窗位置
                            iconParams.x = (int) (newX - startX);
                            iconParams.y = (int) (newY - startY);
                            // Here the call only changes the pad's look and may vibrate; the
                            // launch decision is made on ACTION_UP.
                            isReadyToLaunch(event.getRawX(), event.getRawY());
                            break;
                        }
                        // A cancelled gesture never launches: it restarts both runnables, drops
                        // the pad and hides the rocket image.
                        case MotionEvent.ACTION_CANCEL: {
                            handlerUpdatePercent.post(updatePercent);
                            handlerUpdatePercent.post(refreshHome);
                            removeLauncher();
                            floatView.showRocket(false);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            handlerUpdatePercent.post(updatePercent);
                            handlerUpdatePercent.post(refreshHome);
                            if (isReadyToLaunch((int) event.getRawX(),
                                    (int) event.getRawY())) {
                                // 播放动画
                                startRocketFly();
                            } else {
                                removeLauncher();
                                // For example, a width of 1080 gives a middle of 540, so a release
                                // at x 400 puts the bubble at x 0 and one at x 700 puts it at x
                                // 1080.
                                float middlex = mWindowWidth / 2;
                                // 以ICON最左或者最右对齐
                                if (event.getRawX() <= middlex) {
                                    iconParams.x = 0;
                                } else {
                                    iconParams.x = mWindowWidth;
                                }
                                // Moves the bubble down by two thirds of its height before the
                                // spot is saved.
                                iconParams.y += (int) (floatView.getHeight() * 2.0 / 3.0);
                                wm.updateViewLayout(floatView, iconParams);
                                savaWHConfig(iconParams.x, iconParams.y);
                                floatView.showRocket(false);

                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return true;
                }
            });
            floatView.showRocket(false);
            floatView.setVisibility(View.VISIBLE);
            iconParams.gravity = Gravity.LEFT | Gravity.TOP;
            getWH(iconParams);
            iconParams.height = LayoutParams.WRAP_CONTENT;
            iconParams.width = LayoutParams.WRAP_CONTENT;
            // Not touch modal and not focusable, so touches outside the bubble and key input still
            // reach the app underneath.
            iconParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            iconParams.format = PixelFormat.TRANSLUCENT;
            iconParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            wm.addView(floatView, iconParams);
        } else {
            wm.updateViewLayout(floatView, iconParams);
        }
    }

    /**
     * Available memory is read before anything is cleaned so the monitor can subtract it later;
     * the bubble and pad go away and both runnables stop so nothing redraws during the fullscreen
     * animation.
     */
    private void startRocketFly() {
        GA.getInstance(mCtx).sendEvent("ui_action", "button_press",
                "float_accelerate", null);
        // 记录初始剩余内存
        oldMemAvail = MemoryHelper.getAvailMemory(this.mCtx);
        // removeIcon nulls floatView only if the bubble was attached, which lets a later show()
        // rebuild it once the clean finishes.
        removeIcon();
        removeLauncher();
        handlerUpdatePercent.removeCallbacks(updatePercent);
        handlerUpdatePercent.removeCallbacks(refreshHome);
        createRealLaucher();
    }

    private void createRealLaucher() {
        // This local shadows the launcherParams field, so the pad's params that isReadyToLaunch
        // reads are left as they were.
        WindowManager.LayoutParams launcherParams = new WindowManager.LayoutParams();
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        realLaucherView = inflater.inflate(R.layout.activity_rocket, null);
        launcherParams.x = mWindowWidth;
        launcherParams.y = mWindowHeight;
        launcherParams.gravity = Gravity.CENTER;
        launcherParams.height = LayoutParams.MATCH_PARENT;
        launcherParams.width = LayoutParams.MATCH_PARENT;
        launcherParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        launcherParams.format = PixelFormat.TRANSLUCENT;
        launcherParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Views are looked up and the animation started before the overlay is added; the overlay
        // is removed at the end of removeClound.
        initRealLaucher(realLaucherView);
        wm.addView(realLaucherView, launcherParams);

    }

    private void initRealLaucher(View view) {
        iv_rocket = (ImageView) view.findViewById(R.id.iv_rocket);
        iv_cloud = (ImageView) view.findViewById(R.id.iv_cloud);
        iv_cloud_line = (ImageView) view.findViewById(R.id.iv_cloud_line);
        rl_cloud = (RelativeLayout) view.findViewById(R.id.rl_cloud);
        iv_rocket.setPressed(true);
        iv_rocket.setFocusable(true);
        iv_rocket.setVisibility(View.VISIBLE);
        iv_rocket.setBackgroundResource(R.drawable.rocket_fire);
        // The cast needs the rocket_fire background to be a frame animation; the field keeps a
        // reference to it while it runs.
        fireAnimationDrawable = (AnimationDrawable) iv_rocket.getBackground();
        fireAnimationDrawable.start();
        fly();
    }

    /**
     * fillAfter keeps the rocket at its end position until removeClound hides it; the start
     * callback plays the sound and fades in the clouds.
     */
    private void fly() {
        Animation flyAnimation;
        flyAnimation = AnimationUtils.loadAnimation(mCtx, R.anim.rocket_up);
        flyAnimation.setFillAfter(true);
        flyAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

				/*
                 * 点击按钮后的音效播放
				 */
                if (Settings.getBoolean(mCtx, "bkgndclean.audio.tip", true)) {
                    // Each launch makes a new player, and the completion listener releases it once
                    // the sound ends.
                    MediaPlayer player = MediaPlayer.create(mCtx, R.raw.rocket);
                    player.setLooping(false);

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    player.setVolume(1, 1);
                    player.start();
                }
                // 播放云动画
                AlphaAnimation cloud = new AlphaAnimation(0.1f, 1);
                cloud.setDuration(500);
                AlphaAnimation cloud_line = new AlphaAnimation(0, 1);
                cloud_line.setDuration(500);
                cloud_line.setStartOffset(250);
                iv_cloud.startAnimation(cloud);
                iv_cloud_line.startAnimation(cloud_line);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of the flight starts the cloud fade-out, the last step before cleaning.
                removeClound();
            }
        });
        iv_rocket.startAnimation(flyAnimation);
        iv_cloud.setVisibility(View.VISIBLE);
        iv_cloud_line.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the whole cloud layout over 1 second; only when that ends are the views hidden, the
     * clean started and the overlay removed.
     */
    private void removeClound() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                iv_rocket.setVisibility(View.GONE);
                iv_cloud.setVisibility(View.GONE);
                iv_cloud_line.setVisibility(View.GONE);
                // The service is addressed by action and limited to this app's package; the type
                // extra marks the clean as coming from the bubble.
                Intent i = new Intent();
                i.putExtra("type", Command.CLEAN_TYPE_FLOAT);
                i.setAction("com.lorvono.optimize.service.OptimizeOem9Service");
                i.setPackage(mCtx.getPackageName());
                mCtx.startService(i);
                wm.removeView(realLaucherView);
            }
        });
        rl_cloud.startAnimation(alphaAnimation);
    }

    // 重置悬浮球加速前剩余内存
    public void resetMemAvail() {
        oldMemAvail = 0;
    }

    // 获取悬浮球加速前剩余内存
    public long getMemAvail() {
        return oldMemAvail;
    }

    /**
     * Clears floatView and iconParams only if the bubble is attached, so a later show() starts
     * fresh; the pad is removed in either case.
     */
    private void removeIcon() {
        if (floatView != null) {
            if (floatView.getParent() != null) {
                wm.removeView(floatView);
                floatView = null;
                iconParams = null;
            }
        }
        removeLauncher();
    }

    /**
     * rocket_launcher stays set after removal, and the parent check makes later calls do nothing.
     */
    private void removeLauncher() {
        if (rocket_launcher != null) {
            if (rocket_launcher.getParent() != null) {
                wm.removeView(rocket_launcher);
            }
        }
    }

    /**
     * Drops any old pad, then builds a new one 200 by 80 dp, centred at the bottom; e.g. if those
     * convert to 600 by 240 on a 1080x1920 screen, the pad sits at x 240 and y 1680.
     */
    private void createLauncher() {
        removeLauncher();
        launcherParams = new WindowManager.LayoutParams();
        rocket_launcher = new ImageView(mCtx);
        changelauncherState(false);
        launcherParams.height = (int) DenstyUtil.convertDpToPixel(80, mCtx);
        launcherParams.width = (int) DenstyUtil.convertDpToPixel(200, mCtx);
        mLauncherHeight = launcherParams.height;
        mLauncherWidth = launcherParams.width;

        setMetrics();

        launcherParams.x = mWindowWidth / 2 - mLauncherWidth / 2;
        launcherParams.y = mWindowHeight - mLauncherHeight;

        launcherParams.gravity = Gravity.LEFT | Gravity.TOP;
        launcherParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        launcherParams.format = PixelFormat.TRANSLUCENT;
        launcherParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        wm.addView(rocket_launcher, launcherParams);
    }

    /**
     * Ready shows a still background and stops the idle animation; not ready sets the status_tip
     * background, which the cast requires to be a frame animation, and starts it if it is not
     * already running.
     */
    private void changelauncherState(boolean isReadFly) {
        if (rocket_launcher == null)
            return;
        mbLauncherReady = isReadFly;
        if (isReadFly) {
            rocket_launcher
                    .setBackgroundResource(R.drawable.desktop_bg_tips_3);

            if (mLauncherAnimationDrawable != null) {
                mLauncherAnimationDrawable.stop();
            }
        } else {
            rocket_launcher.setBackgroundResource(R.drawable.status_tip);
            mLauncherAnimationDrawable = (AnimationDrawable) rocket_launcher
                    .getBackground();
            if (!mLauncherAnimationDrawable.isRunning()) {
                mLauncherAnimationDrawable.start();
            }
        }
    }

    private boolean isReadyToLaunch(float x, float y) {
        // Inside means strictly between the pad's left and right edges and below its top; with the
        // pad at x 240, width 600, y 1680, the point (500, 1700) counts while (100, 1700) and
        // (500, 1600) do not.
        if (x > launcherParams.x
                && x < launcherParams.x + launcherParams.width
                && y > launcherParams.y) {
            // Vibrates once, when the finger enters the pad, not on each move over it.
            boolean entering = !mbLauncherReady;
            changelauncherState(true);
            boolean isVibrate = Settings.getBoolean(mCtx,
                    "bkgndclean.float.vibrate", true);
            if (isVibrate && entering) {
                mVibrator.vibrate(100);
            }
            return true;
        } else {
            changelauncherState(false);
            return false;
        }
    }

    /**
     * Pending runnables are removed before posting, so each has one pending copy from this path.
     */
    public void show() {
        if (floatView == null) {
            setMetrics();
            flagHasPost = false;
            createIcon();
            handlerUpdatePercent.removeCallbacks(updatePercent);
            handlerUpdatePercent.removeCallbacks(refreshHome);
            handlerUpdatePercent.post(updatePercent);
            handlerUpdatePercent.post(refreshHome);
        }
    }

    /**
     * Removes the bubble and pad and stops both runnables; floatView ends null so show() can build
     * it again.
     */
    public void dismiss() {
        removeIcon();
        removeLauncher();
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
            wm.removeView(floatView);
        }
        floatView = null;
        handlerUpdatePercent.removeCallbacks(updatePercent);
        handlerUpdatePercent.removeCallbacks(refreshHome);
    }

    private void showInHome() {

        if (floatView != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            mWindowWidth = dm.widthPixels;

            // The width is re-read first; a bubble whose x is over 200 but left of the right edge
            // moves to x = width, e.g. 500 becomes 1080, while one at x 0 stays put.
            if (iconParams.x > 200 && mWindowWidth > iconParams.x) {
                iconParams.x = mWindowWidth;
                wm.updateViewLayout(floatView, iconParams);
            }
            floatView.setVisibility(View.VISIBLE);

            floatView.showInHome();
        }
    }

    private void hideFromHome() {
        if (floatView != null) {
            floatView.HideFromHome();
        }
    }

    private void update(String percent) {
        if (floatView != null) {
            floatView.setPercent(percent);
        }
    }

    /**
     * Built on the thread that constructs the manager and posts to that thread's Looper, so both
     * runnables and the view calls they make run there.
     */
    Handler handlerUpdatePercent = new Handler();

    /**
     * Refreshes the percentage, then reposts itself every 10 seconds until its callbacks are
     * removed.
     */
    Runnable updatePercent = new Runnable() {

        @Override
        public void run() {
            update(getProcessPercent());
            handlerUpdatePercent.postDelayed(this, 10000);
        }

    };

    private String getProcessPercent() {
        long availMem = MemoryHelper.getAvailMemory(mCtx);
        long totalMem = MemoryHelper.getTotalMemory(mCtx);

        // For example, 1.5 GB available of 4 GB gives 0.375, so (1 - 0.375) * 100 = 62.5,
        // truncated to "62%".
        double availRatio = (double) availMem / totalMem;

        int usedPercent = (int) ((1 - availRatio) * 100);
        return String.valueOf(usedPercent) + "%";

    }

    /**
     * Every 2 seconds hides the bubble unless a home app is on top, and shows it again when one
     * is.
     */
    Runnable refreshHome = new Runnable() {

        @Override
        public void run() {
            hideFromHome(!isHome());
            handlerUpdatePercent.postDelayed(this, 2000);
        }
    };

    /**
     * A click hides the bubble and holds off the home check for 3 seconds, after which refreshHome
     * shows the bubble again if a home app is in front.
     */
    @Override
    public void onClick(View v) {
        handlerUpdatePercent.removeCallbacks(refreshHome);
        handlerUpdatePercent.postDelayed(refreshHome, 3000);
        hideFromHome(true);
    }

    /**
     * Hiding cancels updatePercent and clears flagHasPost; showing posts updatePercent 1 second
     * later only on the first show after a hide.
     */
    private void hideFromHome(boolean hide) {
        if (hide) {
            flagHasPost = false;
            handlerUpdatePercent.removeCallbacks(updatePercent);
            hideFromHome();
        } else {
            showInHome();
            if (!flagHasPost) {
                flagHasPost = true;
                handlerUpdatePercent.removeCallbacks(updatePercent);
                handlerUpdatePercent.postDelayed(updatePercent, 1000);
            }
        }
    }

    /**
     * Compares the package of the top running task with every package that answers the HOME
     * intent.
     */
    private boolean isHome() {
        ActivityManager mActivityManager = (ActivityManager) mCtx
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
        return getHomes().contains(rti.get(0).topActivity.getPackageName());
    }

    /**
     * Collects the package names of all activities resolving ACTION_MAIN with CATEGORY_HOME;
     * duplicates are kept.
     */
    private List<String> getHomes() {
        List<String> names = new ArrayList<String>();
        PackageManager packageManager = mCtx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
            names.add(ri.activityInfo.packageName);
        }
        return names;
    }
}
