/*
 * Shows the stack trace that BugHandler passes in the BUG_MESSAGE extra, resolving its layout and
 * text view by name at runtime instead of through generated resource constants.
 */
package com.lorvono.debug;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

public class BugActivity extends Activity
{
	public final static String BUG_MESSAGE = "bug.message";
	protected String msBugMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msBugMessage = this.getIntent().getStringExtra(BUG_MESSAGE);
		Resources res = getResources();
		String pkgName = getPackageName();
		// getIdentifier returns 0 when a name is absent, so a missing layout or view name makes
		// setContentView or the setText call below fail.
		int layout = res.getIdentifier("activity_bug_report", "layout", pkgName);
		int vid = res.getIdentifier("debug_tv_message", "id", pkgName);
		setContentView(layout);
        TextView tvMessage = (TextView) findViewById(vid);
        tvMessage.setText(msBugMessage);
	}
	
	
}
