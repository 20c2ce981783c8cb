/*
 * Draws a circular percentage dial: a gray ring image fills the square view, and a blue ring image
 * is drawn over it only inside a pie-shaped clip path. startRotate animates that wedge from the
 * top, or from the previous target, to a given angle with a slight overshoot. doCycle and
 * stopCycle switch to a spinning wedge of fixed width that RotateAnimation and AnimListener keep
 * redrawing. RotateAnimation only computes the angle and invalidates; onDraw reads it, builds the
 * path with setPath and clips to it.
 */
package com.lorvono.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lorvono.optimize_oem9.R;

import java.lang.reflect.Method;

public class PercentView extends View{
	private Rect mrect;		
	private RectF mrectF;	
	private Path mpath;		
	/**
	 * Angles are in degrees, clockwise from the positive x axis as Canvas uses them, so -90 is the
	 * top of the dial.
	 */
	private float mfCycleStartAngle;		
	private float mfCycleEndAngle;			
	/**
	 * Wedge end drawn last in progress mode; it is kept when no animation is attached.
	 */
	private float mfRotateCycleAngle;		
	private boolean isCycling;	
	private BitmapDrawable mDrawBackground;	
	private BitmapDrawable mDrawForeground;	
	private PaintFlagsDrawFilter mdrawFilter;
	private RotateAnimation mrotateAnimation;
	
	public PercentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public PercentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	public PercentView(Context context) {
		super(context);
		initView();
	}
	
	//初始化
	private void initView(){
		mrect = new Rect();
		mrectF = new RectF();
		mpath = new Path();	
		// Start and end both at -90 give an empty wedge, so a new view shows only the gray image.
		mfCycleStartAngle = -90;
		mfCycleEndAngle = -90;
		mfRotateCycleAngle = -90;
		mDrawBackground = (BitmapDrawable)getResources().getDrawable(R.drawable.percent_high_big_blue_circle);
		mDrawForeground = (BitmapDrawable)getResources().getDrawable(R.drawable.percent_high_big_gray_circle);
		mrotateAnimation = new RotateAnimation();
		mdrawFilter = new PaintFlagsDrawFilter(0, 
				Paint.ANTI_ALIAS_FLAG |Paint.FILTER_BITMAP_FLAG);
	}	
	
	//摇动旋转
	public void startRotate(int nAngle, boolean isSave) {
		// nAngle counts degrees from the top; subtracting 90 converts it to canvas angles, e.g.
		// 180 becomes 90, the bottom, so the wedge covers the right half.
		mfCycleEndAngle = nAngle - 90;
		float fRotateCycleAngle = -90;
		// With isSave the sweep starts from the previous target angle rather than from the top.
		if (isSave)
			fRotateCycleAngle = mrotateAnimation.endAngle;		
		isCycling = false;
		mrotateAnimation.setDuration(1000);
		// Clearing the listener keeps the end of this run from restarting doCycle.
		mrotateAnimation.setAnimationListener(null);
		mrotateAnimation.setAngle(fRotateCycleAngle, nAngle - 90);
		startAnimation(mrotateAnimation);
	}
	
	public void reset(){
		mfCycleStartAngle = -90;
	}
	
	//动态展示
	public void doCycle(){
		isCycling = true;
		// Each 50 ms run only triggers redraws, and onDraw advances the wedge 20 degrees per
		// frame, so spin speed follows the frame rate; AnimListener restarts the run while
		// isCycling stays true.
		mrotateAnimation.setDuration(50);
		mrotateAnimation.setAnimationListener(new AnimListener());
		startAnimation(mrotateAnimation);
	}
	
	public void stopCycle(){
		// With isCycling false the listener stops restarting and onDraw goes back to the wedge
		// drawn from the top; only the cycling start angle is reset.
		isCycling = false;
		reset();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int miWidth = measure(widthMeasureSpec);
		int miHeight = measure(heightMeasureSpec);
		// The side is the smaller measured size, e.g. 300 by 400 gives 300 by 300; the rects are
		// set here because onDraw sizes both images from them.
		int d = Math.min(miWidth, miHeight);
		setMeasuredDimension(d, d);
		mrect.set(0,0,d,d);
		mrectF.set(mrect);    
    }
	
	private int measure(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // With no parent limit the side is 200 px; otherwise the spec size is used for both
        // AT_MOST and EXACTLY.
        if (specMode == MeasureSpec.UNSPECIFIED)
            result = 200;
        else 
            result = specSize;
        return result;
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(mdrawFilter);
		mDrawForeground.setBounds(mrect);
		mDrawForeground.draw(canvas);
		canvas.save();
		if (!isCycling){
			// getAnimation is non-null after startRotate, so the wedge follows the animation's
			// latest computed angle; otherwise the last angle is kept.
			mfRotateCycleAngle = getAnimation()!=null?mrotateAnimation.getCurrentAngle():mfRotateCycleAngle;
			setPath(mrectF, -90, mfRotateCycleAngle);
		}
		else{
			setPath(mrectF, mfCycleStartAngle, mfCycleEndAngle);
			// Both ends move together, so the wedge keeps its width while it spins.
			mfCycleStartAngle += 20.0f;
			mfCycleEndAngle   += 20.0f;
		}
		mDrawBackground.setBounds(mrect);
		// The clip sits between save and restore, so it limits only the blue image to the wedge.
		canvas.clipPath(mpath);
		mDrawBackground.draw(canvas);
		canvas.restore();
	}
	
	//自定义的旋转
	class RotateAnimation extends Animation {
		private float startAngle = 0.0f;  
		private float endAngle = 0.0f;   
		private float currentAngle = 0.0f;
		
		public RotateAnimation(){
			setInterpolator(new AccelerateDecelerateInterpolator());
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// While cycling the angle is left alone and the animation only serves as a redraw
			// ticker.
			if (!isCycling)
				currentAngle = calculate(interpolatedTime);
			invalidate();
		}
		
		//sin(k*t)/sin(k) 曲线：先略微超出终点角度，再回落到终点
		private float calculate(float interpolatedTime){
			// k is 1.919862 rad, 110 degrees; the ratio is 0 at t 0 and 1 at t 1, and it peaks
			// near 1.064 at t of about 0.818. For example, from -90 to 90 the angle reaches about
			// 101.5 before settling at 90, and t has already been shaped by
			// AccelerateDecelerateInterpolator.
			return startAngle + (endAngle - startAngle) * (float) ((float) (1 / Math.sin(1.919862151145935)) * Math.sin(1.919862f * interpolatedTime));
		}
		
        public void setAngle(float startAngle, float endAngle) 
        {  
            this.startAngle = startAngle;  
            this.endAngle = endAngle;  
        }  
        
        public float getCurrentAngle(){
        	return currentAngle;
        }
    }  
	
	//自定义的动画监听器
	class AnimListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Chains 50 ms runs for the cycling display until stopCycle clears the flag.
			if (isCycling)
				doCycle();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
	
	private void setPath(RectF rectF, float fStart, float fEnd){
		float x = rectF.left + rectF.width() / 2;
		float y = rectF.top + rectF.height() / 2;
		// r is the full width, twice the image radius, so the wedge edges lie outside the bitmap
		// and only the two angles decide what shows.
		float r = rectF.width();			
		mpath.reset();
		mpath.moveTo(x, y);
		mpath.lineTo((float)(x + r * Math.cos(Math.PI * fStart / 180)), (float)(y + r * Math.sin(Math.PI * fStart / 180)));
		mpath.lineTo((float)(x + r * Math.cos(Math.PI * fEnd / 180)), (float)(y + r * Math.sin(Math.PI * fEnd / 180)));
		mpath.close();
		// The triangle from the center to both edge points, plus the arc of that larger circle,
		// form the clip region.
		mpath.addArc(new RectF(x - r, y - r, x + r, y + r), fStart, fEnd - fStart);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setLayerType();
	}
	
	//硬件加速时改用软件层绘制
	private void setLayerType(){
		// isHardwareAccelerated and setLayerType are reached by reflection; a hardware-accelerated
		// view is moved to a software layer so the clipPath in onDraw runs on a software canvas.
		// Any failure is printed and the layer stays as it was.
		if (Build.VERSION.SDK_INT>=11)
		try {
			boolean bFlag = (Boolean)View.class.getMethod("isHardwareAccelerated").invoke(this);
			if (bFlag){
				Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
				method.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void recyle(){
		
	}
}
