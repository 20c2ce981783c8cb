/*
 * Shows the clean result text for about four seconds: a worker thread sleeps, then messages the
 * handler, which calls MarkGuideDialog.checkAndShow and dismisses. Cancelling also calls
 * MarkGuideDialog.checkAndShow.
 */
package com.lorvono.optimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.lorvono.optimize.tip.MarkGuideDialog;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class CleanResultDialog extends CleanDialog {
	public CleanResultDialog(Context context, CharSequence des) {
		super(context, R.layout.dialog_clean_result);
		setMaxSize(300, 185);
		setTitle(R.string.accelerate_over_title);
		mstrDes = des;
	}

	private TextView mtvText;
	private CharSequence mstrDes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mtvText = (TextView) findViewById(R.id.dialog_clean_result_text);
		mtvText.setText(mstrDes);
		new Thread(runShowDialog).start();
	}

	@Override
	public void cancel() {
		super.cancel();
		MarkGuideDialog.checkAndShow(mCtx);
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread building the dialog, so
	 * handleMessage runs there; only what == 1 is acted on.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				MarkGuideDialog.checkAndShow(mCtx);
				dismiss();
			}
		}
	};
	
	Runnable runShowDialog = new Runnable() {
		public void run() {
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
			}
			handler.sendEmptyMessage(1);
			dismiss();
		}
	};
}
