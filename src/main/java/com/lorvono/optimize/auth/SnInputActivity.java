/*
 * Screen where the user enters a serial. checkSn swaps the text field for a progress bar, creates
 * an Auth on the main thread and starts the asynchronous online check. On success it opens
 * MainActivity and closes itself; on failure it restores the text field.
 */
package com.lorvono.optimize.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.optimize.MainActivity;
import com.lorvono.optimize_oem9.R;

public class SnInputActivity extends BaseActivity{
	ProgressBar prgbarVerify;
	EditText edt;
	Auth auth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sn_input);
		edt=(EditText)findViewById(R.id.sn_input_edt);
		prgbarVerify=(ProgressBar)findViewById(R.id.sn_input_prgbar);
	}
	public void checkSn(View v){
		edt.setVisibility(View.INVISIBLE);
		prgbarVerify.setVisibility(View.VISIBLE);
		// A new Auth is built for each check on the main thread, so its handler delivers the
		// listener callbacks there, where these view changes must run.
		auth=new Auth(this);
		auth.setOnAuthSuccessListener(new Auth.IAuthSuccessListener() {
			
			@Override
			public void onAuthSuccess(String sn) {
				Toast.makeText(SnInputActivity.this, "認証に成功しました", Toast.LENGTH_SHORT).show();
				Intent intent=new Intent(SnInputActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void onAuthFailed() {
				// Auth has already shown the reason as a toast; this only lets the user try again.
				prgbarVerify.setVisibility(View.INVISIBLE);
				edt.setVisibility(View.VISIBLE);
			}
		});
		// Input is trimmed, so blank input becomes the empty serial. Auth reports that as status 8
		// with a prompt toast before calling onAuthFailed.
		auth.onAuthSN(edt.getText().toString().trim());
	}
	@Override
	public void onStop() {
		super.onStop();
	}
}
