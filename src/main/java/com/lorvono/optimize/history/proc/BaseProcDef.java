/*
 * A browser processer that counts as able to clean when the stock browser package has application
 * info on the device.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lorvono.util.App;

public abstract class BaseProcDef extends BaseProcBrowser{

	public BaseProcDef(Context ctx) {
		super(ctx);
	}	
	
	@Override
	protected boolean canClean() {
		
		PackageManager pm = getContext().getPackageManager();

		// Availability depends only on the package being present, not on whether it holds any
		// history.
		return App.getApplicationInfo(pm, PACKAGE) != null;
	}
	
	protected static final String PACKAGE = "com.android.browser";
}
