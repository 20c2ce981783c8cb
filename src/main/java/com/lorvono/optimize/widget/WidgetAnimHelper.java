/*
 * Drives the clean screen's animation as four rotation stages of the half-circle image, together
 * with a looping spinner and per-stage background colour fades from AlphaCustomAnimation. Stages 0
 * to 2 advance only after both their rotation has ended and a progress broadcast for that stage
 * has reached startHalfRotate, so the visuals wait for the cleaning service. When stage 2 passes,
 * the layout fades out and the views are hidden, and the end of stage 3 calls CallBack.onComplete.
 * startAnim is the entry point and also fires CallBack.onProgress.
 */
package com.lorvono.optimize.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvono.cmm.Settings;

public class WidgetAnimHelper
{
    ImageView imgHalfRotate, imgRotate;
    RelativeLayout backgroud;

    int[][] arrAnimValues;
    int cacheAnimTime;// 在init中由getAnimTime()设置
    CallBack callBack;
    FrameLayout layout;
    Context ctx;//访问设置 系统信息

    /**
     * One rendezvous counter per stage, 0 to 2. A value of 0 means no event has arrived yet; 1
     * means one of the two events is waiting for the other.
     */
    int flag[];

    public WidgetAnimHelper(Context ctx, RelativeLayout backgroud, FrameLayout layout, ImageView imgHalfRotate,
            ImageView imgRotate) {
        this.ctx = ctx;
        this.backgroud = backgroud;
        this.layout = layout;
        this.imgHalfRotate = imgHalfRotate;
        this.imgRotate = imgRotate;
        init();
    }

    private void init() {
        flag = new int[3];//动画暂停 等待扫描结果
        cacheAnimTime = getAnimTime();//设置扫描时长
        //角度1 角度2 动画时间
        int[][] arr = {
                { 0, 30, 300 },//0
                { 30, 60, 300 },
                { 60, 210, cacheAnimTime },//缓存时长
                { 210, 240, 300}
        };
        // Columns are start angle, end angle and duration in ms. The stages join end to end (30,
        // 60, 210), so each starts where the last one stopped; stage 2 turns 150 degrees over the
        // scan time.
        arrAnimValues = arr;
    }

    public int getCacheAnimTime() {
        return cacheAnimTime;
    }

    public void setBack(int color) {
        Log.d("abc", "color"+color);
        backgroud.setBackgroundColor(color);
    }

    /**
     * The scan time grows with the number of installed apps only when cache cleaning is enabled.
     * For example, 50 apps give 1350 ms, which is over 1200, so the result is 1650 ms; 40 apps
     * give 1080 ms, so the result falls back to 1500 ms.
     */
    private int getAnimTime() {
        boolean isCleanCache = Settings.getBoolean(ctx, "bkgndclean.item.cache", false);
        if (isCleanCache) {
            int appNum = ctx.getPackageManager().getInstalledApplications(0).size();
            int calibre = appNum * 27;//27ms * appcount
            if (calibre > 1200) {
                return 300 + calibre;
            }
        }
        return 1500;
    }

    public void startAnim() {
        if (callBack != null) callBack.onProgress();
        // Colour row 1 runs alongside rotation stage 0.
        backgroud.startAnimation(new AlphaCustomAnimation(this, 1));//执行颜色动画
        startCycleRotate();//阴影动画 初始位置 第一次
        imgHalfRotate.startAnimation(getRotateAnimation(0));//全局旋转
    }
    /**
     * Builds a fade-in with a scale from half size to one and a half times size. When the scale
     * ends, it runs the same start sequence as startAnim.
     */
    private AnimationSet getAlphaScaleAnimation() {
        AnimationSet set = new AnimationSet(true);
        //动画1:缩放
        Animation scaleAnimation = new ScaleAnimation(0.5f, 1.5f, 0.5f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new AccelerateInterpolator(1));
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (callBack != null) callBack.onProgress();
                backgroud.startAnimation(new AlphaCustomAnimation(WidgetAnimHelper.this, 1));//执行颜色动画
                startCycleRotate();//阴影动画 初始位置 第一次
                imgHalfRotate.startAnimation(getRotateAnimation(0));//全局旋转
            }
        });
        //动画2:淡入
        Animation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);

        set.addAnimation(alphaAnimation);
        set.addAnimation(scaleAnimation);
        set.setFillAfter(true);
        return set;
    }
    //按index取角度和时长的旋转动画
    private RotateAnimation getRotateAnimation(int index) {
        RotateAnimation rotateAnimation = new RotateAnimation(arrAnimValues[index][0], arrAnimValues[index][1],
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(arrAnimValues[index][2]);
        rotateAnimation.setInterpolator(new LinearInterpolator());// 设置匀速旋转
        rotateAnimation.setFillAfter(true); // 动画结束后,保持最后的状态

        rotateAnimation.setAnimationListener(new Animation.AnimationListener()//设置动画监听
        {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Stage 3 is the last stage, so its end reports completion instead of starting
                // another stage.
                if ((index == 3) && (callBack != null)) {
                    callBack.onComplete();
                } else {
                    // 执行颜色动画
                    backgroud.startAnimation(new AlphaCustomAnimation(WidgetAnimHelper.this, index + 2));
                    // The colour row index+2 has just started as this stage ends (row 2 after
                    // stage 0, row 4 after stage 2); this end event is then offered to the
                    // rendezvous.
                    startHalfRotate(index);
                }
            }
        });

        return rotateAnimation;
    }

    //阴影旋转动画
    public void startCycleRotate() {
        AnimationSet set = new AnimationSet(true);
        // The pivot is relative to the parent, unlike the half-circle, which turns about its own
        // centre.
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.5f);

        rotateAnimation.setDuration(370);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting on end makes the spinner loop. It stops only when clearAnimation is
                // called at the start of the final fade.
                imgRotate.startAnimation(rotateAnimation);//重复旋转动画
            }
        });

        set.addAnimation(rotateAnimation);

        imgRotate.startAnimation(rotateAnimation);
    }

    //转动半圆 动画结束和清理进度广播都到达后才继续下一段
    public void startHalfRotate(int index) {
        // Stage 3, and any out-of-range flag from a broadcast, are ignored here.
        if (index < 0 || index >= flag.length) {
            return;
        }
        // This is the second arrival for the stage, so the counter is reset and the next rotation
        // starts. For example, rotation 1 ends first and sets flag[1] to 1; then the broadcast
        // with flag 1 arrives and stage 2 starts.
        if (flag[index] == 1) {
            flag[index] = 0;
            imgHalfRotate.startAnimation(getRotateAnimation(index + 1));

            // Passing stage 2 also fades the whole layout out over 300 ms, the same length as
            // stage 3's rotation.
            if (index == 2) {
                AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
                alphaAnim.setDuration(300);
                alphaAnim.setFillEnabled(true);
                alphaAnim.setFillAfter(true);
                alphaAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Clears the looping spinner and the colour fade when the layout fade
                        // begins.
                        imgRotate.clearAnimation();
                        backgroud.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The views are hidden, not removed; stage 3's rotation end still goes
                        // through its own listener.
                        imgRotate.setVisibility(View.GONE);
                        layout.setVisibility(View.GONE);
                        backgroud.setVisibility(View.GONE);
                        imgHalfRotate.setVisibility(View.GONE);
                    }
                });
                layout.startAnimation(alphaAnim);
            }
        } else {
            flag[index]++;
        }
    }

    public void SetCallBack(CallBack cb) {
        callBack = cb;
    }

    public interface CallBack
    {
        public void onPrepare();

        public void onProgress();

        public void onComplete();
    }
}
