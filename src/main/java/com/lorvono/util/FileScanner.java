/*
 * Walks directory trees and reports each file and directory to an OnFileFind. A true return from
 * OnFile or OnDir, or a call to stopFind, ends the walk.
 */
package com.lorvono.util;

import java.io.File;
import java.util.Stack;

public class FileScanner {

	/**
	 * Iterative walk using a stack, so the directory popped next is the last one pushed.
	 * OnComplete runs once at the end, even after a stop.
	 */
	public static void scan(String root, OnFileFind find) {
		Stack<String> dirs = new Stack<String>();
		dirs.push(root);

		while (find.isContinue() && !dirs.isEmpty()) {
			File p = new File(dirs.pop());

			File[] children = p.listFiles();
			if (children != null) {
				for (File f : children)
				{
					if (!find.isContinue()) {
						break;
					}

					if (f.isDirectory()) {
						// Pushed before OnDir runs, so a directory's contents are queued even when
						// OnDir returns false.
						dirs.push(f.getAbsolutePath());

						if (find.OnDir(f)) {
							find.stopFind();
							break;
						}
					} else if (f.isFile()) {
						if (find.OnFile(f)) {
							find.stopFind();
							break;
						}
					}
				}
			}
		}

		find.OnComplete();
	}

	/** root 为搜索的根 */
	public static void recursionScan(String root, OnFileFind find) {

		File p = new File(root);

		recursionScan(p, find);

		// Only this String overload calls OnComplete; the File overload recurses without it.
		find.OnComplete();
	}

	/** dir 为搜索的根 */
	public static void recursionScan(File dir, OnFileFind find) {

		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				if (!find.isContinue()) {
					return;
				}

				if (f.isDirectory()) {
					// Reports a directory only after its contents, so children come before their
					// parent.
					recursionScan(f, find);

					// After OnDir stops the walk there is no return here; the next loop pass sees
					// isContinue false and returns.
					if (find.isContinue() && find.OnDir(f)) {
						find.stopFind();
					}
				} else if (f.isFile()) {
					if (find.OnFile(f)) {
						find.stopFind();
						return;
					}
				}
			}
		}
	}

	/**
	 * Subclass it and override the callbacks; the defaults never stop the walk.
	 */
	public static class OnFileFind {
		/**
		 * return true 表示不再进行搜索.
		 * */
		public boolean OnFile(File file) {
			return false;
		}

		/**
		 * return true 表示不再进行搜索.
		 * */
		public boolean OnDir(File dir) {
			return false;
		}

		public void OnComplete() {
		}

		public synchronized void stopFind() {
			bContinue = false;
		}

		public boolean isContinue() {
			return bContinue;
		}

		private boolean bContinue = true;

		// 重置以便再次使用
		public void reset() {
			// Clears a previous stop, so the same instance can run another walk.
			bContinue = true;
		}
	}

}
