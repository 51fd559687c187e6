/*
 * Screen that lets the user pick a nearby wifi network, connect to it, and share its settings
 * along with a location. A scan broadcast or a pull-to-refresh rebuilds the list. Tapping a row
 * expands it, and the row's select button calls performConnectAction, which requires a GPS fix
 * better than 60 m and asks for a password unless the network is open. connectToWifi joins the
 * network and polls the connection up to three times; on success two reachability checks run in
 * turn, then AddWifi uploads the network and stores it locally. The selected* fields carry the
 * user's choice from the dialogs to AddWifi, and location callbacks keep latitude, longitude and
 * bestAccuracy current between onResume and onPause.
 */
package com.cydero.goofii;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.goofii.CustomAdapters.CreateAccountListArrayAdapter;
import com.cydero.goofii.CustomAdapters.CreateAccountListHeader;
import com.cydero.goofii.CustomAdapters.CreateAccountListItem;
import com.cydero.goofii.CustomAdapters.CreateAccountListMessage;
import com.cydero.goofii.CustomAdapters.Item;
import com.cydero.goofii.Entities.Wifi;
import com.cydero.goofii.HelperClasses.DatabaseHelper;
import com.cydero.goofii.HelperClasses.EncryptionHelper;
import com.cydero.goofii.HelperClasses.WifiHelper;
import com.cydero.goofii.Sqlite.WifiDAO;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also acts as its own location listener; onLocationChanged keeps only the most accurate fix seen
 * so far.
 */
public class AddWifiActivity extends Activity implements LocationListener{
	PullToRefreshListView availableWifiListPull;
	/**
	 * Inner ListView of the pull-to-refresh wrapper; the adapter and the row click listener are
	 * set on it.
	 */
	ListView availableWifiList;
	Typeface font,fontBold;
	WifiHelper wifiHelper;
	ProgressDialog pDialog;
	Button cancelButton;
	
	WifiReceiver receiverWifi;
	/**
	 * The chosen network. performConnectAction and the password dialog fill these fields, AddWifi
	 * reads them on its worker thread, and the dialog's cancel button resets them to null.
	 */
	String selectedWifiName,selectedWifiMac,selectedWifiSecurity,selectedWifiPass;
	/**
	 * Coordinates sent with the network; they stay 0.0 until a last-known location or a live fix
	 * arrives.
	 */
	Double latitude=0.0,longitude=0.0;
	
	LocationManager locationManager;
	TextView gpsAccuracy;
	/**
	 * Smallest accuracy radius, in metres, seen so far. It starts high so that any ordinary first
	 * fix replaces it, and performConnectAction will not go on while it is above 60.
	 */
	float bestAccuracy =9999.9f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Registered here and unregistered in onDestroy, so scan results refresh the list for the
		// activity's whole life, including while it is paused.
		receiverWifi = new WifiReceiver();
		registerReceiver(receiverWifi, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		font = Typeface.createFromAsset(getAssets(), "fonts/arvo_regular.ttf");
		fontBold = Typeface.createFromAsset(getAssets(), "fonts/arvobold.ttf");

		setContentView(R.layout.activity_add_wifi);
		
		wifiHelper = new WifiHelper(this);
		
		availableWifiListPull = (PullToRefreshListView) findViewById(R.id.availableAddList);
		availableWifiList = availableWifiListPull.getRefreshableView();
				
		gpsAccuracy = (TextView)findViewById(R.id.add_gps_text);
		gpsAccuracy.setTypeface(font);
		gpsAccuracy.setVisibility(View.GONE);
		
		availableWifiListPull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// A pull refreshes twice: this short task redraws from the current results and
				// stops the spinner, and the scan started below later redraws again through
				// WifiReceiver.
				new AddViewRefreshWifiList().execute();
				WifiManager mainWifi;
				mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				mainWifi.startScan();
			
			}
		});
		
		// One progress dialog is shared by the connect, ping and upload steps, which only change
		// its message. It is not cancelable, so the user waits for the outcome.
		pDialog = new ProgressDialog(this);
		pDialog.setIndeterminate(false);
	    pDialog.setCancelable(false);
	    
	    //Refresh wifi list on create
	    new AddViewRefreshWifiList().execute();
	    
		//Remove icon from actionbar
		try{
			// If the home view is missing, this throws; the catch only logs it.
			View homeIcon = findViewById(android.R.id.home);
			if(homeIcon.getParent()!=null)
				((View) homeIcon.getParent()).setVisibility(View.GONE);
			}catch(Exception e){
				Log.e("Exception removing icon", e.getMessage());
		}
		
		cancelButton = (Button)findViewById(R.id.add_cancel_button);
		cancelButton.setTypeface(fontBold);
	}

	public void refreshAnimate(){
	availableWifiListPull.setRefreshing(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_wifi, menu);
		return true;
	}
	public void refreshAvailableWifiList() {
		
		try{		
		// Any exception from here to the end of the list setup is caught at the bottom and shows
		// the toast instead of a list.
		List<Wifi> wifiList = wifiHelper.getAvailableNetworks();
		List<Item> items = new ArrayList<Item>();

		// This exact text is compared in the click listener to ignore taps on the header, so
		// change both together.
		items.add(new CreateAccountListHeader("PICK A WIFI TO SHARE",this));
		
		if(wifiList != null) {
			if(wifiList.size()==0)
				items.add(new CreateAccountListMessage("No wifi's found! Pull list down to refresh."));
				
			int i=0;
			for (Wifi wifi : wifiList) {
				// The first network row is drawn without a divider, and every later row has one.
				Boolean showdivider = true;
				if(i==0){
					showdivider=false;
				}
				String wifiName = wifi.getName();
				items.add(new CreateAccountListItem(wifiName,wifiHelper.calculateSignalStrength(wifi.getSignalStrength()),wifi.getMac(),false,showdivider,wifi.getPassword_type()));
				i++;
				}		
		}

		//Array of open states
		final boolean[][] open =new boolean[1][items.size()+1];
		for(int i=0; i<items.size();i++)
		{
			open[0][i+1]=false;
		}
		
		CreateAccountListArrayAdapter adapter = new CreateAccountListArrayAdapter(this, items);
		availableWifiList.setAdapter(adapter);
		
		availableWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, final View v, final int position,
		long id) {	
		//If clicked on header item...
		
		try{
			// Rows of other types do not contain this view, so findViewById returns null and the
			// call throws. The empty catch then lets the click go on to the next check.
			TextView title = (TextView) v.findViewById(R.id.listview_header_text);
			if(title.getText()!=null&&title.getText().equals("PICK A WIFI TO SHARE"))
				return; // when the header is clicked
		}catch(Exception e){}
		
		try{
			TextView title = (TextView) v.findViewById(R.id.listview_message_text);
			if(title.getText()!=null&&title.getText().equals("No wifi's found! Pull list down to refresh."))
				return; // when message is clicked
		}catch(Exception e){}
		
		//Animate listitem open
		final float closedHeight = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
		final float openHeight = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,42, getResources().getDisplayMetrics());
		
		// Each frame sets the row height from interpolatedTime. Halfway through an opening,
		// 42*0.5+50 gives 71dp. Halfway through a closing, 42*(1-0.5)+50 also gives 71dp, so both
		// directions pass through the same midpoint.
		Animation animation =new Animation()
		{
		@Override
		public boolean willChangeBounds() {
		return super.willChangeBounds();
		}

		@Override
		protected void applyTransformation( float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		int newHeight;
		
			if(open[0][position]){
				// The row grows from closedHeight (50dp) to closedHeight+openHeight (92dp) when
				// open[0][position] is true, and shrinks back otherwise. The flag is toggled right
				// after startAnimation, before the first frame, so true here means the row is
				// opening.
				newHeight = Math.round(openHeight*interpolatedTime + closedHeight);
			}else{
				newHeight = Math.round(openHeight*(1-interpolatedTime) + closedHeight);
			}
		
		// The layout pass requested here is what makes the changed height appear on screen.
		if(v.getLayoutParams()!=null)
		v.getLayoutParams().height = newHeight;
		v.requestLayout();
		}
		};
		animation.setDuration(250);// Duration speed ms
		v.startAnimation(animation);
		//Toggle open state
		open[0][position]=!open[0][position];
		
		// Network details are read back from the row's text views, not from wifiList, so they are
		// exactly what the adapter displayed.
		TextView wifiNameView = (TextView) v.findViewById(R.id.create_listviewTitle);
		final String wifiName = wifiNameView.getText().toString();
		TextView wifiMacView = (TextView) v.findViewById(R.id.create_listview_macAddress);
		final String wifiMac = wifiMacView.getText().toString();
		TextView wifiSecurityTypeView = (TextView) v.findViewById(R.id.create_listSecurity);
		final String securityType = wifiSecurityTypeView.getText().toString();
		
		Button selectButton = (Button)v.findViewById(R.id.create_listview_select_button);
		selectButton.setTypeface(fontBold);
		// The listener is set again on each tap of the row, replacing the earlier one with the
		// values just read.
		selectButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				performConnectAction(wifiName,wifiMac,securityType);
			}
			});
		
		}
		});
			
		}catch(Exception e){
			Toast.makeText(getBaseContext(), "Turn on wifi!", Toast.LENGTH_LONG).show();
		}
	}
	
	public void performConnectAction(final String wifiName, final String wifiMac, final String securityType){
		// For example, a best accuracy of 75 m shows this dialog, while 45 m goes on. Until a live
		// fix arrives, bestAccuracy keeps its start value, so the dialog shows first. "Try again"
		// calls this method anew, which re-checks whatever accuracy has arrived meanwhile.
		if(bestAccuracy>60){
			//Bad GPS signal
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Inaccurate location!")
			.setMessage("Goofii can't determine your GPS position. GPS positioning works best outdoors.")
			.setCancelable(true)
			.setPositiveButton("Try again",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			performConnectAction(wifiName, wifiMac, securityType);
			}
			})
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else{
		
		//Good GPS signal
		selectedWifiName = wifiName;
		selectedWifiMac = wifiMac;
		selectedWifiSecurity = securityType;		
		
		//Connect
		if(selectedWifiSecurity.equals("Open")){
			//Open wifi - Connect without password needed
			connectToWifi(selectedWifiName,selectedWifiMac,selectedWifiSecurity,"");
		}
		else{
			// Connecting starts only from the connect button. Closing the dialog any other way
			// leaves the selected fields set but starts nothing.
			final Dialog dialog = new Dialog(this);
	    	dialog.setContentView(R.layout.dialog_create_wifi_password);
	    	dialog.setTitle(wifiName);
	    
	    	final EditText wifiPass = (EditText)dialog.findViewById(R.id.createdialog_wifi_password);
	    	wifiPass.setTypeface(font);
	    
	    	Button saveButton = (Button)dialog.findViewById(R.id.create_wifi_pass_connect_button);
	    	saveButton.setTypeface(fontBold);
	    	Button cancelButton = (Button)dialog.findViewById(R.id.create_wifipass_cancel_button);
	    	cancelButton.setTypeface(fontBold);
	    	
		    saveButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss(); //Close dialog
					// Kept for AddWifi, which uploads this password and stores it encrypted after
					// a successful connection.
					selectedWifiPass = wifiPass.getText().toString();
					//Connect
					connectToWifi(selectedWifiName,selectedWifiMac,selectedWifiSecurity,wifiPass.getText().toString());
				}
				});
		    cancelButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss();
					selectedWifiName = null;
					selectedWifiMac = null;
					selectedWifiSecurity = null;
					selectedWifiPass = null;
				}
				});
	    
	    dialog.show();
		}
		}
		
	}
/**
 * Runs on the main thread. The Handler created below posts to this thread's looper, so its
 * callbacks can update the dialog directly.
 */
public void connectToWifi(final String name, final String mac, final String selected_security, final String password){
	//Connect to network	
	//Show pDialog
	pDialog.setMessage("Connecting to network...");
	pDialog.show();
	
	//Look up a saved configuration with the same SSID
	//If new connection is unsuccesful, reconnect to this one
	List<WifiConfiguration> list = wifiHelper.getWifiConfigList();
	// 9999 marks that no saved configuration with this SSID exists. Any matching networkId
	// replaces it, and if several share the SSID, the last match wins.
	int idForWifiIfSaved=9999;
	// Open networks skip this lookup, so an earlier saved open configuration is neither forgotten
	// nor restored.
	if(!selected_security.equals("Open")){
		for(WifiConfiguration i : list){
			// Saved SSIDs are held in double quotes, so the name is quoted before the comparison.
			if(i.SSID.equals(("\""+name+"\""))){
				idForWifiIfSaved = i.networkId;
			}
		}
	}
	
	//Disconnect from current wifi
	wifiHelper.disconnectFromCurrentWifi();
	
	//Connect
	final int addNetId = wifiHelper.addNetwork(name, mac, password, selected_security);
	
	//Wait 5 seconds before checking connection
	Handler handler = new Handler(); 
	final int finalIdForWifiIfSaved = idForWifiIfSaved;
    // Checks run 5 s, 11 s and 19 s after the attempt starts (5000 ms, then 6000 more, then 8000
    // more). A later check is scheduled only if the earlier one found no connection. The first
    // check that finds one starts the reachability test.
    handler.postDelayed(new Runnable() { 
         public void run() { 
        	boolean failed = true;
			//Check if connected to a network
			if(wifiHelper.isConnectedToWifi()){
				failed = false;
				// The older saved entry with the same SSID is forgotten only after the new
				// configuration has connected, so a failure can still fall back to it.
				if(finalIdForWifiIfSaved!=9999){
					//If succesful, forget old connection
					wifiHelper.forgetNetwork(finalIdForWifiIfSaved);
				}
				//Connection succesful						
				pDialog.setMessage("Testing internet connection...");
				new PingGoogle().execute("");
			}
			
			if(failed){
        		//Wait 6 seconds again before checking
        		Handler handler2 = new Handler(); 
        	    handler2.postDelayed(new Runnable() { 
        	         public void run() { 
        	        	boolean failed = true;
        	 			//Check if connected to a network
        	 			if(wifiHelper.isConnectedToWifi()){
        	 				failed = false;
        	 				if(finalIdForWifiIfSaved!=9999){
        	 					//If succesful, forget old connection
        	 					wifiHelper.forgetNetwork(finalIdForWifiIfSaved);
        	 				}
        	 				//Connection succesful						
        	 				pDialog.setMessage("Testing internet connection...");
        	 				new PingGoogle().execute("");
        	 			}
           		     
         				if(failed)
         				{
        	 				//Wait 8 seconds again before finishing
        	 				Handler handler3 = new Handler(); 
        	 				handler3.postDelayed(new Runnable() { 
        	 					public void run() { 
        	 						//Final check
        	 						if(wifiHelper.isConnectedToWifi()){
	        	 						if(finalIdForWifiIfSaved!=9999){
	        	 							//If succesful, forget old connection
	        	 							wifiHelper.forgetNetwork(finalIdForWifiIfSaved);
	        	 						}
        	 							//Connection succesful						
        	 							pDialog.setMessage("Testing internet connection...");
        	 							new PingGoogle().execute("");
        	 						}
        	 						else{
        	 							//Failed connection
        	 							//Hide progress dialog
        	 							pDialog.dismiss();
        	 							
        	 							//Forget temporarily added net id
        	 							wifiHelper.forgetNetwork(addNetId);
        	 							//Reconnect to previous network if one was forgotten
        	 							if(finalIdForWifiIfSaved!=9999){
        	 								wifiHelper.connectToWifiWithNetId(finalIdForWifiIfSaved);
        	 							}
        	 							
        	 							//Show failed to add dialog
        	 							showFailedDialog(name, mac, selected_security, password);
        	 						}
        	 					} 			
        	 				}, 8000);
         				} 
        	         } 			
        	    }, 6000);  
			} 			
		}
	}, 5000); 
}
/**
 * "Try again" goes back through performConnectAction, so the GPS check and the password dialog
 * both run again.
 */
public void showFailedDialog(final String name, final String mac, final String selected_security, final String password){
	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	alertDialogBuilder.setTitle("Goofii is unable to add this network!")
	.setMessage("This might be due to one of the following problems: \n\n I. The network signal may be too weak, try to get a better signal from the network you are trying to share. \n\n II. Recheck your password information. \n\n III. The network owner may require additional web login details to share this network, open the web browser in your phone to check if this is the case.")
	.setCancelable(true)
	.setPositiveButton("Try again",new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog,int id) {
	performConnectAction(name, mac, selected_security);
	}
	})
	.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog,int id) {
	}
	});
	AlertDialog alertDialog = alertDialogBuilder.create();
	alertDialog.show();
}
/**
 * Runs on every scan-results broadcast, including scans started by the system or by other apps,
 * because the filter matches the action alone.
 */
class WifiReceiver extends BroadcastReceiver {
	// Called when a wifi scan has completed
	public void onReceive(Context c, Intent intent) {
		//Refresh list
		refreshAvailableWifiList();
		//Stop refresh animation
		availableWifiListPull.onRefreshComplete();
		Log.e("ADDWIFI", "Scan complete");
	}
}

/**
 * Waits 250 ms off the main thread, then rebuilds the list and ends the refresh spinner. The empty
 * array result is not used.
 */
private class AddViewRefreshWifiList extends AsyncTask<Void, Void, String[]> {

	@Override
	protected String[] doInBackground(Void... params) {
		
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
		}
		
		return new String[0];
	}

	@Override
	protected void onPostExecute(String[] strings) {
		
		refreshAvailableWifiList(); //Refresh list
		availableWifiListPull.onRefreshComplete(); //Stop animation
		
		super.onPostExecute(strings);
	}
}

/**
 * First reachability test after joining: a HEAD request with 5 s connect and read timeouts. Any
 * status from 200 to 399 counts as reachable. For example, 301 passes, while 404 or an IOException
 * fails and hands over to PingFacebook.
 */
private class PingGoogle extends AsyncTask<String, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {

        Boolean reachable=false;
        try {
        	String hostName = "http://www.google.com";
        	
        	URL url = new URL(hostName);
 	       	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
 	       	urlConnection.setConnectTimeout(5000);
 	       	urlConnection.setReadTimeout(5000);  
 	       	urlConnection.setRequestMethod("HEAD");
 	       	int responseCode = urlConnection.getResponseCode();
 	       	urlConnection.disconnect();
 	       	if (200 <= responseCode && responseCode <= 399) {
 	       		reachable = true;
 	       	} 	
        } catch (IOException e) {
           
        }
        return reachable;
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
        if(s){
        	//Got connection to google, upload wifi
        	pDialog.setMessage("Uploading wifi settings.");
    		// Reachable, so the upload starts while the progress dialog stays open.
    		new AddWifi().execute("");
        }
        else{
        	//Failed to reach Google, ping Facebook
        	new PingFacebook().execute();
        }
    }   
}

/**
 * Second and last test, with 10 s timeouts and the same 200–399 rule. If it also fails, nothing is
 * uploaded and the activity closes.
 */
private class PingFacebook extends AsyncTask<String, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {

        Boolean reachable = false;

        try {
        	String hostName = "http://www.facebook.com/";
        	
        	URL url = new URL(hostName);
 	       	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
 	       	urlConnection.setConnectTimeout(10000);
 	       	urlConnection.setReadTimeout(10000);  
 	       	urlConnection.setRequestMethod("HEAD");
 	       	int responseCode = urlConnection.getResponseCode();   
 	       	urlConnection.disconnect();
 	       	Log.e("Responsecode",  Integer.toString(responseCode));

 	       	
 	       	if (200 <= responseCode && responseCode <= 399) {
 	       		reachable = true;
 	       	} 	
        }  catch (SocketTimeoutException e) {
            Log.e("SocketTimeoutException, Google ping", e.toString());
            reachable = false;
        } catch (IOException e) {
        	Log.e("IOException, Google ping", e.toString());
        	reachable = false;
        }

        return reachable;
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
        
        if(s){
        	//Connected to facebook
        	//Succesfully connected and passed reachable requirements
        	pDialog.setMessage("Uploading wifi settings.");
    		new AddWifi().execute("");
        }
        else
        {	//Show message and close this activity
			Toast.makeText(getBaseContext(), "Could not connect to the internet, make sure wifi has an internet connection!", Toast.LENGTH_LONG).show();
			pDialog.dismiss();
			finish();
        }
    }   
}

/**
 * Uploads the chosen network in the background and builds the matching Wifi record for the local
 * table. onPostExecute reads the server reply and decides whether to save that record.
 */
private class AddWifi extends AsyncTask<String, Integer, String> {
	DatabaseHelper databaseHelper;
	Wifi wifi;
	
	@Override
	protected String doInBackground(String... params) {
		// An open network never passes through the password dialog, so a null password becomes an
		// empty string for the upload.
		if(selectedWifiPass==null)
			selectedWifiPass="";
		String response="";
		
		wifi = new Wifi();
		databaseHelper = new DatabaseHelper(getBaseContext());
		// The server call runs here on the worker thread, and its reply string is the JSON parsed
		// in onPostExecute. The plain password is sent, while the local record below keeps the
		// encrypted form.
		response = DatabaseHelper.addWifi(selectedWifiMac, selectedWifiPass, selectedWifiSecurity, Double.toString(latitude), Double.toString(longitude), selectedWifiName);
		
		wifi.setMac(selectedWifiMac);
		
		//Save encrypted
		if(selectedWifiSecurity.equals("Open")){
			wifi.setPassword("open");
		}
		else{
			try {
				wifi.setPassword(EncryptionHelper.encrypt(selectedWifiPass));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		wifi.setPassword_type(selectedWifiSecurity);
		wifi.setLatitude(Double.toString(latitude));
		wifi.setLongitude(Double.toString(longitude));
		wifi.setName(selectedWifiName);
		// This add follows a connection that just worked, hence one success and no failures.
		// last_connect holds milliseconds since the epoch.
		wifi.setFailed_connections("0");
		wifi.setSuccessful_connections("1");
		wifi.setLast_connect(Long.toString(System.currentTimeMillis()));
		
		//Get user id from sharedpreferences
		SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// Falls back to 0 when no user id has been stored.
		String userIdString = Integer.toString(sharedPreferences.getInt("userId", 0));
		wifi.setUser_id(userIdString);
		
		return response;
	}
	@Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        pDialog.dismiss();
        try {
			// An "error" key takes precedence over "message", and only a "message" of "success"
			// writes to the local DB. In both cases the activity then finishes. If the reply is
			// not valid JSON, the exception skips finish and the screen stays open.
			JSONObject responseObject = new JSONObject(s);
			if(responseObject.has("error")){
				if(responseObject.getString("error").equals("wifi_exists")){
					Toast.makeText(getBaseContext(), "This wifi is already registered by another user!", Toast.LENGTH_LONG).show();
				}					
				pDialog.dismiss();
			}
			else if(responseObject.has("message") && responseObject.getString("message").equals("success")){
				pDialog.dismiss();
				Toast.makeText(getBaseContext(), "Add successful!", Toast.LENGTH_LONG).show();			
				
				//Add wifi to local DB		
				WifiDAO wifiDAO = new WifiDAO(getBaseContext());
				wifiDAO.open();
				
				//Only if it does not exist yet
				if(wifiDAO.getSpecificWifi(wifi.getMac())==null){
					//Add to database
					wifiDAO.createWifi(wifi);
				}
				
				//Close opened DB
				wifiDAO.close();
			}			
			
			finish(); //Close activity
        } catch (Exception e) {
    		
        }
    }
}
/**
 * Bound from the layout; closes the screen without adding anything.
 */
public void cancelButtonClick(View v){
	finish();
}

@Override
public void onLocationChanged(Location location) 
{	
	// Only a more accurate fix replaces the stored one. For example, with fixes of 40, 25 and 35
	// m, the first two are taken and 25 turns the text green, while 35 is ignored. GPS and network
	// fixes both arrive here.
	if(location.getAccuracy()<bestAccuracy)
	{
		gpsAccuracy.setText("GPS Accuracy: "+location.getAccuracy()+"m.");
		if(location.getAccuracy()<30){
			gpsAccuracy.setTextColor(getResources().getColor(R.color.Green));
		}
	
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		bestAccuracy = location.getAccuracy();
	}
}

@Override
public void onStatusChanged(String provider, int status, Bundle extras) {
}

@Override
public void onProviderEnabled(String provider) {
}

@Override
public void onProviderDisabled(String provider) {
}

@Override
protected void onResume() {
	// Runs on every return to the screen, including coming back from the settings screen, so the
	// GPS and wifi prompts check again. Both prompts can show at once, and "No" on either closes
	// the activity.
	super.onResume();
	
	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	
	//Check if location is enabled for gps
	if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Welcome!")
		.setMessage("You need to enable GPS to be able to add a wifi, do this now?")
		.setCancelable(true)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {
		Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		AddWifiActivity.this.startActivity(myIntent);
		}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {
		finish();
		}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	if(!wifiHelper.wifiIsEnabled()){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Welcome!")
		.setMessage("You need to enable wifi to be able to add a wifi, do this now?")
		.setCancelable(true)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {
		wifiHelper.toggleWifi();
		}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {
		finish();
		}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	// The last known location fills in the coordinates and the text but not bestAccuracy, so a
	// live fix is still needed before performConnectAction proceeds.
	Criteria criteria = new Criteria();
	String provider = locationManager.getBestProvider(criteria, false);
	Location currentLocation = locationManager.getLastKnownLocation(provider);
		
	// Both providers report to onLocationChanged with no minimum time or distance between fixes;
	// updates stop in onPause.
	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	if(currentLocation!=null){
		if(currentLocation.hasAccuracy()){
			gpsAccuracy.setText("GPS Accuracy: "+currentLocation.getAccuracy()+"m.");
			latitude = currentLocation.getLatitude();
			longitude = currentLocation.getLongitude();
		}
	}
}

@Override
protected void onPause() {
	super.onPause();
	// Pairs with the requests made in onResume, so no fixes arrive while the screen is hidden.
	locationManager.removeUpdates(this);
}

@Override
protected void onDestroy() {
	super.onDestroy();
	// Pairs with the registerReceiver call in onCreate.
	unregisterReceiver(receiverWifi);
}
}
