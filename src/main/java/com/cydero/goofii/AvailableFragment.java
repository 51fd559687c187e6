/*
 * Shows the networks in range in a pull-to-refresh list: Goofii networks first, with success
 * counts and last-connect times, then other open networks. The fragment then connects to the one
 * the user picks. A background task scans through WifiHelper and hands its list to
 * refreshWifiList, which rebuilds the adapter; tapping a row expands it and wires its connect
 * button. Goofii rows go through performConnectAction, which enforces the daily limit, starts the
 * connection, checks it after 5, 11 and 19 seconds and records outcomes through ConnectDAO and
 * WifiDAO; other rows go through connectToWifi. For non-premium users a success schedules
 * AlarmReceiver about five minutes ahead, and the two share the "preferences" keys wifiToForget
 * and doneForDate.
 */
package com.cydero.goofii;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.goofii.CustomAdapters.AvailableListArrayAdapter;
import com.cydero.goofii.CustomAdapters.AvailableListHeader;
import com.cydero.goofii.CustomAdapters.AvailableListItem;
import com.cydero.goofii.CustomAdapters.CreateAccountListMessage;
import com.cydero.goofii.CustomAdapters.Item;
import com.cydero.goofii.Entities.Connect;
import com.cydero.goofii.Entities.Wifi;
import com.cydero.goofii.HelperClasses.WifiHelper;
import com.cydero.goofii.Sqlite.ConnectDAO;
import com.cydero.goofii.Sqlite.WifiDAO;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the views, helpers and preference values that list building and both connect flows share;
 * most are set in onCreateView, so the methods below need the view to exist first.
 */
public class AvailableFragment extends Fragment {

    private View view;
    WifiHelper wifiHelper;
    PullToRefreshListView wifiListViewPull;
    /**
     * The list inside the pull-to-refresh wrapper; the adapter and the row click listener are set
     * on this inner view, not on the wrapper.
     */
    ListView wifiListView;
    /**
     * One dialog shared by both connect flows: each shows it when an attempt starts, and every
     * ending path dismisses it. It is not cancelable, so the user waits out the checks, up to 19
     * seconds for a Goofii network or 15 for another.
     */
    ProgressDialog pDialog;
    SharedPreferences sharedPreferences;
    // Kept for the delayed connection checks and the alarm, which may run after the fragment has
    // left its activity.
    Context context;
    /**
     * Opened and closed around each single createConnect call rather than held open.
     */
    ConnectDAO connectDAO;
    /**
     * Read once in onCreateView; a change to the stored flag takes effect only when the view is
     * created again.
     */
    boolean isPremium;

    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public AvailableFragment() {
    }

    /**
     * The first refresh starts before connectDAO, context, pDialog and the preferences are set.
     * This works because the task's result reaches the main thread only after this method returns,
     * and by then all of these fields are set.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_available, container, false);
        wifiListViewPull = (PullToRefreshListView) view.findViewById(R.id.available_list);
        wifiHelper = new WifiHelper(getActivity().getBaseContext());

        // A pull gesture runs the same load as the first refresh; the task ends the spinner with
        // onRefreshComplete once the list is rebuilt.
        wifiListViewPull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                callResfresh();
            }
        });

        wifiListView = wifiListViewPull.getRefreshableView();

        callResfresh();
        connectDAO = new ConnectDAO(getActivity().getBaseContext());
        context = getActivity().getBaseContext();
        pDialog = new ProgressDialog(getActivity());
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        sharedPreferences = getActivity().getBaseContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        isPremium = sharedPreferences.getBoolean("isPremium", false);

        return view;
    }

    public void refreshAnimate() {
        wifiListViewPull.setRefreshing(true);
    }

    /**
     * Each call starts a new AsyncTask, so repeated pulls can run several loads. Any exception
     * from starting one is swallowed, and the list stays as it was.
     */
    public void callResfresh() {
        try {
            new refreshGoofiiList().execute();
        } catch (Exception ignored) {

        }
    }

    /**
     * Rebuilds the adapter from scratch in this order: Goofii header, one row per Goofii network
     * or a message row, other-networks header, then one row per other network. A null argument,
     * which the task returns when its scan throws, makes this method scan again on the calling
     * thread; if that also gives null, only the message row appears in the Goofii section.
     */
    public void refreshWifiList(List<Wifi> wifiList) {

        // Custom adapter
        try {
            if (wifiList == null) {
                wifiList = wifiHelper.getAvailableGoofiNetworks();
            }

            List<Item> rowItems = new ArrayList<Item>();

            rowItems.add(new AvailableListHeader("AVAILABLE GOOFII NETWORKS", false, this));

            if (wifiList != null) {

                int counter = 0;

                // An empty but non-null list gets the message row and the loop then adds nothing,
                // so the result matches the null case.
                if (wifiList.size() == 0) {
                    rowItems.add(new CreateAccountListMessage("No Goofii networks found, make sure wifi is enabled and pull down to refresh!"));
                }

                for (Wifi wifi : wifiList) {
                    boolean addDivider = true;

                    // Only the first Goofii row is built without a divider; counter is raised
                    // after every row, so the second and later rows get one.
                    if (counter == 0) {
                        addDivider = false;
                    }

                    boolean connected = false;

                    // Marks the row whose MAC matches the current connection; the adapter receives
                    // it as the connected flag.
                    if (wifiHelper.isConnectedToThisWifi(wifi.getMac())) {
                        connected = true;
                    }

                    // last_connect is stored as text and parsed to a long, in seconds or
                    // milliseconds as getTimeAgo accepts. A value that is not a number throws; the
                    // catch at the end logs it, and the old adapter stays in place.
                    String timeAgo = AppStatics.getTimeAgo(Long.parseLong(wifi.getLast_connect()));

                    String lastConnect = "Last connect: " + timeAgo;

                    String wifiName;
                    wifiName = wifi.getName();

                    // Signal strength passes through calculateSignalStrength before display. The
                    // true flag marks a Goofii row, while the other networks below are built with
                    // false and with blank count and time texts.
                    AvailableListItem item = new AvailableListItem(wifiName, wifiHelper.calculateSignalStrength(wifi.getSignalStrength()), "Successful connections: " + wifi.getSuccessful_connections(), lastConnect, wifi.getMac(), true, connected, addDivider);
                    rowItems.add(item);
                    counter++;
                }
            } else {

                rowItems.add(new CreateAccountListMessage("No Goofii networks found, make sure wifi is enabled and pull down to refresh!"));
            }

            // Open networks that are not shared; their empty last connect gives the "Connect"
            // label, which joins them through connectToWifi.
            rowItems.add(new AvailableListHeader("OTHER NETWORKS", true, this));
            int otherCounter = 0;
            for (Wifi wifi : wifiHelper.getAvailableNonGoofiNetworks()) {
                // otherCounter++ > 0 is false only on the first pass, so, as with the Goofii rows,
                // only the first row of this section lacks a divider.
                rowItems.add(new AvailableListItem(wifi.getName(), wifiHelper.calculateSignalStrength(wifi.getSignalStrength()), "", "", wifi.getMac(), false, wifiHelper.isConnectedToThisWifi(wifi.getMac()), otherCounter++ > 0));
            }

            int count = rowItems.size();

            // open keeps one expanded flag per clicked position, sized count + 1 so every position
            // from 0 to count has a slot. A fresh array per rebuild means every row starts
            // collapsed after a refresh, and the final array is shared by the click listener and
            // every animation created below.
            final boolean[][] open = new boolean[1][count + 1];

            for (int i = 0; i < count; i = i + 1) {
                 open[0][i + 1] = false;
            }

            AvailableListArrayAdapter adapter = new AvailableListArrayAdapter(
                    getActivity().getBaseContext(), rowItems);

            wifiListView.setAdapter(adapter);

            // Each click toggles the row's flag, animates its height and installs a fresh
            // connect-button listener. Name and MAC are read from the row's text views when the
            // button is tapped, not from the Wifi objects.
            wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View itemView, final int position, long id) {
                    itemView.setSelected(true);
                    TextView textView = (TextView) itemView.findViewById(R.id.available_listviewTitle);

                    // If this is not Create an account item
                    if (itemView.findViewById(R.id.available_connect_button) != null && textView != null) {

                        if (!textView.getText().toString().equals("No Goofii wifis found!")) {

                            // Heights are given in dp and converted to pixels for the screen
                            // density: at density 2.0, 64 dp is 128 px and 86 dp is 172 px.
                            final float startHeight = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 64,
                                    getResources().getDisplayMetrics());
                            final float endHeight = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 86,
                                    getResources().getDisplayMetrics());

                            Animation a = new Animation() {
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    super.applyTransformation(interpolatedTime, t);

                                    // Animation frames run after this click handler returns, so
                                    // the flag read here already holds the flipped value set
                                    // below; true means the row was just opened.
                                    boolean isExpanded = open[0][position];


                                    int newHeight;

                                    if (isExpanded) {
                                        // Opening grows the height from startHeight to startHeight
                                        // + endHeight; at density 2.0 that is 128 px to 300 px
                                        // over the 250 ms. Closing runs the same range backwards,
                                        // from 300 px to 128 px.
                                        newHeight = Math.round(startHeight + (endHeight * interpolatedTime));
                                    } else {
                                        newHeight = Math.round(startHeight + (endHeight * (1 - interpolatedTime)));
                                    }

                                    // Setting the row's layout height and requesting layout on
                                    // every frame is what makes the row visibly resize.
                                    itemView.getLayoutParams().height = newHeight;
                                    itemView.requestLayout();
                                }

                                @Override
                                public boolean willChangeBounds() {
                                    return super.willChangeBounds();
                                }
                            };

                            a.setDuration(250);
                            itemView.startAnimation(a);

                            // Flipped right after the animation starts, so the next tap on the
                            // same position animates the other way.
                            open[0][position] = !open[0][position];

                            final Button connectButton = (Button) itemView.findViewById(R.id.available_connect_button);

                            // setOnClickListener replaces any listener set by an earlier tap, so
                            // repeated taps leave one handler on the button.
                            connectButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String selectedWifiMac = (String) ((TextView) itemView.findViewById(R.id.available_listviewMacAddress)).getText();
                                    String selectedWifiName = (String) ((TextView) itemView.findViewById(R.id.available_listviewTitle)).getText();
                                    // Any label other than "Connect" sends the tap to the Goofii
                                    // flow with isSecondAttempt false; the open-network path
                                    // passes security "Open" and an empty password.
                                    if (connectButton.getText().equals("Connect")) {
                                        connectToWifi(selectedWifiName, selectedWifiMac, "Open", "");
                                    } else {
                                        performConnectAction(selectedWifiMac, selectedWifiName, false);
                                    }
                                }
                            });
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Any exception while building the rows or the adapter is only logged, and the list
            // keeps its previous adapter.
            Log.e("AvailableListException", e.toString());
        }
    }

    /**
     * Connects to a Goofii network unless the daily limit or the disabled flag stops it, then
     * checks the link 5, 11 and 19 seconds after the start, each check posted by the one before. A
     * check that finds a connection records it and ends the chain; only the last check handles
     * failure. The three success blocks repeat nearly the same steps, so a change to one needs the
     * matching change in the others.
     */
    public void performConnectAction(final String selectedWifiMac, final String selectedWifiName, final boolean isSecondAttempt) {

        Log.e("Done day", Integer.toString(sharedPreferences.getInt("doneForDate", 0)));

        // doneForDate is the day of the month that AlarmReceiver stored when a timed session
        // ended, and a non-premium user is refused while today's day of month equals it. Example:
        // a session that ended on the 14th stores 14, so every try later on the 14th shows this
        // dialog. Only the day number is compared, not the month or year.
        if ((Calendar.getInstance().get(Calendar.DATE) == sharedPreferences.getInt("doneForDate", 0)) && !isPremium) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder
                    .setTitle("Sorry!")
                    .setMessage("You have used up your daily Goofii time, upgrade your account to premium for unlimited time!")
                    .setCancelable(true)
                    .setNegativeButton("Ok",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {

            // userIsDisabled is read fresh from preferences on every call and blocks the connect
            // with the toast at the end of this method.
            if (!sharedPreferences.getBoolean("userIsDisabled", false)) {
                // The current connection is dropped before joining, so the later checks start from
                // a disconnected state.
                wifiHelper.disconnectFromCurrentWifi();

                // Only three slots are read. The first is 0 when no attempt was started and is
                // compared with -80 on failure. The second is the network id later forgotten or
                // stored as wifiToForget. The third, when 1, skips the Connect record on the
                // second and third checks.
                final int[] returnArray = wifiHelper.connectToWifi(selectedWifiMac, selectedWifiName);

                // A first slot of zero leads to the out-of-range toast in the else branch, and no
                // check is scheduled.
                if (!(returnArray[0] == 0)) {
                    pDialog.setMessage("Connecting to wifi...");
                    pDialog.show();

                    // new Handler() binds to the calling thread's looper, so every check runs on
                    // the main thread, where the dialogs, toasts and database calls below are
                    // made.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            boolean continueTrying = false;

                            // First check, 5 seconds after the start.
                            if (wifiHelper.isConnectedToWifi()) {
                                pDialog.dismiss();

                                // Records the successful connect for this MAC through ConnectDAO.
                                Connect connect = new Connect();
                                connect.setMac(selectedWifiMac);
                                connect.setType("successful");

                                connectDAO.open();
                                connectDAO.createConnect(connect);
                                connectDAO.close();

                                WifiDAO wifiDAO = new WifiDAO(context);
                                wifiDAO.open();
                                // getSpecificWifi looks the network up by MAC. Its success count
                                // is text, so it is parsed and written back one higher; for
                                // example, "7" becomes 8.
                                Wifi wifi = wifiDAO.getSpecificWifi(selectedWifiMac);
                                // Each check that finds the connection bumps the stored success
                                // count.
                                wifiDAO.setSuccessfulConnect(wifi.getMac(), Integer.parseInt(wifi.getSuccessful_connections()) + 1);
                                wifiDAO.close();

                                // When the network's owner id differs from the stored userId
                                // (default 0), its network id is saved as wifiToForget so that
                                // AlarmReceiver or BootReceiver removes it later. A network whose
                                // owner id matches stays saved.
                                if (!wifi.getUser_id().equals(Integer.toString(sharedPreferences.getInt("userId", 0)))) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt("wifiToForget", returnArray[1]);
                                    editor.commit();
                                    Log.e("Wifi will be forgotten: ", "Wifi id: " + returnArray[1]);
                                }

                                // Non-premium users get a session that ends with the AlarmReceiver
                                // broadcast set for about five minutes ahead.
                                if (!isPremium) {
                                    setDisconnectTimerForWifi();
                                    Log.e("Timer SET", "YES");
                                }

                                // A second attempt comes from the retry dialog, which has closed
                                // by now, so success is reported with a toast.
                                if (isSecondAttempt) {
                                    Toast.makeText(context, "Successfully reconnected to “" + selectedWifiName + "”", Toast.LENGTH_LONG).show();
                                }

                                // Reloads the list so the connected flag moves to this network's
                                // row.
                                new refreshGoofiiList().execute();

                            } else {
                                continueTrying = true;
                            }
                            // Second check, 6 seconds after the first and 11 seconds after the
                            // start.
                            if (continueTrying) {
                                Handler handler2 = new Handler();
                                handler2.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        boolean continueMore = false;
                                        if (wifiHelper.isConnectedToWifi()) {
                                            pDialog.dismiss();
                                            // On this check and the last, a third slot of 1 skips
                                            // the Connect record; the count update below runs
                                            // either way.
                                            if (returnArray[2] != 1) {
                                                Connect connect = new Connect();
                                                connect.setMac(selectedWifiMac);
                                                connect.setType("successful");

                                                connectDAO.open();
                                                connectDAO.createConnect(connect);
                                                connectDAO.close();
                                            }
                                            WifiDAO wifiDAO = new WifiDAO(context);
                                            wifiDAO.open();
                                            Wifi wifi = wifiDAO.getSpecificWifi(selectedWifiMac);
                                            wifiDAO.setSuccessfulConnect(wifi.getMac(), Integer.parseInt(wifi.getSuccessful_connections()) + 1);
                                            wifiDAO.close();

                                            if (!wifi.getUser_id().equals(Integer.toString(sharedPreferences.getInt("userId", 0)))) {
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putInt("wifiToForget", returnArray[1]);
                                                editor.commit();
                                                Log.e("Wifi will be forgotten: ", "Wifi id: " + returnArray[1]);
                                            }

                                            if (!isPremium) {
                                                setDisconnectTimerForWifi();
                                                Log.e("Timer SET", "YES");
                                            }

                                            if (isSecondAttempt) {
                                                Toast.makeText(context, "Successfully reconnected to “" + selectedWifiName + "”", Toast.LENGTH_LONG).show();
                                            }

                                            new refreshGoofiiList().execute();
                                        } else {
                                            continueMore = true;
                                        }
                                        if (continueMore) {
                                            // Last check, 8 seconds later and 19 seconds after the
                                            // start; it is the only one that handles failure.
                                            Handler handler3 = new Handler();
                                            handler3.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (wifiHelper.isConnectedToWifi()) {
                                                        pDialog.dismiss();

                                                        if (returnArray[2] != 1) {
                                                            Connect connect = new Connect();
                                                            connect.setMac(selectedWifiMac);
                                                            connect.setType("successful");

                                                            connectDAO.open();
                                                            connectDAO.createConnect(connect);
                                                            connectDAO.close();
                                                        }

                                                        WifiDAO wifiDAO = new WifiDAO(context);
                                                        wifiDAO.open();
                                                        Wifi wifi = wifiDAO.getSpecificWifi(selectedWifiMac);
                                                        wifiDAO.setSuccessfulConnect(wifi.getMac(), Integer.parseInt(wifi.getSuccessful_connections()) + 1);
                                                        wifiDAO.close();

                                                        if (!wifi.getUser_id().equals(Integer.toString(sharedPreferences.getInt("userId", 0)))) {
                                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                                            editor.putInt("wifiToForget", returnArray[1]);
                                                            editor.commit();
                                                        }

                                                        if (!isPremium) {
                                                            setDisconnectTimerForWifi();
                                                        }

                                                        if (isSecondAttempt) {
                                                            Toast.makeText(context, "Successfully reconnected to “" + selectedWifiName + "”", Toast.LENGTH_LONG).show();
                                                        }
                                                        new refreshGoofiiList().execute();
                                                    } else {
                                                        // Failure: the dialog closes and a failed Connect
                                                        // record is prepared for this MAC.
                                                        pDialog.dismiss();
                                                        Connect connect = new Connect();
                                                        connect.setMac(selectedWifiMac);
                                                        connect.setType("failed");

                                                        // The failed record is saved only when the first
                                                        // slot is above -80: a value of -70 writes it, -85
                                                        // does not.
                                                        if (returnArray[0] > -80) {
                                                            connectDAO.open();
                                                            connectDAO.createConnect(connect);
                                                            connectDAO.close();
                                                        }

                                                        // Removes the network configuration whose id came
                                                        // back from WifiHelper.connectToWifi in the second
                                                        // slot.
                                                        wifiHelper.forgetNetwork(returnArray[1]);
                                                        // With the screen gone there is no dialog to show, so the
                                                        // toast tells of the failure.
                                                        if (!isSecondAttempt && getActivity() != null) {
                                                            showFailedDialog(selectedWifiMac, selectedWifiName);
                                                        } else {
                                                            Toast.makeText(context, "Unable to connect to wifi!", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            }, 8000);
                                        }
                                    }
                                }, 6000);
                            }
                        }
                    }, 5000);
                } else {
                    Toast.makeText(getActivity().getBaseContext(), "Wifi does not appear to be in range!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity().getBaseContext(), "You need to share at least one wifi to be able to connect to Goofii hotspots!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both buttons call performConnectAction with isSecondAttempt true, so a second failure ends
     * in the toast rather than another dialog.
     */
    public void showFailedDialog(final String selectedWifiMac, final String selectedWifiName) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle("Goofii is unable to connect to this network!")
                .setMessage("")
                .setCancelable(true)
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        performConnectAction(selectedWifiMac, selectedWifiName, true);
                    }
                })
                .setNegativeButton("Report this network to Goofii",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        performConnectAction(selectedWifiMac, selectedWifiName, true);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Joins a network that is not a Goofii network. It remembers any saved configuration with the
     * same SSID, adds a new one and checks at 5, 10 and 15 seconds. Success only closes the
     * dialog, with nothing recorded and no alarm set. Failure removes the added configuration and,
     * if a saved one matched, reconnects to it.
     */
    public void connectToWifi(final String name, final String mac, final String selectedSecurity, String password) {
        pDialog.setMessage("Connecting to network...");
        pDialog.show();

        List<WifiConfiguration> list = wifiHelper.getWifiConfigList();
        // 9999 marks that no saved configuration matched; the failure path checks for it before
        // reconnecting.
        int idForWifiIfSaved = 9999;
        for (WifiConfiguration i : list) {
            // WifiConfiguration.SSID holds the name in double quotes, so the name is wrapped in
            // quotes before comparing. When several saved entries match, the last one in the list
            // wins.
            if (i.SSID.equals("\"" + name + "\"")) {
                idForWifiIfSaved = i.networkId;
                Log.e("IDHESHHS", i.networkId + "");
            }
        }

        wifiHelper.disconnectFromCurrentWifi();
        // addNetwork returns the id of the new configuration, which is kept so the failure path
        // can remove it.
        final int addNetId = wifiHelper.addNetwork(name, mac, password, selectedSecurity);

        Handler handler = new Handler();

        // Copied into a final local so the nested runnables can read it.
        final int finalIdForWifiIfSaved = idForWifiIfSaved;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                boolean continueTrying = false;

                // First check at 5 seconds; a connection here only closes the dialog.
                if (wifiHelper.isConnectedToWifi()) {
                    pDialog.dismiss();
                } else {
                    continueTrying = true;
                }

                if (continueTrying) {
                    Handler handler2 = new Handler();
                    // Second check, 10 seconds after the start.
                    handler2.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            boolean continueMore = false;
                            if (wifiHelper.isConnectedToWifi()) {
                                pDialog.dismiss();
                            } else {
                                continueMore = true;
                            }
                            if (continueMore) {
                                Handler handler3 = new Handler();
                                // Last check, 15 seconds after the start.
                                handler3.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (wifiHelper.isConnectedToWifi()) {
                                            pDialog.dismiss();
                                        } else {
                                            pDialog.dismiss();
                                            // Removes the configuration added above, then returns
                                            // to the previously saved one when there was a match.
                                            wifiHelper.forgetNetwork(addNetId);

                                            if (finalIdForWifiIfSaved != 9999) {
                                                wifiHelper.connectToWifiWithNetId(finalIdForWifiIfSaved);
                                            }

                                            Toast toast = Toast.makeText(context, "Unable to connect to wifi!", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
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

    /**
     * Computes the session end from the current hour, with the minute plus 5 and seconds and
     * milliseconds cleared. Calendar is lenient, so minute 63 rolls into the next hour: at
     * 10:58:40 the target is 11:03:00, 4 minutes 20 seconds away, and sessions always end on a
     * whole minute.
     */
    public void setDisconnectTimerForWifi() {
        Calendar calNow = Calendar.getInstance();
        Calendar calSet = (Calendar) calNow.clone();

        calSet.set(Calendar.HOUR_OF_DAY, calNow.get(Calendar.HOUR_OF_DAY));
        calSet.set(Calendar.MINUTE, calNow.get(Calendar.MINUTE)+5);
        calSet.set(Calendar.SECOND, 0);
        calSet.set(Calendar.MILLISECOND, 0);

        if(calSet.compareTo(calNow) <= 0) {
            //Today Set time passed, count to tomorrow
            calSet.add(Calendar.DATE, 1);
        }

        setAlarm(calSet);
    }

    /**
     * The date extra is the target's day of month, which AlarmReceiver saves as doneForDate.
     * RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
     */
    private void setAlarm(Calendar targetCal){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("date", targetCal.get(Calendar.DATE));
        // A fixed request code of 1 with the same intent means a new alarm replaces the pending
        // one instead of adding another; FLAG_UPDATE_CURRENT gives it this alarm's date.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), pendingIntent);

    }

    // Loads the available Goofii networks in the background.
    private class refreshGoofiiList extends
            AsyncTask<Void, Void, List<Wifi>> {

        /**
         * Runs the scan off the main thread; any exception is swallowed and yields null, which
         * makes refreshWifiList scan again on the main thread.
         */
        @Override
        protected List<Wifi> doInBackground(Void... params) {
            List<Wifi> wifiList = null;

            try {
                wifiList = wifiHelper.getAvailableGoofiNetworks();

            } catch (Exception ignored) {

            }

            return wifiList;
        }

        @Override
        protected void onPostExecute(final List<Wifi> wifis) {

            // Waits 250 ms on the main thread before rebuilding the list and ending the
            // pull-to-refresh spinner.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    refreshWifiList(wifis);
                    // Errors from ending the spinner are ignored; the list has already been
                    // rebuilt by then.
                    try {
                        wifiListViewPull.onRefreshComplete();
                    }
                    catch (Exception ignored) {
                    }

                }
            }, 250);

            super.onPostExecute(wifis);
        }

    }

}
