package com.lorvono.util;

import android.content.Context;

public class DenstyUtil {

	/**
	 * For example 80dp at density 1.5 gives 120px.
	 */
	public static float convertDpToPixel(float dp, Context ctx) {
		return dp * ctx.getResources().getDisplayMetrics().density;
	}
}
