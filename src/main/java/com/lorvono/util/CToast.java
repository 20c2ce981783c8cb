/*
 * Toast shortcuts: lshow uses LENGTH_LONG and sshow uses LENGTH_SHORT, for a string or a resource
 * id.
 */
package com.lorvono.util;

import android.content.Context;
import android.widget.Toast;

// 封装toast
public class CToast
{
	public static void lshow(Context ctx, int resId)
	{
		show(ctx, resId, Toast.LENGTH_LONG);
	}
	public static void sshow(Context ctx, int resId)
	{
		show(ctx, resId, Toast.LENGTH_SHORT);
	}
	public static void lshow(Context ctx, String text)
	{
		show(ctx, text, Toast.LENGTH_LONG);
	}
	
	public static void sshow(Context ctx, String text)
	{
		show(ctx, text, Toast.LENGTH_SHORT);
	}
	
	public static void show(Context ctx, String text, int length)
	{
		Toast.makeText(ctx, text, length).show();
	}

	public static void show(Context ctx, int resId, int length)
	{
		// Resolves the resource id through the context before the string overload is called.
		String msg = ctx.getResources().getString(resId);
		show(ctx, msg, length);
	}

}
