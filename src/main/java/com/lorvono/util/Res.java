/*
 * Thin wrappers over Context resource lookups; the varargs getStr formats its arguments into the
 * string resource.
 */
package com.lorvono.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Res {
	public static Drawable getDrawable(Context ctx, int id) {
		return ctx.getResources().getDrawable(id);
	}

	public static String getStr(Context ctx, int id) {
		return ctx.getString(id);
	}
	public static String getStr(Context ctx, int id, Object... arg) {
		return ctx.getString(id, arg);
	}
}
