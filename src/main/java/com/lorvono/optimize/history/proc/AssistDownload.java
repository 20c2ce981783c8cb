/*
 * Opens the system download list through an explicit VIEW_DOWNLOADS intent aimed at the downloads
 * UI package. canAssist returns true at once on SDK 9 and 10; on other levels it returns true only
 * when the package manager resolves that explicit intent.
 */
package com.lorvono.optimize.history.proc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.lorvono.optimize.history.cleaner.BaseProcesser;

import java.util.List;

public class AssistDownload extends BaseAssist{

	public AssistDownload(Context ctx){
		super(ctx);
	}
	
	@Override
	protected boolean canAssist() {
		boolean bCan = true;
		
		int sdkVersion = Build.VERSION.SDK_INT;	
		// On API levels 9 and 10 no query is made, so SDK 10 returns true directly, while SDK 16
		// goes on to the query.
		if(sdkVersion >= 9 && sdkVersion <= 10){
			return bCan;
		}		
		
	   	Intent intent = new Intent(ACTION_NAME);   	
    
    	intent.addCategory(CATEBORY_NAME);
    	intent.setComponent(new ComponentName(PACKAGE_NAME, ACTIVITY_NAME));
    
    	PackageManager pkgMgr = getContext().getPackageManager();     
    	final List<ResolveInfo> activitys =	pkgMgr.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);   	
    	
    	// A null or empty result means no activity matches the component, and the assist is then
    	// unavailable.
    	if(activitys == null || activitys.size() <= 0){    		
    		bCan = false;
    	}   
    	
    	return bCan;
	}
	
	@Override
	public BaseProcesser.Result run(){
		if(isAvailable()){			
	    	// This intent must match the one queried in canAssist, so that availability reflects
	    	// what is actually launched.
	    	Intent intent = new Intent(ACTION_NAME);
	    	intent.addCategory(CATEBORY_NAME);
	    	intent.setComponent(new ComponentName(PACKAGE_NAME, ACTIVITY_NAME));

	    	getContext().startActivity(intent);	
		}
		
		return new BaseProcesser.Result();
	}
	
	@Override
	public String getId(){
		return AssistDownload.class.getName();
	}
	
	/**
	 * The package and activity together name the component that both canAssist and run target.
	 */
	private static final String PACKAGE_NAME = "com.android.providers.downloads.ui";
	private static final String ACTIVITY_NAME = "com.android.providers.downloads.ui.DownloadList";
	
	private static final String ACTION_NAME = "android.intent.action.VIEW_DOWNLOADS";
	
	private static final String CATEBORY_NAME = Intent.CATEGORY_DEFAULT;	 
}
