/*
 * Wraps the system Wi-Fi and connectivity services to list nearby access points, match them
 * against the local SQLite store of saved networks, and add, enable or forget network
 * configurations. Scan results get a security label (WEP, WPA/WPA2 or Open), which addNetwork and
 * connectToWifi use to choose how to set the key. connectToWifi ties these together: it checks the
 * access point is visible, loads its stored record, clears older configurations, then adds and
 * enables a new one. Each database lookup opens and closes its own WifiDAO.
 */
package com.cydero.goofii.HelperClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cydero.goofii.Entities.Wifi;
import com.cydero.goofii.Sqlite.WifiDAO;

import java.util.ArrayList;
import java.util.List;

public class WifiHelper {
	private WifiManager wifiManager;
	private Context context;
	
	public WifiHelper(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	
	public Boolean wifiIsEnabled() {
		return wifiManager.isWifiEnabled();
	}
	
	public void toggleWifi() {
		if(wifiIsEnabled()) {
			wifiManager.setWifiEnabled(false);
		} else {
			wifiManager.setWifiEnabled(true);
		}
	}
	
	/**
	 * Reads the last cached scan without starting a new one, so results can be stale or empty
	 * until a scan has finished. An empty SSID is listed as - Hidden -.
	 */
	public List<Wifi> getAvailableNetworks() {
		List<Wifi> wifiList = new ArrayList<Wifi>();
		List<ScanResult> results = wifiManager.getScanResults();

		for(ScanResult result : results) {
			Wifi wifi = new Wifi();
			if(result.SSID.length() == 0) {
				wifi.setName("- Hidden -");
			} else {
				wifi.setName(result.SSID);
			}
			wifi.setMac(result.BSSID);
			wifi.setSignalStrength(result.level);
			wifi.setPassword_type(getSecurityType(result));
			wifiList.add(wifi);
		}
		return wifiList;
	}
	
	/**
	 * startScan only requests a scan, so the results read straight after are the previous ones.
	 * Returns the level of the last entry whose BSSID matches, or 0 when none does.
	 */
	public int strengthForWifi(String mac) {
		wifiManager.startScan();
		List<ScanResult> results = wifiManager.getScanResults();
		int toReturn = 0;
		for(ScanResult result : results) {
			if(mac.equals(result.BSSID)) {
				toReturn = result.level;
			}
		}
		return toReturn;
	}
	
	/**
	 * Keeps only access points whose BSSID is in the local store, returning the stored record with
	 * its name and level replaced by the live scan values.
	 */
	public List<Wifi> getAvailableGoofiNetworks() {
		
		WifiDAO wifiDatasource = new WifiDAO(context);
		wifiDatasource.open();
		
		List<Wifi> wifiList = new ArrayList<Wifi>();
		wifiManager.startScan();
		List<ScanResult> results = wifiManager.getScanResults();
		for(ScanResult result : results) {
			Wifi wifi = new Wifi();
			if(wifiDatasource.isGoofiNetwork(result.BSSID)) {
				wifi = wifiDatasource.getSpecificWifi(result.BSSID);
				wifi.setName(result.SSID);
				wifi.setSignalStrength(result.level);
				wifiList.add(wifi);
			}
		}
		wifiDatasource.close();
		return wifiList;
	}
	
	public List<Wifi> getAvailableNonGoofiNetworks() {
		WifiDAO wifiDatasource = new WifiDAO(context);
		wifiDatasource.open();
		
		List<Wifi> wifiList = new ArrayList<Wifi>();
		wifiManager.startScan();
		List<ScanResult> results = wifiManager.getScanResults();
		for(ScanResult result : results) {
			Wifi wifi = new Wifi();
			// Excluding WEP and WPA leaves only open networks: capabilities [ESS] passes, while
			// [WPA2-PSK-CCMP][ESS] does not.
			if(!wifiDatasource.isGoofiNetwork(result.BSSID) && !result.capabilities.contains("WEP") && !result.capabilities.contains("WPA")) {
				wifi.setName(result.SSID);
				wifi.setMac(result.BSSID);
				wifi.setSignalStrength(result.level);
				wifiList.add(wifi);
			}
		}
		wifiDatasource.close();
		return wifiList;
	}
	
	public String getSecurityType(ScanResult result) {
		String password;
		// WEP is tested first, and anything containing WPA, including WPA2 entries, maps to
		// WPA/WPA2. addNetwork and connectToWifi compare against these exact labels.
		if(result.capabilities.contains("WEP")) {
			password = "WEP";
		} else if(result.capabilities.contains("WPA")) {
			password = "WPA/WPA2";
		} else {
			password = "Open";
		}
		return password;
	}
	
	public List<WifiConfiguration> getWifiConfigList() {
		return wifiManager.getConfiguredNetworks();
	}
	
	public void forgetNetwork(int networkId) {
		wifiManager.removeNetwork(networkId);
	}
	
	public int addNetwork(String SSID, String BSSID, String password, String selectedSecurity) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // The framework expects SSIDs and keys as quoted strings, e.g. the name Home becomes
        // "Home".
        wifiConfig.SSID = "\"" + SSID+ "\"";
        wifiConfig.BSSID = BSSID;
        
        if(selectedSecurity.equals("WPA/WPA2")) {
        	wifiConfig.preSharedKey = "\"" + password + "\"";
        } else if(selectedSecurity.equals("WEP")) {
        	// WEP uses key slot 0, no key management and a 40-bit group cipher; any label other
        	// than the two checked is set up as open.
        	wifiConfig.wepKeys[0] = "\"" + password + "\"";
        	wifiConfig.wepTxKeyIndex = 0;
        	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else {
        	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // forgetNetwork and connectToWifiWithNetId take the returned id; -1 means the framework
        // rejected the configuration.
        int netId = wifiManager.addNetwork(wifiConfig);
        Log.e("Network added: ", wifiConfig.SSID + wifiConfig.BSSID + " NEtID: " + Integer.toString(netId));
        Boolean success = wifiManager.saveConfiguration();
        if(success) {
        	Log.e("TAG", "sucess saving config");
        }
        // Passing true disables the other configured networks so the device tries this one.
        Boolean enabled = wifiManager.enableNetwork(netId, true);
        if(enabled) {
        	Log.e("TAG", "success enabling");
        }
		return netId;
	}
	
	public void connectToWifiWithNetId(int netId) {
		wifiManager.enableNetwork(netId, true);
	}
	
	public void disconnectFromCurrentWifi() {
		wifiManager.disconnect();
	}
	
	// Returns a signal strength of 0 on failure
	public int [] connectToWifi(String mac, String name) {
		// First check that the wifi can still be found among the available networks
		int[] returnArray = new int [3]; //This will be signal strength(0), net id of the added network(1) and whether the wifi was not stored locally(2).
		// This flag stays true unless the MAC appears in the cached scan; the last matching entry
		// supplies the reported level.
		boolean cancel = true;
		List<Wifi> wifis = getAvailableNetworks();
		Wifi currentWifi = new Wifi();
		for (Wifi wifi : wifis) {
			if(wifi.getMac().equals(mac)) {
				currentWifi = wifi;
				cancel = false;
			}
		}
		// When the network is not visible, the whole array stays zero, and index 1 then holds 0
		// rather than a real net id.
		if(cancel == true) {
			returnArray[0] = 0;
		} else {
			// Get stored details of the wifi from SQLite
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
			WifiDAO wifiDatasource = new WifiDAO(context);
			wifiDatasource.open();
			Wifi wifi = wifiDatasource.getSpecificWifi(mac);
			wifiDatasource.close();
			// A MAC that is visible but not stored is treated as open and flagged in index 2.
			if(wifi == null) {
				wifi = new Wifi();
				wifi.setMac(mac);
				wifi.setName(name);
				wifi.setPassword_type("Open");
				returnArray[2] = 1;
			}
			
			List<WifiConfiguration> list = getWifiConfigList();
			// Every saved configuration with the same quoted SSID is removed, so only the new one
			// remains for that name.
			for (WifiConfiguration i : list) {
			    if(i.SSID.equals("\"" + wifi.getName() + "\"")) {
			    	forgetNetwork(i.networkId); 
			    }
			}
	
			SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE); 
			// Also forgets the id saved under wifiToForget; when none is saved, the default 9999
			// is passed.
			int netId = settings.getInt("wifiToForget", 9999);
			forgetNetwork(netId);

			WifiConfiguration wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = "\"" + wifi.getName()+ "\"";
			wifiConfig.BSSID = wifi.getMac();
			String decryptedPassword = "";
			EncryptionHelper encryption = new EncryptionHelper();
			// If decryption fails, the password stays empty and the network is still added with
			// that key.
			try {
				decryptedPassword = encryption.decrypt(wifi.getPassword());
			} catch (Exception e) {
				Log.e("Decryption error", e.toString());
			}
			if(wifi.getPassword_type().equals("WPA/WPA2")) {
				wifiConfig.preSharedKey = "\"" + decryptedPassword + "\"";
			} else if(wifi.getPassword_type().equals("WEP")) {
	        	wifiConfig.wepKeys[0] = "\"" + decryptedPassword + "\"";
	        	wifiConfig.wepTxKeyIndex = 0;
	        	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	        	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
	        } else {
	        	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	        }

	        netId = wifiManager.addNetwork(wifiConfig);
	        Log.e("Network added: ", wifiConfig.SSID + wifiConfig.BSSID + " PwType: " + wifi.getPassword_type());
	        wifiManager.saveConfiguration();
			wifiManager.enableNetwork(netId, true);
			// The level comes from the scan entry, normally a negative dBm value, so a non-zero
			// index 0 means the network was found.
			returnArray[0] = currentWifi.getSignalStrength();
			returnArray[1] = netId;

		}
		return returnArray;
	}
	
	public boolean isConnectedToWifi() {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo.isConnected()) {
		    return true;
		} else {
		    return false;
		}
	}
	
	/**
	 * Compares the connected BSSID with mac exactly, so any difference in case or format counts as
	 * a mismatch.
	 */
	public boolean isConnectedToThisWifi(String mac) {
		boolean toReturn;
		if (isConnectedToWifi()) {
            WifiInfo currentWifi = wifiManager.getConnectionInfo();
            String connectedMac = currentWifi.getBSSID();
        	if(connectedMac.equals(mac)) {
        		toReturn = true;
        	} else {
        		toReturn = false;
            }
        } else {
        	toReturn = false;
        }
		return toReturn;
	}
	
	/**
	 * Maps dBm to 0–4 bars: -90 gives 1, -80 gives 2, -70 gives 3, -50 gives 4. A level of 0 fails
	 * the first three tests and yields 0, and any other positive level gives 4.
	 */
	public int calculateSignalStrength (int level) {
		int signalStrength;
		if (level <= -85) {
			signalStrength = 1;
		} else if(level > -85 && level <= -75 ) {
			signalStrength = 2;
		} else if(level > -75 && level <= -60 ) {
			signalStrength = 3;
		} else if(level == 0) {
			signalStrength = 0;
		} else {
			signalStrength = 4;
		}
		return signalStrength;
	}
	/**
	 * Logs each saved configuration's SSID and net id.
	 */
	public void logSavedWifis() {
		List<WifiConfiguration> list = getWifiConfigList();
		for (WifiConfiguration i : list) {
			Log.e("SSID", i.SSID + " NetId: " + Integer.toString(i.networkId));
		}
	}
}
