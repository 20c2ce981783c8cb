/*
 * Shows a dialog with a fixed title, a message given to the constructor, and one button that just
 * dismisses it. The message is stored first and applied in onCreate, once the layout's text view
 * can be found.
 */
package com.lorvono.optimize.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class MoveWarnDialog extends CleanDialog {
	private CharSequence mstrDes;
	
	public MoveWarnDialog(Context context, CharSequence des) {
		super(context, R.layout.dialog_move_warn);
		
		setMaxSize(300, 210);
        mstrDes = des;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.appmgr_move_sd_dialog_title);
		super.onCreate(savedInstanceState);
	    TextView mtvText = (TextView)findViewById(R.id.dialog_move_warn_content);
	    mtvText.setText(mstrDes);
		Button btnOk = (Button)findViewById(R.id.dialog_move_warn_btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoveWarnDialog.this.dismiss();
			}
		});
	}

}
