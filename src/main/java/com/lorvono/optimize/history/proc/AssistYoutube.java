/*
 * Opens the YouTube app's settings or network-usage screen, choosing the intent from the installed
 * version code. The assist is available only when that code is positive, and run reads the code
 * again each time it is called.
 */
package com.lorvono.optimize.history.proc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lorvono.optimize.history.cleaner.BaseProcesser;
import com.lorvono.util.App;
import com.lorvono.util.Log;

import java.util.List;

public class AssistYoutube extends BaseAssist{
	
	public AssistYoutube(Context ctx){
		super(ctx);
	}
	
	@Override
	protected boolean canAssist() {

		Context ctx = getContext();

		// Only a version code above zero counts as available.
		int versionYtb = App.getVersionCode(ctx, PACKAGE_NAME);
		return versionYtb > 0;
	}

	@Override
	public BaseProcesser.Result run(){

        Intent intent;

        Context ctx = getContext();

		// run does not consult the cached availability; it reads the version code again to choose
		// the intent.
		int versionYtb = App.getVersionCode(ctx, PACKAGE_NAME);
	    // 3000 or above uses the network usage action; 2214 to 2999 uses ACTIVITY_NAME; below 2214
	    // uses OLD_ACTIVITY_NAME. For example, 2500 selects ACTIVITY_NAME.
	    if(versionYtb >= 3000){
		      intent = new Intent(ACTION_NETMGR);			      
		      intent.setPackage(PACKAGE_NAME);
		      intent.addCategory(CATEGORY_DEFAULT);
	    }else{
		      // Before version 3000 the settings screen is addressed as an explicit component and
		      // carries the development-preference category.
		      intent = new Intent();
		      String settingsName = (versionYtb < 2214) ? OLD_ACTIVITY_NAME : ACTIVITY_NAME;
		      intent.setComponent(new ComponentName(PACKAGE_NAME, settingsName));
		      intent.addCategory(Intent.CATEGORY_DEVELOPMENT_PREFERENCE);
	    }
	    
		// A failed launch is logged and reported as a null Result, whereas a successful launch
		// returns an empty Result.
		try{
			ctx.startActivity(intent);
		}catch(Exception e){
			Log.d(e);
			return null;
		}

		return new BaseProcesser.Result();
	}
	/**
	 * Resolves the YouTube package's MAIN activity in the development-preference category and
	 * returns the class name of the first match, or null if there is none.
	 */
	private String getSettingActivityName() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_DEVELOPMENT_PREFERENCE);
		intent.setPackage(PACKAGE_NAME);
    
		PackageManager pkgMgr = getContext().getPackageManager();

		List<ResolveInfo> ris = pkgMgr.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

		return (ris != null && ris.size() > 0) ? ris.get(0).activityInfo.name : null;
	}

	@Override
	public String getId(){
		return AssistYoutube.class.getName();
	}
	
	/**
	 * These class names are the settings activities chosen by version in run.
	 */
	private static final String PACKAGE_NAME = "com.google.android.youtube";
	
	private static final String ACTION_NETMGR = "android.intent.action.MANAGE_NETWORK_USAGE";
	
	private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;	

	private static final String ACTIVITY_NAME = "com.google.android.youtube.app.froyo.phone.SettingsActivity";
	
	private static final String OLD_ACTIVITY_NAME = "com.google.android.youtube.SettingsActivity";

}
