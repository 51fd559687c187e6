/*
 * Lets the user pick a nearby wifi network to share, join it, prove it reaches the internet and
 * record a location before moving on to the next registration step. refreshWifiList rebuilds a
 * pull-to-refresh list from the helper's scan. Tapping a row expands it and wires its select
 * button, which connects at once for an open network or asks for a password first. connectToWifi
 * adds the network and checks up to three times, five seconds apart, then hands off to PingGoogle,
 * which falls back to PingFacebook. Location updates feed bestAccuracy, latitude and longitude,
 * and a working connection only moves on when bestAccuracy is 50 m or better; the selected* fields
 * carry the choice across all these callbacks.
 */
package com.cydero.goofii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.cydero.goofii.HelperClasses.WifiHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the LocationListener for both the GPS and network providers;
 * onLocationChanged is the only callback with a body.
 */
public class CreateAccountActivity extends FragmentActivity implements LocationListener {
    ListView wifiListView;
    WifiHelper wifiHelper;
    PullToRefreshListView wifiListViewPull;
    LocationManager locationManager;
    /**
     * Stay 0.0 until a cached fix with accuracy or a better live fix arrives, and are passed as
     * extras to the next step.
     */
    Double latitude = 0.0;
    Double longitude = 0.0;
    TextView gpsAccuracy;
    /**
     * Best accuracy seen so far, in meters. It starts far above the 50 m gate in the ping tasks,
     * so registration cannot continue until a live fix of 50 m or better arrives. The cached
     * location read in onCreate does not lower it.
     */
    float bestAccuracy = 9999.9f;
    Typeface font, fontBold;
    /**
     * The current choice, written by the row's select button and the password dialog and copied
     * into the next activity's extras. Null means nothing is chosen. refreshWifiList marks a row
     * selected only when its MAC matches and selectedWifiSecurity is non-null.
     */
    String selectedWifiName, selectedWifiMac, selectedWifiPass, selectedWifiSecurity;
    /**
     * One progress dialog is shared by the connect checks and both ping tasks. Each of them
     * changes its message or dismisses it.
     */
    ProgressDialog pDialog;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        font = Typeface.createFromAsset(getAssets(), "fonts/arvo_regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/arvobold.ttf");

        setContentView(R.layout.activity_create_account);

        wifiHelper = new WifiHelper(this);

        wifiListViewPull = (PullToRefreshListView) findViewById(R.id.create_account_wifilist);
        // The pull wrapper handles the refresh gesture, while the adapter and click listener go on
        // the inner ListView it returns.
        wifiListView = wifiListViewPull.getRefreshableView();

        gpsAccuracy = (TextView)findViewById(R.id.create_account_accuracy);

        gpsAccuracy.setTypeface(font);


        cancelButton = (Button)findViewById(R.id.create_cancel_button);
        cancelButton.setTypeface(fontBold);

        // Each pull starts a new RefreshWifiList, whose onPostExecute rebuilds the rows and then
        // ends the refresh indicator.
        wifiListViewPull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                new RefreshWifiList().execute();
            }
        });

        new RefreshWifiList().execute();

        //Get location
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Passing false lets getBestProvider return a provider even if it is disabled, so a cached
        // fix can still be read. The result may be null, which is checked below.
        String provider = locationManager.getBestProvider(criteria, false);
        Location currentLocation = locationManager.getLastKnownLocation(provider);

        // A minimum time and distance of zero asks for every update; onLocationChanged keeps only
        // the ones that improve accuracy.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        try{
            // If the network provider cannot be used, the failure is logged and GPS updates alone
            // continue.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
        catch(Exception ex){
            Log.e("Device does not support wifi", "");
        }


        // A cached fix only fills the accuracy label and the coordinates, and bestAccuracy keeps
        // its start value.
        if(currentLocation != null) {
            if(currentLocation.hasAccuracy())
            {
                gpsAccuracy.setText("GPS Accuracy: " + Float.toString(currentLocation.getAccuracy()) + "m.");
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
            }
        }

        pDialog = new ProgressDialog(this);

        pDialog.setIndeterminate(false);
        // Not cancelable, so Back cannot close the dialog while the delayed connect checks are
        // still pending.
        pDialog.setCancelable(false);



        // Hack for removing home button
        try
        {
            // If this view is missing, home is null and the resulting exception is swallowed, so
            // the screen still loads.
            View home = findViewById(android.R.id.home);
            ((View) home.getParent()).setVisibility(View.GONE);
        }
        catch (Exception ex)
        {

        }
        // Hack end
    }

    public void refreshAnimate(){
        wifiListViewPull.setRefreshing(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }








    @Override
    protected void onPause() {
        super.onPause();

        // Stops location updates while the screen is hidden; onResume requests them again.
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Checked on every resume, so coming back from the settings screen with GPS still off
        // shows the prompt again. Choosing No closes this screen.
        if ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle("Welcome!")
                    .setMessage("You need to enable GPS to be able to register, do this now?")
                    .setCancelable(true)
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {

                            Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            startActivity(myIntent);

                        }
                    })
                    .setNegativeButton("No",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int id)
                        {
                            finish();
                        }});

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        // This check is independent of the GPS check, so both dialogs can appear at once. Yes
        // toggles wifi through the helper and rebuilds the list straight away.
        if ( !wifiHelper.wifiIsEnabled()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle("Welcome!")
                    .setMessage("You need to enable wifi to be able to register, do this now?")
                    .setCancelable(true)
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            wifiHelper.toggleWifi();
                            refreshWifiList();
                        }
                    })
                    .setNegativeButton("No",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int id)
                        {
                            finish();
                        }});

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        // Registers again what onPause removed; a failure of the network provider is ignored here.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        try{
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }

        catch(Exception ex){

        }



    }








    /**
     * Waits 250 ms off the UI thread. The returned array is never read; onPostExecute does the
     * real work on the UI thread.
     */
    private class RefreshWifiList extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            // Short delay so the refresh animation is visible
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
            return new String[]{};
        }

        @Override
        protected void onPostExecute(String[] result) {

            // The rows are rebuilt before the pull indicator is told the refresh is done.
            refreshWifiList();

            wifiListViewPull.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

    /**
     * Rebuilds the adapter rows from a fresh scan: a header, a message when the scan is empty,
     * then one row per network. Any exception thrown while building is caught at the end and shown
     * as the "Turn on wifi!" toast.
     */
    public void refreshWifiList(){

        try{
            final List<Wifi> wifiList = wifiHelper.getAvailableNetworks();

            // Rows shown in the list
            List<Item> items = new ArrayList<Item>();

            // Header
            items.add(new CreateAccountListHeader("PICK A WIFI TO SHARE", this));

            // A null scan result leaves only the header row.
            if(wifiList != null){
                if(wifiList.size() == 0){
                    items.add(new CreateAccountListMessage("No wifi's found! Pull list down to refresh."));
                }

                Boolean selected;
                Boolean divider;
                int counter = 0;
                for (Wifi wifi : wifiList) {
                    selected = false;
                    divider = true;

                    // A row is marked only after its select button stored a security type.
                    // Cancelling the password dialog clears the choice and rebuilds the list,
                    // which removes the mark.
                    if(wifi.getMac().equals(selectedWifiMac) && selectedWifiSecurity != null){
                        selected = true;
                    }

                    // Only the first network row has no divider; for example, three networks get
                    // divider false, true, true.
                    if(counter == 0){
                        divider = false;
                    }

                    String wifiName = wifi.getName();

                    // Names are cut to their first 20 characters for display. Example: a
                    // 25-character SSID is shown as its first 20 characters. The click handler
                    // takes the whole name from the scan, by the row's MAC.
                    if(wifiName.length() > 20){
                        wifiName = wifiName.substring(0,20);
                    }
                    items.add(new CreateAccountListItem(wifiName, wifiHelper.calculateSignalStrength(wifi.getSignalStrength()), wifi.getMac(), selected, divider, wifi.getPassword_type()));

                    counter++;
                }
            }

            // Animation essentials
            // Keeps track of which dropdown is open
            int amount = items.size();

            // Open state per list position, wrapped in a one-element array so the click listener
            // below can reach it as a final local. It holds one more entry than there are rows: a
            // header and three networks give amount 4 and indexes 0 to 4. A new array is made on
            // every rebuild, so open states do not survive a refresh.
            final boolean[][] open = {new boolean[amount + 1]};

            for (int i = 0; i < amount; i++)
            {
                open[0][i + 1] = false;
            }
            // Animation end

            CreateAccountListArrayAdapter adapter = new CreateAccountListArrayAdapter(this, items);

            wifiListView.setAdapter(adapter);


            // Captured so the dialog and toasts inside the nested listeners get this activity as
            // their context.
            final CreateAccountActivity activity = this;

            // Get listview adapter and handle animation on click
            wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {

                    // Check if header has been pressed
                    try{
                        // Header and message rows are told apart from network rows by their text.
                        // If a row lacks this id, findViewById returns null, getText throws, and
                        // the empty catch lets the tap go on.
                        TextView header = (TextView)v.findViewById(R.id.listview_header_text);
                        if(header.getText().equals("PICK A WIFI TO SHARE")){
                            return;
                        }
                    }catch(Exception ex) {

                    }

                    // Check if message has been pressed
                    try{
                        TextView header = (TextView)v.findViewById(R.id.listview_message_text);
                        if(header.getText().equals("No wifi's found! Pull list down to refresh.")){
                            return;
                        }
                    }catch(Exception ex) {

                    }

                    // A base height of 50 dp plus an extra 42 dp when open, both converted to
                    // pixels for this screen, so an open row is 92 dp tall.
                    final float closedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                    final float openHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getResources().getDisplayMetrics());

                    Animation animation = new Animation()
                    {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t)
                        {
                            super.applyTransformation(interpolatedTime, t);

                            int val;
                            // Animation frames run after this click handler returns, so they read
                            // the state that is already toggled below. The first tap grows a row
                            // from 50 dp to 92 dp, and the next tap shrinks it back. Example at
                            // interpolatedTime 0.5 on a density 1.0 screen: opening gives round(42
                            // * 0.5 + 50) = 71 px.
                            if (open[0][position])
                            {
                                val = Math.round((openHeight * interpolatedTime) + closedHeight);
                            }
                            else{
                                val = Math.round((openHeight * (1 - interpolatedTime)) + closedHeight);
                            }

                            // Setting the layout height and asking for layout on every frame
                            // resizes the row inside the list, not only its drawing.
                            v.getLayoutParams().height = val;
                            v.requestLayout();

                        }

                        @Override
                        public boolean willChangeBounds()
                        {
                            return super.willChangeBounds();
                        }
                    };

                    animation.setDuration(250);
                    v.startAnimation(animation);


                    // Toggle the open state of this row
                    open[0][position] = !open[0][position];

                    // Gather data from selected wifi
                    TextView wifiNameView = (TextView) v.findViewById(R.id.create_listviewTitle);
                    // The values are read back from the row's own views when the row is tapped.
                    // The row shows the name cut, so the whole name is taken from the scan.
                    String fullName = wifiNameView.getText().toString();

                    TextView wifiMacView = (TextView) v.findViewById(R.id.create_listview_macAddress);
                    final String wifiMac = wifiMacView.getText().toString();
                    // If several scan entries share the MAC, the last one's name wins. If none
                    // matches, the text shown on the row is kept.
                    for (Wifi wifi : wifiList) {
                        if (wifi.getMac().equals(wifiMac)) {
                            fullName = wifi.getName();
                        }
                    }
                    final String wifiName = fullName;

                    TextView wifiSecurityTypeView = (TextView) v.findViewById(R.id.create_listSecurity);
                    // This text decides the path below: only the exact value "Open" connects
                    // without a password.
                    final String securityType = wifiSecurityTypeView.getText().toString();

                    final Button selectButton = (Button) v.findViewById(R.id.create_listview_select_button);

                    selectButton.setTypeface(fontBold);

                    // The listener is set again on every tap of the row, replacing the old one
                    // with the values read on this tap.
                    selectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Storing the choice first lets the ping tasks pass it to the next
                            // step and lets a rebuilt list mark this row.
                            selectedWifiName = wifiName;
                            selectedWifiMac = wifiMac;
                            selectedWifiSecurity = securityType;

                            if(selectedWifiSecurity.equals("Open")){
                                // Open security connect without pass

                                // Attempt to connect to selected wifi
                                connectToWifi(selectedWifiName, selectedWifiMac, selectedWifiSecurity, "");
                            }else{
                                // Not open connect with pass
                                final Dialog dialog = new Dialog(activity);
                                dialog.setContentView(R.layout.dialog_create_wifi_password);
                                dialog.setTitle("Enter wifi password");

                                final EditText wifiPass = (EditText) dialog.findViewById(R.id.createdialog_wifi_password);

                                wifiPass.setTypeface(font);


                                final Button saveButton = (Button) dialog.findViewById(R.id.create_wifi_pass_connect_button);
                                saveButton.setTypeface(fontBold);

                                final Button cancelButton = (Button) dialog.findViewById(R.id.create_wifipass_cancel_button);
                                cancelButton.setTypeface(fontBold);

                                saveButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The dialog closes before wifi is checked, so with wifi
                                        // off the user sees only the toast and has to select
                                        // again.
                                        dialog.dismiss();

                                        // An empty field is passed on as an empty password.
                                        selectedWifiPass = wifiPass.getText().toString();

                                        if(wifiHelper.wifiIsEnabled()){
                                            // Attempt to connect to selected wifi
                                            connectToWifi(selectedWifiName, selectedWifiMac, selectedWifiSecurity, selectedWifiPass);
                                        }else{
                                            Toast toast = Toast.makeText(activity, "Turn on wifi!", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });

                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        // Reset chosen wifi
                                        selectedWifiName = null;
                                        selectedWifiMac = null;
                                        selectedWifiSecurity = null;
                                        selectedWifiPass = null;
                                        // Rebuilding the list after the choice is cleared removes
                                        // the row's selected mark.
                                        refreshWifiList();
                                    }
                                });

                                dialog.show();

                                // dialog over
                            }
                        }
                    });
                }
            });
            // Animation code end
        }catch(Exception ex){
            Toast toast = Toast.makeText(this, "Turn on wifi!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    /**
     * Joins the chosen network and checks it over about 15 seconds: three checks, five seconds
     * apart, each run on the UI thread through a Handler. The first check that finds a wifi
     * connection starts the internet test. If all three fail, the added profile is removed, any
     * earlier saved profile with the same name is reconnected, and the choice is cleared.
     */
    public void connectToWifi(String name, String mac, String selectedSecurity, String password){
        pDialog.setMessage("Connecting to network...");
        pDialog.show();

        final int finalIdForWifiIfSaved;
        List<WifiConfiguration> list = wifiHelper.getWifiConfigList();
        // 9999 marks that no saved profile was found. Saved SSIDs are compared with the name
        // wrapped in double quotes, so Home is matched as "Home", and if several match, the last
        // one wins. Open networks skip this search, so for them no earlier profile is forgotten or
        // restored.
        int idForWifiIfSaved = 9999;
        if(!selectedSecurity.equals("Open")){
            for( WifiConfiguration i : list )
            {
                if(i.SSID.equals("\"" + name + "\"")){
                    idForWifiIfSaved = i.networkId;
                }
            }
        }

        wifiHelper.disconnectFromCurrentWifi();

        // The returned id is kept so the final failure branch can remove this profile.
        final int addNetId = wifiHelper.addNetwork(name, mac, password, selectedSecurity);

        // Postpone tests for 5 seconds, hopefully enough time to connect
        Handler handler = new Handler();
        // Copied into a final local so the delayed runnables can read it.
        finalIdForWifiIfSaved = idForWifiIfSaved;
        handler.postDelayed(new Runnable() {
            public void run() {
                boolean tryAgain = false;

                if(wifiHelper.isConnectedToWifi()){
                    // forgetNetwork is given only the earlier profile found above; the newly added
                    // one stays.
                    if(finalIdForWifiIfSaved != 9999){
                        wifiHelper.forgetNetwork(finalIdForWifiIfSaved);
                    }
                    pDialog.setMessage("Testing internet connection...");

                    // Currently connected do ping test
                    new PingGoogle().execute("");
                }else{
                    tryAgain = true;
                }

                // Second check, five seconds after the first, so ten seconds after the start.
                if(tryAgain){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            boolean tryAgain = false;

                            if(wifiHelper.isConnectedToWifi()){
                                if(finalIdForWifiIfSaved != 9999){
                                    wifiHelper.forgetNetwork(finalIdForWifiIfSaved);
                                }
                                pDialog.setMessage("Testing internet connection...");

                                // Currently connected do ping test
                                new PingGoogle().execute("");
                            }else{
                                tryAgain = true;
                            }

                            if(tryAgain){
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        // Third and last check, fifteen seconds after the start;
                                        // no further retry follows.
                                        if(wifiHelper.isConnectedToWifi()){
                                            if(finalIdForWifiIfSaved != 9999){
                                                wifiHelper.forgetNetwork(finalIdForWifiIfSaved);
                                            }
                                            pDialog.setMessage("Testing internet connection...");

                                            // Currently connected do ping test
                                            new PingGoogle().execute("");
                                        }else{
                                            pDialog.dismiss();

                                            // Forget the newly added network
                                            wifiHelper.forgetNetwork(addNetId);

                                            // The earlier saved profile is reconnected only if one
                                            // was found, which never happens for open networks.
                                            if(finalIdForWifiIfSaved != 9999){
                                                wifiHelper.connectToWifiWithNetId(finalIdForWifiIfSaved);
                                            }

                                            selectedWifiMac = null;
                                            selectedWifiName = null;
                                            selectedWifiPass = null;
                                            selectedWifiSecurity = null;

                                            Toast toast = Toast.makeText(getBaseContext(), "Unable to connect to wifi! Make sure you have selected the correct security type and entered the correct password.", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();

                                            // The choice is already cleared, so the rebuilt list
                                            // shows no selected row.
                                            refreshWifiList();
                                        }
                                    }
                                }, 5000);
                            }

                        }
                    }, 5000);
                }


            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(this);
    }

    public void cancelClicked(View view){
        // Goes back to LoginOrCreateActivity; finish removes this screen, so Back does not return
        // to it.
        Intent intent = new Intent(this, LoginOrCreateActivity.class);
        startActivity(intent);
        finish();
        return;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix is kept only when it is strictly more accurate than every earlier one. Example:
        // fixes of 40, 60 and 25 m update at 40, skip 60, then update at 25 and turn the label
        // green because 25 is under 30. The color is never set back.
        if(location.getAccuracy() < bestAccuracy){
            gpsAccuracy.setText("GPS Accuracy: " + Float.toString(location.getAccuracy()) + "m.");

            if(location.getAccuracy() < 30){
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

    /**
     * Tests internet access with a HEAD request, so no body is downloaded. It starts once
     * connectToWifi sees a wifi connection.
     */
    private class PingGoogle extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            try {
                URL url = new URL("http://www.google.com/");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Each timeout is 10 seconds, so one test can take about 20 seconds before an
                // exception makes it return false.
                urlConnection.setConnectTimeout(10000); // 10 seconds
                urlConnection.setReadTimeout(10000); // 10 seconds
                urlConnection.setRequestMethod("HEAD");

                int responseCode = urlConnection.getResponseCode();
                urlConnection.disconnect();

                Log.e("Responsecode", Integer.toString(responseCode));

                // Any 2xx or 3xx code counts as reachable, such as 200 or a 301 redirect. Codes
                // such as 404 or 500 count as a failure.
                return (200 <= responseCode && responseCode <= 399);
            } catch (SocketTimeoutException e) {
                Log.e("SocketTimeoutException, Google ping", e.toString());
                return false;
            } catch (IOException e) {
                Log.e("IOException, Google ping", e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {
                // The network works, but the location must also be 50 m or better; the coordinates
                // sent on are those of the best fix so far.
                if(bestAccuracy <= 50){
                    // Continue
                    Intent intent = new Intent(getBaseContext(), CreateAccountStepTwoActivity.class);
                    intent.putExtra("wifiName", selectedWifiName);
                    intent.putExtra("wifiMac", selectedWifiMac);
                    intent.putExtra("wifiPass", selectedWifiPass);
                    intent.putExtra("wifiSecurity", selectedWifiSecurity);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack once the next step has
                    // started.
                    finish();
                }else{
                    Toast toast = Toast.makeText(getBaseContext(), "Could not determine location, please try again!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Only the choice is cleared; the network stays joined and the user can pick
                    // again.
                    selectedWifiName = null;
                    selectedWifiMac = null;
                    selectedWifiPass = null;
                    selectedWifiSecurity = null;
                }

                // The dialog is dismissed in both outcomes of a successful test.
                pDialog.dismiss();
            }
            else {
                // No internet on Google.com, try Facebook
                new PingFacebook().execute("");
            }
        }
    }


    /**
     * A second internet test with the same request, timeouts and 2xx–3xx rule, aimed at
     * facebook.com. It runs only after PingGoogle fails, and its failure ends the attempt.
     */
    private class PingFacebook extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            try {
                URL url = new URL("http://www.facebook.com/");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000); // 10 seconds
                urlConnection.setReadTimeout(10000); // 10 seconds
                urlConnection.setRequestMethod("HEAD");

                int responseCode = urlConnection.getResponseCode();
                urlConnection.disconnect();

                Log.e("Responsecode", Integer.toString(responseCode));

                return (200 <= responseCode && responseCode <= 399);
            } catch (SocketTimeoutException e) {
                Log.e("SocketTimeoutException, Google ping", e.toString());
                return false;
            } catch (IOException e) {
                Log.e("IOException, Google ping", e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {
                // Same location gate as PingGoogle: at most 50 m, otherwise a toast and the choice
                // is cleared.
                if(bestAccuracy <= 50){
                    // Continue
                    Intent intent = new Intent(getBaseContext(), CreateAccountStepTwoActivity.class);
                    intent.putExtra("wifiName", selectedWifiName);
                    intent.putExtra("wifiMac", selectedWifiMac);
                    intent.putExtra("wifiPass", selectedWifiPass);
                    intent.putExtra("wifiSecurity", selectedWifiSecurity);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    startActivity(intent);
                    // Finishing removes this screen once the next step has started.
                    finish();
                }else{
                    Toast toast = Toast.makeText(getBaseContext(), "Could not determine location, please try again!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    selectedWifiName = null;
                    selectedWifiMac = null;
                    selectedWifiPass = null;
                    selectedWifiSecurity = null;
                }

                pDialog.dismiss();
            }
            else {
                // No internet on Google.com or Facebook.com
                Toast toast = Toast.makeText(getBaseContext(), "Could not connect to the internet, make sure this wifi has an internet connection!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                pDialog.dismiss();

                selectedWifiName = null;
                selectedWifiMac = null;
                selectedWifiPass = null;
                selectedWifiSecurity = null;
            }
        }
    }
}
