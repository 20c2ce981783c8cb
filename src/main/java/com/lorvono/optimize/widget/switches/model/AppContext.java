/*
 * Base class that keeps the application context of the given Context for subclasses.
 */
package com.lorvono.optimize.widget.switches.model;

import android.content.Context;

public class AppContext {
	protected Context mCtx;

	public AppContext(Context context) {
		mCtx = context.getApplicationContext();
	}
}
