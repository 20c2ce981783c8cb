package com.lorvono.optimize.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.LruCache;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Loads thumbnails of found files on its own worker thread. get() never blocks: it answers from the
 * cache and queues what is missing. Each thumbnail made is posted to the handler as
 * MSG_THUMB_LOADED, and MSG_QUEUE_DONE follows when the queue runs empty, so the list binds again
 * and finds the bitmaps in the cache. Paths that give no thumbnail are remembered and not tried
 * again, so a bind never starts the same work twice.
 */
public class ThumbnailUtil {
	/** A thumbnail is in the cache. obj is the file's path. */
	public static final int MSG_THUMB_LOADED = 201;
	/** The worker has nothing left to load. */
	public static final int MSG_QUEUE_DONE = 202;

	private static final int THUMB_SIZE_DP = 64;

	Handler handler;
	LruCache<String, Bitmap> cache;
	HashSet<String> noThumb;
	LinkedList<String> queue;
	String current;
	Worker worker;
	boolean stopped;
	int thumbSize;

	public ThumbnailUtil(Context ctx, Handler handler) {
		this.handler = handler;
		thumbSize = (int) (THUMB_SIZE_DP * ctx.getResources().getDisplayMetrics().density);
		noThumb = new HashSet<String>();
		queue = new LinkedList<String>();
		// An eighth of the heap, counted in KiB.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	/**
	 * Returns the cached thumbnail of the file, or null. When there is none yet and the file is an
	 * image or a video, it is queued for the worker, which is started on first need.
	 */
	public synchronized Bitmap get(String path) {
		if (path == null) {
			return null;
		}
		Bitmap bmp = cache.get(path);
		if (bmp != null || stopped || noThumb.contains(path) || path.equals(current)
				|| queue.contains(path)) {
			return bmp;
		}
		if (kindOf(path) == null) {
			noThumb.add(path);
			return null;
		}
		// The latest bind is loaded first, as it is the row now on screen.
		queue.addFirst(path);
		if (worker == null) {
			worker = new Worker();
			worker.start();
		} else {
			notifyAll();
		}
		return null;
	}

	/**
	 * Stops the worker for good and drops the queue and any message not yet handled. Safe to call
	 * when nothing was ever loaded.
	 */
	public void interrupt() {
		synchronized (this) {
			stopped = true;
			queue.clear();
			if (worker != null) {
				worker.interrupt();
				worker = null;
			}
			notifyAll();
		}
		handler.removeMessages(MSG_THUMB_LOADED);
		handler.removeMessages(MSG_QUEUE_DONE);
	}

	/**
	 * "image" or "video" from the file name's MIME type, or null for any other file.
	 */
	private static String kindOf(String path) {
		String type = FileHelper.mimeType(new File(path).getName());
		if (type.startsWith("image/")) {
			return "image";
		} else if (type.startsWith("video/")) {
			return "video";
		}
		return null;
	}

	private Bitmap load(String path) {
		try {
			if ("image".equals(kindOf(path))) {
				return decodeImage(path);
			} else {
				return ThumbnailUtils.createVideoThumbnail(path,
						MediaStore.Images.Thumbnails.MICRO_KIND);
			}
		} catch (Exception e) {
			// An unreadable or broken file simply has no thumbnail.
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps the longer side at least
	 * thumbSize, so a 4000x3000 photo with thumbSize 128 is read at 1/16, about 250x188.
	 */
	private Bitmap decodeImage(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int longer = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		while (longer / (sample * 2) >= thumbSize) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	class Worker extends Thread {

		Worker() {
			super("ThumbnailUtil");
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			boolean worked = false;
			while (true) {
				String path;
				synchronized (ThumbnailUtil.this) {
					while (!stopped && queue.isEmpty()) {
						if (worked) {
							handler.sendEmptyMessage(MSG_QUEUE_DONE);
							worked = false;
						}
						try {
							ThumbnailUtil.this.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (stopped) {
						return;
					}
					path = queue.removeFirst();
					current = path;
				}

				Bitmap bmp = load(path);

				synchronized (ThumbnailUtil.this) {
					current = null;
					if (stopped) {
						return;
					}
					worked = true;
					if (bmp != null) {
						cache.put(path, bmp);
						handler.obtainMessage(MSG_THUMB_LOADED, path).sendToTarget();
					} else {
						noThumb.add(path);
					}
				}
			}
		}
	}
}
