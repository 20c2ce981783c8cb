/*
 * Shows an information dialog whose only OK button closes it; a touch outside the dialog also
 * dismisses it.
 */
package com.lorvono.optimize.set;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class NoItemSelectDialog extends CleanDialog
{

	public NoItemSelectDialog(Context context)
	{
		super(context, R.layout.dialog_set_no_select);
		this.setTitle(R.string.set_clean_dialog_title);
		this.setMaxSize(300, 180);
	}

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setCanceledOnTouchOutside(true);
		Button btnOk = (Button)findViewById(R.id.dialog_no_select_btn_ok);
		// Only dismisses; nothing is reported back to the caller.
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				NoItemSelectDialog.this.dismiss();
			}
		});
	}
}
