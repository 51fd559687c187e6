/*
 * Shows the shared wifi networks stored in the local database as clustered markers on a Google
 * map, and lets the user connect to one, get directions to it or search for a place. onCreateView
 * builds the map and calls setUpMap, which reads every stored wifi, filters the wifis by distance
 * for non-premium users and hands the points to initClusterkraf; for non-premium users each
 * location fix runs setUpMap again so the filter follows them. Tapping a single-network marker
 * builds an info window whose connect button calls connectToWifi. connectToWifi checks the
 * connection three times, records the outcome through ConnectDAO and WifiDAO, and for non-premium
 * users schedules an AlarmManager broadcast through setDisconnectTimerForWifi. The premium flag,
 * user id and daily-limit values come from the shared preferences file named preferences.
 */
package com.cydero.goofii;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.goofii.Entities.Connect;
import com.cydero.goofii.Entities.Wifi;
import com.cydero.goofii.HelperClasses.WifiHelper;
import com.cydero.goofii.Sqlite.ConnectDAO;
import com.cydero.goofii.Sqlite.WifiDAO;
import com.cydero.goofii.clusterkraf.ClusterPoint;
import com.cydero.goofii.clusterkraf.Clusterkraf;
import com.cydero.goofii.clusterkraf.InputPoint;
import com.cydero.goofii.clusterkraf.MarkerOptionsChooser;
import com.cydero.goofii.clusterkraf.OnMarkerClickDownstreamListener;
import com.cydero.goofii.clusterkraf.Options;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own location listener: every location request in this class passes this, so removing
 * updates for this listener stops all of them at once.
 */
public class MapFragment extends Fragment implements LocationListener,
        Parcelable {

    /**
     * Obtained from the SupportMapFragment with id map in onCreateView; setUpMap clears it and
     * Clusterkraf draws the markers onto it.
     */
    public GoogleMap mMap;

    /**
     * Rebuilt from scratch on each setUpMap call; each point's tag is the wifi MAC, which the
     * marker chooser and the click listener read back to look the wifi up again.
     */
    ArrayList<InputPoint> inputPoints;

    /**
     * Holds the two-minute updates for non-premium users and is queried for the last known
     * location in onResume and when directions are requested.
     */
    LocationManager locationManager;
    /**
     * Holds the 400 ms updates used to recentre the camera on the first fix. It is fetched from
     * the same LOCATION_SERVICE as locationManager, so both fields refer to one system service.
     */
    LocationManager focusUser;
    Clusterkraf clusterkraf;
    ConnectDAO connectDAO;
    /**
     * Reference point for the 3 km filter. It starts at 0,0 in onCreateView and only moves for
     * non-premium users, from the last known location in onResume and from each fix in
     * onLocationChanged.
     */
    Location userLocation;
    Typeface font;
    Typeface fontBold;
    /**
     * Read once in onCreateView, so a change to the preference takes effect only when the view is
     * created again.
     */
    boolean isPremium;
    SharedPreferences sharedPreferences;
    // Kept for the delayed connection checks and the alarm, which may run after the fragment has
    // left its activity.
    Context context;
    /**
     * Non-cancelable progress dialog shown while connectToWifi checks the connection; a success at
     * any check, or the final failure, dismisses it.
     */
    ProgressDialog pDialog;
    private WifiDAO wifiDatasource;
    WifiHelper wifiHelper;
    EditText searchField;
    TextView header;
    Button searchButton;
    private View view;

    /**
     * The info window added to the activity by the last single-marker tap, or null before any tap;
     * setUpMap, the connect button and a touch on the window remove it from its parent.
     */
    public View infoWindow;

    /**
     * Builds the view and the map each time the view is created. It must run before the other
     * methods here, because it sets the fonts, DAOs, preferences and mMap that they all use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("MapFragment", "OnCreate");

        view = inflater.inflate(R.layout.fragment_map, container, false);

        // Both typefaces are loaded from assets on each view creation and reused for the header,
        // the search views and every info window.
        fontBold = Typeface.createFromAsset(view.getContext().getAssets(),
                "fonts/arvobold.ttf");
        font = Typeface.createFromAsset(view.getContext().getAssets(),
                "fonts/arvo_regular.ttf");

        context = getActivity().getBaseContext();
        // Created here but shown only by connectToWifi; setCancelable(false) keeps the user from
        // backing out while the delayed checks are pending.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        connectDAO = new ConnectDAO(getActivity().getBaseContext());

        // Placeholder position at 0,0 until a real fix arrives, so before then the non-premium
        // filter measures distances from 0,0.
        userLocation = new Location("bleh");
        userLocation.setLatitude(0);
        userLocation.setLongitude(0);

        wifiDatasource = new WifiDAO(getActivity().getBaseContext());
        wifiHelper = new WifiHelper(getActivity().getBaseContext());

        // Looks the map fragment up through this fragment's FragmentManager, so the layout holding
        // R.id.map must already be attached when onCreateView runs.
        mMap = ((SupportMapFragment) getFragmentManager().findFragmentById(
                R.id.map)).getMap();

        try {
            // Any exception from enabling the my-location layer is swallowed, so the rest of the
            // map still loads.
            mMap.setMyLocationEnabled(true);
        } catch (Exception e1) {
        }
        LatLng mapPosition = new LatLng(0, 0);
        sharedPreferences = getActivity().getBaseContext()
                .getSharedPreferences("preferences", Context.MODE_PRIVATE);
        isPremium = sharedPreferences.getBoolean("isPremium", false);
        // The DAO is opened just around the one query and closed right after it, the same
        // open-query-close pattern used for every DAO call in this class.
        wifiDatasource.open();
        try {
            // A user with no shared network leaves the camera at 0,0.
            mapPosition = wifiDatasource
                    .getUserFirstWifiLocation(sharedPreferences.getInt("userId",
                            0));
        } catch (Exception e) {

        }
        wifiDatasource.close();
        // Centres the camera at zoom 11 on the user's first shared wifi, or on 0,0 when the lookup
        // threw.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPosition, 11));

        header = (TextView) view.findViewById(R.id.map_header);
        header.setTypeface(fontBold);

        searchField = (EditText) view.findViewById(R.id.mapFragmentSearchField);
        searchField.setTypeface(font);
        searchButton = (Button) view.findViewById(R.id.mapFragmentSearchButton);
        searchButton.setTypeface(fontBold);

        // Non-premium users get a disabled search field holding the upgrade text and a disabled
        // button, so they cannot start a search from these views.
        if (!isPremium) {
            searchField.setEnabled(false);
            searchField.setText("Go premium to search!");
            searchButton.setEnabled(false);
        }
        // Draws the markers once with the position known at this point; later location fixes
        // redraw them.
        setUpMap();
        return view;
    }

    /**
     * Registers location updates each time the fragment becomes visible, because onPause removes
     * them.
     */
    @Override
    public void onResume() {
        super.onResume();
        locationManager = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);
        focusUser = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);

        // A 400 ms minimum interval and a 0 m minimum distance, so the first fix from either
        // provider arrives quickly; onLocationChanged then drops these fast updates after
        // recentring the camera.
        focusUser.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400,
                0,
                this);
        focusUser.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400,
                0,
                this);


        if (!isPremium) {
            // An empty Criteria sets no requirements, and with enabledOnly set to false
            // getBestProvider may name a provider that is currently off, whose last known location
            // can then be old or null.
            Criteria criteria = new Criteria();
            String provider = locationManager.getBestProvider(criteria, false);

            // 1000 * 60 * 2 = 120000 ms, so a non-premium user's position, and with it the 3 km
            // filter, is refreshed at intervals of about two minutes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60 * 2, 0,
                    this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60 * 2, 0,
                    this);

            Location l = locationManager.getLastKnownLocation(provider);
            // userLocation is seeded only from a last fix that reports an accuracy; otherwise the
            // previous value, 0,0 at first, stays.
            if (l != null && l.hasAccuracy()) {
                userLocation.setLatitude(l.getLatitude());
                userLocation.setLongitude(l.getLongitude());
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // locationManager and focusUser are the same system service, so removing this listener
        // here also stops the 400 ms updates registered through focusUser.
        locationManager.removeUpdates(this);
    }

    /**
     * Rebuilds every marker from the database: it clears the map, closes any open info window,
     * collects the points this user may see and passes them to initClusterkraf. Any exception
     * inside, such as a coordinate string that does not parse, is logged and ends the rebuild
     * early, leaving the map cleared.
     */
    public void setUpMap() {
        try {

            // Removes all markers first, so the rebuilt points do not stack on top of the old
            // ones.
            mMap.clear();
            // Removes an info window left open from a previous marker tap. Before the first tap
            // infoWindow is null, and the resulting exception is swallowed.
            try {
                ((ViewManager) infoWindow.getParent()).removeView(infoWindow);
            } catch (Exception e) {
            }

            // A new list on each call, so points from an earlier call never carry over.
            inputPoints = new ArrayList<InputPoint>();

            wifiDatasource.open();
            List<Wifi> wifis = wifiDatasource.getAllWifis();
            wifiDatasource.close();

            // For non-premium users, onLocationChanged calls this method and then removes every
            // update for this listener, so the fast requests made here do not outlast that
            // callback.
            locationManager = (LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE);
            focusUser = (LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE);
            focusUser.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400,
                    0,
                    this);
            focusUser.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400,
                    0,
                    this);

            for (Wifi wifi : wifis) {
                // Coordinates are stored as strings and parsed as float, so each position keeps
                // only float precision before LatLng widens it to double.
                LatLng pos = new LatLng(Float.parseFloat(wifi.getLatitude()),
                        Float.parseFloat(wifi.getLongitude()));
                InputPoint inputPoint = new InputPoint(pos);
                // The MAC is the key used later to fetch this wifi again with getSpecificWifi.
                inputPoint.setTag(wifi.getMac());
                if (isPremium) {
                    inputPoints.add(inputPoint);
                } else {
                    // Non-premium users only see wifis within 3 km
                    Location l = new Location("A");
                    l.setLatitude(pos.latitude);
                    l.setLongitude(pos.longitude);

                    // distanceTo returns metres; for example, a wifi 2400 m away is added and one
                    // 3100 m away is skipped. Before any fix arrives, the distance is measured
                    // from 0,0.
                    if (userLocation.distanceTo(l) < 3000) {
                        inputPoints.add(inputPoint);
                    }
                }

            }

            initClusterkraf();
        } catch (Exception e) {
            Log.e("Setupmapexception", e.toString());
        }

    }

    /**
     * Creates the Clusterkraf instance that groups inputPoints into markers, and sets how markers
     * look and react to clicks. It does nothing when there is no map or no point, so an empty
     * result leaves the already cleared map without markers and clusterkraf keeps any earlier
     * instance.
     */
    private void initClusterkraf() {

        if (mMap != null && inputPoints != null && inputPoints.size() > 0) {
            final Options options = new Options();

            options.setMarkerOptionsChooser(new MarkerOptionsChooser() {
                @Override
                public void choose(MarkerOptions markerOptions,
                                   ClusterPoint clusterPoint) {
                    if (clusterPoint.size() > 1) {
                        markerOptions.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.goofii_network_icon));
                    } else {
                        markerOptions.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.goofii_network_icon));
                    }
                    // Each marker that gets chosen costs one database lookup by the MAC of the
                    // cluster's first point; that wifi's name becomes the marker title, also for a
                    // cluster of several networks.
                    wifiDatasource.open();
                    Wifi wifi = wifiDatasource.getSpecificWifi(clusterPoint
                            .getPointAtOffset(0).getTag().toString());
                    wifiDatasource.close();
                    markerOptions.title(wifi.getName());
                }
            });

            options.setOnMarkerClickDownstreamListener(new OnMarkerClickDownstreamListener() {
                @Override
                public boolean onMarkerClick(final Marker marker,
                                             final ClusterPoint clusterPoint) {
                    // Return false to let the click propagate downstream for
                    // selection/deselection and InfoWindow display. Return true
                    // to consume the event.

                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard so it does not cover the info window that follows.
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                    // Only a single-network marker gets the custom window; both branches return
                    // false, so the click also goes on to the default handling set by
                    // SHOW_INFO_WINDOW.
                    if (clusterPoint.size() == 1) {
                        Handler handler = new Handler();
                        // The window is built 500 ms later on this handler's thread, and the
                        // posted runnable calls getActivity, so the fragment must still be
                        // attached when it runs.
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                final String mac = clusterPoint
                                        .getPointAtOffset(0).getTag()
                                        .toString();

                                wifiDatasource.open();
                                final Wifi wifi = wifiDatasource
                                        .getSpecificWifi(mac);
                                wifiDatasource.close();

                                // strengthForWifi reads the current signal for this MAC and
                                // calculateSignalStrength turns it into a level; 0 is treated as
                                // out of range, and 1 to 4 choose the icon and label below.
                                int level = wifiHelper
                                        .calculateSignalStrength(wifiHelper
                                                .strengthForWifi(mac));

                                LayoutInflater inflater = (LayoutInflater) getActivity()
                                        .getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE);
                                infoWindow = inflater.inflate(
                                        R.layout.dialog_map_infowindow, null);
                                // A touch that reaches the window itself, rather than being
                                // consumed by one of its buttons, removes the window; returning
                                // false lets the event carry on.
                                infoWindow.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view,
                                                           MotionEvent motionEvent) {
                                        ((ViewManager) view.getParent())
                                                .removeView(view);
                                        return false;
                                    }
                                });

                                // The dialog content is never shown; it is only dismissed after
                                // connecting. The visible window is infoWindow, added to the
                                // activity below.
                                final Dialog dialog = new Dialog(getActivity());
                                dialog.setContentView(R.layout.dialog_map_infowindow);

                                TextView signalStrength = (TextView) infoWindow
                                        .findViewById(R.id.window_signal_strength);
                                signalStrength.setTypeface(font);

                                Button windowConnectButton = (Button) infoWindow
                                        .findViewById(R.id.window_connect_button);
                                windowConnectButton.setTypeface(fontBold);

                                Button windowDirectionsButton = (Button) infoWindow
                                        .findViewById(R.id.window_directions_button);
                                windowDirectionsButton.setTypeface(fontBold);
                                windowDirectionsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The start point is the last known location from the best
                                        // provider, falling back to 0,0 when there is none.
                                        Criteria criteria = new Criteria();
                                        String provider = locationManager
                                                .getBestProvider(criteria, false);
                                        Location currentLocation = locationManager
                                                .getLastKnownLocation(provider);

                                        if (currentLocation == null) {
                                            currentLocation = new Location("bla");
                                            currentLocation.setLatitude(0);
                                            currentLocation.setLongitude(0);
                                        }

                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                                getActivity());
                                        // Copied into a final local because the anonymous listener
                                        // below can capture only final variables.
                                        final Location finalCurrentLocation = currentLocation;
                                        alertDialogBuilder
                                                .setTitle("Are you sure?")
                                                .setMessage(
                                                        "Directions well be shown in Google maps, are you sure you want to continue?")
                                                .setCancelable(true)
                                                .setPositiveButton(
                                                        "Yes",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int id) {
                                                                // Builds a maps URL with saddr as the start and
                                                                // daddr as the tapped marker; for example, a start
                                                                // of 55.6,12.5 and a marker at 55.7,12.6 give
                                                                // saddr=55.6,12.5&daddr=55.7,12.6.
                                                                Intent intent = new Intent(
                                                                        android.content.Intent.ACTION_VIEW,
                                                                        Uri.parse("http://maps.google.com/maps?saddr="
                                                                                + finalCurrentLocation
                                                                                .getLatitude()
                                                                                + ","
                                                                                + finalCurrentLocation
                                                                                .getLongitude()
                                                                                + "&daddr="
                                                                                + marker.getPosition().latitude
                                                                                + ","
                                                                                + marker.getPosition().longitude));
                                                                startActivity(intent);
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        "No",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int id) {
                                                            }
                                                        });
                                        AlertDialog alertDialog = alertDialogBuilder
                                                .create();
                                        alertDialog.show();

                                    }
                                });

                                windowConnectButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The window is removed before connecting, and the
                                        // exception thrown when it is already detached is ignored.
                                        try {
                                            ((ViewManager) infoWindow.getParent())
                                                    .removeView(infoWindow);
                                        } catch (Exception e) {

                                        }
                                        connectToWifi(mac);
                                        dialog.dismiss();
                                    }
                                });

                                ImageView signalIcon = (ImageView) infoWindow
                                        .findViewById(R.id.dialog_signal_icon);
                                // Level 0 disables connecting and hides the icon; a level outside
                                // 0 to 4 keeps the layout's default icon and text.
                                if (level != 0) {
                                    // A network the device is already on shows a disabled button
                                    // reading Connected instead of a connect action.
                                    if (wifiHelper.isConnectedToThisWifi(mac)) {
                                        windowConnectButton.setText("Connected");
                                        windowConnectButton.setEnabled(false);
                                    }

                                    if (level == 1) {
                                        signalIcon
                                                .setImageResource(R.drawable.poor_connection_icon);
                                        signalStrength.setText("Signal: Poor");
                                    } else if (level == 2) {
                                        signalIcon
                                                .setImageResource(R.drawable.fair_connection_icon);
                                        signalStrength.setText("Signal: Fair");
                                    } else if (level == 3) {
                                        signalIcon
                                                .setImageResource(R.drawable.good_connection_icon);
                                        signalStrength.setText("Signal: Good");
                                    } else if (level == 4) {
                                        signalIcon
                                                .setImageResource(R.drawable.excellent_connection_icon);
                                        signalStrength
                                                .setText("Signal: Excellent");
                                    }
                                } else {
                                    signalStrength
                                            .setText("Signal: Not in range.");
                                    signalIcon.setVisibility(View.INVISIBLE);
                                    windowConnectButton.setEnabled(false);
                                }

                                signalStrength.setTypeface(font);

                                TextView title = (TextView) infoWindow
                                        .findViewById(R.id.dialog_map_title);
                                String wifiName = wifi.getName();
                                // Names longer than 17 characters are cut to their first 17; for
                                // example, a 21-character name keeps characters 0 to 16.
                                if (wifiName.length() > 17) {
                                    wifiName = wifiName.substring(0, 17);
                                }
                                title.setText(wifiName);
                                title.setTypeface(fontBold);

                                TextView lastConnect = (TextView) infoWindow
                                        .findViewById(R.id.dialog_map_lastconnect);
                                lastConnect.setTypeface(font);

                                // last_connect is stored as a string holding a long, which is
                                // parsed here before AppStatics.getTimeAgo formats it; a value
                                // that does not parse throws inside the runnable.
                                lastConnect
                                        .setText("Last connect: "
                                                + AppStatics.getTimeAgo(Long.parseLong(wifi
                                                .getLast_connect())));

                                TextView successfulConnections = (TextView) infoWindow
                                        .findViewById(R.id.dialog_map_number_successful);
                                successfulConnections.setTypeface(font);

                                successfulConnections.setText("Successful connections: " + wifi.getSuccessful_connections());

                                // Added on top of the activity's content with MATCH_PARENT in both
                                // directions, so the window covers the whole screen and a touch
                                // anywhere outside its buttons dismisses it.
                                getActivity().addContentView(
                                        infoWindow,
                                        new RelativeLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT));

                            }
                        }, 500);

                        return false;
                    } else {
                        return false;
                    }

                }
            });

            options.setSinglePointClickBehavior(Options.SinglePointClickBehavior.SHOW_INFO_WINDOW);
            // Points closer than 50 pixels on screen are merged into one cluster marker.
            options.setPixelDistanceToJoinCluster(50);
            // 115 dp converted to pixels for the current screen, for example 230 px at a density
            // of 2.0; Math.round turns the float into the int the option takes.
            options.setZoomToBoundsPadding(Math.round(TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115,
                            getResources().getDisplayMetrics())));

            // Replaces the field on each call that gets this far; the new instance draws the
            // markers onto mMap.
            clusterkraf = new Clusterkraf(mMap, options, inputPoints);
        }
    }

    /**
     * Connects to the wifi with this MAC, subject to the daily limit for non-premium users and to
     * the userIsDisabled flag, then checks the result 5, 10 and 15 seconds after the request. A
     * success records a connect, increments the wifi's success count, marks a network owned by
     * another user to be forgotten and, for non-premium users, schedules the disconnect alarm.
     * Failing all three checks forgets the network and shows a toast.
     */
    public void connectToWifi(final String mac) {
        Log.e("Done day", Integer.toString(sharedPreferences.getInt(
                "doneForDate", 0)));
        // Only the day of the month is compared: a stored 14 blocks a non-premium user on any
        // 14th, and the default 0 never matches because days start at 1.
        if (Calendar.getInstance().get(Calendar.DATE) == sharedPreferences
                .getInt("doneForDate", 0) && !isPremium) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    getActivity());
            // set title
            alertDialogBuilder
                    .setTitle("Sorry!")
                    .setMessage(
                            "You have used up your daily Goofii time, upgrade your account to premium for unlimited time!")
                    .setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            // A user flagged as disabled in preferences is told to share a wifi first, and no
            // connection is attempted.
            if (!sharedPreferences.getBoolean("userIsDisabled", false)) {
                // An index 0 of 0 means the network is treated as out of range. Index 1 is the
                // network id later passed to forgetNetwork and saved as wifiToForget, and index 2
                // decides whether the second and third checks log a connect.
                final int[] returnArray = wifiHelper.connectToWifi(mac, "");

                if (returnArray[0] != 0) {

                    pDialog.setMessage("Connecting to wifi...");
                    pDialog.show();

                    // Check the connection up to three times, 5 seconds apart
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // keepTrying is true while isConnectedToWifi reports no connection;
                            // this first check runs 5 s after the request.
                            boolean keepTrying = wifiHelper
                                    .isConnectedToWifi() ? false : true;
                            if (!keepTrying) {
                                pDialog.dismiss();

                                // The first check records the successful connect without looking
                                // at index 2 of returnArray, unlike the later checks.
                                Connect connect = new Connect();
                                connect.setMac(mac);
                                connect.setType("successful");
                                connectDAO.open();
                                connectDAO.createConnect(connect);
                                connectDAO.close();

                                WifiDAO wifiDatasource = new WifiDAO(
                                        context);
                                wifiDatasource.open();
                                Wifi wifi = wifiDatasource
                                        .getSpecificWifi(mac);
                                // The count is stored as a string, so it is parsed, incremented
                                // and written back; for example, 4 becomes 5.
                                wifiDatasource
                                        .setSuccessfulConnect(
                                                wifi.getMac(),
                                                Integer.parseInt(wifi
                                                        .getSuccessful_connections()) + 1);
                                wifiDatasource.close();

                                // When the wifi's owner id differs from this user's id as text (0
                                // if none is stored), the network id is kept under wifiToForget;
                                // commit writes it before returning.
                                if (!wifi.getUser_id().equals(
                                        Integer.toString(sharedPreferences
                                                .getInt("userId", 0)))) {

                                    Editor editor = sharedPreferences.edit();
                                    editor.putInt("wifiToForget",
                                            returnArray[1]);
                                    editor.commit();
                                    Log.e("Wifi will be forgotten: ", "Wifi id: "
                                            + returnArray[1]);
                                }

                                // Only non-premium users get the disconnect alarm.
                                if (!isPremium) {
                                    setDisconnectTimerForWifi();
                                    Log.e("Timer SET", "YES");
                                }
                            }

                            if (keepTrying) {
                                // Second check, 10 s after the request; on success it repeats the
                                // steps of the first check.
                                Handler handler2 = new Handler();
                                handler2.postDelayed(new Runnable() {
                                    public void run() {
                                        boolean keepTrying = wifiHelper
                                                .isConnectedToWifi() ? false : true;

                                        if (!keepTrying) {
                                            pDialog.dismiss();

                                            // A connect is recorded here only when index 2 of
                                            // returnArray is not 1.
                                            if (returnArray[2] != 1) {
                                                Connect connect = new Connect();
                                                connect.setMac(mac);
                                                connect.setType("successful");
                                                connectDAO.open();
                                                connectDAO
                                                        .createConnect(connect);
                                                connectDAO.close();
                                            }

                                            WifiDAO wifiDatasource = new WifiDAO(
                                                    context);
                                            wifiDatasource.open();
                                            Wifi wifi = wifiDatasource
                                                    .getSpecificWifi(mac);
                                            wifiDatasource
                                                    .setSuccessfulConnect(
                                                            wifi.getMac(),
                                                            Integer.parseInt(wifi
                                                                    .getSuccessful_connections()) + 1);
                                            wifiDatasource.close();

                                            if (!wifi.getUser_id().equals(
                                                    Integer.toString(sharedPreferences
                                                            .getInt("userId", 0)))) {

                                                Editor editor = sharedPreferences
                                                        .edit();
                                                editor.putInt("wifiToForget",
                                                        returnArray[1]);
                                                editor.commit();
                                                Log.e("Wifi will be forgotten: ",
                                                        "Wifi id: "
                                                                + returnArray[1]);
                                            }

                                            if (!isPremium) {
                                                setDisconnectTimerForWifi();
                                                Log.e("Timer SET", "YES");
                                            }
                                        }

                                        if (keepTrying) {
                                            // Third and last check, 15 s after the request; only
                                            // here does a missing connection count as a failure.
                                            Handler handler3 = new Handler();
                                            handler3.postDelayed(
                                                    new Runnable() {
                                                        public void run() {
                                                            if (wifiHelper
                                                                    .isConnectedToWifi()) {
                                                                pDialog.dismiss();

                                                                if (returnArray[2] != 1) {
                                                                    Connect connect = new Connect();
                                                                    connect.setMac(mac);
                                                                    connect.setType("successful");
                                                                    connectDAO
                                                                            .open();
                                                                    connectDAO
                                                                            .createConnect(connect);
                                                                    connectDAO
                                                                            .close();
                                                                }

                                                                WifiDAO wifiDatasource = new WifiDAO(
                                                                        context);
                                                                wifiDatasource
                                                                        .open();
                                                                Wifi wifi = wifiDatasource
                                                                        .getSpecificWifi(mac);
                                                                wifiDatasource
                                                                        .setSuccessfulConnect(
                                                                                wifi.getMac(),
                                                                                Integer.parseInt(wifi
                                                                                        .getSuccessful_connections()) + 1);
                                                                wifiDatasource
                                                                        .close();

                                                                if (!wifi.getUser_id()
                                                                        .equals(Integer.toString(sharedPreferences
                                                                                .getInt("userId", 0)))) {
                                                                    Editor editor = sharedPreferences
                                                                            .edit();
                                                                    editor.putInt(
                                                                            "wifiToForget",
                                                                            returnArray[1]);
                                                                    editor.commit();
                                                                }

                                                                if (!isPremium) {
                                                                    setDisconnectTimerForWifi();
                                                                }
                                                            } else {
                                                                pDialog.dismiss();

                                                                Connect connect = new Connect();
                                                                connect.setMac(mac);
                                                                connect.setType("failed");

                                                                // The failed attempt is recorded only when index 0
                                                                // is above -80, so -65 is recorded and -85 is not;
                                                                // the network is forgotten and the toast shown
                                                                // either way.
                                                                if (returnArray[0] > -80) {
                                                                    connectDAO
                                                                            .open();
                                                                    connectDAO
                                                                            .createConnect(connect);
                                                                    connectDAO
                                                                            .close();
                                                                }

                                                                wifiHelper
                                                                        .forgetNetwork(returnArray[1]);

                                                                Toast.makeText(
                                                                        context,
                                                                        "Unable to connect to wifi!",
                                                                        Toast.LENGTH_LONG)
                                                                        .show();
                                                            }
                                                        }
                                                    }, 5000);

                                        }
                                    }
                                }, 5000);

                            }
                        }
                    }, 5000);
                } else {
                    // An index 0 of 0 means neither the progress dialog nor the checks start.
                    Toast.makeText(getActivity().getBaseContext(),
                            "Wifi does not appear to be in range!",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        getActivity().getBaseContext(),
                        "You need to share atleast one wifi to be able to connect to Goofii hotspots!",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns a mutable copy of the given drawable with the cluster size drawn on it in centred
     * white bold italic text, using one of three text sizes taken from the dimension resources.
     */
    private Bitmap getClusterBitmap(Resources res, int bitmapId, int clusterSize) {
        final Paint clusterPaintMedium = new Paint();
        clusterPaintMedium.setColor(0xffffffff);
        clusterPaintMedium.setAlpha(255);
        clusterPaintMedium.setTextAlign(Paint.Align.CENTER);
        clusterPaintMedium.setTypeface(Typeface.create(Typeface.SANS_SERIF,
                Typeface.BOLD_ITALIC));
        clusterPaintMedium.setTextSize(res
                .getDimension(R.dimen.cluster_text_size_medium));

        // The copied paints keep every setting of the medium paint and differ only in text size.
        final Paint clusterPaintSmall = new Paint(clusterPaintMedium);
        clusterPaintSmall.setTextSize(res
                .getDimension(R.dimen.cluster_text_size_small));

        final Paint clusterPaintLarge = new Paint(clusterPaintMedium);
        clusterPaintLarge.setTextSize(res
                .getDimension(R.dimen.cluster_text_size_large));

        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        // inMutable exists from Honeycomb on; on older versions, or when decoding still yields an
        // immutable bitmap, the bitmap is copied as ARGB_8888 so the Canvas can draw on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bmpOptions.inMutable = true;
        }
        Bitmap bmp = BitmapFactory.decodeResource(res, bitmapId, bmpOptions);
        if (!bmp.isMutable()) {
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(bmp);

        Paint paint;
        float y;
        // need to scale down the font when the cluster becomes larger
        if (clusterSize < 100) {
            // For example, a size of 250 on an 80 px high bitmap uses the medium paint with its
            // baseline at 0.60 × 80 = 48 px; below 100 the large paint sits at 64 %, and from 1000
            // on the small paint sits at 56 %.
            paint = clusterPaintLarge;
            y = bmp.getHeight() * .64f;
        } else if (clusterSize < 1000) {
            paint = clusterPaintMedium;
            y = bmp.getHeight() * .60f;
        } else {
            paint = clusterPaintSmall;
            y = bmp.getHeight() * .56f;
        }
        // The text lands in the middle because the paint aligns to CENTER and x is half the width.
        canvas.drawText(String.valueOf(clusterSize), bmp.getWidth() * .5f, y,
                paint);

        return bmp;
    }

    /**
     * Receives fixes from every request made with this listener. For non-premium users it updates
     * the filter position and rebuilds the markers; for all users it then moves the camera to the
     * fix at the current zoom and stops the fast updates.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (!isPremium) {
            userLocation.setLatitude(location.getLatitude());
            userLocation.setLongitude(location.getLongitude());
            setUpMap();
        }

        double focusLatitude = location.getLatitude();
        double focusLongtitude = location.getLongitude();
        LatLng latLng = new LatLng(focusLatitude, focusLongtitude);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng,
                mMap.getCameraPosition().zoom);
        Log.e("MapFragment", "CameraChanged");

        mMap.animateCamera(cameraUpdate);

        // Only the first fix recentres the camera. Because both managers are the same service,
        // this also stops a free user's two-minute updates, so they are asked for again.
        focusUser.removeUpdates(this);
        if (!isPremium) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60 * 2, 0,
                    this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60 * 2, 0,
                    this);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Geocodes the typed text in the background so the camera can move to the first match; the
     * field is cleared right after being read, and the keyboard is hidden.
     */
    public void search() {
        String searchString = searchField.getText().toString();
        Log.e("Searchstring", searchString);
        searchField.setText("");
        // A new task on each call, because an AsyncTask instance can run only once.
        new GeocoderTask().execute(searchString);
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel content holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    /**
     * Runs the geocoder off the main thread, then moves the camera on the main thread.
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        /**
         * Calls getActivity on the background thread, so the fragment must still be attached while
         * the task works.
         */
        @Override
        protected List<Address> doInBackground(String... locationName) {
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(getActivity().getBaseContext());
            List<Address> addresses = null;

            try {
                // Getting a maximum of 3 Address that matches the input text
                addresses = geocoder.getFromLocationName(locationName[0], 3);
            } catch (IOException e) {
                // An IOException leaves addresses null, which onPostExecute reports as not found.
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {

            // Runs on the main thread after doInBackground, and treats a null list the same as an
            // empty one.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(getActivity().getBaseContext(),
                        "Location not found.", Toast.LENGTH_SHORT).show();
            } else {
                // Move the camera to the first matching address
                for (int i = 0; i < addresses.size(); i++) {

                    Address address = addresses.get(i);

                    LatLng latLng = new LatLng(address.getLatitude(),
                            address.getLongitude());

                    String addressText = String.format(
                            "%s, %s",
                            address.getMaxAddressLineIndex() > 0 ? address
                                    .getAddressLine(0) : "", address
                                    .getCountryName());

                    if (i == 0) {
                        // Zoom 13 is closer than the zoom 11 used for the starting view.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
                    }
                }
            }
        }
    }

    /**
     * Targets the start of the next minute: one is added to the minute, then seconds and
     * milliseconds are zeroed. For example, at 10:15:42 it targets 10:16:00, about 18 s later; at
     * 10:59:30 the lenient Calendar rolls minute 60 over to 11:00:00.
     */
    public void setDisconnectTimerForWifi() {
        Calendar calNow = Calendar.getInstance();
        Calendar calSet = (Calendar) calNow.clone();
        calSet.set(Calendar.HOUR_OF_DAY, calNow.get(Calendar.HOUR_OF_DAY));
        calSet.set(Calendar.MINUTE, calNow.get(Calendar.MINUTE) + 1);
        calSet.set(Calendar.SECOND, 0);
        calSet.set(Calendar.MILLISECOND, 0);

        if (calSet.compareTo(calNow) <= 0) {
            // Today Set time passed, count to tomorrow
            calSet.add(Calendar.DATE, 1);
        }

        setAlarm(calSet);
    }

    /**
     * Sets a one-shot alarm that broadcasts to AlarmReceiver at the given time, carrying the
     * target's day of the month as the date extra.
     */
    private void setAlarm(Calendar targetCal) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("date", targetCal.get(Calendar.DATE));
        // Request code 1 with the same intent resolves to the same PendingIntent every time, so a
        // new alarm replaces any pending one instead of adding a second; FLAG_UPDATE_CURRENT gives
        // it this alarm's date.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device if it is asleep when the alarm is
        // due.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                targetCal.getTimeInMillis(), pendingIntent);
    }
}
