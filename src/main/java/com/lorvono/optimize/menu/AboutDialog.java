/*
 * Shows the app's about text in a dialog titled with the app name. The description given to the
 * constructor is kept in a field and put into the layout's text view in onCreate, and the single
 * button just dismisses the dialog.
 */
package com.lorvono.optimize.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class AboutDialog extends CleanDialog {
	private TextView mtvText;
	private Button mbtnOk;
	private CharSequence mstrDes;

	public AboutDialog(Context context,CharSequence des) {
		super(context, R.layout.dialog_about);
		setTitle(R.string.app_name);
		setMaxSize(350, 300);
		mstrDes = des;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mtvText = (TextView) findViewById(R.id.about_dialog_text);
		// The text is applied here rather than in the constructor, once the view has been looked
		// up in the layout.
		mtvText.setText(mstrDes);
		mbtnOk = (Button) findViewById(R.id.about_dialog_btn);
		mbtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
