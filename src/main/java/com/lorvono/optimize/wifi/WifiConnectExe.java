/*
 * Drives auto-connection to preferred networks. The constructor runs checkAutoWifi and stores its
 * code in checkState. checkAutoWifi assigns listConfig, the configurations of the preferred
 * networks that are in range, only once it reaches state 3 or 4; connectWifi reads that list. Each
 * connectWifi call counts one attempt against the current configuration and moves on to the next
 * after seven attempts. enableNetwork is called only when the device is not already on the target
 * network. connectSSID records the last network requested, so a later call can detect success.
 */
package com.lorvono.optimize.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.lorvono.util.MyLog;

import java.util.List;

public class WifiConnectExe {
    private WifiManager wifiManager;
    private List<String> listAutoWifi;
    List<WifiConfiguration> listConfig;
    private int connectCount;
    private int indexConfig;
    private Context ctx;
    String connectSSID;
    public int checkState;
    
    public WifiConnectExe(Context ctx, List<String> listAutoWifi) {
		super();
		this.ctx = ctx;
		this.wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		this.listAutoWifi = listAutoWifi;
		this.connectCount = 0;
		this.indexConfig = 0;
		this.checkState = checkAutoWifi();
	}
    
    
    /**
     * 检测自动连接wifi的情况
     * 0：wifi连接成功
     * 1：扫描到的自动连接wifi列表为null
     * 2：有自动连接wifi，但是当前不在实时扫描列表中
     * 3：自动连接的wifi的排序配置文件有为空的
     * 4：将要连接的情况：排序后的将要连接的wifi不为空
     * -999: wifi未开启
     * @return
     */
    public int checkAutoWifi(){
    	int state;
		while(true){
			if(!WifiHelper.isWifiOpen(wifiManager)){
				state = -999;		
				break;
			}		

			String currentSSID = WifiHelper.getCurrentWifiSSID(wifiManager);
			// Already connected to a preferred network, so there is nothing to do.
			if(currentSSID != null && listAutoWifi.contains(currentSSID) && WifiHelper.isWifiConnect(ctx)){
				state = 0;
				break;
			}
			
			List<String> listScanSSID = WifiHelper.getScanSSIDBySignal(wifiManager, listAutoWifi);			
			
			if(listScanSSID == null){
				state = 1;
				break;
			}
			
			if(listScanSSID.size() < 1){
				state = 2;
				break;
			}
			
			// Looks up saved configurations for the in-range names; state 3 means none were found.
			listConfig = WifiHelper.getSortConfig(wifiManager, listScanSSID);
			if(listConfig.size() < 1){
				state = 3;
				break;
			}
			
			String printL = "";
			for(String  printWifiName: listScanSSID){
				printL += printWifiName + ",";
			}
			
			MyLog.d("com.lorvono.optimize.service.OptimizeService", "排序后的将要连接的wifi:" + printL);
			state = 4;
			break;
		}
		return state;
    }
    
	/**
	 * 尝试连接wifi
	 * -1: 连接失败达到最大尝试，不必尝试连接了
	 * 0: 当前wifi连接成功，不需要连接wifi
	 * 2：尝试连接
	 * @return
	 */
	public int connectWifi(){
		connectCount++;
		
		// Worked count: calls 1 to 7 use index 0; call 8 resets the count to 1 and moves to index
		// 1. Once indexConfig passes the last configuration, every later call returns -1.
		if(connectCount > 7){
			connectCount = 1;
			indexConfig ++;
		}
		
		if(indexConfig > listConfig.size() - 1){
			return -1;
		}
		
		String currentConnectSSID = WifiHelper.getCurrentWifiSSID(wifiManager);
		// Reads the field connectSSID, the network last passed to enableNetwork; the local
		// declared below shadows it.
		if(!TextUtils.isEmpty(connectSSID) && !TextUtils.isEmpty(currentConnectSSID) && connectSSID.equals(currentConnectSSID)  && WifiHelper.isWifiConnect(ctx)){
			return 0;
		}
		
		String connectSSID = listConfig.get(indexConfig).SSID.replace("\"", "");
        if (!WifiHelper.isCurrentInScanList(wifiManager, connectSSID)) {
        	MyLog.d("com.lorvono.optimize.service.OptimizeService", "将要连接的wifi：" + connectSSID + "不在实时扫描列表中");
            // Setting the count to 7 makes the next call move on to the next configuration, so a
            // network that is out of range is not retried.
            if (connectCount < 7) {
                connectCount = 7;
            }
            return 2; 
        }      
        
        // enableNetwork with true also disables the other configured networks, so the system tries
        // to associate with this one.
        if(currentConnectSSID == null || !currentConnectSSID.equals(connectSSID)){            
            openWifiConfig(listConfig.get(indexConfig));
        }      
        
        MyLog.d("com.lorvono.optimize.service.OptimizeService", "连接wifi ：第" + connectCount + "次连接" + connectSSID + ",当前系统连接的wifi:" + currentConnectSSID);
        
		return 2;
	}
	
    private boolean openWifiConfig(WifiConfiguration config) {      
    	// Records the target so that the success check in connectWifi can compare against it.
    	connectSSID = config.SSID.replace("\"", "");
        return wifiManager.enableNetwork(config.networkId, true);
    }
}
