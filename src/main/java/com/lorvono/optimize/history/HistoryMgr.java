/*
 * Runs the history page's two jobs and reports them to the fragment as step constants. start(true)
 * builds the item list on a plain thread (exeScan) and posts message 1 to a Handler, which sets
 * the step, calls show and refills the adapter; start(false) runs an MCleaner whose onPrepare and
 * onComplete show the cleaning and cleaned steps. MCleaner cleans each unignored leading item by
 * running its processer either directly or through a SyncHandler when it must run on the UI
 * thread. mnState is shared by these paths, and the manager also listens for ignore changes so the
 * select-all icon stays in step.
 */
package com.lorvono.optimize.history;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorvono.optimize.history.cleaner.HistroyProcesser;
import com.lorvono.optimize.history.view.HViewCallRecord;
import com.lorvono.optimize.history.view.HViewChrome;
import com.lorvono.optimize.history.view.HViewClipboard;
import com.lorvono.optimize.history.view.HViewDefBrowser;
import com.lorvono.optimize.history.view.HViewDownload;
import com.lorvono.optimize.history.view.HViewGEarth;
import com.lorvono.optimize.history.view.HViewGPlay;
import com.lorvono.optimize.history.view.HViewGSearch;
import com.lorvono.optimize.history.view.HViewProc;
import com.lorvono.optimize.history.view.HViewSms;
import com.lorvono.optimize.history.view.HViewYoutube;
import com.lorvono.optimize.history.view.IHistoryView;
import com.lorvono.scan.Executer;
import com.lorvono.util.SyncHandler;

import java.util.ArrayList;
import java.util.List;

public class HistoryMgr extends Executer.CallBack implements HViewProc.OnIgnoreChangedListener{
	/**
	 * Steps 0 to 3 follow one scan and one clean in order; show handles 0 to 4, so for 5 and 6 it
	 * only updates the clean button's tag.
	 */
	public static final int STEP_SCANNING = 0; 
	public static final int STEP_SCANED   = 1;
	public static final int STEP_CLEANING = 2;
	public static final int STEP_CLEAED   = 3;
	public static final int STEP_TIP      = 4;
	public static final int STEP_LOADING  = 5;
	public static final int STEP_SHOW_DEATIL = 6;

	private MCleaner  mCleaner;
	private MHistoryLoader mScanner;
	
	private HistoryFragment mFragment;
	private HistoryAdapter   mAdpater   ;
	private boolean mbWaitEnd;
	/**
	 * Set by start and by whichever job finishes; its value when a job ends decides whether show
	 * receives the scanned or the cleaned step.
	 */
	private  int mnState = STEP_SCANNING;
	private boolean stateStop;


	public HistoryMgr(HistoryFragment fragment, HistoryAdapter adp) {
		super();
		mFragment = fragment;
		mAdpater  = adp;	
	}

	@Override
	public void onPrepare(Executer exe) {
		mFragment.show(mnState);
	}

	@Override
	public void onProgress(Executer exe, Executer.Progress progress) {
		if( exe.isCancelled()) {
			return ;
		}
	}

	@Override
	public Executer.IEntry onExcute(Executer exe, Executer.IEntry entry) {
		return null;
	}

	@Override
	synchronized public void onComplete(Executer exe, boolean bCanceled) {	
			// A clean that ends reports STEP_CLEAED whether or not it was canceled, since
			// bCanceled is not read; any other state reports STEP_SCANED.
			if( mnState == STEP_CLEANING ){
				mnState = STEP_CLEAED;
			}
			else{
				mnState = STEP_SCANED;
			}		
			mFragment.show(mnState);
			// Redraws the list so the clean times set in doInBackground show up.
			mAdpater.notifyDataSetChanged();
	}
	
	synchronized  public boolean start(boolean bScan){
		if( mScanner != null ){
			mScanner.cancel(true);
			mScanner = null;
		}
		// A scan runs on a new Thread that is not held in mScanner; with bScan false a fresh
		// MCleaner replaces the previous one.
		if( bScan && mScanner == null ){
			mnState = STEP_SCANNING;
			new Thread(exeScan).start();
		}	
		else{
			mnState = STEP_CLEANING;

            mCleaner = new MCleaner(mFragment.getActivity());
            // The manager is the callback, so onPrepare shows STEP_CLEANING and onComplete shows
            // the final step.
            mCleaner.setCallback(this);
            mCleaner.execute();


		}
		
		return true;
	}
	
	/**
	 * Cancels the loader and the running clean; always returns false.
	 */
	synchronized public boolean stop(boolean interrept){
		stateStop = true;
		if( mScanner != null ){
			mScanner.cancel(interrept);
			mScanner = null;
		}
		// The interrupt flag is passed unchanged to both cancels.
		mCleaner.cancel(interrept);
		return false;
	}

	@Override
	public void onIgnoreChanged(HViewProc hv) {
		History h = hv.getHistory();
		if( h.isIgnore()){
			mFragment.showCheckAll(false);
		}
		else{
			if(mAdpater.isAllselect() ){
				mFragment.showCheckAll(true);
			}
		}
	}
	
	private class MCleaner extends Executer {

        // Runs processers that must execute on the UI thread
        private SyncHandler mHandler = new SyncHandler(){

            @Override
            public void onHandle(Message msg) {
                HistroyProcesser processer = (HistroyProcesser) msg.obj;
                // Runs on the handler's thread, apart from the worker loop below.
                processer.execute();
            }

        };
		
		public MCleaner(Context ctx) {
			super(ctx);
		}


		
		@Override
		protected Void doInBackground(Void... params) {
			// The last five items are not selectable processers
			final int COUNT = mAdpater.getCount()  - 5;
			HViewProc pro ;
			History h     ;
			// Cancellation is checked before each item, so stop ends the loop between items but
			// not within one processer.
			for( int i = 0 ; i < COUNT && !isCancelled() ; i++ ){
				pro = (HViewProc)mAdpater.getItem(i);
				h = pro.getHistory();
				if( h != null && !h.isIgnore() ){
                    HistroyProcesser processer = pro.getProcesser();
                    // Processers that need the UI thread are handed to mHandler; the rest run here
                    // on the worker thread.
                    if(processer.execInUIThread()){
                        Message msg = mHandler.obtainMessage();
                        msg.obj = processer;
                        mHandler.send(msg);
                    }else{
                        processer.execute();
                    }
                    // Only cleaned items get a new clean time, in milliseconds from the system
                    // clock; the record is not written to the provider here.
                    h.setCleanTime(System.currentTimeMillis());

				}

			}
			return null;
		}
	}

	Runnable exeScan =  new Runnable() {
		@Override
		public void run() {
			// Each scan builds a new list off the UI thread; the adapter is changed only later in
			// the handler, on its looper's thread.
			list = new ArrayList<IHistoryView>();
			Context ctx = mFragment.getActivity();
			HistroyProcesser p;
			IHistoryView hv = new HViewDefBrowser(ctx);
			hv.load(ctx, false);
			p = hv.getProcesser();
			// The default browser and Chrome join the list only when their processer reports
			// available; every later item is always added.
			if(p.isAvailable()) {
				((HViewProc) hv).setOnIgnoreChangedListener(HistoryMgr.this);
				list.add(hv);
			}
			hv = new HViewChrome(ctx);
			hv.load(ctx, false);
			if(hv.getProcesser().isAvailable()) {
				((HViewProc) hv).setOnIgnoreChangedListener(HistoryMgr.this);
				list.add(hv);
			}
			hv = new HViewGEarth(ctx);
			hv.load(ctx, false);
			((HViewProc) hv).setOnIgnoreChangedListener(HistoryMgr.this);
			list.add(hv);
			hv = new HViewGPlay(ctx);
			hv.load(ctx, false);
			((HViewProc) hv).setOnIgnoreChangedListener(HistoryMgr.this);
			list.add(hv);
			hv = new HViewClipboard(ctx);
			hv.load(ctx, false);
			((HViewProc) hv).setOnIgnoreChangedListener(HistoryMgr.this);
			list.add(hv);
			// From the download item on, no ignore listener is set, so flag changes on these items
			// do not update the select-all icon.
			hv = new HViewDownload(ctx);
			hv.load(ctx, false);
			list.add(hv);
			hv = new HViewSms(ctx);
			hv.load(ctx, false);
			list.add(hv);
			hv = new HViewCallRecord(ctx);
			hv.load(ctx, false);
			list.add(hv);
			hv = new HViewGSearch(ctx);
			hv.load(ctx, false);
			list.add(hv);
			hv = new HViewYoutube(ctx);
			hv.load(ctx, false);
			list.add(hv);
			// Message 1 is the only what value the handler acts on.
			handler.sendEmptyMessage(1);
		}
	};
	/**
	 * Written by exeScan and read by the handler once message 1 arrives.
	 */
	List<IHistoryView> list;
	/**
	 * Bound to the looper of the thread that builds this manager. Sets the step the same way as
	 * onComplete, then fills the adapter with the scanned items.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(mnState == HistoryMgr.STEP_CLEANING){
					mnState = HistoryMgr.STEP_CLEAED;
				}else {
					mnState = HistoryMgr.STEP_SCANED;
				}
				mFragment.show(mnState);
				if(null != list){
					// The scanned list replaces what an earlier scan of the same adapter added.
					mAdpater.clear();
					for (IHistoryView hv : list) {
						mAdpater.add(hv, true);
					}
				}
				// Runs even when list is null, so the list redraws after the step change either
				// way.
				mAdpater.notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Loads items like exeScan but adds each to the adapter straight from the background thread
	 * and omits the SMS and call record items.
	 */
	public class MHistoryLoader extends Executer {
		
		public MHistoryLoader(Context ctx) {
			super(ctx);
		}

		@Override
		protected Void doInBackground(Void... params) {
            HistroyProcesser p;
            IHistoryView hv = new HViewDefBrowser(mCtx);
            hv.load(mCtx, false);
            p = hv.getProcesser();
            if(p.isAvailable()) {
                ((HViewProc) hv).setOnIgnoreChangedListener(HistoryMgr.this);
                mAdpater.add(hv, false);
            }
            // Checks between items let a cancel stop loading, keeping only the items added so far.
            if(isCancelled())
                return null;
            hv = new HViewChrome(mCtx);
            hv.load(mCtx, false);
            if(hv.getProcesser().isAvailable()) {
                ((HViewProc) hv).setOnIgnoreChangedListener(HistoryMgr.this);
                mAdpater.add(hv, false);
            }
            if(isCancelled())
                return null;
            hv = new HViewGEarth(mCtx);
            hv.load(mCtx, false);
            ((HViewProc) hv).setOnIgnoreChangedListener(HistoryMgr.this);
            mAdpater.add(hv, false);
            if(isCancelled())
                return null;
            hv = new HViewGPlay(mCtx);
            hv.load(mCtx, false);
            ((HViewProc) hv).setOnIgnoreChangedListener(HistoryMgr.this);
            mAdpater.add(hv, false);
            if(isCancelled())
                return null;
            hv = new HViewClipboard(mCtx);
            hv.load(mCtx, false);
            ((HViewProc) hv).setOnIgnoreChangedListener(HistoryMgr.this);
            mAdpater.add(hv, false);
            if(isCancelled())
                return null;
            hv = new HViewDownload(mCtx);
            hv.load(mCtx, false);
            mAdpater.add(hv, false);
            if(isCancelled())
                return null;
            hv = new HViewGSearch(mCtx);
             hv.load(mCtx, false);
             mAdpater.add(hv, false);
            if(isCancelled())
                return null;
            hv = new HViewYoutube(mCtx);
            hv.load(mCtx, false);
            mAdpater.add(hv, false);
            return null;
        }
	  
	}
}
