/*
 * Builds the history fixture. It installs three packages, registers a TraceProvider under each
 * source's authority with one entry, and sets the clipboard text, so tests can count what a clean
 * left behind. count queries a source's rows, and add inserts one more.
 */
package com.lorvono.optimize.history;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.lorvono.stubs.provider.TraceProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The trace sources of a device with Chrome, Google Earth and Google Play, each holding one entry. */
class Traces {
	static final Uri CHROME = Uri.parse("content://com.android.chrome.browser/history");
	static final Uri EARTH = Uri.parse("content://com.google.earth.SearchSuggestion/suggestions");
	static final Uri PLAY = Uri.parse("content://com.android.vending.SuggestionsProvider/suggestions");

	/**
	 * Returns the clipboard so callers can check whether it was emptied.
	 */
	static ClipboardManager setUp() {
		for (String p : new String[] {"com.android.chrome", "com.google.earth", "com.android.vending"})
			install(p);
		for (Uri u : new Uri[] {CHROME, EARTH, PLAY}) {
			// A separate provider per authority keeps each source's rows apart, so counts stay
			// independent.
			Robolectric.buildContentProvider(TraceProvider.class).create(u.getAuthority());
			add(u);
		}
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText("secret");
		return cm;
	}

	static void add(Uri u) {
		ContentValues v = new ContentValues();
		v.put("text", "secret");
		RuntimeEnvironment.getApplication().getContentResolver().insert(u, v);
	}

	static int count(Uri u) {
		// Counts every row with no selection. Try-with-resources closes the cursor.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(u, null, null, null, null)) {
			return c.getCount();
		}
	}

	static void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// Only the package name is set, since the sources here need no data directory.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}
}
