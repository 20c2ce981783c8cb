/*
 * Finds APK files on external storage and deletes the selected ones, each job on its own AsyncTask
 * that reports back to ApkMgrActivity. ScanTask walks the storage tree through load() and
 * publishes each APK as a progress update, which the activity adds to its list. CleanTask deletes
 * checked entries and publishes each removed one, which the activity drops from its list. Both
 * tasks report start and finish through updateControlState with the STEP_ constants, and a
 * cancelled task reports the same finished step as a completed one. The activity is held only
 * through a WeakReference, so every UI callback first checks that it still exists.
 */
package com.lorvono.optimize.apk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class ApkMgr {
	
	/**
	 * Steps reported to ApkMgrActivity.updateControlState, which also stores them as the main
	 * button's tag.
	 */
	public final static int STEP_SCANNING = 0;
	public final static int STEP_SCAN_UPDATE = 1; 
	public final static int STEP_SCANED = 2; 
	public final static int STEP_SCAN_CANCLE = 3; 
	public final static int STEP_CLEANNING = 4;
	public final static int STEP_CLEAN_UPDATE = 5;
	public final static int STEP_CLEANED = 6;
	public final static int STEP_CLEAN_CANCEL = 7;
	public final static int STEP_EMPTY = 8; 
	
	
	/**
	 * load() polls this task for cancellation and publishes through it, so load must run inside
	 * ScanTask.
	 */
	ScanTask scanTask;
	CleanTask cleanTask;
	
	WeakReference<ApkMgrActivity> weakRef;
	
	/**
	 * Lowercased paths of directories the scan never enters; rebuilt at the start of every load().
	 */
	HashSet<String> blackList;
	
	/**
	 * Entries handed to startClean; CleanTask reads them on its background thread.
	 */
	List<ApkEntry> data; 
	
	public ApkMgr(ApkMgrActivity act){ 
		weakRef = new WeakReference<ApkMgrActivity>(act); 
	}
	
	/**
	 * Each call creates a new task because an AsyncTask instance can be executed only once.
	 */
	public void startScan(){ 
		scanTask = new ScanTask(); 
		scanTask.execute(); 
	}
	
	public void startClean(List<ApkEntry> data){ 
		// Stored before execute so doInBackground sees this list; a new task is needed for each
		// run.
		this.data = data; 
		cleanTask = new CleanTask(); 
		cleanTask.execute();
	}
	
	/**
	 * Depth-first walk with an explicit stack, starting at the external storage root, run on
	 * ScanTask's background thread. It ends when the stack empties or the scan is cancelled, and
	 * it returns early if cancelled mid-directory or if the activity has been collected.
	 */
	private void load(){ 
		
		Stack<String> stack = new Stack<String>();
		stack.push(Environment.getExternalStorageDirectory().getPath()); 
		
		getBlacklist();
		
		while(!stack.isEmpty() && !scanTask.isCustomCancel()){
			
			String parent = stack.pop();
			
			File path = new File(parent);
			File[] files = path.listFiles();
			// listFiles returns null for unreadable paths or I/O errors, so such directories are
			// skipped.
			if (files == null)
				continue;
			
			for (File f : files) {
				 
				if (scanTask.isCustomCancel()) {
					return;
				}
				
				// The extension is lowercased before comparison, so names ending in .APK or .Apk
				// also match.
				String ext = Utils.extension(f.getName());
				if (f.isDirectory()) {
					// Hidden, dot-named and blacklisted directories are never pushed, so none of
					// their subtrees is scanned.
					if (isQualifiedDirectory(f)) { 
						stack.push(f.getPath());
					}
				}
				else if ("apk".equals(ext.toLowerCase())) {
					ApkEntry entry = new ApkEntry();
					entry.path = f.getPath();
					entry.size = f.length();
					entry.date = f.lastModified();

					// Stops the whole scan once the activity is gone, since initEntry needs its
					// Context and there is nowhere to show results.
					if (weakRef.get() == null)
						return;
					
					Context ctx = weakRef.get(); 
					Utils.initEntry(ctx, entry);
					
					// Passes the entry to onProgressUpdate on the UI thread, which adds it to the
					// activity's list.
					scanTask.updateItem(entry);

				}
			}
		}
	}
	
	/**
	 * 判断一个目录文件是否是符合规则
	 * @param file
	 * @return
	 */
	private boolean isQualifiedDirectory(File file) {
		// The candidate path is lowercased before the blacklist lookup, so blacklist entries must
		// be stored in lowercase.
		return !(file.getName().equals(".") || 
				file.getName().equals("..") || 
				file.getName().startsWith(".") || 
				file.isHidden() ||
				blackList.contains(file.getPath().toLowerCase()));
	}
	
	 /**
     * 初始化黑名单
     */
    private void getBlacklist() {
    	
    	String root = Environment.getExternalStorageDirectory().getPath();
        blackList = new HashSet<String>();
        blackList.add(root+"/lost.dir");
        blackList.add(root+"/brut.googlemaps");
        blackList.add(root+"/navione");
        blackList.add(root+"/picstore");
    }
    
    /**
     * A file that is already absent counts as deleted, so its entry still leaves the list.
     */
    private boolean delFile(String path){ 
    	 
    	File file = new File(path); 
    	 
    	// False when delete fails and the file stays.
    	if(file.exists()){ 
    		return file.delete();
    	}  
    	return true;
    }
	
	
	public void cancel(){
		
		// The null checks let this run even if a task was never started. cancel(false) does not
		// interrupt the thread; the loops' isCancelled checks end the work, and onCancelled then
		// runs instead of onPostExecute.
		if(scanTask != null && !scanTask.isCancelled()){
			scanTask.cancel(false);
		}
		if(cleanTask != null && !cleanTask.isCancelled()){
			cleanTask.cancel(false);
		}
		
	}
	
	public void stopScan(){ 
		// Requires startScan to have run first, because scanTask is used without a null check.
		scanTask.cancel(false);
	}
	
	public void stopClean(){ 
		cleanTask.cancel(false);
	}
	
	/**
	 * Deletes every checked entry in data and publishes each successfully deleted one so the
	 * activity removes it from the view.
	 */
	class CleanTask extends AsyncTask<Void, ApkEntry, Void> {

		@Override
		protected Void doInBackground(Void... params) { 
			
			// Copies the entries first so the deletion pass works on its own list; a cancel during
			// the copy leaves only the entries copied so far.
			List<ApkEntry> list = new ArrayList<ApkEntry>();
			
			for(ApkEntry entry : data){
				if(isCancelled()) break;
				list.add(entry);
			}
			
			for(int i = 0 ; i < list.size() && !isCancelled() ; i++){ 
				ApkEntry entry = list.get(i); 
				if(entry.checked){
					if(delFile(entry.path)){// 开始删除这个文件
						publishProgress(entry);// 从Activity的视图中删除这个条目
					}
					// Checked entries leave the local list whether or not deletion succeeded, and
					// stepping i back keeps it on the element that shifted into slot i. Failed
					// deletions are not published, so they stay in the view.
					list.remove(i--);
				}
			}
			
			return null;
		}
		
		public void updateItem(ApkEntry entry){ 
			publishProgress(entry);
		}
		
        @Override
        protected void onPreExecute() { 
            if (weakRef.get() != null) {
            	weakRef.get().updateControlState(STEP_CLEANNING);
            }
            super.onPreExecute();
        }

        /**
         * Cancellation reports STEP_CLEANED like normal completion, so the main button returns to
         * its clean action.
         */
        @Override
        protected void onCancelled() {
            if (weakRef.get() != null) {
            	weakRef.get().updateControlState(STEP_CLEANED);
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (weakRef.get() != null) {
            	weakRef.get().updateControlState(STEP_CLEANED);
            }
        }
        
        @Override
        protected void onProgressUpdate(ApkEntry... values) {
            if (weakRef.get() != null) {
            	// The activity's delEntry also decrements its selected count.
            	weakRef.get().delEntry(values[0]);
            }
        } 
	}
	
	class ScanTask extends AsyncTask<Void, ApkEntry, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Without mounted external storage no scan runs; the task completes with no entries
			// and still reports STEP_SCANED.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				load();
			}
			return null;
		} 
		
		public boolean isCustomCancel(){ 
			return isCancelled();
		}
		
		
		/**
		 * publishProgress is protected, so load() in the outer class publishes through this
		 * method.
		 */
		public void updateItem(ApkEntry entry){ 
			publishProgress(entry);
		}
		
        @Override
        protected void onPreExecute() { 
            if (weakRef.get() != null) {
            	weakRef.get().updateControlState(STEP_SCANNING);
            }
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            // A cancelled scan keeps the entries found so far and, like a finished one, switches
            // the main button to cleaning.
            if (weakRef.get() != null) {
            	weakRef.get().updateControlState(STEP_SCANED);
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (weakRef.get() != null) {
            	weakRef.get().updateControlState(STEP_SCANED);
            }
        }
        
        @Override
        protected void onProgressUpdate(ApkEntry... values) {
            if (weakRef.get() != null) {
            	weakRef.get().addEntry(values[0]);
            }
        }

	}
}
