/*
 * Opens the search settings screen through an implicit SEARCH_SETTINGS intent. It is available
 * only when at least one activity resolves that action.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lorvono.optimize.history.cleaner.BaseProcesser;

import java.util.List;

public class AssistGSearch extends BaseAssist{

	public AssistGSearch(Context ctx){
		super(ctx);
	}
	
	@Override
	protected boolean canAssist() {
	   	Intent intent = new Intent(ACTION_NAME);
    
    	PackageManager pkgMgr = getContext().getPackageManager();
    
    	// Availability is decided from the action alone with no flags, while run also adds
    	// CATEGORY_DEFAULT before launching.
    	final List<ResolveInfo> activitys =	pkgMgr.queryIntentActivities(intent, 0 );   	
    	
    	// A null or empty list makes the assist unavailable.
    	return activitys != null && activitys.size() > 0;
	}
	
	@Override
	public BaseProcesser.Result run(){
		if(isAvailable()){			
	    	Intent intent = new Intent(ACTION_NAME);	    	
	    	intent.addCategory(CATEBORY_NAME);
	    	getContext().startActivity(intent);	
		}
		
		return new BaseProcesser.Result();
	}
	
	@Override
	public String getId(){
		return AssistGSearch.class.getName();
	}
	
	private static final String ACTION_NAME = "android.search.action.SEARCH_SETTINGS";
	
	private static final String CATEBORY_NAME = Intent.CATEGORY_DEFAULT;	 
}
