/*
 * Shows the SSIDs from the latest Wi-Fi scan, lets the user pick one and type an alias for it, and
 * hands the pair back through EventHandler. onCreate registers WifiReceiver for Wi-Fi state and
 * scan broadcasts, then checkWifi either refreshes at once or asks for Wi-Fi to be turned on a
 * second later. Each ENABLED or scan broadcast posts ScanOverCheckRun two seconds later, which
 * calls updateData to rebuild listScan, drop a selection that is no longer listed and mark the
 * connected row. Save checks the alias against DBWifi, calls onDialogOkDismiss, clears the handler
 * and dismisses. dismiss unregisters the receiver and reports a cancel if the handler is still
 * set.
 */
package com.lorvono.optimize.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.cmm.GA;
import com.lorvono.optimize.db.DBWifi;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

import java.util.ArrayList;
import java.util.List;

public class WifiDialog extends CleanDialog
{

	private ListView					list;
	private TextView					mtvDes;
	private ProgressBar					mpgOpenning;
	private EditText					meditText;
	private DialogWifiAdapter			adapter;
	private Context						ctx;
	private WifiReceiver				mreceiverWifi;

	/**
	 * Empty means nothing is chosen: Save refuses then, and updateData puts it back to empty when
	 * the chosen SSID drops out of a fresh scan.
	 */
	String selectSSID = "";//保存用户选中的名字
	/**
	 * Set by onItemClick when the chosen SSID already has an entry in mlistWifiName, and passed as
	 * selectItemExist to onDialogOkDismiss.
	 */
	boolean isSelectItemExist = false;//判断选择的item是否存在,如果存在,别名要进行显示

	WifiManager wifiManager;

	public WifiDialog(Context context, List<WifiEntry> mlistWifiName)
	{
		super(context, R.layout.dialog_wifi);
		ctx = context;
		setMaxSize( 400 , 500 );
		setTitle( R.string.wifi_dialog_title );
		
		// Existing name and alias pairs, read only in onItemClick to prefill the alias of a
		// network that already has one.
		this.mlistWifiName = mlistWifiName;
		// getScanResult clears and refills this same list object rather than replacing it, so the
		// adapter built from it is refreshed with notifyDataSetChanged.
		listScan = new ArrayList<String>();
		adapter = new DialogWifiAdapter(mCtx, listScan );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Taps outside the dialog do not close it, so it is closed only through Save, Cancel or
		// back, which all go through dismiss.
		setCanceledOnTouchOutside( false );
		list = ( ListView ) findViewById( R.id.dialog_list );
		meditText = ( EditText ) findViewById( R.id.dialog_wifi_edit );
		mtvDes = ( TextView ) findViewById( R.id.dialog_tv_des );
		mpgOpenning = ( ProgressBar ) findViewById( R.id.dialog_progress );
		Button mbtnOk = ( Button ) findViewById( R.id.dialog_wifi_btn_save );
		mbtnOk.setOnClickListener(new Listener() );
		Button mbtnCancle = ( Button ) findViewById( R.id.dialog_wifi_btn_cancel );
		mbtnCancle.setOnClickListener(new Listener() );

		mreceiverWifi = new WifiReceiver();
		IntentFilter filter = new IntentFilter( WifiManager.WIFI_STATE_CHANGED_ACTION );
		filter.addAction( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION );
		// Registered on ctx for as long as the dialog is shown; dismiss unregisters it.
		ctx.registerReceiver( mreceiverWifi, filter );

		list.setAdapter( adapter );
		list.setOnItemClickListener(new Listener() );
		wifiManager = ( WifiManager ) ctx.getSystemService( Context.WIFI_SERVICE );
		checkWifi();
	}

	private void checkWifi()
	{
		// Reads the state without waiting (this is the UI thread): while Wi-Fi is still ENABLING,
		// the list fills on the ENABLED broadcast, as below.
		if ( wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
		{
			// While Wi-Fi is not enabled, the request to turn it on runs one second later, and the
			// text tells the user it is being opened.
			new Handler( Looper.getMainLooper() ).postDelayed(new OpenWifiRun(), 1000 );
			mtvDes.setVisibility( View.VISIBLE );
			mtvDes.setText( R.string.wifi_dialog_open_wifi );
		}
		else
		{
			mpgOpenning.setVisibility( View.GONE );
			mtvDes.setText( R.string.wifi_dialog_list_empty );
			updateData();
		}
	}

	private void showDes()
	{
		// An empty scan, for example with Wi-Fi off, hides the list and shows the description text
		// instead.
		if ( listScan.size() < 1 )
		{
			list.setVisibility( View.GONE );
			mtvDes.setVisibility( View.VISIBLE );
		}
		else
		{
			list.setVisibility( View.VISIBLE );
			mtvDes.setVisibility( View.GONE );
		}
	}

	private void updateData()
	{
		// Cleared first so no stale row stays marked when there is no current connection or the
		// connected network is not in the new list.
		adapter.setConnectIndex(-1 );
		getScanResult();
		// A selection such as "Home" that is missing from the fresh scan is dropped along with the
		// typed alias, so Save cannot send an SSID the list no longer shows.
		if ( !listScan.contains( selectSSID ) )
		{
			isSelectItemExist = false;
			selectSSID = "";
			meditText.setText("");
		}
		adapter.notifyDataSetChanged();
		showDes();
		String ssid = WifiHelper.getCurrentWifiSSID( ( WifiManager ) ctx.getSystemService( Context.WIFI_SERVICE ) );
		if ( TextUtils.isEmpty( ssid ) == false )
		{
			// getCurrentWifiSSID already strips quotes; getIndex gives -1 when the connected SSID
			// is not listed, the same value as no mark.
			adapter.setConnectIndex( getIndex( ssid.replace( "\"", "" ) ) );
		}

	}

	/**
	 * Returns true only for a non-empty alias that DBWifi reports as not yet in use for this SSID;
	 * each failure shows its own toast, and the database is opened per call and closed on both
	 * branches.
	 */
	private boolean checkInput(String input,String ssid)
	{
		if (TextUtils.isEmpty(input))
		{
			Toast.makeText(ctx, R.string.wifi_tip_name_empty, Toast.LENGTH_SHORT).show();
		}
		else
		{ //检测别名是否可用:

			DBWifi db = new DBWifi(ctx, false);
			if (db.checkWifiAliasExist(input,ssid))
			{
				db.close();
				Toast.makeText(ctx, R.string.wifi_tip_name_exist, Toast.LENGTH_SHORT).show();
			}
			else
			{
				db.close();
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps each SSID once, in scan order, so several access points sharing a name show as one
	 * row: a scan of A, B, A gives A, B.
	 */
	private void getScanResult()
	{
		listScan.clear();
		List<ScanResult> list = wifiManager.getScanResults();
		if ( list != null )
		{
			for ( ScanResult result : list )
			{
				if ( !listScan.contains( result.SSID ) )
				{
					listScan.add( result.SSID );
				}
			}
		}
	}

	@Override
	public void dismiss()
	{
		// Set in onCreate; the check covers a dismiss before the dialog was created.
		if (mreceiverWifi != null)
		{
			ctx.unregisterReceiver(mreceiverWifi);
		}
		// A save clears the handler before it dismisses, so only cancel and back reach this.
		if (mEventHandler != null)
		{
			mEventHandler.onDialogCancelDismiss();
		}
		super.dismiss();
	}
	
	// ok回调
	private EventHandler		mEventHandler;

		
	/**
	 * ok回调
	 */
	public void setEventHandler(EventHandler eventHandler)
	{
		this.mEventHandler = eventHandler;
	}

	/**
	 * ok回调，参数：当前选择wifi名称
	 */
	public interface EventHandler
	{
		// 取消方式退出
		void onDialogCancelDismiss();
		
		// ok方式退出dialog
		void onDialogOkDismiss(String wifiAlias, String wifiSsid,
				boolean selectItemExist);
	}

	class OpenWifiRun implements Runnable
	{
		@Override
		public void run()
		{
			// Only requests the change; the outcome comes back as a WIFI_STATE_CHANGED broadcast
			// to WifiReceiver.
			wifiManager.setWifiEnabled( true );
		}

	}

	class WifiReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( action.equals( WifiManager.WIFI_STATE_CHANGED_ACTION ) )
			{
				// A missing extra reads as 0, which is WIFI_STATE_DISABLING and falls to the
				// default case, so it is ignored.
				int state = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, 0 );
				switch ( state )
				{
					case WifiManager.WIFI_STATE_DISABLED:
					{
						// Refreshes at once when Wi-Fi goes off, so the list reflects whatever
						// scan results remain.
						updateData();
					}
						break;
					case WifiManager.WIFI_STATE_ENABLED:
					{
						// Once Wi-Fi is on, the refresh waits two seconds; each broadcast posts
						// its own runnable, and each run rebuilds the list from the latest
						// results.
						new Handler( Looper.getMainLooper() ).postDelayed( new ScanOverCheckRun(), 2000 );
					}
						break;
					default:
						break;
				}
			}
			// A separate check rather than an else; an intent carries a single action, so at most
			// one branch matches.
			if ( action.equals( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ) )
			{
				new Handler( Looper.getMainLooper() ).postDelayed( new ScanOverCheckRun(), 2000 );
			}
		}

	}

	class ScanOverCheckRun implements Runnable
	{
		@Override
		public void run()
		{
			// Leaves the opening state: hides the progress bar and swaps the opening text for the
			// empty-list text that showDes may display.
			mpgOpenning.setVisibility( View.GONE );
			mtvDes.setText( R.string.wifi_dialog_list_empty );
			updateData();

		}

	}

	class Listener implements View.OnClickListener, AdapterView.OnItemClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.dialog_wifi_btn_save)
			{
				if (selectSSID.equals(""))
				{//选择为空:
					Toast.makeText(ctx, R.string.wifi_dialog_no_select, Toast.LENGTH_SHORT).show();
					return;
				}
				// Trimmed, so an alias of only spaces becomes empty and fails checkInput.
				String wifiAlias = meditText.getText().toString().trim();
				if (!checkInput(wifiAlias,selectSSID))
				{//检测输入的别名是否合法:
					return;
				}

				if ( mEventHandler != null )
				{
					mEventHandler.onDialogOkDismiss(wifiAlias, selectSSID,isSelectItemExist);
					mEventHandler = null;
				}
				GA.getInstance(ctx).sendEvent("ui_action", "button_press","wifi_dialog_save", null);
				dismiss();
			}
			if (v.getId() == R.id.dialog_wifi_btn_cancel)
			{
				dismiss();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The position indexes listScan directly; the SSID is prefilled, then replaced by a
			// stored alias when mlistWifiName has an entry for it.
			selectSSID = listScan.get(position);
			meditText.setText(selectSSID);
			isSelectItemExist = false;
			// The loop does not stop at a match, so when two entries share a name the alias of the
			// last one is shown.
			for (WifiEntry entry : mlistWifiName)
			{
				if (entry.wifiName.equals(selectSSID))
				{//如果选择的Wifi名,已经重命名,要对界面上进行重命名
					meditText.setText(entry.wifiAlias);
					isSelectItemExist = true;
				}
			}
			meditText.requestFocus();
			// Puts the cursor after the prefilled text.
			meditText.setSelection(meditText.getText().length());
			
		}
	}

	private List<String> listScan;
	
	private int getIndex(String connectSSID)
	{
		// Gives -1 when the SSID is not in the scanned list.
		return listScan.indexOf( connectSSID );
	}
	
	private List<WifiEntry> mlistWifiName;

}
