/*
 * Dialog that lists scanned apps not yet marked ignored, lets the user tick them, and saves the
 * ticks into the DBTasks handle it is given. onCreate calls start, which runs NewAppScaner with
 * MCallback; each scanned entry is checked against the database and kept only if not ignored,
 * wrapped in MEntry and AppView. The tick state lives in MEntry.ignore, so it survives row views
 * being recreated. Pressing the add button before the scan completes cancels it and exits with 0;
 * after completion MSaver writes every ticked entry and MSaverCallback exits with 1 if any were
 * written, else 0.
 */
package com.lorvono.optimize.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvono.cmm.CAdapter;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.Executer;
import com.lorvono.scan.NewAppScaner;
import com.lorvono.scan.NewTaskScanner;
import com.lorvono.view.SlideDialog;

import java.util.List;

/**
 * 添加新的信任任务
 * 
 */
public class TaskTrustDialog extends SlideDialog implements View.OnClickListener
{
	public static final String TAG = TaskTrustDialog.class.getName();
	private MAdapter mAdapter;
	private PackageManager mPkgManager;
	private LayoutInflater mInflater;
	private ProgressBar mbpLoading;
	private ListView mList;
	private TextView mtvTip;
	private NewAppScaner mWorker;
	/**
	 * Set by MSaver and read by MSaverCallback to choose the exit code.
	 */
	private boolean mbChanged;
	/**
	 * Gates the add button between saving and just cancelling.
	 */
	private boolean mbLoaded=false;

	private DBTasks mdbTask;

	public TaskTrustDialog(Context context, DBTasks dbTask)
	{
		super(context);
		mdbTask = dbTask;
		mPkgManager = context.getPackageManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dlg_task_trust);

		mInflater = LayoutInflater.from(getContext());
		mAdapter = new MAdapter();

		mList = (ListView) findViewById(R.id.tasktrust_dlg_lv_result);
		mbpLoading = (ProgressBar) findViewById(R.id.tasktrust_dlg_pb_loading);
		mtvTip = (TextView) findViewById(R.id.tasktrust_dlg_tv_tip);

		Button btnAdd = (Button) findViewById(R.id.tasktrust_dlg_btn_op_add);
		btnAdd.setOnClickListener(this);

		mList.setAdapter(mAdapter);
		mList.setEmptyView(mtvTip);

		// Reset on every creation so a reused dialog starts clean.
		mbChanged=false;
		mbLoaded=false;
		
		start();
	}

	protected void start()
	{
		// Any earlier scan is cancelled first so only one MCallback feeds the adapter.
		if (null != this.mWorker)
		{
			this.mWorker.cancel(true);
			this.mWorker = null;
		}
		this.mWorker = new NewAppScaner(getContext());
		this.mWorker.setCallback(new MCallback());
		this.mWorker.execute();
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.tasktrust_dlg_btn_op_add){
			
			if (mbLoaded){
				MSaver saver = new MSaver(this.getContext());
				saver.setCallback(new MSaverCallback());
				saver.execute();
			}else{
				// Scan not finished yet: nothing is saved and the dialog closes with code 0.
				if (null != this.mWorker && ! this.mWorker.isCancelled()) {
					this.mWorker.cancel(true);
				}
				this.exit(0);
			}
			
		}
	}
	
	public void onCancel(DialogInterface dialog)
	{
		if (null != this.mWorker) {
			// Cancels with false here, unlike the true passed in start and onClick.
			this.mWorker.cancel(false);
		}
	}

	private class AppView implements CompoundButton.OnCheckedChangeListener
	{
		ApplicationInfo mAppInfo;
		View mView;
		public MEntry entry;
		Context mCtx;

		public AppView(Context ctx, MEntry entry)
		{
			this.mCtx = ctx;
			this.entry = entry;
		}

		public View create(Context ctx,LayoutInflater inflater)
		{
			// A new row is inflated each time, and updateView binds this.mView rather than its
			// view argument.
			this.mView = inflater.inflate(R.layout.listitem_trust_app, null);
			
			this.updateView(ctx,this.mView);
			
			this.mView.setTag(this);
			return this.mView;
		}
		
		public void updateView(Context ctx,View view){
			
			TextView tvName = (TextView) this.mView
					.findViewById(R.id.listitem_trustapp_name);
			ImageView ivIcon = (ImageView) this.mView
					.findViewById(R.id.listitem_trustapp_icon);
			CheckBox cbCheck = (CheckBox) this.mView
					.findViewById(R.id.listitem_trustapp_check);

			tvName.setText(this.entry.app.label);
			ivIcon.setImageDrawable(this.entry.app.icon);
			// The checked state is set before the listener is attached, so binding does not write
			// back into the entry.
			cbCheck.setChecked(this.entry.ignore);
			cbCheck.setOnCheckedChangeListener(this);
			this.mView.setTag(this);
			
		}
		
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked)
		{
			// MSaver reads this flag, so unticking before saving keeps the app out of the
			// database.
			this.entry.ignore = isChecked;
		}
	}

	private class MAdapter extends CAdapter<AppView> 
	{
		public View getView(int position, View convertView, ViewGroup parent)
		{
			AppView t = this.getItem(position);
			// Every call builds a fresh row through AppView.create.
			return t.create(TaskTrustDialog.this.getContext(),mInflater);
		}
		
		public List<AppView> getData(){
			return mData;
		}
	}

	private class MCallback extends Executer.CallBack
	{
		public void onPrepare(Executer exe)
		{
			mbpLoading.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
			mtvTip.setVisibility(View.GONE);
		}

		public Executer.IEntry onExcute(Executer exe, Executer.IEntry entry)
		{
			MEntry e = new MEntry();
			e.app = (NewAppScaner.Entry) entry;
			// Apps already ignored are skipped, so every added entry starts with ignore false.
			e.ignore = mdbTask.isIgnore(e.app.id, false);
			if (!e.ignore){
				mAdapter.add(new AppView(TaskTrustDialog.this.getContext(), e),false);
			}
			return entry;
		}

		public void onComplete(Executer exe, boolean bCanceled)
		{
			mbpLoading.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
			mtvTip.setVisibility(View.VISIBLE);
			
			// The adapter is refreshed once here rather than per scanned entry.
			mAdapter.notifyDataSetChanged();
			// Set whether or not the scan was cancelled, since bCanceled is not checked.
			mbLoaded=true;
		}
	}
	
	static class MEntry	{
		NewAppScaner.Entry app;
		public boolean ignore;
	}
	
	/**
	 * 把用户设置的信任数据保存到数据库中
	 *
	 */
	public class MSaver extends Executer{

		public MSaver(Context context)
		{
			super(context);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			NewTaskScanner.Entry task;
			List<AppView> tasks = mAdapter.getData();
			MEntry e;

			for (AppView av : tasks){
				e = av.entry;
				// Only ticked entries are written; unticked ones are never changed in the
				// database.
				if (e.ignore){
					task = new NewTaskScanner.Entry();
					// The id comes from the scanned app entry, and the row is saved with ignore
					// set to true.
					task.id = e.app.id;					
					task.ignore = true;
					mdbTask.insertOrUpdate(task);
					
					mbChanged=true;
				}
			}

			return null;
		}
		
	}
	
	private class MSaverCallback extends Executer.CallBack{

		@Override
		public void onPrepare(Executer exe)
		{
			mtvTip.setVisibility(View.GONE);
			mList.setVisibility(View.GONE);
			mbpLoading.setVisibility(View.VISIBLE);
		}

		public void onComplete(Executer exe, boolean bCanceled)
		{
			// Exits with 1 when at least one entry was saved, otherwise 0.
			exit(mbChanged?1:0);
		}
		
	}
}
