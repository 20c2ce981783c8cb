/*
 * Shows a small floating overlay window that holds a percentage label, or a rocket image in its
 * place, and scales it in and out. getParams builds the overlay window parameters once and, on
 * each call, reloads the window position from the "float" preferences. savaWHConfig writes the
 * current position back to those preferences, and updateViewPosition moves the window from screen
 * coordinates. The show and hide methods run 300 ms scale animations on the inner layout. Hiding
 * sets both the inner layout and this view to GONE only when the animation ends.
 */
package com.lorvono.optimize.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvono.optimize.MainActivity;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.WaterView;
import com.google.analytics.tracking.android.Log;

public class FloatView extends LinearLayout {

	private WindowManager.LayoutParams mParams;	
	private WindowManager windowManager;
	private LinearLayout smallWindowLayout;
	private TextView mtvPercent;
	private ImageView rocket;
	private Context mCtx;
	/**
	 * These two are static and are overwritten by each new instance. They hold whatever the
	 * inflated XML declares, which can be a negative size constant rather than pixels.
	 */
	public static int windowViewWidth;
	public static int windowViewHeight;
	/**
	 * This is measured once, at construction, and is shared by every instance.
	 */
	private static int statusBarHeight;
	private float xInView;
	private float yInView;
	private float xDownInScreen;
	private float yDownInScreen;
	private float xInScreen;
	private float yInScreen;
	float oldX;
	float oldY;
	boolean mRealMove = false;
	boolean isYMore = false;
	 
	private WaterView waterView;

	private boolean isPressed;
	private OnClickListener mClickListener;
	private int mScreenWidth;

	/**
	 * 构造悬浮窗辅助类
	 */
	public FloatView(Context context) {
		super(context);
		mCtx = context;
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Passing this as the root attaches the inflated layout as a child of this view, so the
		// findViewById calls below search inside it.
		LayoutInflater.from(context).inflate(R.layout.view_process_float, this);
		smallWindowLayout = (LinearLayout) findViewById(R.id.layout_process_float);
		windowViewWidth = smallWindowLayout.getLayoutParams().width;
		windowViewHeight = smallWindowLayout.getLayoutParams().height;
		mtvPercent = (TextView) findViewById(R.id.percent);
		rocket = (ImageView) findViewById(R.id.rocket);
		statusBarHeight = getStatusBarHeight();
		mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
		waterView = (WaterView)findViewById(R.id.waterview);		
	}
	

	/**
	 * When true, the label layout becomes INVISIBLE, which keeps its space, and the rocket shows.
	 * When false, the rocket is set to GONE and the label layout shows.
	 */
	public void showRocket(boolean rock){
		if(!rock) {
			smallWindowLayout.setVisibility(View.VISIBLE);
			rocket.setVisibility(View.GONE);
			
		} else {
			smallWindowLayout.setVisibility(View.INVISIBLE);
			rocket.setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * 获取状态栏高度
	 * 
	 * @return 状态栏高度
	 */
	private int getStatusBarHeight() {
		Rect frame = new Rect();
		this.getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	/**
	 * 获取悬浮窗的布局参数，位置取自保存的配置。
	 * 
	 * @return 悬浮窗的布局参数
	 */
	public WindowManager.LayoutParams getParams() {
		// The parameters are built only once and then reused. Every call still runs getWH, which
		// resets x and y to the saved values, so any position not yet saved is replaced.
		if (mParams == null) {
			mParams = new WindowManager.LayoutParams();
			// A system alert window draws above other apps, and the app needs overlay permission
			// for it.
			mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			mParams.format = PixelFormat.RGBA_8888;
			// With these flags, touches outside the window reach the windows behind it, and the
			// window never takes key focus.
			mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			// Left and top gravity make x and y offsets from the top-left corner of the screen.
			mParams.gravity = Gravity.LEFT | Gravity.TOP;
		
			mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		getWH(mParams);

		return mParams;
	}

	/**
	 * 从配置中读取悬浮窗的位置，默认为屏幕右侧中间。
	 */
	private void getWH(WindowManager.LayoutParams params) {
		// This writes into mParams directly; getParams passes that same object. If nothing is
		// saved, x defaults to the screen width and y to half the height, so a 720x1280 screen
		// gives x=720, y=640. The "width" and "height" keys hold a position, not a size.
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		SharedPreferences pre = mCtx.getSharedPreferences("float", Context.MODE_PRIVATE);
		mParams.x = pre.getInt("width",screenWidth);
		mParams.y = pre.getInt("height", screenHeight/2);
	}
	
	/**
	 * Call this only after getParams has created mParams. commit writes synchronously to the same
	 * keys that getWH reads.
	 */
	public void savaWHConfig() {
		SharedPreferences pre = mCtx.getSharedPreferences("float", Context.MODE_PRIVATE);
		pre.edit().putInt("width", mParams.x).putInt("height", mParams.y).commit();	 
	}

	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	private void startMainAct() {
		Intent intent = new Intent(mCtx, MainActivity.class);
		// NEW_TASK is needed because the context is not necessarily an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mCtx.startActivity(intent);
	}

	/**
	 * 更新悬浮窗在屏幕中的位置。
	 */
	private void updateViewPosition() {
		// Subtracting the touch offset inside the view keeps the grabbed point under the finger.
		// For example, xInScreen 300 and xInView 40 give x=260. The view must already be added to
		// windowManager.
		mParams.x = (int) (xInScreen - xInView);
		mParams.y = (int) (yInScreen - yInView);
		windowManager.updateViewLayout(this, mParams);
	}

	public void setPercent(String percent) {
		// The text is set only when it changes, which avoids needless relayouts and log lines.
		if (!mtvPercent.getText().equals(percent)) {
			Log.d("setPercent");
			mtvPercent.setText(percent);
		}
	}

	public void showInHome() {
		// The animation runs only when the layout was GONE after HideFromHome. It does not run
		// when the layout is already visible or INVISIBLE from showRocket.
		if (smallWindowLayout.getVisibility() == View.GONE) {
			showAnim();		
		}
		smallWindowLayout.setVisibility(VISIBLE);

	}

	public void showAnim() {
		// This scales from nothing to full size around the centre of the layout.
		ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		animation.setDuration(300);
		animation.setRepeatCount(0);
		smallWindowLayout.startAnimation(animation);	
	}

	public void HideFromHome() {
		// The shrink runs only from VISIBLE. The views are set to GONE in onAnimationEnd so that
		// the 300 ms shrink stays visible first.
		if (smallWindowLayout.getVisibility() == VISIBLE) {
			
            
            final Animation mScaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mScaleAnimation.setDuration(300);
            mScaleAnimation.setRepeatCount(0);
            mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					smallWindowLayout.setVisibility(View.GONE);
					FloatView.this.setVisibility(View.GONE);

				}
			});
            smallWindowLayout.startAnimation(mScaleAnimation);
		}

	}
	public void setClickListener(OnClickListener l) {
		mClickListener = l;		
	}
	
}
