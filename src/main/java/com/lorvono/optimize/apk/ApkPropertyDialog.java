/*
 * Dialog that shows an APK entry's modification time and path, with one button that asks the
 * listener to install the file and another that deletes it. Neither button changes the list
 * itself: both report to IApkCleanListener, which ApkMgrActivity supplies, and both dismiss the
 * dialog.
 */
package com.lorvono.optimize.apk;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApkPropertyDialog extends CleanDialog {

	private TextView mtvText;
	
	private ApkEntry entry;
	
	IApkCleanListener listener;
	
	/**
	 * @param context
	 * @param entry
	 */
	public ApkPropertyDialog(Context context ,ApkEntry entry) {
		super(context,R.layout.dialog_apk_property);
		this.setTitle(R.string.file_property_dialog_title);
		this.setMaxSize(300, 250);
		this.entry = entry;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mtvText = (TextView)this.findViewById(R.id.apk_dialog_text);

		
		// entry.date holds milliseconds since the epoch, as File.lastModified returns, which Date
		// takes directly.
		Date date = new Date(entry.date);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		CharSequence des = Html.fromHtml(mCtx.getString(R.string.apk_property_dialog_des,
				df.format(date), entry.path));
		mtvText.setText(des);
		
		Button mbtnOk = (Button)this.findViewById(R.id.apk_dialog_btn_cancel);
		mbtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				
				File file = new File(entry.path);
				// Install is offered only for a file still on disk; otherwise a toast is shown and
				// the dialog still closes.
				if(file.exists()){
					if(listener != null){ 
						listener.install(entry);
					}
				}else{ 
					Toast.makeText(mCtx, R.string.apk_file_not_exist, Toast.LENGTH_SHORT).show();
				} 
				dismiss();
			}
		});
		
		Button mbtnOpen = (Button)this.findViewById(R.id.apk_dialog_btn_open);
		mbtnOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The listener hears of the removal only once the file is gone.
				File file = new File(entry.path);
				 
				// A failed delete still counts when the file no longer exists, and the exists
				// check runs only when delete returns false.
				if((file.delete() || !file.exists()) && listener != null){ 
					listener.cleaned(entry);
				}
				
				dismiss();
			}
		});
		
	}

	/**
	 * With no listener set, both buttons only close the dialog, apart from the missing-file toast.
	 */
	public void setApkCleanListener(IApkCleanListener l) {
		this.listener = l;
	} 
	
	public interface IApkCleanListener{ 
		void cleaned(ApkEntry entry);
		void install(ApkEntry entry);
	}
}
