/*
 * Turns a popup menu position into an action. onMenuItemClick maps positions 0 to 5 to settings,
 * the mark URL, feedback mail, share, the recommend URL and the about dialog, and sends a GA event
 * before each one. The static helpers each build one intent or dialog from string resources and
 * start it on the given context, so callers can use them without an instance. The feedback subject
 * is built from the app label, version, device model and OS release.
 */
package com.lorvono.optimize.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;

import com.lorvono.cmm.GA;
import com.lorvono.optimize.set.SetActivity;
import com.lorvono.optimize_oem9.R;
import com.lorvono.util.Res;

public class MenuClickEvent implements MenuPopupWindow.MenuItemClickListener {
	Context mCtx;
	public MenuClickEvent(Context ctx) {
		mCtx = ctx;
	}
	
	public static void set(Context ctx) {
		ctx.startActivity(new Intent(ctx, SetActivity.class));
	}
	
	public static void mark(Context ctx) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.menu_mark_url))));
	}
	
	public static void share(Context ctx) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.menu_share_text));
		ctx.startActivity(intent);
	}
	
	public static void feedback(Context ctx) {
		// A null body means no EXTRA_TEXT is added, so the mail starts with only a recipient and a
		// subject.
		Intent emaiIntent = getEmailIntent(Res.getStr(ctx, R.string.menu_feedback_email),
				getSubject(ctx),
				null);
		// Wrapping the intent in a chooser with a resource title lets the user pick the mail app.
		Intent intent = Intent.createChooser(emaiIntent, Res.getStr(ctx, R.string.menu_feedback_shoose_mail));
		ctx.startActivity(intent);
	}
	
	public static void recommend(Context ctx) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.menu_recommend_url))));
	}
	
	public static void about(Context ctx) {
		// If the package lookup fails, the value stays empty and the placeholder is replaced with
		// nothing.
		String versionName = "";
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Each {VersionName} token in about_text is replaced before Html.fromHtml parses the
		// markup. For example, version 2.1 yields "... 2.1 ...", rendered as styled text.
		AboutDialog dialog = new AboutDialog(ctx, Html.fromHtml(ctx.getString(R.string.about_text)
				.replaceAll("\\{VersionName\\}", versionName)));
		dialog.show();
	}

	private static Intent getEmailIntent(String to, String suject, String body) {
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows matching apps to mail handlers. EXTRA_EMAIL expects an
		// array, so the single address is wrapped in one.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		i.putExtra(Intent.EXTRA_SUBJECT, suject);
		
		if(body != null)
		i.putExtra(Intent.EXTRA_TEXT, body);
		
		return i;
	}
	
	private static String getSubject(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String label = ctx.getApplicationInfo().loadLabel(pm).toString();
		String version = "";
		try {
			// Any failure leaves the version empty instead of aborting the feedback action.
			version = pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		
		// The menu_feedback_subject format receives four arguments in this order: label, version,
		// model, release.
		return format(ctx, label, version, Build.MODEL, Build.VERSION.RELEASE);
	}

	private static String format(Context ctx, Object...args) {
		return String.format(ctx.getString(R.string.menu_feedback_subject), args);
	}

	@Override
	public void onMenuItemClick(View view, int position) {
		// Positions follow the order of entries in MenuPopupWindow.getMenuData. Any other position
		// does nothing.
		switch(position)
		{
		case 0:
			GA.getInstance(mCtx).sendEvent("ui_action", "button_press", "menu_set", null);
			set(mCtx);
			break;
		case 1:
			GA.getInstance(mCtx).sendEvent("ui_action", "button_press", "menu_mark", null);
			mark(mCtx);
			break;
		case 2:
			GA.getInstance(mCtx).sendEvent("ui_action", "button_press", "menu_feedback", null);
			feedback(mCtx);
			break;
		case 3:
			GA.getInstance(mCtx).sendEvent("ui_action", "button_press", "menu_share", null);
			share(mCtx);
			break;
		case 4:
			GA.getInstance(mCtx).sendEvent("ui_action", "button_press", "menu_recommend", null);
			recommend(mCtx);
			break;
		case 5:
			GA.getInstance(mCtx).sendEvent("ui_action", "button_press", "menu_about", null);
			about(mCtx);
			break;
		}
	}

}
