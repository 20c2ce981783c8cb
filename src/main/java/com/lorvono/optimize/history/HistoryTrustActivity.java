/*
 * Lists the available history sources (default browser, Chrome, Google Earth, Google Play and
 * clipboard) so the user can set each one's ignore flag, then stores those flags through the
 * history content provider. onCreate binds the views and starts MHistoryLoader. The loader builds
 * and loads each source view in the background, adds to the adapter only the views whose processer
 * reports available, and registers this activity as their ignore listener. The select-all button
 * keeps its checked state in its view tag, which setBtnSelectState writes and onClickEvent reads.
 * Saving runs saveCheckedNode on SaveAsyncTask and finishes the activity when it is done.
 */
package com.lorvono.optimize.history;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.optimize.history.cleaner.HistroyProcesser;
import com.lorvono.optimize.history.view.HViewChrome;
import com.lorvono.optimize.history.view.HViewClipboard;
import com.lorvono.optimize.history.view.HViewDefBrowser;
import com.lorvono.optimize.history.view.HViewGEarth;
import com.lorvono.optimize.history.view.HViewGPlay;
import com.lorvono.optimize.history.view.HViewProc;
import com.lorvono.optimize.history.view.IHistoryView;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.Executer;

public class HistoryTrustActivity extends BaseActivity implements HViewProc.OnIgnoreChangedListener{
		
	TextView  mtvTip;
	HistoryAdapter mAdapter;		
	ListEvent mListEvent;
	ListView mlvCleanList;
	RelativeLayout mrlCleaning;		
	Button mbtnSave;
	ImageButton mbtnSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_cleanlist);
        
        mtvTip = (TextView)findViewById(R.id.set_cleanlist_state_tv);
        mListEvent = new ListEvent();        
        mAdapter = new HistoryAdapter(this, true);
        mbtnSelect = (ImageButton) findViewById(R.id.set_cleanlist_btn_select);
        mbtnSave = (Button)findViewById(R.id.set_cleanlist_btn_save);
        mlvCleanList = (ListView)findViewById(R.id.set_cleanlist_listview);
        mrlCleaning = (RelativeLayout)findViewById(R.id.set_cleanlist_state);
        
        mlvCleanList.setOnItemClickListener(mListEvent);     
        
        // Cancels any loader this instance still holds before replacing the reference with a new
        // one.
        if(mLoader != null){
        	mLoader.cancel(true);
        }
        
        mLoader = new MHistoryLoader(this);
    	mLoader.execute();    
    	
    	return;
    }
    
    private MHistoryLoader mLoader;
    
    /**
     * Builds each source view in turn on a background thread; mCtx comes from Executer.
     */
    public class MHistoryLoader extends Executer{
    	
    	public MHistoryLoader(Context ctx) {
			super(ctx);			
		}

		@Override
    	protected Void doInBackground(Void... params) {
    		
    		HViewProc browser;    		
    		
    		boolean bContinue = true;

    		// Each view is loaded with true as the second argument and kept only if its
    		// processer's isAvailable() is true; unavailable sources are never added.
    		browser = new HViewDefBrowser(mCtx);
    		browser.load(mCtx, true);
    		
    		HistroyProcesser hp = browser.getProcesser();
    		if(hp.isAvailable()){
    			browser.setOnIgnoreChangedListener(HistoryTrustActivity.this);
    			browser.setForWhite(true);
        		// Items are added while the adapter is not yet attached to the ListView; it is
        		// attached only in onPostExecute.
        		mAdapter.add(browser, false);
        		// Cancellation is checked only after a view has been added, so a cancel stops the
        		// loader before the next source is built.
        		if(isCancelled()){
        			return null;        			
        		}
    		}

    		browser = new HViewChrome(mCtx);
    		browser.load(mCtx, true);
    		if(browser.getProcesser().isAvailable()){
    			browser.setOnIgnoreChangedListener(HistoryTrustActivity.this);
    			browser.setForWhite(true);
    			mAdapter.add(browser, false);    		
    			if(isCancelled()){
    				return null;        			
    			}
    		}
    		
    		browser = new HViewGEarth(mCtx);
    		browser.load(mCtx, true);
    		bContinue = browser.getProcesser().isAvailable();
    		if(bContinue){    			
    			browser.setOnIgnoreChangedListener(HistoryTrustActivity.this);
    			browser.setForWhite(true);
    			mAdapter.add(browser, false);
    			if(isCancelled())
    				return null;        			
    		}
    		
    		browser = new HViewGPlay(mCtx);
    		browser.load(mCtx, true);
    		bContinue = browser.getProcesser().isAvailable();
    		if(bContinue){    			
    			browser.setOnIgnoreChangedListener(HistoryTrustActivity.this);
    			browser.setForWhite(true);
    			mAdapter.add(browser, false);        			
    			if(isCancelled()){
    				return null;        			
    			}
    		}
    		
    		browser = new HViewClipboard(mCtx);
    		browser.load(mCtx, true);
    		bContinue = browser.getProcesser().isAvailable();
    		if(bContinue){    			
    			browser.setOnIgnoreChangedListener(HistoryTrustActivity.this);
    			browser.setForWhite(true);
    			mAdapter.add(browser, false);        			
    			if(isCancelled()){
    				return null;        			
    			}    			
    		}    		
    		
    		return null;
        }	
    	
    	@Override
		protected void onPostExecute(Void result) { 
    		
    		// The adapter is attached only after every source has been added; when isNoselect() is
    		// true, the select-all button is shown checked.
    		mlvCleanList.setAdapter(mAdapter);    		
			if(mAdapter.isNoselect()){
				setBtnSelectState(true);
			}
    	}
    }
         
    /**
     * Dispatches by view id for the back, save and select-all buttons; any other id is ignored.
     */
    public void onClickEvent(View v){
       	
    	switch(v.getId()){
    	
	    	case R.id.set_cleanlist_back:{
	    		finish();
	    		break;
	    	}
    	
	    	case R.id.set_cleanlist_btn_save:{   		

	    		// saveTask is never reset to null, so after the first tap each later tap shows the
	    		// saving toast; the activity finishes when the save completes.
	    		if(saveTask==null){

	    			saveTask = new SaveAsyncTask();
	    			saveTask.execute();
	    		}else{
	    			Toast.makeText(this, R.string.setting_cleanlist_saveing_toast, Toast.LENGTH_SHORT).show();
	    		}
	    		break;
	    	}
	    	
	    	case R.id.set_cleanlist_btn_select:{
	    		// The tag holds the last state stored by setBtnSelectState, and a null tag counts
	    		// as unchecked. So the first tap calls setAllIgnore(true, true) and shows the
	    		// button checked, and the next tap reverses both.
	    		Boolean bChecked = (Boolean)v.getTag();
	    		if(bChecked == null){
	    			bChecked = false;	    			
	    		}	
	    		
	    		mAdapter.setAllIgnore(!bChecked,true);
	    		setBtnSelectState(!bChecked);
	    		break;
	    	}
    	    
    	}
    }

    /**
     * Sets the icon and stores the same boolean in the tag, so the next select-all click can read
     * it back.
     */
    private void setBtnSelectState(boolean bChecked){
		if(bChecked){					
			mbtnSelect.setImageResource(R.drawable.cmm_checkbox_checkedall);
		}else{					
			mbtnSelect.setImageResource(R.drawable.cmm_checkbox_disabled);
		}		
		
		mbtnSelect.setTag(bChecked);
    }

    /**
     * Runs on the SaveAsyncTask thread and writes the History of every adapter item, not only the
     * changed ones.
     */
    private void saveCheckedNode(){

    	IHistoryView current = null;
		int nSize = mAdapter.getCount();

		History h;
		int i;
		
		for(i=0; i<nSize; i++){
			
			current = mAdapter.getItem(i);

			h = current.getHistory();
			// An update count of 0 or less means no row matched, so the record is inserted
			// instead. For example, a source saved for the first time updates 0 rows and is then
			// put.
			if(History.update(this.getContentResolver(), h) <= 0){
				History.put(this.getContentResolver(), h);
			}

		}  	
    }
    
    SaveAsyncTask saveTask;
    
    /**
     * Saves every item off the UI thread, then shows a toast and closes the activity.
     */
    class SaveAsyncTask extends AsyncTask<Void, Void, Void>{

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			saveCheckedNode();
			return null;
		}
    	
		@Override
    	protected void onPostExecute(Void result) {    						
			
			Toast.makeText(HistoryTrustActivity.this, R.string.setting_cleanlist_save_toast, Toast.LENGTH_SHORT).show();		
    		finish();
    	}
    }
      
    @Override
	public void onIgnoreChanged(HViewProc hv) {
		History h = hv.getHistory();
		if(!h.isIgnore()){
			setBtnSelectState(false);
		}else if(mAdapter.isNoselect()){
			setBtnSelectState(true);
		}
	}
         
    //history item click event
    protected class ListEvent implements android.widget.AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// The row view's tag must be an HViewProc, or the cast throws.
			HistoryTrustActivity.this.onIgnoreChanged((HViewProc)v.getTag());
		}
    }
	
}
