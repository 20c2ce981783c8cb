/*
 * Base for the scanners: an AsyncTask whose lifecycle hooks forward to an optional CallBack, and
 * whose filter delegates to an optional IFilter. Subclasses do the work in doInBackground and
 * publish Progress. AsyncTask runs the forwarding hooks on the main thread, so a callback set
 * after execute misses onPrepare.
 */
package com.lorvono.scan;

import android.content.Context;
import android.os.AsyncTask;

public abstract class Executer extends
		AsyncTask<Void, Executer.Progress, Void> {
	public static interface IEntry {

	}

	public static class Progress {
		/**
		 * In CacheScaner, step 1 means an entry was found and step 2 is a periodic progress
		 * report.
		 */
		public int step;
		public int total;
		public int index;

		public IEntry current;

		/**
		 * Shallow copy: the copy shares the same current entry.
		 */
		public Progress clone() {
			Progress p = new Progress();
			p.current = this.current;
			p.index = this.index;
			p.total = this.total;
			p.step = this.step;
			return p;
		}

	}

	public static interface IFilter {
		boolean filter(Executer exe, IEntry app);
	}

	protected Context mCtx;
	protected IFilter mFilter;
	protected CallBack mCallBack;

	public static abstract class CallBack {
		public void onPrepare(Executer exe) {

		}

		public void onProgress(Executer exe, Progress progress) {

		}

		/**
		 * The default of null is treated by CacheScaner as nothing found.
		 */
		public IEntry onExcute(Executer exe, IEntry app) {
			return null;
		}

		public void onComplete(Executer exe, boolean bCanceled) {

		}
	}

	public Executer(Context ctx) {
		mCtx = ctx;
	}

	@Override
	protected void onPreExecute() {

		if (mCallBack != null)
			mCallBack.onPrepare(this);
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mCallBack != null)
			mCallBack.onComplete(this, false);
	}

	@Override
	protected void onCancelled() {
		// On cancellation, onComplete is called with bCanceled true instead of through
		// onPostExecute.
		if (mCallBack != null)
			mCallBack.onComplete(this, true);
	}

	@Override
	protected void onProgressUpdate(Progress... values) {
		// Only the first Progress of each batch is passed on.
		if (mCallBack != null)
			mCallBack.onProgress(this, values[0]);
	}

	public void setCallback(CallBack cb) {
		mCallBack = cb;
	}

	public void setFilter(IFilter filter) {
		mFilter = filter;
	}

	public Context getContext() {
		return mCtx;
	}

	/**
	 * Without an IFilter, no entry is filtered out.
	 */
	public boolean filter(IEntry entry) {
		if (mFilter != null)
			return mFilter.filter(this, entry);
		else
			return false;
	}
}
