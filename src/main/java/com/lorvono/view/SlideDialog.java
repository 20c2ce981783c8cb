/*
 * A dialog with the slide theme whose window sits at the top of the screen, spans the full width
 * with no decor padding, and enters and leaves with the Slide animation style.
 */
package com.lorvono.view;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.lorvono.optimize_oem9.R;

public class SlideDialog extends CDialog {

	public SlideDialog(Context context) {
		super(context, R.style.Theme_Dialog_Slide);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP; 
		params.width = WindowManager.LayoutParams.FILL_PARENT;	
		win.setAttributes(params);
		win.getDecorView().setPadding(0, 0, 0, 0);
		win.setWindowAnimations(R.style.Slide);
	}

}
