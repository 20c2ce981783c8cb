/*
 * Screen for managing the networks stored in DBWifi for auto-connection, plus a Wi-Fi on/off
 * switch and an auto-connect checkbox. onCreate loads mlistWifiName from the database, and the
 * adapter and the add dialog share that same list. Every add, edit or delete changes both the list
 * and the database, and adds and deletes also broadcast oem9_broadcast_auto_wifi_changed. While
 * the add dialog is open, auto-connect is turned off in settings; it is restored from the checkbox
 * tag when the dialog is dismissed. WifiReceiver listens only between onResume and onPause.
 */
package com.lorvono.optimize.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.cmm.GA;
import com.lorvono.optimize.db.DBWifi;
import com.lorvono.optimize.set.SetHelper;
import com.lorvono.optimize_oem9.R;
import com.lorvono.util.Res;
import com.lorvono.view.SlideButton;

import java.util.List;

public class IntelligentWifiActivity extends BaseActivity{
    List<WifiEntry> mlistWifiName;
    SlideButton mbtnWifiSwitch;
    CheckBox mckbAutoConnect;
    Button mbtnWifiAdd;
    WifiAdapter madapter;
    ListView mlvWifi;
    WifiReceiver mreceiverWifi;
    WifiDialog dialog;
    /**
     * Set when the user moves the switch, so that the next Wi-Fi state broadcast does not reset
     * the switch; that broadcast clears it.
     */
    boolean isClick = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);           
        ImageView layoutMenu = (ImageView)findViewById(R.id.wifi_layout_menu);
        setMenuParent(layoutMenu);
        // Has to run before the adapter is built, because the adapter is handed mlistWifiName, and
        // later edits change that same list object.
        updateData();
        mreceiverWifi = new WifiReceiver();
        mckbAutoConnect = (CheckBox)findViewById(R.id.wifi_ckb_wifi_switch);
        mbtnWifiSwitch = (SlideButton)findViewById(R.id.wifi_slideBtn);
        
		mlvWifi = (ListView)findViewById(R.id.wifi_lv_result);
        mbtnWifiAdd = (Button)findViewById(R.id.wifi_btn_add);
        
        EventListener listener = new EventListener();
        madapter = new WifiAdapter(this, mlistWifiName);                
        mlvWifi.setAdapter(madapter);
        mlvWifi.setOnItemLongClickListener(listener); 
        mckbAutoConnect.setOnCheckedChangeListener(listener);
        mbtnWifiSwitch.SetOnChangedListener(listener);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
        // Reloads the switch and checkbox from system state and settings each time the screen
        // returns.
        setWifiSwitchState();

        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mreceiverWifi, filter);    
    }    
       
	@Override
	public void onPause() {
		unregisterReceiver(mreceiverWifi);
		super.onPause();
	}

	private void setWifiSwitchState(){
        boolean wifiState = WifiHelper.getWifiState(this);
        mbtnWifiSwitch.setChecked(wifiState);
        
        boolean wifiAuto = SetHelper.getSettingWifiAuto(this);
        mckbAutoConnect.setChecked(wifiAuto);
    }
   
	private void updateData(){
        DBWifi db = new DBWifi(this, false);
        mlistWifiName = db.getWifiList();
        db.close();
	}

	
    public void onClickEvent(View v){
        switch (v.getId()) {
        case R.id.wifi_btn_back:
            this.finish();
            break;
        case R.id.wifi_layout_menu:
            showMenu();
            break;
        case R.id.wifi_btn_add:
            // Adding a network is refused while isWifiApEnable reports true; that method shows the
            // tip itself.
            if(!isWifiApEnable()) {
                GA.getInstance(this).sendEvent("ui_action", "button_press", "wifi_add", null);
            	showDialog();
            }
            break;
        default:
        	break;
        }
    }
    
    private boolean isWifiApEnable(){
        int state = WifiHelper.getWifiApstate(this);
        // Only a WifiHelper state of 1 blocks the action; it then shows the wifi_tip_ap_enable
        // message.
        if(state == 1){
            Toast.makeText(this, R.string.wifi_tip_ap_enable, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
    
    private void showDialog(){
    	// A non-null dialog means one is already showing, so a second tap does nothing; both
    	// dismiss callbacks set it back to null.
    	if(dialog == null){
	    	// Auto-connect is switched off in settings while the dialog is open. The checkbox tag
	    	// records whether to switch it back on afterwards, and the checkbox itself stays
	    	// checked.
	    	if(mckbAutoConnect.isChecked()){
	    		SetHelper.setWifiAuto(this, false);
	    		sendBroadcast(new Intent("oem9_broadcast_auto_wifi_on"));
	    		mckbAutoConnect.setTag(true);
	    	}else{
	    		mckbAutoConnect.setTag(false);
	    	}
	    	dialog = new WifiDialog(this, mlistWifiName); 
	    	dialog.setEventHandler(new EventListener());
	    	dialog.show();
    	}
    }
    
    private void saveWifiName(WifiEntry entry){
        DBWifi db = new DBWifi(this, false);
        db.putWifiEntry(entry);
        db.close();
        sendWifiAutoBroadcast(true, entry);
    }
    
    private void deleteWifi(WifiEntry entry){
    	DBWifi db = new DBWifi(this, false);
    	db.deleteWifi(entry);
    	db.close();
        sendWifiAutoBroadcast(false, entry);
    }
    
    /**
     * action_type is true for an add and false for a delete; wifi_name carries the SSID, not the
     * alias.
     */
    private void sendWifiAutoBroadcast(boolean isAdd,WifiEntry entry){
    	Intent intent = new Intent("oem9_broadcast_auto_wifi_changed");
    	intent.putExtra("action_type", isAdd);
    	intent.putExtra("wifi_name",entry.wifiName);
    	sendBroadcast(intent);
    }
    
    /**
     * Replaces the in-memory entry that has the same wifiName, which moves it to the end of the
     * list. The database update runs even when no entry in memory matched.
     */
    private void modifyEntry(String wifiAlias , String wifiName){
		WifiEntry entry = new WifiEntry();
		entry.wifiName = wifiName;
		entry.wifiAlias = wifiAlias;
    	for(int i=0;i<mlistWifiName.size();i++){
    		WifiEntry oldEntry = mlistWifiName.get(i);
    		if(oldEntry.wifiName.equals(wifiName)){
    			mlistWifiName.remove(i);
    			mlistWifiName.add(entry);
    			madapter.notifyDataSetChanged();
    			break;
    		}
    	}
        DBWifi db = new DBWifi(this, false);
        db.updateWifiEntry(entry);
        db.close();
    }
    
    /**
     * Appends to the shared list and refreshes the view first, then persists the entry and
     * broadcasts the add.
     */
    private void addEntry(String wifiAlias , String wifiName){
    	WifiEntry entry = new WifiEntry();
    	entry.wifiName = wifiName;
    	entry.wifiAlias = wifiAlias;
		mlistWifiName.add(entry);
		madapter.notifyDataSetChanged();
		saveWifiName(entry);
    }
    
    class EventListener implements AdapterView.OnItemLongClickListener, CompoundButton.OnCheckedChangeListener, SlideButton.OnChangedListener, WifiDialog.EventHandler{  
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			WifiEntry entry;
			if(mlistWifiName != null){
                GA.getInstance(IntelligentWifiActivity.this).sendEvent("ui_action", "button_press", "wifi_item_long_click", null);
                
				// The entry is read before removal, because its alias is still needed for the
				// toast.
				entry = mlistWifiName.get(position);
				deleteWifi(entry);
				mlistWifiName.remove(position);
				madapter.notifyDataSetChanged();
				String tip = String.format(Res.getStr(IntelligentWifiActivity.this, R.string.wifi_tip_delete), entry.wifiAlias);
				Toast.makeText(IntelligentWifiActivity.this, tip, Toast.LENGTH_SHORT).show();
			}
			
			// Returning false reports the long press as not consumed.
			return false;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			boolean wifiAuto = SetHelper.getSettingWifiAuto(IntelligentWifiActivity.this);
		
			// setChecked from setWifiSwitchState also fires this listener; comparing with the
			// stored setting stops a repeat write and broadcast when nothing changed.
			if(wifiAuto != isChecked){
                GA.getInstance(IntelligentWifiActivity.this).sendEvent("ui_action", "button_press", "wifi_checkbox", null);
                
				SetHelper.setWifiAuto(IntelligentWifiActivity.this, isChecked);
				sendBroadcast(new Intent("oem9_broadcast_auto_wifi_on"));
			}
		}

		@Override
		public void OnChanged(boolean checkState) {
			if(isWifiApEnable()){
				// With the hotspot on, the switch is flipped back to where it was.
				mbtnWifiSwitch.setChecked(!checkState);
			}else{
				isClick = true;
				// The toggle is done off the UI thread, and each toggle gets its own Run carrying
				// the requested state.
				new Thread(new Run(checkState)).start();
			}
		}

		@Override
		public void onDialogOkDismiss(String wifiAlias, String wifiName,boolean isSelectItemExist) {
			if(isSelectItemExist){
				modifyEntry(wifiAlias , wifiName);
			}else{
				addEntry(wifiAlias , wifiName);
			}
    		// Restores the value that showDialog put in the tag. showDialog always sets the tag
    		// before it creates a dialog, so the cast has a value.
    		SetHelper.setWifiAuto(IntelligentWifiActivity.this, (Boolean) mckbAutoConnect.getTag());
    		sendBroadcast(new Intent("oem9_broadcast_auto_wifi_on"));
    		dialog = null;
		}

		@Override
		public void onDialogCancelDismiss() {
    		SetHelper.setWifiAuto(IntelligentWifiActivity.this, (Boolean) mckbAutoConnect.getTag());
    		sendBroadcast(new Intent("oem9_broadcast_auto_wifi_on"));
    		dialog = null;
		}
	}
    
    class WifiReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Every state, including unknown, falls through to the same refresh, so the value of
            // the extra does not change what happens.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            switch (state)
            {
	            case WifiManager.WIFI_STATE_ENABLED:	            	
	            case WifiManager.WIFI_STATE_ENABLING:
	            case WifiManager.WIFI_STATE_DISABLING:
	            case WifiManager.WIFI_STATE_DISABLED:
	            	
	            case WifiManager.WIFI_STATE_UNKNOWN:
	            default:	            	
	            	boolean wifiState = WifiHelper.getWifiState(IntelligentWifiActivity.this);
	        		// Skips one update after a user toggle, so the switch is not snapped back to
	        		// its old state while Wi-Fi is changing; any broadcast clears the flag.
	        		if(!isClick){
	        			mbtnWifiSwitch.setChecked(wifiState);
	        		}
	        		isClick = false;
	                break;
            }
        }
    };
    class Run implements Runnable{
    	boolean wifiState;
    	
    	public Run(boolean wifiState) {
			super();
			this.wifiState = wifiState;
		}

		@Override
    	synchronized public void run() {
            WifiHelper.openWifi(IntelligentWifiActivity.this, wifiState);
    	}
    }    
}
