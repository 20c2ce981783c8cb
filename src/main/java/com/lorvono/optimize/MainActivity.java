/*
 * Drives the main dashboard: it shows phone, SD card and memory usage, opens the tool screens, and
 * runs a foreground clean through a service. onCreate checks the serial through Auth and, unless a
 * failed check has already finished the activity, starts the service and background setup. onStart
 * then refreshes storage at once and memory after 500 ms. accelerate() starts a clean and sets
 * isAcceleratRunning to lock the buttons; the clean-over broadcast is handled only while that flag
 * is set, and it refreshes the figures and shows a result dialog. mlHistoryAvailMem keeps the
 * available memory last seen, so updateMemoryState can report how much a clean freed.
 */
package com.lorvono.optimize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.cmm.GA;
import com.lorvono.cmm.Settings;
import com.lorvono.optimize.accelerate.Result;
import com.lorvono.optimize.app.AppMgrActivity;
import com.lorvono.optimize.auth.Auth;
import com.lorvono.optimize.auth.SnInputActivity;
import com.lorvono.optimize.cleanmgr.CleanMgrActivity;
import com.lorvono.optimize.service.Command;
import com.lorvono.optimize.service.OptimizeService;
import com.lorvono.optimize.signal.FloatSignalWindow;
import com.lorvono.optimize.signal.WifiWarnDialog;
import com.lorvono.optimize.task.TaskMgrActivity;
import com.lorvono.optimize.tip.MarkGuideDialog;
import com.lorvono.optimize.tip.NewLogDialog;
import com.lorvono.optimize.tip.SignalWarnDialog;
import com.lorvono.optimize.utils.UtilsActivity;
import com.lorvono.optimize.wifi.IntelligentWifiActivity;
import com.lorvono.optimize.wifi.WifiHelper;
import com.lorvono.optimize_oem9.R;
import com.lorvono.util.AudioPlay;
import com.lorvono.util.ShortcutHelper;
import com.lorvono.view.PercentView;
import com.google.analytics.tracking.android.EasyTracker;

public class MainActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Paired with the check-wake-up broadcast sent in onDestroy, so the two mark the start and
		// end of this screen's life.
		sendBroadcast(new Intent("oem9_broadcast_cancel_wake_up"));
		
		// Registered for the whole life of the activity and unregistered in onDestroy, so the
		// broadcast is delivered even while another screen is on top; the receiver still drops it
		// unless a run is in progress.
		registerReceiver(receiver, new IntentFilter("oem9_broadcast_accelerate_clean_over"));
		
		setMenuParent((ImageView) findViewById(R.id.main_layout_menu));

		mperviewMemory = (PercentView) findViewById(R.id.main_percentview_memory);
		mperviewMemory.setOnClickListener(clickListener);
		mtvSdStorage = (TextView) findViewById(R.id.main_tv_sd_storage);
		mtvSdStorage.setOnClickListener(clickListener);
		mtvPhoneStorage = (TextView) findViewById(R.id.main_tv_phone_storage);
		mtvPhoneStorage.setOnClickListener(clickListener);
		mtvMemory = (TextView) findViewById(R.id.main_tv_memory);
		mtvMemoryRate = (TextView) findViewById(R.id.main_tv_memory_rate);
		mprogSdStorage = (ProgressBar) findViewById(R.id.main_progress_sd_storage);
		mprogSdStorage.setOnClickListener(clickListener);
		mprogPhoneStorage = (ProgressBar) findViewById(R.id.main_progress_phone_storage);
		mprogPhoneStorage.setOnClickListener(clickListener);
		
		auth = new Auth(this);
		// On failure the screen is replaced by the serial-number input and the service is stopped;
		// a check that fails at once (no serial) leaves nothing to start.
		auth.setOnAuthSuccessListener(new Auth.IAuthSuccessListener() {
			@Override
			public void onAuthSuccess(String sn) {
				OptimizeService.startService(MainActivity.this);
				NewLogDialog.checkAndShow(MainActivity.this);
			}

			@Override
			public void onAuthFailed() {
				Intent intent = new Intent(MainActivity.this, SnInputActivity.class);
				startActivity(intent);
				finish();
				stopService(new Intent(MainActivity.this, OptimizeService.class));
			}
		});
		auth.checkSn();
		
		// finish() in onAuthFailed makes isFinishing() true, so when the check has already failed
		// by this point, the service start and the setup thread are skipped.
		if (!isFinishing())
			doInitWork();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs the entry animation once, on the first focus gain, because by then the buttons have
		// been laid out and getWidth() returns their real size rather than 0.
		if (!hasFocus || isWindowFocused) {
			return;
		}
		isWindowFocused = true;
		// Buttons alternate between sliding in from the left and from the right.
		showBtnAnimate(findViewById(R.id.main_btn_tasks), true);
		showBtnAnimate(findViewById(R.id.main_btn_cache), false);
		showBtnAnimate(findViewById(R.id.main_btn_move), true);
		showBtnAnimate(findViewById(R.id.main_btn_uninstall), false);
		showBtnAnimate(findViewById(R.id.main_btn_wifi), true);
		showBtnAnimate(findViewById(R.id.main_btn_signal), false);
	}
	
	private void showBtnAnimate(View view, boolean isLeft) {
		int viewWidth = view.getWidth();
		// Both cases end at the laid-out place (delta 0). A left button starts one width to its
		// left; a right button starts shifted right by its x plus its width, e.g. x 260 and width
		// 200 start it 460 px to the right.
		float startX = isLeft ? -viewWidth : getX(view) + view.getWidth();
		TranslateAnimation anim = new TranslateAnimation(startX, 0, 0, 0);
		anim.setDuration(1000);
		anim.setStartOffset(300);
		anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.bounce_interpolator));
		view.startAnimation(anim);
	}
	
	private float getX(View v) {
		// View.getX() exists only from API 11; older devices use a fixed 250 px instead.
		return Build.VERSION.SDK_INT >= 11 ? v.getX() : 250;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the screen, not only the first, so the figures and the
		// clean-time guard are reset each time.
		doStartWork();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		
		mperviewMemory.recyle();
		sendBroadcast(new Intent("oem9_broadcast_check_wake_up"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clearing the lock here re-enables the buttons, and from then on the receiver ignores a
		// clean-over broadcast until a new clean is started.
		isAcceleratRunning = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!mbBackPressed) {
				Toast.makeText(this, R.string.main_tip_backpressed, Toast.LENGTH_SHORT).show();
				mbBackPressed = !mbBackPressed;
				return true;
			}
			break;
		default:
			mbBackPressed = false;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Click handler for the dashboard buttons, chosen by view id; each branch sends an analytics
	 * event first and then acts. The move and uninstall buttons open the same app manager, told
	 * apart by the ShoLocation extra (true for move, false for uninstall).
	 */
	public void onClickEvent(View v) {
		mbBackPressed = false;
		// lock the buttons while accelerating
		if (isAcceleratRunning) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.main_layout_menu:
			GA.getInstance(this).sendEvent("ui_action", "button_press", "main_menu", null);
			showMenu();
			break;
		case R.id.main_btn_accelerate:
			GA.getInstance(this).sendEvent("ui_action", "button_press", "main_accelerate", null);
			accelerate();
			break;
		case R.id.main_btn_cache:
			GA.getInstance(this).sendEvent("ui_action", "button_press", "main_clean_activity", null);
			startActivity(new Intent(this, CleanMgrActivity.class));
			break;
		case R.id.main_btn_move:
			GA.getInstance(this).sendEvent("ui_action", "button_press", "main_move_activity", null);
			Intent intent = new Intent(this, AppMgrActivity.class);
			intent.putExtra("ShoLocation", true);
			startActivity(intent);
			break;
		case R.id.main_btn_signal:
			GA.getInstance(this).sendEvent("ui_action", "button_press", "main_signal_activity", null);
			startActivity(new Intent(this, UtilsActivity.class));
			break;
		case R.id.main_btn_tasks:
			GA.getInstance(this).sendEvent("ui_action", "button_press", "main_task_activity", null);
			startActivity(new Intent(this, TaskMgrActivity.class));
			break;
		case R.id.main_btn_uninstall:
			GA.getInstance(this).sendEvent("ui_action", "button_press", "main_uninstall_activity", null);
			Intent uninstallIntent = new Intent(this, AppMgrActivity.class);
			uninstallIntent.putExtra("ShoLocation", false);
			startActivity(uninstallIntent);
			break;
		case R.id.main_btn_wifi:
			GA.getInstance(this).sendEvent("ui_action", "button_press", "main_wifi_activity", null);
			startActivity(new Intent(this, IntelligentWifiActivity.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts the service directly; onAuthSuccess also starts it. Campaign tracing, shortcut
	 * creation and guide init run on a plain thread so they do not hold up the UI thread.
	 */
	private void doInitWork() {
		EasyTracker.getInstance().setContext(this);
		OptimizeService.startService(this);

		new Thread() {
			@Override
			public void run() {
				traceInit();
				ShortcutHelper.createShortcut(MainActivity.this);
				MarkGuideDialog.init(MainActivity.this);
			}
		}.start();
	}
	
	/**
	 * Reads campaign data from the launching intent's URI. A utm_source parameter wins, and the
	 * campaign is then set to the URI's path rather than to the parameter's value; only without it
	 * is a referrer parameter used. No URI, or a URI with neither parameter, changes nothing.
	 */
	private void traceInit() {
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			if (uri.getQueryParameter("utm_source") != null) {
				EasyTracker.getTracker().setCampaign(uri.getPath());
			} else if (uri.getQueryParameter("referrer") != null) {
				EasyTracker.getTracker().setReferrer(uri.getQueryParameter("referrer"));
			}
		}
	}
	
	private void doStartWork() {
		updateStorageState();

		// refresh the memory state after a 0.5 second delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Resetting the clean time to 0 lifts the 10-second guard in accelerate(), and
				// zeroing mlHistoryAvailMem makes the next updateMemoryState take the current
				// reading as a fresh baseline.
				setLastCleanTime(0);
				mlHistoryAvailMem = 0;
				mbBackPressed = false;
				mperviewMemory.reset();
				updateMemoryState();
				
				NewLogDialog.checkAndShow(MainActivity.this);
			}
		}, 500);
	}
	
	private void setLastCleanTime(long ts) {
		Settings.set(this, "last_clean_time", ts);
	}
	
	private long getLastCleanTime() {
		return Settings.getLong(this, "last_clean_time", 0);
	}
	
	private void updateStorageState() {
		updateExternalStorageState();
		updateInternalStorage();
	}
	
	private void updateExternalStorageState() {
		StorageHelper.StorageEntry sdStorage = StorageHelper.getExternalStorage();
		// A null entry means no separate SD card was found, so its text and bar are hidden.
		if (sdStorage == null) {
			mtvSdStorage.setVisibility(View.GONE);
			mprogSdStorage.setVisibility(View.GONE);
		} else {
			String textSdStorage = getResources().getString(R.string.main_tv_sd_storage);
			String usedSdSize = StorageHelper.formatSize(this, sdStorage.lUsedStorage);
			String totalSdSize = StorageHelper.formatSize(this, sdStorage.lTotalStorage);
			// The string resource takes two placeholders, used size then total size, both already
			// formatted, e.g. "1.2 GB" and "8.0 GB".
			textSdStorage = String.format(textSdStorage, usedSdSize, totalSdSize);
			mtvSdStorage.setText(textSdStorage);
			mprogSdStorage.setProgress(sdStorage.iPercent);
		}
	}
	
	private void updateInternalStorage() {
		StorageHelper.StorageEntry phoneStorage = StorageHelper.getInternalStorage();
		if (phoneStorage == null) {
			mtvPhoneStorage.setVisibility(View.GONE);
			mprogPhoneStorage.setVisibility(View.GONE);
		} else {
			String textPhoneStorage = getResources().getString(R.string.main_tv_phone_storage);
			String usedPhoneSize = StorageHelper.formatSize(this, phoneStorage.lUsedStorage);
			String totalPhoneSize = StorageHelper.formatSize(this, phoneStorage.lTotalStorage);
			textPhoneStorage = String.format(textPhoneStorage, usedPhoneSize, totalPhoneSize);
			mtvPhoneStorage.setText(textPhoneStorage);
			mprogPhoneStorage.setProgress(phoneStorage.iPercent);
		}
	}
	
	private void updateMemoryState() {
		long availMemory = MemoryHelper.getAvailMemory(this);
		long totalMemory = MemoryHelper.getTotalMemory(this);
		// A baseline above 1 means an earlier reading exists. If memory now reads lower, the
		// older, higher figure stays on screen; e.g. baseline 400 MB and now 380 MB still shows
		// 400 MB. Otherwise the gain is recorded and becomes the new baseline: 400 MB to 550 MB
		// gives 150 MB. Right after doStartWork the baseline is 0, so the whole available amount
		// counts as the gain.
		if ((mlHistoryAvailMem > 1) && (mlHistoryAvailMem > availMemory)) {
			// available memory dropped since the last check
			availMemory = mlHistoryAvailMem;
			mlTotalCleanedMem = -1; // -1 means nothing was freed
		} else {
			mlTotalCleanedMem = availMemory - mlHistoryAvailMem;
			mlHistoryAvailMem = availMemory;
		}

		String strMemory = String.format(getString(R.string.main_tv_memory), 
				StorageHelper.formatSize(this, totalMemory - availMemory),
				StorageHelper.formatSize(this, totalMemory));
		mtvMemory.setText(strMemory);

		// percent is the free fraction, so 1 - percent is the used share; e.g. 500 MB free of 2000
		// MB gives 0.25, shown as "75%" and passed to the view as angle 270. The int casts
		// truncate, so 75.9% shows as 75.
		double percent = ((double)availMemory / (double)totalMemory);
		String rate = new StringBuilder(String.valueOf((int)((1 - percent) * 100))).append("%").toString();
		mtvMemoryRate.setText(rate);

		int angle = (int) ((1 - percent) * 360);
		mperviewMemory.startRotate(angle, false);
	}
	
	private long getTotalCleanedMemory() {
		return mlTotalCleanedMem;
	}

	private void enhancedSignal()
	{
		SignalWarnDialog.checkAndShow(this, new SignalWarnDialog.SignalCallback()
		{
			@Override
			public void onClick()
			{
				if (mwindowSignal == null)
					mwindowSignal = new FloatSignalWindow(MainActivity.this);

				if(WifiHelper.getWifiApstate(MainActivity.this) == WifiHelper.STATE_WIFI_SUCCESS) {
					WifiWarnDialog dialog = new WifiWarnDialog(MainActivity.this, mwindowSignal);
					dialog.show();
				} else {
					mwindowSignal.showFloatWindow();
				}
			}
		});
	}
	
	private void accelerate() {
		mbtnAccelerate = (Button) findViewById(R.id.main_btn_accelerate);

		// The button animation plays even when the clean is then refused.
		SwitchAnimation anim = new SwitchAnimation(mbtnAccelerate);
		anim.startAnim();

		long lastCleanTime = getLastCleanTime();
		// A clean within 10 seconds of the last finished one is refused; e.g. last clean at T and
		// a press at T+4 s shows the toast. 0 means none recorded, which doStartWork also writes,
		// so reopening the screen lifts the guard.
		if (lastCleanTime != 0 && System.currentTimeMillis() - lastCleanTime < 1000 * 10) {
			Toast.makeText(this, R.string.main_no_need_accelerate, Toast.LENGTH_SHORT).show();
		} else {
			// Set before the service starts so the receiver accepts the result and onClickEvent
			// ignores further presses meanwhile.
			isAcceleratRunning = true;
			mperviewMemory.doCycle();
			startAccelerate();
		}
	}
	
	private void startAccelerate() {
		Intent intent = new Intent();
		intent.putExtra(Command.CLEAN_TYPE, Command.CLEAN_TYPE_FOREGROUND);
		intent.setAction("com.lorvono.optimize.service.OptimizeOem9Service");
		// Setting the package keeps this action-based intent inside the app, which newer Android
		// versions require when starting a service.
		intent.setPackage(getPackageName());
		startService(intent);
	}
	
	/**
	 * Builds the three-part summary from the result and the user's clean settings; an item
	 * switched off shows the not-set text. Task memory comes from mlTotalCleanedMem, set by the
	 * updateMemoryState call just before, while cache size and all counts come from the Result.
	 */
	private void showCleanDetail(Result result) {
		String strNoSet = getString(R.string.accelerate_over_tip_no_set);
		// clean apps
		String strTask = null;
		boolean isCleanTask = Settings.getBoolean(this, "bkgndclean.item.task", true);
		if (isCleanTask) {
			long memValue = getTotalCleanedMemory();
			// -1 means available memory fell, so instead of the dialog a toast is shown after
			// MarkGuideDialog.checkAndShow runs; cache and history results are not shown in that
			// case.
			if (memValue == -1) {
				MarkGuideDialog.checkAndShow(this);
				Toast.makeText(this, R.string.main_no_need_accelerate, Toast.LENGTH_SHORT).show();
				return;
			} else {
				// Values below zero are shown as 0.
				strTask = getString(R.string.accelerate_over_tip_format1, Formatter.formatFileSize(this, memValue > 0 ? memValue : 0), result.taskCount);
			}
		} else {
			strTask = strNoSet;
		}
		
		// clean cache
		String strCache = null;
		boolean isCleanCache = Settings.getBoolean(this, "bkgndclean.item.cache", false);
		if (isCleanCache) {
			strCache = getString(R.string.accelerate_over_tip_format1, Formatter.formatFileSize(this, result.cacheSize), result.cacheCount);
		} else {
			strCache = strNoSet;
		}
		
		// clean history
		String strHistory = null;
		boolean isCleanHistory = Settings.getBoolean(this, "bkgndclean.item.history", false);
		if (isCleanHistory) {
			strHistory = getString(R.string.accelerate_over_tip_format2, result.historyCount);
		} else {
			strHistory = strNoSet;
		}
		
		// Html.fromHtml lets the summary resource carry markup.
		CharSequence des = Html.fromHtml(getString(R.string.accelerate_over_tip, strTask, strCache, strHistory));
		CleanResultDialog dialog = new CleanResultDialog(this, des);
		dialog.show();
	}
	
	private void playAudio() {
		boolean isOpen = Settings.getBoolean(this, "bkgndclean.audio.tip", true);
		if (isOpen) {
			AudioPlay player = new AudioPlay(this);
			player.play();
		}
	}
	
	/**
	 * The memory gauge opens the task manager; both storage rows, SD and phone, open the same
	 * system storage settings screen.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v==mperviewMemory) {
				Intent intent = new Intent(MainActivity.this, TaskMgrActivity.class);
				startActivity(intent);
			}
			
			if (v == mprogSdStorage || v == mtvSdStorage) {
				Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
				startActivity(intent);
			}
			
			if (v==mprogPhoneStorage || v==mtvPhoneStorage) {
				Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Broadcast: listens for the accelerate-clean-over action
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops the broadcast when no clean was started from this screen or onResume has
			// cleared the flag since.
			if (!isAcceleratRunning) {
				return;
			}
			
			if ("oem9_broadcast_accelerate_clean_over".equals(intent.getAction())) {

				playAudio();
				
				isAcceleratRunning = false;
				mperviewMemory.stopCycle();
				// Stamping the finish time arms the 10-second guard in accelerate().
				setLastCleanTime(System.currentTimeMillis());

				updateStorageState();
				// Must run before showCleanDetail, which reads the mlTotalCleanedMem this call
				// sets.
				updateMemoryState();
				
				Result result = (Result) intent.getExtras().getSerializable("result");
				showCleanDetail(result);
			}
		}
	};
	
	/**
	 * Available memory at the last reading; 0 or 1 means no baseline yet.
	 */
	long mlHistoryAvailMem;
	/**
	 * Memory freed by the last clean, or -1 when available memory dropped.
	 */
	long mlTotalCleanedMem;
	TextView mtvSdStorage;
	TextView mtvPhoneStorage;
	TextView mtvMemory;
	TextView mtvMemoryRate;
	PercentView mperviewMemory;
	ProgressBar mprogSdStorage;
	ProgressBar mprogPhoneStorage;
	Button mbtnAccelerate;
	/**
	 * True from the start of a clean until its broadcast is handled or onResume runs; while true,
	 * onClickEvent does nothing.
	 */
	boolean isAcceleratRunning;
	boolean isWindowFocused;
	/**
	 * Set by the first back press; see onKeyDown.
	 */
	boolean mbBackPressed;
	FloatSignalWindow mwindowSignal;
	
	Auth auth;
}
