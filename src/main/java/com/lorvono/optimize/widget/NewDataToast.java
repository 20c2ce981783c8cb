package com.lorvono.optimize.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.optimize_oem9.R;

/**
 * A short Toast drawn with layout_toast.
 */
public class NewDataToast extends Toast {

	public NewDataToast(Context ctx) {
		super(ctx);
	}

	public static NewDataToast makeText(Context ctx, CharSequence text) {
		NewDataToast toast = new NewDataToast(ctx);
		View view = LayoutInflater.from(ctx).inflate(R.layout.layout_toast, null);
		TextView tvMessage = (TextView) view.findViewById(R.id.toast_message);
		tvMessage.setText(text);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		return toast;
	}

	public static NewDataToast makeText(Context ctx, int resId) {
		return makeText(ctx, ctx.getText(resId));
	}
}
