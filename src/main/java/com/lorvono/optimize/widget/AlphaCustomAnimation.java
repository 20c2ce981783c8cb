/*
 * Animates a view's background colour by pushing a computed ARGB value to WidgetAnimHelper.setBack
 * on every frame, rather than transforming the view. A row index chosen at construction selects
 * the start alpha, the alpha change per step, the duration and the RGB values from a table. The
 * rows are chained so that one row's end colour is the next row's start colour.
 */
package com.lorvono.optimize.widget;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class AlphaCustomAnimation extends Animation {

    WidgetAnimHelper  animHelper;
    int[][]arrAnimValues;
    long aniamtionTime;
    int animIndex;

    public AlphaCustomAnimation(WidgetAnimHelper helper, int index) {
        setFillAfter(true);
        setInterpolator(new LinearInterpolator());
        animHelper = helper;
        animIndex = index;
        // Columns are start alpha, alpha change per step, duration in ms, then r, g, b. Row 3
        // takes its duration from the helper's scan time, so its colour fade lasts as long as the
        // helper's long rotation stage.
        int[][]arr = {
                //起始透明度0~255,每步透明度变化,动画时长ms,颜色(r,g,b)
                { 0, 18, 500, 2, 0, 0 },
                { 180, 0, 300, 2, 0, 0 },
                { 180, 0, 300, 2, 50, 70 },
                { 180, -8, helper.getCacheAnimTime(), 2, 100, 140 },
                { 100, -10, 1000, 2, 100, 140 },
                { 90, 0, 50, 255, 255, 255 }
         };
        arrAnimValues = arr;
        setDuration(arrAnimValues[index][2]);
    }

    public int getColor(int index) {
        int a, r, g, b;
        // The step runs from 0 to 10, so row 3 goes from alpha 180 to 180-8*10=100, which is row
        // 4's start alpha; row 4 then ends at 0.
        a = arrAnimValues[animIndex][0] + arrAnimValues[animIndex][1] * index;
        r = arrAnimValues[animIndex][3];
        g = arrAnimValues[animIndex][4];
        b = arrAnimValues[animIndex][5];
        switch (animIndex) {
            case 1:
            case 2:
                // Rows 1 and 2 also raise green and blue. Row 1 ends at (2,50,70), exactly row 2's
                // start colour, and row 2 ends at (2,100,140), row 3's colour.
                g = arrAnimValues[animIndex][4] + index*5;
                b = arrAnimValues[animIndex][5] + index*7;
                break;
        }
        return Color.argb(a, r, g, b);
    }

    @Override
    public void setDuration(long durationMillis) {
        aniamtionTime = durationMillis;
        super.setDuration(durationMillis);
    }
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int step = 10;
        // Progress is quantised to eleven steps, 0 to 10. For example, interpolatedTime 0.46 gives
        // 4.6, which rounds to 5.
        float value = (interpolatedTime * step);

        value = Math.round(value);


        int newColor = getColor( (int)value);
        animHelper.setBack(newColor);

        super.applyTransformation(interpolatedTime, t);
    }
}
