/*
 * Base for suggestion processers: the result of canClean is cached on first use and gates
 * onPrepare, and isInstalled lets subclasses test for other packages. It reports false for
 * execInUIThread.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lorvono.optimize.history.cleaner.BaseProcesser;
import com.lorvono.optimize.history.cleaner.HistroyProcesser;
import com.lorvono.util.App;

public abstract class BaseProcSuggest extends HistroyProcesser{

	public BaseProcSuggest(Context ctx) {
		super(ctx);
	}	
	
	/**
	 * null means canClean has not run yet; because isAvailable is final, this cache is always
	 * used.
	 */
	private Boolean mbAvailable = null;
	@Override
	public final boolean isAvailable() {
		if(mbAvailable == null){	
			mbAvailable = canClean();
		}
		
		return mbAvailable;
	}
	
	@Override
	public boolean onPrepare() {
		return isAvailable();
	}

	@Override
	public void onComplete(BaseProcesser.Result result) {}	
	
	/**
	 * This initializer runs after the superclass constructor has stored the context, so getContext
	 * is usable here; the PackageManager is fetched once per instance.
	 */
	private PackageManager mPkgMgr = getContext().getPackageManager();
	protected boolean isInstalled(String packageName){
		return App.getApplicationInfo(mPkgMgr, packageName) != null;
	}
	
	@Override
	public boolean execInUIThread(){
		return false;
	}
	
	protected abstract boolean canClean();

}
