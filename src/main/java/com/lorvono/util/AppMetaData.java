/*
 * Reads this app's manifest meta-data bundle once, in the constructor, and serves typed values
 * from it.
 */
package com.lorvono.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppMetaData {
	public AppMetaData(Context ctx) {
		mCtx = ctx;
		try {
			ApplicationInfo appInfo = mCtx.getPackageManager().getApplicationInfo(mCtx.getPackageName(), PackageManager.GET_META_DATA);

			// Stays null when the lookup fails or the manifest declares no meta-data; both getters
			// dereference it.
			mMetaData = appInfo.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(e);
		}
	}

	Context mCtx;
	Bundle mMetaData;

	public String getString(String key) {

		return mMetaData.getString(key);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mMetaData.getBoolean(key, defValue);
	}

}
