/*
 * Shows the apps whose task rows have task_ignore=1 and lets the user remove them from that list
 * or add more. onCreate wires the views, opens one DBTasks handle that stays open until onDestroy,
 * and calls loadData. LoadAsync rebuilds mlistData in the background and then shows either the
 * list or the tip text. MMAdapter's per-row delete button removes the entry from both the database
 * and mlistData by position, and closing TaskTrustDialog always triggers a fresh load.
 */
package com.lorvono.optimize.task;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.AppUtil;
import com.lorvono.view.CDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示信任列表
 * 
 */
public class TaskTrustActivity extends BaseActivity
{
	public static final String TAG = TaskTrustActivity.class.getName();
	private ProgressBar mpgLoading;
	private TextView mtvTip;
	private ListView mList;
	private MMAdapter mAdapter;

	private LayoutInflater mInflater;

	private List<Task> mlistData;
	private DBTasks mdbTask;
	private PackageManager mPkgManager;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_trust);

		this.mInflater = LayoutInflater.from(this);

		this.mList = (ListView) this.findViewById(R.id.tasktrust_lv_result);
		this.mtvTip = (TextView) this.findViewById(R.id.tasktrust_tv_tip);
		this.mpgLoading = (ProgressBar) this
				.findViewById(R.id.tasktrust_pb_loading);

		mPkgManager = getPackageManager();

		mAdapter = new MMAdapter();
		// Opened once per activity and handed to TaskTrustDialog, so the dialog and this screen
		// work on the same handle.
		mdbTask = new DBTasks(this, false);

		loadData();
	}

	protected void onDestroy()
	{
		mdbTask.close();
		super.onDestroy();
	}

	private void loadData()
	{
		LoadAsync load = new LoadAsync();
		load.execute();
	}

	public void onClickEvent(View v)
	{
		if (v.getId() == R.id.tasktrust_btn_op_add)
		{
			// Any exit code n reloads, so the list is rebuilt even when the dialog saved nothing.
			TaskTrustDialog dlg = new TaskTrustDialog(this, mdbTask);
			dlg.setOnDialgEventListener(new CDialog.OnDialgEventListener(){

				@Override
				public void onExit(int n)
				{
					loadData();
				}});
			dlg.show();
		}
	}

	class LoadAsync extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		protected void onPostExecute(Void result)
		{
			mpgLoading.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);

			// The adapter is attached only when rows exist; with zero rows the tip becomes the
			// empty view instead.
			if (mlistData.size() > 0)
			{
				mList.setAdapter(mAdapter);
			} else
			{
				mList.setEmptyView(mtvTip);
			}
		}

		protected void onPreExecute()
		{
			mpgLoading.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// A new list replaces the old one on every load, so a reload never duplicates rows.
			mlistData = new ArrayList<Task>();

			// * 查询所有忽略项
			Cursor cursor = mdbTask.query(new String[]
			{ "_id", "task_name" }, "task_ignore=1", null, null, null, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				// * 跳过本应用和已卸载的应用
				cursor.moveToFirst();
				String myPackageName = getPackageName();

				do
				{
					Task task = new Task();

					// Index 1 is task_name in the projection above and is used as the package
					// name.
					task.id = cursor.getString(1);

					// The app's own package is never listed, even when marked ignored.
					if (!task.id.equals(myPackageName))
					{
						ApplicationInfo appInfo = AppUtil.getApplicationInfo(mPkgManager, task.id);

						// Rows whose package yields no ApplicationInfo are left out of the list
						// but stay in the database.
						if (appInfo != null)
						{
							task.icon = appInfo.loadIcon(mPkgManager);
							task.label = appInfo.loadLabel(mPkgManager).toString();
							mlistData.add(task);
						}

					}

				} while (cursor.moveToNext());
			}
			// Closed outside the count check so an empty cursor is released too.
			if (cursor != null)
				cursor.close();
			return null;
		}
	}

	//////////////////////////////////////////// 以下是用户交互管理
	private class MMAdapter extends BaseAdapter implements View.OnClickListener
	{

		public void onClick(View v)
		{
			// The tag is the row position set in getView; the id is read before removal because
			// remove shifts later items, e.g. deleting 2 of 5 moves old 3 and 4 to 2 and 3.
			int pos = (Integer) v.getTag();
			
			mdbTask.delete(mlistData.get(pos).id);
			mlistData.remove(pos);
			
			// The rebind calls getView again, so every delete button gets its new position as its
			// tag.
			mAdapter.notifyDataSetChanged();
			
			// After the last row is removed, the tip is shown as the empty view.
			if (mlistData.size() < 1){
				mList.setEmptyView(mtvTip);
			}
		}

		public int getCount()
		{
			return mlistData.size();
		}

		public Object getItem(int position)
		{
			return mlistData.get(position);
		}

		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call rather than reusing convertView.
			View view = mInflater
					.inflate(R.layout.listitem_taskmgr_trusted, null);

			Task t = (Task) getItem(position);

			TextView tvName = (TextView) view
					.findViewById(R.id.taskmgr_trust_trusteditem_name);
			ImageView ivIcon = (ImageView) view
					.findViewById(R.id.taskmgr_trust_trusteditem_icon);
			ImageButton btnDel = (ImageButton) view
					.findViewById(R.id.taskmgr_trust_trusteditem_btn);

			tvName.setText(t.label);
			ivIcon.setImageDrawable(t.icon);

			view.setTag(t);

			btnDel.setOnClickListener(this);
			// onClick reads this position to find the Task to delete.
			btnDel.setTag(position);

			return view;
		}
	}

	/**
	 * One row of the list; id holds the package name read from task_name.
	 */
	private class Task
	{
		Drawable icon;
		String label;
		String id;
	}
}
