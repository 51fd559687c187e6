/*
 * Shows the signed-in user's shared wifi networks in a pull-to-refresh list and handles the
 * account actions: adding a network, changing or deleting a shared network, changing the account
 * password or e-mail, and contacting support. refreshUserWifiList reads the user's networks from
 * the local WifiDAO, builds header, message and row items, and updates the "userIsDisabled"
 * preference. It also sets a click listener that expands a row and wires that row's buttons.
 * Server calls run in AsyncTasks through DatabaseHelper, and every task shares the one pDialog
 * progress dialog. Each task reads a JSON reply and, on success, updates local data and rebuilds
 * the list. changeWifiPassword first joins the network locally and checks the connection three
 * times, five seconds apart, before any upload starts.
 */
package com.cydero.goofii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.goofii.CustomAdapters.AccountListArrayAdapter;
import com.cydero.goofii.CustomAdapters.AccountListHeader;
import com.cydero.goofii.CustomAdapters.AccountListItem;
import com.cydero.goofii.CustomAdapters.CreateAccountListMessage;
import com.cydero.goofii.CustomAdapters.Item;
import com.cydero.goofii.Entities.Wifi;
import com.cydero.goofii.HelperClasses.DatabaseHelper;
import com.cydero.goofii.HelperClasses.WifiHelper;
import com.cydero.goofii.Sqlite.WifiDAO;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment is itself the click listener for the add, change-password, change-email and contact
 * buttons, and onClick tells them apart by view id.
 */
public class AccountFragment extends Fragment implements View.OnClickListener{
    /**
     * Root of the inflated layout; every widget below is found inside it, and onCreateView returns
     * it.
     */
    private View view;
    /**
     * Local store of networks, opened and closed around each single read or write rather than kept
     * open.
     */
    WifiDAO wifiDatasource;
    WifiHelper wifiHelper;
    ListView userWifiList;
    PullToRefreshListView userWifiListPull;
    Button addButton, changePassButton, changeEmailButton, contactSupport;
    Typeface font, fontBold;
    SharedPreferences sharedPreferences;
    // Kept for the delayed connection checks and the upload they start, which may finish after
    // the fragment has left its activity.
    Context context;
    /**
     * One progress dialog shared by changeWifiPassword and the ChangePassword, DeleteWifi,
     * ChangeWifiPassword and ChangeEmail tasks; each sets its own message, so only one operation's
     * text shows at a time.
     */
    ProgressDialog pDialog;
    TextView signedInAs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_account, container, false);

        //Get elements -- set listeners -- set up progress dialog -- set fonts
        userWifiListPull = (PullToRefreshListView) view.findViewById(R.id.myWifisList);
        // The wrapper handles the pull gesture, while the inner ListView returned here is the one
        // that gets the adapter and item click listener in refreshUserWifiList.
        userWifiList = userWifiListPull.getRefreshableView();
        wifiHelper = new WifiHelper(getActivity().getBaseContext());
        wifiDatasource = new WifiDAO(getActivity().getBaseContext());
        context = getActivity().getBaseContext();

        addButton = (Button) view.findViewById(R.id.account_add_button);
        changePassButton = (Button) view.findViewById(R.id.account_change_password);
        changeEmailButton = (Button) view.findViewById(R.id.account_change_email_button);
        contactSupport = (Button) view.findViewById(R.id.account_contact_button);
        signedInAs = (TextView) view.findViewById(R.id.account_signed_in_as);

        addButton.setOnClickListener(this);
        changePassButton.setOnClickListener(this);
        changeEmailButton.setOnClickListener(this);
        contactSupport.setOnClickListener(this);

        // Built with the activity rather than the base context because a dialog needs an activity
        // window to show in; not cancelable, so back cannot hide it while a task is running.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        fontBold = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvobold.ttf");
        font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvo_regular.ttf");
        addButton.setTypeface(fontBold);
        changePassButton.setTypeface(fontBold);
        changeEmailButton.setTypeface(fontBold);
        signedInAs.setTypeface(fontBold);
        contactSupport.setTypeface(fontBold);

        // Same private "preferences" file that refreshUserWifiList and the tasks read for
        // "userId", "email", "userIsDisabled" and the first-run keys.
        sharedPreferences = getActivity().getBaseContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);

        //If user signed up through FB, hide change password/email
        if(sharedPreferences.getBoolean("isFbUser", false) == true){
            // INVISIBLE rather than GONE, so the hidden buttons still take their space and the
            // layout does not shift.
            changePassButton.setVisibility(View.INVISIBLE);
            changeEmailButton.setVisibility(View.INVISIBLE);
        }
        //Pull refresh event
        userWifiListPull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            // Each pull starts a RefreshWifiList task, which waits briefly and then rebuilds the
            // list on the UI thread.
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                //Refresh list
                new RefreshWifiList().execute();
            }
        });

        //Refresh the list
        refreshUserWifiList();

        //Set text of signed in as
        signedInAs.setText(sharedPreferences.getString("email", ""));

        // By this point the list has already been filled once by the direct call above, without
        // waiting for a pull.
        return view;
    }

    //public method to show refreshing animation
    public void refreshAnimate(){
        // Callable from outside the fragment to put the list into its refreshing state.
        userWifiListPull.setRefreshing(true);
    }

    //REFRESH USER WIFI LIST ANIMATION
    private class RefreshWifiList extends AsyncTask<Void, Void, String[]> {

        /**
         * Runs off the UI thread and only sleeps, so the refresh indicator stays visible for at
         * least 250 ms; the empty array it returns is not used.
         */
        @Override
        protected String[] doInBackground(Void... params) {
            //Slumber for a little while
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {}

            return new String[0];
        }

        @Override
        protected void onPostExecute(String[] strings) {
            // onPostExecute runs on the UI thread, where the adapter may be replaced;
            // onRefreshComplete then hides the pull indicator.
            refreshUserWifiList();
            userWifiListPull.onRefreshComplete();
            super.onPostExecute(strings);
        }
    }

    //Method for refreshing account fragment listview
    public void refreshUserWifiList(){
        // Each call builds a new adapter from scratch, so rows that were expanded come back
        // closed.
        try{
            // The local variable shadows the field but reads the same "preferences" file.
            SharedPreferences sharedPreferences = getActivity().getBaseContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);

            //Read all the goofii networks that the user publishes
            wifiDatasource.open();
            // A missing "userId" falls back to 0 and that value is passed to the DAO as it is.
            final List<Wifi> listWifi = wifiDatasource.getUserWifis(sharedPreferences.getInt("userId", 0));
            wifiDatasource.close();
            //Initialize array for the listview
            List<Item> items = new ArrayList<Item>();

            // The header is always the first item, so the list never has fewer than one row.
            items.add(new AccountListHeader("YOUR SHARED NETWORKS", this));

            //If there are any user wifi's
            if(listWifi != null){

                //Message if there are no user wifis
                if(listWifi.size() == 0){
                    // With an empty list the message row is the only item after the header, and
                    // the loop below adds nothing.
                    items.add(new CreateAccountListMessage("You are not sharing any wifis!"));
                }

                int count = 0;
                for(Wifi wifi : listWifi){
                    Boolean devider = true;
                    Boolean disabled = false;
                    // Only the first network row goes without a divider; for three networks the
                    // divider flags are false, true, true.
                    if(count == 0){
                        devider = false;
                    }
                    // The failure count is stored as a string; two or more failures mark the row
                    // disabled. A value that is not a number throws NumberFormatException, which
                    // the outer catch turns into the "Turn on wifi!" toast with no adapter set.
                    if(Integer.parseInt(wifi.getFailed_connections()) >= 2){
                        disabled = true;
                    }
                    String wifiName = wifi.getName();
                    // Names longer than 18 characters are cut to their first 18 characters for
                    // display only; a tapped row takes the full name from listWifi.
                    if(wifiName.length() > 18){
                        wifiName = wifiName.substring(0, 18);
                    }
                    // The row carries the MAC as well as the display name, and onItemClick later
                    // reads that MAC back from the row's views to identify the network.
                    items.add(new AccountListItem(wifiName, wifiHelper.calculateSignalStrength(wifi.getSignalStrength()), wifi.getMac(), devider, disabled));
                    count++;
                }

                //Disable user account if he does not share any working wifis!
                int allWifis = listWifi.size();
                int disabledWifis = 0;
                for(Wifi wifi : listWifi){
                    if(Integer.parseInt(wifi.getFailed_connections()) >= 2){
                        disabledWifis++;
                    }
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(allWifis == disabledWifis || allWifis == 0){
                    // The flag is set and the toast considered only when going from enabled to
                    // disabled; if the flag is already true, nothing new is written and no toast
                    // is shown.
                    if(sharedPreferences.getBoolean("userIsDisabled", false) == false) {
                        editor.putBoolean("userIsDisabled", true);

                        // The key defaults to true, so the toast appears only once
                        // "firstrunAccount" has been stored as false.
                        boolean firstrun = sharedPreferences.getBoolean("firstrunAccount", true);
                        if(!firstrun){
                            Toast.makeText(getActivity().getBaseContext(), "You are not sharing any wifi's! You will not"+
                                    " be able to connect to Goofii networks until you do.", Toast.LENGTH_LONG).show();
                            sharedPreferences.edit().putBoolean("firstrun", false).commit();
                        }
                    }
                } else {
                    // A single working network is enough to clear the flag.
                    editor.putBoolean("userIsDisabled", false);
                }
                // commit writes synchronously, so code that runs next and reads "userIsDisabled"
                // sees the new value.
                editor.commit();

            }

            //Track expanded state of each list row
            final int size = items.size();
            // A one-element array wrapping the state array, so the anonymous listener below, which
            // can only capture effectively final locals, can still flip entries. It is indexed by
            // the position passed to onItemClick and has one slot more than items; with a header
            // and two rows, size is 3 and the array length is 4.
            final boolean[][] open = {new boolean[size+1]};
            for(int c = 0; c < size; c++){
                open[0][c+1] = false;
            }

            //Set adapter for listview
            final AccountListArrayAdapter adapter = new AccountListArrayAdapter(getActivity().getBaseContext(), items);
            // Setting a new adapter replaces every row from the previous build.
            userWifiList.setAdapter(adapter);

            //ListItem onClick listener
            userWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
                    //return if it is a header
                    try{
                        // Header and message rows are recognised by their text. In a row whose
                        // layout lacks this id, findViewById returns null, getText throws, the
                        // empty catch swallows it and the check falls through to the next one.
                        TextView title = (TextView) v.findViewById(R.id.listview_header_text);
                        if(title.getText().equals("YOUR SHARED NETWORKS")){
                            return;
                        }
                    } catch (Exception e){}

                    //return if it is a message
                    try{
                        TextView title = (TextView) v.findViewById(R.id.listview_message_text);
                        if(title.getText().equals("You are not sharing any wifis!")){
                            return;
                        }
                    } catch (Exception e){}

                    //Perform expand/collapse animation
                    final float closedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                    final float openHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                    Animation a = new Animation()
                    {

                        @Override
                        public boolean willChangeBounds() {
                            return super.willChangeBounds();
                        }

                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            super.applyTransformation(interpolatedTime, t);
                            int height;
                            // The flag is flipped just after startAnimation and before any frame
                            // is drawn, so frames read the new state. When a row opens, its height
                            // grows from closedHeight to closedHeight plus openHeight (80 to 160
                            // px at density 2.0). When it closes, the height shrinks back the same
                            // way.
                            if(open[0][position]) {
                                height =  Math.round(closedHeight + (openHeight * interpolatedTime));
                            }
                            else {
                                height =  Math.round(closedHeight + (openHeight * (1 - interpolatedTime)));
                            }
                            // Setting the layout height and requesting layout on every frame makes
                            // the list measure the row again, so the rows below move with it.
                            v.getLayoutParams().height = height;
                            v.requestLayout();
                        }
                    };

                    a.setDuration(250);
                    v.startAnimation(a);
                    open[0][position] = !open[0][position];

                    //set on click listeners for items in expanded listviewitem
                    Button changePasswordButton = (Button) v.findViewById(R.id.account_listview_select_button);
                    final TextView macView = (TextView) v.findViewById(R.id.account_listview_macAddress);
                    final TextView nameView = (TextView) v.findViewById(R.id.account_listviewTitle);
                    // MAC and name are read from the row's views; the row shows the name cut to 18
                    // characters, so the whole name is taken from the user's wifis.
                    final String mac = macView.getText().toString();
                    String fullName = nameView.getText().toString();
                    // If no network matches the MAC, the displayed name, which may be cut, is
                    // kept; if several match, the last one wins.
                    for(Wifi wifi : listWifi){
                        if(wifi.getMac().equals(mac)){
                            fullName = wifi.getName();
                        }
                    }
                    final String name = fullName;
                    changePasswordButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            //Check if user is in range
                            List<Wifi> availableNetworks = wifiHelper.getAvailableNetworks();
                            boolean isAvailable = false;
                            String security = "";
                            if(availableNetworks != null){
                                for(Wifi wifi : availableNetworks){
                                    if(wifi.getMac().equals(mac)){
                                        isAvailable = true;
                                        security = wifi.getPassword_type();
                                    }
                                }
                            }

                            //If user is in range
                            if(isAvailable){

                                // If security type is open, connect and upload
                                if(security.equals("Open")){
                                    // Open networks skip the password dialog and are joined with
                                    // an empty password.
                                    changeWifiPassword(name, mac, security, "");
                                } else { //If security type is not open
                                    //Show dialog for password entry
                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.setContentView(R.layout.dialog_create_wifi_password);
                                    dialog.setTitle("Enter new password");
                                    final EditText wifiPass = (EditText) dialog.findViewById(R.id.createdialog_wifi_password);
                                    wifiPass.setTypeface(font);
                                    Button saveButton = (Button) dialog.findViewById(R.id.create_wifi_pass_connect_button);
                                    saveButton.setText("Save");
                                    saveButton.setTypeface(fontBold);
                                    Button cancelButton = (Button) dialog.findViewById(R.id.create_wifipass_cancel_button);
                                    cancelButton.setTypeface(fontBold);

                                    final String finalSecurityType = security;
                                    saveButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            // The entry dialog is dismissed before
                                            // changeWifiPassword shows the shared progress dialog,
                                            // so the two never stack.
                                            changeWifiPassword(name, mac, finalSecurityType, wifiPass.getText().toString());

                                        }
                                    });
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();

                                }
                            } else {
                                // Out of range, nothing is joined or uploaded.
                                Toast.makeText(getActivity().getBaseContext(), "You have to be in range of the wifi to change its password!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    //Delete wifi button
                    Button deleteButton = (Button) v.findViewById(R.id.account_listview_delete_button);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An alert dialog likewise needs the activity as its context.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            alertDialogBuilder.setTitle("Are you sure?").setMessage("Are you sure that you want to delete this Wifi from Goofii? Remember that you need to share at least 1 Wifi " +
                                    "in the application in order to get access to networks shared by others.")
                                    .setCancelable(true)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Only the MAC goes to the task; it identifies the
                                            // network both on the server and in the local store.
                                            new DeleteWifi().execute(mac);
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // if this button is clicked, just close
                                            // the dialog box and do nothing
                                        }
                                    });

                            // create alert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();

                            // show it
                            alertDialog.show();
                        }
                    });



                }
            });

        } catch (Exception e){
            // Any failure while building the list shows this toast, unless the fragment has left
            // its activity and there is no list to show.
            if(getActivity() != null){
                Toast.makeText(getActivity().getBaseContext(), "Turn on wifi!", Toast.LENGTH_LONG).show();
            }
        }
    }
    //Central method for changing wifi passwords
    public void changeWifiPassword(final String wifiName, final String wifiMac, final String securityType, final String wifiPassword){
        //Show connecting dialog
        pDialog.setMessage("Connecting to wifi...");
        // The dialog stays up until the upload task finishes or the third connection check fails.
        pDialog.show();

        //Forget previous versions of network
        List<WifiConfiguration> list = wifiHelper.getWifiConfigList();
        // Saved configurations hold the SSID wrapped in double quotes, so a network named MyNet
        // matches the SSID "MyNet" with quotes. Every saved entry with that name is forgotten
        // before the network is added again with the new password.
        for( WifiConfiguration i : list ) {
            if(i.SSID.equals("\"" + wifiName + "\"")) {
                wifiHelper.forgetNetwork(i.networkId);
            }
        }

        //Add the network using wifi helper
        wifiHelper.addNetwork(wifiName, wifiMac, wifiPassword, securityType);

        //Waiters 3 times each 5 second in case quick connection is not possible
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean keepTrying = false;
                // Only a connection to the network just added counts, so an untested password is
                // never uploaded while the device stays on another network.
                if(wifiHelper.isConnectedToThisWifi(wifiMac)){
                    pDialog.setMessage("Uploading wifi settings...");
                    // Parameters go in the order MAC, name, password, security, which matches the
                    // use of params in ChangeWifiPassword.doInBackground.
                    new ChangeWifiPassword().execute(wifiMac, wifiName, wifiPassword, securityType);
                } else {
                    keepTrying = true;
                }

                if(keepTrying){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean keepTrying = false;
                            if(wifiHelper.isConnectedToThisWifi(wifiMac)){
                                pDialog.setMessage("Uploading wifi settings...");
                                new ChangeWifiPassword().execute(wifiMac, wifiName, wifiPassword, securityType);
                            } else {
                                keepTrying = true;
                            }

                            if(keepTrying){
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(wifiHelper.isConnectedToThisWifi(wifiMac)){
                                            pDialog.setMessage("Uploading wifi settings...");
                                            new ChangeWifiPassword().execute(wifiMac, wifiName, wifiPassword, securityType);
                                        } else {
                                            // After the third failed check, the dialog is closed
                                            // here because no task is started to close it.
                                            pDialog.dismiss();
                                            Toast.makeText(context, "Could not connect to wifi!", Toast.LENGTH_LONG).show();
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached when AddWifiActivity, started with request code 0, returns; it runs for any
        // request and result code.
        super.onActivityResult(requestCode, resultCode, data);

        ((TabActivity)getActivity()).doBackgroundSync = true;

        refreshUserWifiList();
        // Background sync, turned off while AddWifiActivity was open, is turned back on. Then the
        // list is rebuilt and the activity's map fragment is set up again, and any error from the
        // map call is ignored.
        try{
            ((TabActivity)getActivity()).mapFragment.setUpMap();
        } catch (Exception e){}


    }

    @Override
    public void onClick(View v) {
        // The last case has no break and none is needed, since nothing follows it.
        switch (v.getId()){
            case(R.id.account_add_button):
                ((TabActivity)getActivity()).doBackgroundSync = false;
                Intent intent = new Intent(getActivity(), AddWifiActivity.class);
                // Started from the fragment rather than the activity, so the result comes back to
                // this fragment's onActivityResult.
                startActivityForResult(intent, 0);
                break;

            //Change password button
            case(R.id.account_change_password):
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_change_password);
                dialog.setTitle("Change account password");
                //Get elements
                final EditText oldPass = (EditText) dialog.findViewById(R.id.changepass_oldpass);
                final EditText newPass = (EditText) dialog.findViewById(R.id.changepass_newpass);
                final EditText newPassRepeat = (EditText) dialog.findViewById(R.id.changepass_repeat);
                Button saveButton = (Button) dialog.findViewById(R.id.changepass_change);
                Button cancelButton = (Button) dialog.findViewById(R.id.changepass_cancel);
                //Set fonts
                oldPass.setTypeface(font);
                newPass.setTypeface(font);
                newPassRepeat.setTypeface(font);
                saveButton.setTypeface(fontBold);
                cancelButton.setTypeface(fontBold);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //If fields are not empty
                        if(!oldPass.getText().toString().equals("") && !newPass.getText().toString().equals("") && !newPassRepeat.getText().toString().equals("")){
                            //If new passwords match
                            if(newPass.getText().toString().equals(newPassRepeat.getText().toString())){
                                //If new password is at least 5 characters
                                if(newPass.getText().length() >= 5){
                                    //Change password
                                    new ChangePassword().execute(oldPass.getText().toString(), newPass.getText().toString());
                                    // The dialog closes once the task has started, and the shared
                                    // progress dialog takes over.
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(getActivity().getBaseContext(), "Password is too short!", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity().getBaseContext(), "Passwords does not match!", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity().getBaseContext(), "Please fill in all fields!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            //Change email button
            case(R.id.account_change_email_button):
                final Dialog emailDialog = new Dialog(getActivity());
                emailDialog.setContentView(R.layout.dialog_change_email);
                emailDialog.setTitle("Change account e-mail");
                //Get elements
                final EditText newEmail = (EditText) emailDialog.findViewById(R.id.changeemail_newemail);
                final EditText newEmailRepeat = (EditText) emailDialog.findViewById(R.id.changeemail_newemail_repeat);
                final EditText accountPass = (EditText) emailDialog.findViewById(R.id.changeemail_pass);
                Button emailSaveButton = (Button) emailDialog.findViewById(R.id.changeemail_change);
                Button emailCancelButton = (Button) emailDialog.findViewById(R.id.changeemail_cancel);
                //Set fonts
                newEmail.setTypeface(font);
                newEmailRepeat.setTypeface(font);
                accountPass.setTypeface(font);
                emailSaveButton.setTypeface(fontBold);
                emailCancelButton.setTypeface(fontBold);
                emailSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //If fields are not empty
                        if(!newEmail.getText().toString().equals("") && !newEmailRepeat.getText().toString().equals("") && !accountPass.getText().toString().equals("")){
                            //If emails matches
                            if(newEmail.getText().toString().equals(newEmailRepeat.getText().toString())){
                                //If emails is valid
                                if (Patterns.EMAIL_ADDRESS.matcher(newEmail.getText().toString()).matches()) {
                                    //Change the e-mail
                                    new ChangeEmail().execute(newEmail.getText().toString(), accountPass.getText().toString());
                                    emailDialog.dismiss();
                                } else {
                                    Toast.makeText(getActivity().getBaseContext(), "E-mail address is not valid!", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity().getBaseContext(), "E-mail addresses does not match!", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity().getBaseContext(), "Please fill in all fields!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                emailCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emailDialog.dismiss();
                    }
                });
                emailDialog.show();
                break;
            case(R.id.account_contact_button):
                // The message/rfc822 type narrows the chooser to e-mail apps, and the subject
                // carries whatever address signedInAs shows at that moment.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@helpdesk.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Goofii account: " + signedInAs.getText().toString());
                i.putExtra(Intent.EXTRA_TEXT   , "");
                try {
                    // When no app can handle the intent, ActivityNotFoundException is caught and a
                    // toast is shown instead.
                    startActivity(Intent.createChooser(i, "Send e-mail."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity().getBaseContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
        }
    }

    //ASYNC TASK FOR CHANGING PASSWORD
    private class ChangePassword extends AsyncTask<String, Integer, String>{
        /**
         * Sends the old and new password together with the stored e-mail address, and reports the
         * server's reply in a toast.
         */
        DatabaseHelper databaseHelper;
        String email;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread in onPreExecute, where getActivity and the preferences are
            // read before the background work starts.
            databaseHelper = new DatabaseHelper(getActivity().getBaseContext());
            email = sharedPreferences.getString("email", "");
            pDialog.setMessage("Changing password...");
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Arguments are old password, new password, e-mail, and the reply is expected to be a
            // JSON string.
            return databaseHelper.changePassword(params[0], params[1], email);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only the "authentication_failed" error and the "success" message produce a toast;
            // any other reply, or text that does not parse as JSON, ends with just the progress
            // dialog closing.
            try {
                JSONObject responseObject = new JSONObject(s);
                if(responseObject.has("error")){
                    if(responseObject.getString("error").equals("authentication_failed")){
                        Toast.makeText(getActivity().getBaseContext(), "Old password is incorrect!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if(responseObject.has("message")){
                        if(responseObject.getString("message").equals("success")){
                            Toast.makeText(getActivity().getBaseContext(), "Password changed!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e){}
            pDialog.dismiss();
        }
    }

    //ASYNC TASK FOR DELETING
    private class DeleteWifi extends AsyncTask<String, Integer, String>{
        /**
         * Deletes a network on the server and, on success, removes it from the local store and
         * refreshes both the list and the map.
         */
        DatabaseHelper databaseHelper;
        String mac = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            databaseHelper = new DatabaseHelper(getActivity().getBaseContext());
            pDialog.setMessage("Deleting wifi...");
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The MAC is kept in a field so onPostExecute can delete the same network locally;
            // AsyncTask makes fields written in doInBackground visible in onPostExecute.
            mac = params[0];
            return databaseHelper.deleteWifi(mac);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pDialog.dismiss();

            Log.e("Response", s);
            try {
                JSONObject responseObject = new JSONObject(s);
                // A "message" other than "success" does nothing; a reply without "message" shows
                // the retry toast.
                if(responseObject.has("message")){
                    if(responseObject.getString("message").equals("success")){
                        //Delete the wifi
                        wifiDatasource.open();
                        // The local row is removed only after the server confirms, so the rebuilt
                        // list below no longer contains it.
                        wifiDatasource.deleteSpecific(mac);
                        wifiDatasource.close();

                        //Update view
                        Toast.makeText(getActivity().getBaseContext(), "Wifi deleted!", Toast.LENGTH_LONG).show();
                        refreshUserWifiList();
                        ((TabActivity)getActivity()).mapFragment.setUpMap();
                    }
                } else {
                    Toast.makeText(getActivity().getBaseContext(), "Something went wrong, try again!", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){}
        }
    }

    //ASYNC TASK FOR CHANGING WIFI PASSWORDS
    private class ChangeWifiPassword extends AsyncTask<String, Integer, String>{
        /**
         * Uploads a network's new password after changeWifiPassword has joined that network with
         * it.
         */
        DatabaseHelper databaseHelper;
        String mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the stored context rather than getActivity, because this task is started from
            // delayed runnables.
            databaseHelper = new DatabaseHelper(context);
        }

        @Override
        protected String doInBackground(String... params) {
            //Call the databasehelper method with params 0 (mac) 1 (name) 2 (pass) 3 (securityType)
            mac = params[0];
            // Parameter order is MAC, name, password, security, and the server call takes them in
            // that same order.
            return databaseHelper.changeWifiPassword(params[0], params[1], params[2], params[3]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pDialog.dismiss();

            Log.e("Response", s);
            try {
                JSONObject responseObject = new JSONObject(s);
                if(responseObject.has("message")){
                    // On success, the local record for this MAC goes through setWifiNotFailed
                    // before the list is rebuilt, so the rebuilt rows and the "userIsDisabled"
                    // check read the updated record.
                    if(responseObject.getString("message").equals("success")){

                        Toast.makeText(context, "Wifi password changed!", Toast.LENGTH_LONG).show();

                        //Resetting failed connections
                        wifiDatasource.open();
                        wifiDatasource.setWifiNotFailed(mac);
                        wifiDatasource.close();

                        //Update listview of user wifis
                        refreshUserWifiList();

                    }
                } else {
                    Toast.makeText(getActivity().getBaseContext(), "Something went wrong, try again!", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){}
        }
    }

    //ASYNC TASK FOR CHANGING EMAIL
    private class ChangeEmail extends AsyncTask<String, Integer, String>{
        /**
         * Changes the account e-mail, using the stored address, the new address and the account
         * password.
         */
        DatabaseHelper databaseHelper;
        String email;
        String newEmail;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            databaseHelper = new DatabaseHelper(getActivity().getBaseContext());
            // The current address is read on the UI thread before the background call and is sent
            // as the old address.
            email = sharedPreferences.getString("email", "");
            pDialog.setMessage("Changing email...");
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            //params 0 (newemail) 1 (password)
            newEmail = params[0];
            // Arguments are old e-mail, new e-mail and password, which differs from the order of
            // params here: new e-mail first, then password.
            return databaseHelper.changeEmail(email, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("Change email respionse", s);
            try {
                JSONObject responseObject = new JSONObject(s);
                if(responseObject.has("error")){
                    String respo = responseObject.getString("error");
                    if(respo.equals("authentication_failed")){
                        Toast.makeText(getActivity().getBaseContext(), "Password or old e-mail address is incorrect!", Toast.LENGTH_LONG).show();
                    } else if(respo.equals("email_is_taken")){
                        Toast.makeText(getActivity().getBaseContext(), "There is already an account associated with this E-mail address!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if(responseObject.has("message")){
                        if(responseObject.getString("message").equals("success")){
                            Toast.makeText(getActivity().getBaseContext(), "E-mail changed!", Toast.LENGTH_LONG).show();
                            // Updating this label also changes the subject line of later support
                            // e-mails, which reads signedInAs.
                            signedInAs.setText(newEmail);
                        }
                        sharedPreferences.edit().putString("email", newEmail).commit();
                    }
                }
            } catch (Exception e){}
            // Closed after every branch, including a reply that does not parse as JSON.
            pDialog.dismiss();
        }
    }
}
