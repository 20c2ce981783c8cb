/*
 * Draws a water-fill indicator. A water image is shifted down by a fraction of the view height,
 * cut to the shape of a cover image, tinted with one color and painted onto the view. Attaching to
 * a window runs init, which loads the images shared by all instances, sizes two offscreen bitmaps
 * to the cover and computes the water position. Detaching lowers a shared count and frees the
 * images once it reaches zero. setUsedPercent recomputes the position, and onDraw composes the
 * layers only after that setup.
 */
package com.lorvono.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lorvono.optimize_oem9.R;

public class WaterView extends View {

    /**
     * Shared by every WaterView instance. decodeBitmaps loads them when the first view attaches,
     * and later views reuse them. releaseBitmaps recycles them when the last view detaches.
     */
    private static Bitmap sCoverBitmap;
    private static Bitmap sNormalWaterBitmap;
    private static Bitmap sWaterFaroutBitmap;
    private static volatile int sBitmapCounter = 0;

    /**
     * Fraction of the height by which the water image is pushed down, so a larger value leaves
     * less water visible.
     */
    private float mPercent = 0.5f;

    private Paint mDstInPaint;
    private Paint mClearPaint;
    private Rect mDestWaterRect;

    private Canvas mAidCanvas;
    private Canvas mResultCanvas;

    private Bitmap mAidCanvasBitmap;
    private Bitmap mResultBitmap;

    private boolean mInited;
    private boolean mDrawing;
    private int mWidth;
    private int mHeight;

    public WaterView(Context context) {
        this(context, null);
    }

    public WaterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        init();       
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // mDrawing stays false until init has run, so this keeps onDraw away from the null
        // canvases and bitmaps of a view that was never attached.
        if (!mDrawing) {
            return;
        }

        drawWater(canvas);
    }

    private void drawWater(Canvas canvas) {

        mResultCanvas.drawPaint(mClearPaint);
        mAidCanvas.drawPaint(mClearPaint);

        // The source and destination rects both have the cover's size, so the water is shifted
        // down by the rect's top rather than scaled. The part pushed past the bottom falls outside
        // mAidCanvasBitmap.
        mAidCanvas.drawBitmap(sNormalWaterBitmap, new Rect(0, 0, mWidth, mHeight), mDestWaterRect, null);
        
        // DST_IN keeps water pixels only where the cover is opaque and scales their alpha by the
        // cover's alpha, which gives the water the cover's outline.
        mAidCanvas.drawBitmap(sCoverBitmap, 0, 0, mDstInPaint);

        // SRC_IN replaces each remaining pixel's color with the resource color and keeps its
        // alpha, so the shape survives but the image's own colors do not.
        mAidCanvas.drawColor(getResources().getColor(R.color.defcolor), PorterDuff.Mode.SRC_IN);

        mResultCanvas.drawBitmap(mAidCanvasBitmap, 0, 0, null);
        canvas.drawBitmap(mResultBitmap, 0, 0, null);
    }

    private void init() {
        mInited = true;
        decodeBitmaps();
        mWidth = sCoverBitmap.getWidth();
        mHeight = sCoverBitmap.getHeight();
        // This runs before the paints and canvases exist. The order works because dataChanged only
        // computes the rect and loads bitmaps; it never draws.
        dataChanged();

        mAidCanvasBitmap = Bitmap.createBitmap(mWidth, mHeight,
                Bitmap.Config.ARGB_8888);
        mAidCanvas = new Canvas(mAidCanvasBitmap);

        mResultBitmap = Bitmap.createBitmap(mWidth, mHeight,
                Bitmap.Config.ARGB_8888);
        mResultCanvas = new Canvas(mResultBitmap);

        mDstInPaint = new Paint();
        mDstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    }

    private void decodeBitmaps() {
              
        sBitmapCounter++;        
        // Only the view that brings the count to 1 decodes the resources.
        if (sBitmapCounter == 1) {
        	
            if (sNormalWaterBitmap != null) {
                sWaterFaroutBitmap = sNormalWaterBitmap;
            } else {
                sWaterFaroutBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.water_normal);
            }                
            sCoverBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.float_process_background);
        }
    }

    private void dataChanged() {
        mDrawing = false;       
        caculateDestRects();
        setColorAndWaterBitmap();
        mDrawing = true;
    }

    private void caculateDestRects() {
        double destHeight = mHeight * mPercent;

        // keep the water level between 2% and 93% of the view height
        int startTop = (int) destHeight;
        // With a height of 200 and mPercent 0.5, the top is 100. mPercent 0 gives 0, which is
        // raised to 4. mPercent 1 gives 200, which is lowered to 186.
        if (startTop < mHeight * 0.02) {
            startTop = (int) (mHeight * 0.02);
        } else if (startTop > mHeight * 0.93) {
            startTop = (int) (mHeight * 0.93);
        }
        mDestWaterRect = new Rect(0, startTop, mWidth, mHeight + startTop);
    }

    private void setColorAndWaterBitmap() {
        decodeWaterBitmap(true);       
    }

    /**
     * Ensures sNormalWaterBitmap is set, reusing the bitmap held in sWaterFaroutBitmap when there
     * is one, so both fields usually point to the same object.
     */
    private void decodeWaterBitmap(boolean water) {
        if (water) {
            if (sNormalWaterBitmap == null) {
                if (sWaterFaroutBitmap != null) {
                    sNormalWaterBitmap = sWaterFaroutBitmap;
                } else {
                    sNormalWaterBitmap = BitmapFactory.decodeResource(
                            getResources(), R.drawable.water_normal);
                }
            }
        }
    }

    private void releaseBitmaps() {
        sBitmapCounter--;
        // Once no attached view remains, the shared bitmaps and this view's offscreen bitmaps are
        // recycled and cleared. The next attach then decodes the resources again.
        if (sBitmapCounter <= 0) {
            if (sNormalWaterBitmap != null) {
                sNormalWaterBitmap.recycle();
                sNormalWaterBitmap = null;
            }
            if (sCoverBitmap != null) {
                sCoverBitmap.recycle();
                sCoverBitmap = null;
            }

            if (sWaterFaroutBitmap != null) {
                sWaterFaroutBitmap.recycle();
                sWaterFaroutBitmap = null;
            }
            
            if (mAidCanvasBitmap != null) {
                mAidCanvasBitmap.recycle();
                mAidCanvasBitmap = null;
            }
            if (mResultBitmap != null) {
                mResultBitmap.recycle();
                mResultBitmap = null;
            }
            System.gc();           
        }
    }

    /**
     * Before attach, only the value is stored, and init applies it later. After attach, the rect
     * is recomputed at once and the new level shows on the next onDraw.
     */
    public void setUsedPercent(float percent) {
        mPercent = percent;
        if (mInited) {
            dataChanged();
        }
    }

}
