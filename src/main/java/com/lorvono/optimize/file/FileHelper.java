package com.lorvono.optimize.file;

import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

/**
 * Helpers for opening a found file with an outside viewer.
 */
public class FileHelper {

	/**
	 * Maps the file name's extension (case-insensitive) to a MIME type, for example "a.MP4" to
	 * "video/mp4". A name without an extension, or one the system does not know, gives the
	 * wildcard type that any viewer matches.
	 */
	public static String mimeType(String fileName) {
		String type = null;
		if (fileName != null) {
			int dot = fileName.lastIndexOf('.');
			if (dot >= 0 && dot < fileName.length() - 1) {
				String ext = fileName.substring(dot + 1).toLowerCase();
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			}
		}
		return type == null ? "*/*" : type;
	}

	/**
	 * True when at least one activity can handle the intent.
	 */
	public static boolean isIntentAvailable(Context ctx, Intent intent) {
		return !ctx.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
