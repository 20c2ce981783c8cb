/*
 * An on/off switch drawn from three bitmaps: an on or off background and a sliding knob. While
 * dragging, mfNowX is the touch x and picks both the background and the knob position. mbNowChoose
 * is the committed state and places the knob at one end when no drag is in progress. onTouch
 * updates these and invalidates, onDraw turns them into bitmaps, and the listener hears only state
 * changes made by a finger release.
 */
package com.lorvono.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorvono.optimize_oem9.R;

public class SlideButton extends View implements View.OnTouchListener{
	/** 接口：OnChangeListener，用于绑定监听回调 **/
	private OnChangedListener onChangedListener; 
	private boolean mbEnabled = true;	//是否有效
	/**
	 * Set by SetOnChangedListener, and checked before onTouch calls the listener.
	 */
	private boolean mbIsChgLsnOn = false;
	private Bitmap mbmpOn;				//按钮开时的背景
	private Bitmap mbmpOff;				//按钮关时的背景
	private Bitmap mbmpSlip;				//滑块
	private boolean mbOnSlip = false;	//触点是否按在滑块上
	private float mfDownX = 0;			//触点按下时X的坐标
	private float mfNowX  = 0;			//触点当前X的坐标
	/**
	 * Public, so other code can read or force these; onDraw consumes mbOnPositionPending.
	 */
	public boolean mbOnPositionPending = false;
	public boolean mbNowChoose = false;
	
	private Rect mrectOn;
	private Rect mrectOff;
	
	/** 接口：OnChangedListener **/
	public interface OnChangedListener {
		abstract void OnChanged(boolean state);
	}

	public SlideButton(Context context) {
		super(context);
		init();
	}
	
	public SlideButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	//状态控制
	public void setChecked(boolean state){
		if(state){
			mbOnPositionPending = true;
			mbNowChoose = true;
			// Puts mfNowX just past the midpoint so onDraw chooses the on background; setChecked
			// never calls the listener.
			mfNowX = getNowX();
		}else{
			mbOnPositionPending = false;
			mbNowChoose = false;	
			mfNowX = 0;
		}
		invalidate();
	}
	
	public void setEnabled(boolean enable){
		// Only this flag changes, and onTouch ignores all events while it is false.
		if(enable){
			mbEnabled = true;
		}else{
			mbEnabled = false;
		}
	}
	
	//初始化
	private void init(){
		mbmpOn =   BitmapFactory.decodeResource(getResources(), R.drawable.slide_btn_on);
		mbmpOff =  BitmapFactory.decodeResource(getResources(), R.drawable.slide_btn_off);
		mbmpSlip = BitmapFactory.decodeResource(getResources(), R.drawable.slide_btn_white);
		mrectOn = new Rect(0,0,mbmpSlip.getWidth(),mbmpSlip.getHeight());
		// mrectOn.left is 0, the left end; mrectOff.left is the off width minus the knob width,
		// the right end, which onDraw uses for the checked state.
		mrectOff = new Rect(mbmpOff.getWidth()-mbmpSlip.getWidth(), 0, mbmpOff.getWidth(), mbmpSlip.getHeight());
		setOnTouchListener(this);//设置监听器，也可以直接复写OnTouchEvent
	}
	
	private int getNowX(){
		// Half the on bitmap width plus 5, e.g. 55 for a 100 px bitmap, which is past the 50 px
		// midpoint; 90 is used if the bitmap is missing.
		return mbmpOn!=null?mbmpOn.getWidth()/2+5:90;   
	}
	
	//画出控件
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float left = 0.0f;	
		if(mbOnPositionPending){
			// mbOnPositionPending forces one recompute after setChecked(true), then clears itself.
			mfNowX = getNowX();
			mbOnPositionPending = false;
		}
		if (mfNowX < (mbmpOn.getWidth() / 2))//滑动到左半部分，关
			canvas.drawBitmap(mbmpOff, matrix, paint);
		else
			canvas.drawBitmap(mbmpOn, matrix, paint);
		//如果正在滑动，则依鼠标坐标位置画按钮
		if (mbOnSlip) {
			// While dragging, the knob is centered on the finger and then clamped to 0 through
			// onWidth minus knobWidth; e.g. with an on width of 100, a knob of 40 and the finger
			// at 95, left is 75, clamped to 60.
			if (mfNowX >= mbmpOn.getWidth())
				left = mbmpOn.getWidth() - mbmpSlip.getWidth() /2;
			else
				left = mfNowX - mbmpSlip.getWidth() /2;
		} else {//不滑动的时候，根据现在状态画图
			if (mbNowChoose)//现在的状态
				left = mrectOff.left;
			else
				left = mrectOn.left;
		}
		if (left < 0)
			left = 0;
		else if (left > mbmpOn.getWidth()-mbmpSlip.getWidth())
			left = mbmpOn.getWidth() - mbmpSlip.getWidth();
		canvas.drawBitmap(mbmpSlip, left, 0, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
			if (mbEnabled){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press outside the on bitmap is refused, so the rest of that gesture is not
				// delivered here.
				if (event.getX() > mbmpOn.getWidth() || event.getY() > mbmpOn.getHeight()) 	
					return false;
				mbOnSlip = true;
				mfDownX = event.getX();
				mfNowX= mfDownX;	//将触点按下时的坐标，设置为现在的坐标  
				break;
			case MotionEvent.ACTION_MOVE: //控件被触摸位置移动监听 
				mfNowX = event.getX();
				break;
			case MotionEvent.ACTION_UP: //松开时监听
				mbOnSlip = false;
				boolean LastChoose = mbNowChoose;
				// The new state depends only on where the finger lifts, not where it went down;
				// e.g. on a 100 px switch, releasing at 50 or more turns it on.
				if (event.getX() >= (mbmpOn.getWidth() / 2)) 
					mbNowChoose = true;
				else
					mbNowChoose = false;
				//接口OnChangeListener对象有效
				if (mbIsChgLsnOn && LastChoose != mbNowChoose)
					onChangedListener.OnChanged(mbNowChoose); //接口OnChangeListener
				break;
			case MotionEvent.ACTION_CANCEL: // a parent took the gesture: back to the current state
				mbOnSlip = false;
				mfNowX = mbNowChoose ? getNowX() : 0;
				break;
			default:
				break;
			}
			invalidate();//重画
			return true;
		}
		return false;			
	}

	//增加监听接口
	public void SetOnChangedListener(OnChangedListener listener) { //设置监听接口改变状态
		mbIsChgLsnOn = true;
		onChangedListener = listener;
	}

}
