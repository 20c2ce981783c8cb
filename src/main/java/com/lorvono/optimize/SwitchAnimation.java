/*
 * Flips a view about its vertical axis in three chained phases: 0 to 90 degrees over 250 ms, 90 to
 * 270 over 10 ms, then 270 to 360 over 250 ms. The same Animation object is reconfigured and
 * restarted from its own AnimationListener at the end of each phase. Each frame interpolates the
 * angle linearly, pushes the camera along z by up to mfStep and fades alpha by up to 20%. Rotation
 * pivots on the view centre that initialize stores before the first frame.
 */
package com.lorvono.optimize;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class SwitchAnimation extends Animation {
	/**
	 * Start and end angles of the current phase, in degrees, interpolated linearly by
	 * applyTransformation.
	 */
	float mfDegreeFrom;
	float mfDegreeTo;	
	Camera mCamera;
	PointF mCenter;
	LinearInterpolator mInterpolator;
	/**
	 * Camera z offset reached at the end of each phase; progress scales it from 0 up to this
	 * value.
	 */
	float mfStep;
	boolean mbRotateBack;
	View btn;
	/**
	 * Set when the 270 to 360 phase starts, so that phase's end does not chain a further restart.
	 */
	boolean mbLastPhaseStarted;
	OnSwitchListener mOnSwitchListener;
	
	public interface OnSwitchListener {
		void onSwitched();
		void onSwitching();	
	}
	
	public void setOnSwitchListener(OnSwitchListener l) {
		mOnSwitchListener = l;
	}
	
	public SwitchAnimation(View v) {
		super();

		btn  = v;
		mInterpolator = new LinearInterpolator();
		mCenter = new PointF();
		mfStep = 10.0f;
		setFillAfter(true);
		setInterpolator(mInterpolator);
		setDuration(250);			
		setAnimationListener(new AnimListener(false));
		set(0, 90);
	}	

	/**
	 * Replaces the Camera as well as the angles, so each phase begins from an unmodified camera
	 * state.
	 */
	public void set(float fFrom, float fTo) {	
		mCamera = new Camera();
		mfDegreeFrom = fFrom;
		mfDegreeTo = fTo;
	}

	/**
	 * Runs the first phase on the view; later phases follow from AnimListener.
	 */
	public void startAnim() {
		btn.startAnimation(this);		
	}
	
    @Override  
    protected void applyTransformation(float interpolatedTime, Transformation t) {  
        super.applyTransformation(interpolatedTime, t);  
        Matrix matrix = t.getMatrix();  
        // For the 90 to 270 phase at interpolatedTime 0.5, this gives 90 + 180 * 0.5 = 180
        // degrees.
        float curDegree = mfDegreeFrom + (mfDegreeTo - mfDegreeFrom) * interpolatedTime;
        mCamera.save();
        // At interpolatedTime 0.5, z is 10 * 0.5 = 5 and alpha is 1 - 0.1 = 0.9, reaching 10 and
        // 0.8 at the end of a phase.
        float z = mfStep * interpolatedTime;
        float fAlpha = 1 - 0.2f * interpolatedTime; 
        mCamera.translate(0, 0, z);            
        mCamera.rotateY(curDegree);           
        mCamera.getMatrix(matrix);            
        mCamera.restore();  
        t.setAlpha(fAlpha);
        // Moving the centre to the origin first and back afterwards makes the rotation pivot on
        // the view centre instead of its top-left corner.
        matrix.preTranslate(-mCenter.x, -mCenter.y);  
        matrix.postTranslate(mCenter.x, mCenter.y);   
    }  
    
	@Override  
	public void initialize(int width, int height, int parentWidth, int parentHeight) {  
	    super.initialize(width, height, parentWidth, parentHeight);          
	    // Set in initialize, which runs before frames are drawn, so applyTransformation always
	    // sees the current view size.
	    mCenter.x = width / 2.0f;  
	    mCenter.y = height / 2.0f;  
	}  

	public class AnimListener implements Animation.AnimationListener {		
		/**
		 * False only for the listener of the first phase; true for the listeners of the later
		 * phases.
		 */
		boolean bEnd;		
		
		public AnimListener(boolean bEnd) {
			this.bEnd = bEnd;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The first phase chains the quick 90 to 270 sweep. That sweep's end chains the final
			// 250 ms phase, and the final phase's end does nothing because the flag is already
			// set.
			if (!bEnd) {
				setDuration(10);
				set(90, 270);
				setAnimationListener(new AnimListener(true));
				start();				
			} else if (!mbLastPhaseStarted) {
				setDuration(250);
				set(270, 360);
				setAnimationListener(new AnimListener(true));
				mbLastPhaseStarted = true;
				start();
			}
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
	
	}
}
