/*
 * Finds files larger than a size threshold on external storage and deletes the selected ones, each
 * job on its own AsyncTask. Scanning walks directories depth-first with an explicit stack,
 * skipping dot-named, hidden and listed directories. Each hit goes to the activity through
 * progress updates on the UI thread. Cleaning copies the shared entry list, deletes each checked
 * file and reports each successful deletion back. The activity is held only weakly, and task
 * callbacks report step constants through its updateControlState.
 */
package com.lorvono.optimize.file;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class FileMgr {
    /**
     * Threshold in bytes: 10 * 1024 * 1024 = 10485760. A file qualifies only when strictly larger,
     * so a file of exactly 10485760 bytes is not reported.
     */
    public final static long MINIUM_BIG_FILE_SIZE = 10 * 1024 * 1024;
    /**
     * Step codes passed to the activity's updateControlState, which also stores them as the main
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
    
    ScanTask scanTask;
    CleanTask cleanTask;
    /**
     * Weak, so a running task does not keep the activity alive; every callback checks get() for
     * null before using it.
     */
    WeakReference<FileMgrActivity> weakRef;
    /**
     * Entry list handed in by startClean; CleanTask reads it on its background thread.
     */
    List<FileEntry> data;
    HashSet<String> blackList;
        
    public FileMgr(FileMgrActivity act) {
        weakRef = new WeakReference<FileMgrActivity>(act);
    }
    
    /**
     * Creates a new task on each call because an AsyncTask instance can be executed only once.
     */
    public void startScan() {
        scanTask = new ScanTask();
        scanTask.execute();
    }
    
    public void startClean(List<FileEntry> data) {
        this.data = data;
        cleanTask = new CleanTask();
        cleanTask.execute();
    }

    /**
     * Runs on the scan task's background thread. It pops a path, lists it, pushes qualifying
     * subdirectories and reports qualifying files. Example: the root holds directory A and a 20 MB
     * file; the file is reported, and A is pushed and listed next.
     */
    private void load() {
    	Stack<String> stack = new Stack<String>();
    	File files[];
    	File dir;
    	FileEntry entry;
    
    	stack.push(Environment.getExternalStorageDirectory().getPath());
    	
    	// Must fill blackList before any isQualifiedDirectory call.
    	getBlacklist();

    	while (!stack.isEmpty() && !scanTask.isCustomCancel()){
    		String cPath = stack.pop();
    		dir = new File(cPath);
    		// listFiles returns null for unreadable paths and non-directories, and those are
    		// skipped.
    		files = dir.listFiles();
    		
    		if (files != null) {
    		    for(File f : files) {
    		        // Cancellation is also checked for each child, so a scan stops partway through
    		        // a large directory.
    		        if (scanTask.isCustomCancel()) {
    		            return;
    		        }
    		        
    		        if(f.isDirectory()){
    		            if (isQualifiedDirectory(f)) {
                            stack.push(f.getPath());                                
                        }
    		        } else {
    		            if(FileMgr.MINIUM_BIG_FILE_SIZE < f.length()) {
        		            entry = new FileEntry();
        		            entry.name = f.getName();
        		            entry.path = f.getPath();
        		            entry.size = f.length();
        		            
        		            // Goes through publishProgress, so the activity adds the entry on the
        		            // UI thread.
        		            scanTask.updateItem(entry);
        		        }
    		        }
    		    }    		    
    		}
    	}
    }
    
    /**
     * Rejects names starting with a dot, which covers . and .., along with hidden directories and
     * any directory whose lowercased path is in blackList.
     */
    private boolean isQualifiedDirectory(File file) {
        return !(file.getName().equals(".") || file.getName().equals("..")
                || file.getName().startsWith(".") || file.isHidden() || blackList.contains(file.getPath().toLowerCase())) ;
    }
    
    /**
     * Builds each entry from the storage root plus a lowercase name; isQualifiedDirectory matches
     * these against lowercased child paths.
     */
    private void getBlacklist() {
    	String root = Environment.getExternalStorageDirectory().getPath();

        blackList = new HashSet<String>();
        blackList.add(root + "/lost.dir");
        blackList.add(root + "/android");
        blackList.add(root + "/brut.googlemaps");
        blackList.add(root + "/navione");
        blackList.add(root + "/picstore");
    }
    

    /**
     * False when delete() fails and the file stays; the caller then keeps its entry.
     */
    private boolean delFile(String path) {
    	File file = new File(path);
    	if(file.exists()) {
    		return file.delete();
    	}
    	return true;
    }
    
    /**
     * Null-checked cancel of both tasks. Passing false means running work stops at its next
     * isCancelled check, with no thread interrupt.
     */
    public void cancel() {
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel(false);
        }
        
        if (cleanTask != null && !cleanTask.isCancelled()) {
            cleanTask.cancel(false);
        }
    }
    
    
    public void stopScan() {
        scanTask.cancel(false);
    }
    
    public void stopClean() {
        cleanTask.cancel(false);
    }
    
    class ScanTask extends AsyncTask<Void, FileEntry, Void> {          
        
        @Override
        protected Void doInBackground(Void... params) {
            // Scans only when external storage is mounted. Otherwise it returns at once, and
            // onPostExecute reports STEP_SCANED with no entries.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
                load();
            }
            return null;
        }
        
        public boolean isCustomCancel(){    
            return isCancelled();
        }
        
        public void updateItem(FileEntry entry) {
            publishProgress(entry);
        }
        
        @Override
        protected void onPreExecute() {
            if (weakRef.get() != null) {
                FileMgr.this.weakRef.get().updateControlState(STEP_SCANNING);
            }
            super.onPreExecute();
        }
        
        /**
         * A cancelled scan is reported as scanned too, so the activity shows the partial result
         * and offers cleaning.
         */
        @Override
        protected void onCancelled() {
            if (weakRef.get() != null) {
                FileMgr.this.weakRef.get().updateControlState(STEP_SCANED);
            }
            super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (weakRef.get() != null) {
                FileMgr.this.weakRef.get().updateControlState(STEP_SCANED);
            }
        }
        
        @Override
        protected void onProgressUpdate(FileEntry... values) {
            if (weakRef.get() != null) {
                weakRef.get().addEntry(values[0]);
            }
        }
    }
    
    class CleanTask extends AsyncTask<Void, FileEntry, Void> {
        @Override
        protected Void doInBackground(Void... params) {
    		// Snapshot of data, so the removals below never touch the adapter's list, which
    		// delEntry changes on the UI thread.
    		List<FileEntry> copy = new ArrayList<FileEntry>();
    		FileEntry entry;

    		for(FileEntry e : data) {
    		    if(isCancelled()) {
    		        break;
    		    }
    		    
    			copy.add(e);
    		}
    		
    		// Example: copy is [A checked, B unchecked, C checked]. At i=0, A is removed and i
    		// steps back; i=0 is now B, which is kept; i=1 is C, which is removed; the loop ends.
    		// A failed delete still drops the entry from copy but publishes nothing, so the entry
    		// stays listed in the activity.
    		for(int i = 0; i < copy.size() && !isCancelled(); i++) {
    			entry = copy.get(i);
    
    			if(entry.checked) {
    				if(delFile(entry.path)) {
    					publishProgress(entry);
    				}
    				copy.remove(i);
    				i--;
    			}
    		}                
    		
    		return null;
        }
        
        public void updateItem(FileEntry entry) {
            publishProgress(entry);
        }
        
        @Override
        protected void onPreExecute() {
            if (weakRef.get() != null) {
                FileMgr.this.weakRef.get().updateControlState(STEP_CLEANNING);
            }
            super.onPreExecute();
        }
        
        /**
         * A stopped clean ends in the same state as a finished one, so the remaining entries can
         * be cleaned again.
         */
        @Override
        protected void onCancelled() {
            if (weakRef.get() != null) {
                FileMgr.this.weakRef.get().updateControlState(STEP_CLEANED);
            }
            super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (weakRef.get() != null) {
                FileMgr.this.weakRef.get().updateControlState(STEP_CLEANED);
            }
        }
        
        /**
         * Each published entry is one deleted file; the activity removes it from the list and
         * lowers its totals.
         */
        @Override
        protected void onProgressUpdate(FileEntry... values) {
            if (weakRef.get() != null) {
                weakRef.get().delEntry(values[0]);
            }
        }
    }
    
}
