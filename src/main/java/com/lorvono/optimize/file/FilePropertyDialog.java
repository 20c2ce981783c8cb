/*
 * Dialog showing a file's size and path, with one button that closes it and another that hands the
 * entry to an open listener before closing.
 */
package com.lorvono.optimize.file;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class FilePropertyDialog extends CleanDialog {

	private FileEntry entry;
	private TextView mtvText;
	private Button mbtnOk;
	private Button mbtnOpen;
	IFileOpenListener listener;
	
	public interface IFileOpenListener {
		public void open(FileEntry entry);	
	}
	
	public FilePropertyDialog(Context context, FileEntry entry) {
		super(context, R.layout.dialog_file_property);
		setTitle(R.string.file_property_dialog_title);
		setMaxSize(300, 250);
		this.entry = entry;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mtvText = (TextView) findViewById(R.id.file_dialog_text);
		// The string resource is filled with the size and then the path and parsed as HTML, so it
		// can carry markup.
		CharSequence des = Html.fromHtml(mCtx.getString(R.string.file_property_dialog_des, Formatter.formatFileSize(mCtx, entry.size), entry.path));
		mtvText.setText(des);
		
		mbtnOk = (Button) findViewById(R.id.file_dialog_btn_cancel);
		mbtnOk.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mbtnOpen = (Button) findViewById(R.id.file_dialog_btn_open);
		mbtnOpen.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// With no listener set, the Open button only closes the dialog.
				if (listener != null) {
					listener.open(entry);
				}
				dismiss();
			}
		});		
	}
	
	/**
	 * Must be set before Open is pressed; the activity sets it right after constructing the
	 * dialog.
	 */
	public void setFileOpenListener(IFileOpenListener listener) {
	    this.listener = listener;
	}

}
