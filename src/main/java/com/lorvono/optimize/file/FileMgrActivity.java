/*
 * Screen that lists large files from a FileMgr scan and lets the user select and delete them.
 * FileMgr's task callbacks drive it through updateControlState, addEntry and delEntry. The adapter
 * reports checkbox clicks through onIgnoreChanged, and ThumbnailUtil posts to EventHandler so rows
 * get redrawn. The main button's tag holds the current step, and onClickEvent uses it to decide
 * whether to stop a scan, start a clean or stop a clean. selectCount, fileCount and fileSize are
 * running totals kept in step by those callbacks, not recomputed from the adapter.
 */
package com.lorvono.optimize.file;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.KTitleBar;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileMgrActivity extends BaseActivity implements
        KTitleBar.OnBarActionListener, AdapterView.OnItemClickListener, FileMgrAdapter.OnIgnoreChangedListener, FilePropertyDialog.IFileOpenListener{
    KTitleBar mBar;
    ListView list;
    FileMgr mgr;
    ThumbnailUtil thumbUtil;
    FileMgrAdapter adapter;
    TextView tvFileCount;
    ImageButton btnSelect;
    TextView tvFileSize;
    Button btnMain;
    ProgressBar progress;
    LinearLayout bottomLayout;
    
    /**
     * Number of checked entries; it gates cleaning and decides the select-all icon.
     */
    int selectCount;
    /**
     * Count and byte total of the listed entries, shown in the bottom bar.
     */
    int fileCount;
    long fileSize;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        mBar = (KTitleBar)findViewById(R.id.file_titlebar);
        mBar.setOnBarActionListener(this);
        setMenuParent(mBar.getMore());
        
        // ThumbnailUtil gets a handler so it can signal loaded thumbnails. It must exist before
        // initViews, which passes it to the adapter.
        thumbUtil = new ThumbnailUtil(getApplicationContext(), new EventHandler(this));
        initViews();
        // Created after initViews, because the scan's first callback already sets the main
        // button's tag.
        mgr = new FileMgr(this);
        mgr.startScan();
    }
    
    private void initViews() {
    	adapter = new FileMgrAdapter(this, thumbUtil);
    	adapter.setOnIgnoreChangedListener(this);
    	
    	list = (ListView) findViewById(R.id.file_lv_result);
    	list.setOnItemClickListener(this);
    	list.setAdapter(adapter);
    	
    	bottomLayout = (LinearLayout)findViewById(R.id.file_ctn_opration);
    	tvFileCount = (TextView)findViewById(R.id.file_tv_conversation_count);
    	btnSelect = (ImageButton)findViewById(R.id.file_cb_select_all);
    	tvFileSize = (TextView)findViewById(R.id.file_tv_file_size);
    	btnMain = (Button)findViewById(R.id.file_btn_main);
    	progress = (ProgressBar)findViewById(R.id.file_pb_loading);
    }
    
    /**
     * The tag mirrors the icon, so the next select-all click knows the current state.
     */
    private void setSelect(boolean select) {
        int resId = select ? R.drawable.cmm_checkbox_checkedall : R.drawable.cmm_checkbox_disabled;
        btnSelect.setImageResource(resId);
        btnSelect.setTag(select);
    }
    
    @Override
    public void onBarAction(int actionId) {
        if(actionId == R.id.ktitlebar_btn_more) {
            showMenu();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Stops thumbnail work and cancels both tasks before the activity is torn down.
        thumbUtil.interrupt();
        mgr.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    public void onClickEvent(View v) {
        int id = v.getId();
        
        if (id == R.id.file_btn_main) {
            // updateControlState sets this tag. It is null until the first call, and then the
            // click does nothing.
            Integer step = (Integer)v.getTag();
            if (step != null) {
                if (step == FileMgr.STEP_SCANNING) {
                    mgr.stopScan();
                } else if (step == FileMgr.STEP_SCANED || step == FileMgr.STEP_CLEANED) {
                    // Cleaning is allowed again after a clean, since entries that failed to delete
                    // or stayed unchecked remain listed.
                    if(selectCount == 0) {
                    	Toast.makeText(this, R.string.sms_tip_no_select, Toast.LENGTH_SHORT).show();
                    } else {
                    	// Passes the adapter's own list; CleanTask copies it before deleting
                    	// anything.
                    	mgr.startClean(adapter.getData());
                    }
                } else if (step == FileMgr.STEP_CLEANNING) {
                    mgr.stopClean();
                }
            }
        } else if (id == R.id.file_cb_select_all) {
            Boolean bChecked = (Boolean)v.getTag();
            
            // No tag yet means nothing is selected, so this click selects all.
            if (bChecked == null) {
                bChecked = false;
            }
            
            adapter.setAllSelect(!bChecked);
            setSelect(!bChecked);
            // Example: with 5 entries and none selected, a click checks them all and sets
            // selectCount to 5. Clicking again clears them and sets it to 0.
            selectCount = bChecked ? 0 : adapter.getCount();
        }
    }
    
    /**
     * Called from the task callbacks on the UI thread. Scanning changes only the tag. Cleaning
     * shows the stop button and the progress bar and hides select-all. Scanned and cleaned hide
     * progress, offer clean, and hide the bottom bar when the list is empty.
     */
    public void updateControlState(int step) {
        switch (step) {
        case FileMgr.STEP_SCANNING:
            break;
            
        case FileMgr.STEP_CLEANNING:
            btnMain.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            btnMain.setText(getString(R.string.taskmgr_btn_op_stop));
            btnSelect.setVisibility(View.INVISIBLE);
            break;
            
        case FileMgr.STEP_CLEANED:
        case FileMgr.STEP_SCANED:
            progress.setVisibility(View.GONE);
            btnMain.setText(getString(R.string.taskmgr_btn_op_clean));
            TextView tvEmptyTip = (TextView)findViewById(R.id.file_tv_tip);
            // The empty tip is attached only once a step finishes, so it does not appear while the
            // first results are still arriving.
            list.setEmptyView(tvEmptyTip);
            btnSelect.setVisibility(View.VISIBLE);
            if(adapter.isEmpty()) {
            	bottomLayout.setVisibility(View.GONE);
            }
            break;
        }
        
        // The tag is updated for every step, including steps the switch leaves alone.
        btnMain.setTag(step);
    }
    
    public void addEntry(FileEntry entry) {
        updateDes(true, entry);
        adapter.addEntry(entry);
    }
    
    public void delEntry(FileEntry entry) {
        // Only checked entries get deleted, so each removal lowers the selected count.
        selectCount--;
        updateDes(false, entry);
        adapter.delEntry(entry);
    }
    
    /**
     * With bInc true it adds one file and the entry's size to the totals; with false it subtracts
     * them. Example: 2 files totalling 30 MB, minus a 12 MB entry, gives 1 file and 18 MB.
     */
    public void updateDes(boolean bInc, FileEntry entry) {
        if(bInc) {
            fileCount++;
            fileSize += entry.size; 
        }else {
            fileCount--;
            fileSize -= entry.size;
        }
        tvFileCount.setText(fileCount + "");
        tvFileSize.setText(Formatter.formatFileSize(this, fileSize));
    }
    
    /**
     * Keeps selectCount in step with single checkbox clicks and shows select-all as checked only
     * when every row is checked.
     */
    public void onIgnoreChanged(boolean isChecked) {
        if (isChecked) {            
            selectCount++;
        } else {
            selectCount--;
        }
        
        setSelect(selectCount == adapter.getCount());
    }
    
    private void showDetailDialog(int position) {
        FileEntry entry = (FileEntry)adapter.getItem(position);
        FilePropertyDialog dialog = new FilePropertyDialog(this, entry);
        dialog.setFileOpenListener(this);
        dialog.show();    	
    }

    /**
     * Static, so it holds no implicit activity reference; the weak reference lets the activity be
     * collected while messages are still pending.
     */
    public static class EventHandler extends Handler {
        private final WeakReference<FileMgrActivity> weakRef;

        public EventHandler(FileMgrActivity activity) {
            weakRef = new WeakReference<FileMgrActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Thumbnail state messages posted by ThumbnailUtil
            case ThumbnailUtil.MSG_THUMB_LOADED:
            case ThumbnailUtil.MSG_QUEUE_DONE:
                if (weakRef.get() != null) {
                    weakRef.get().refreshAdapter();
                }
                break;

            default:
                break;
            }
        }

    }
    
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }
    
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		showDetailDialog(position);
	}

	/**
	 * Tries the MIME type derived from the file name first, and if no activity resolves it,
	 * retries with a wildcard type.
	 */
	@Override
	public void open(FileEntry entry) {        
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(entry.path)), FileHelper.mimeType(entry.name));
        
        if (FileHelper.isIntentAvailable(this, intent)) {
            startActivity(intent);            
        } else {
            Intent fallback = new Intent();
            fallback.setAction(android.content.Intent.ACTION_VIEW);
            fallback.setDataAndTypeAndNormalize(
                    Uri.fromFile(new File(entry.path)), "*/*");
            // With no app for any type either, nothing opens.
            if (FileHelper.isIntentAvailable(this, fallback)) {
                startActivity(fallback);
            }
        }
	}
}
