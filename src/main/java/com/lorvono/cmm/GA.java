/*
 * Lazily creates one process-wide wrapper around a Google Analytics tracker, whose tracking ID is
 * read from a string resource looked up by name at runtime; events are then forwarded to that
 * tracker.
 */
package com.lorvono.cmm;

import android.content.Context;
import android.content.res.Resources;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class GA {
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private String mTrackId;
	private static GA mInstance = null;
	
	public final static String AUTO_TRACKING = "ga_autoActivityTracking";
	public final static String ID = "ga_trackingId";
	public final static String REPORT_UNCAUHT_EXCEPTION = "ga_reportUncaughtExceptions";
	
	private GA(Context ctx) {
		init(ctx);
	}
	
	/**
	 * Only the first caller's context is used; later contexts are ignored once the instance
	 * exists.
	 */
	public static synchronized GA getInstance(Context ctx) {
		if(mInstance == null) {
			mInstance = new GA(ctx);
		}
		return mInstance;
	}
	
	@SuppressWarnings("deprecation")
	protected void init(Context ctx) {
		Resources res = ctx.getResources();
		String pkgName = ctx.getPackageName();
		// getIdentifier returns 0 when no such string exists, and getString then throws
		// Resources.NotFoundException.
		int id = res.getIdentifier(ID, "string", pkgName);
		mTrackId = res.getString(id);
		// Get the GoogleAnalytics singleton.
		mGaInstance = GoogleAnalytics.getInstance(ctx);
		// Use a tracker from GoogleAnalytics.
		mGaTracker = mGaInstance.getTracker(mTrackId);
	}
	
	public void sendEvent(String category, String action, String label, Long val) {
		mGaTracker.sendEvent(category, action, label, val);
	}
	
	public String getTrackId() {
		return mTrackId;
	}
}
