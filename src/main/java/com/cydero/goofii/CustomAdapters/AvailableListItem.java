package com.cydero.goofii.CustomAdapters;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydero.goofii.R;

/**
 * Row for a nearby access point with signal, connection history and a connect button.
 */
public class AvailableListItem implements Item {

    String title; //Title of the item, AKA SSID name
    int strength; //Strength of the connection, out of 4
    /**
     * Held and shown as text, not counted, so any formatting is done by the caller.
     */
    String successfulConnects; //Number of successful connections
    String lastConnect; //Last connection made time
    String mac; //MAC address of this access point
    boolean selected; //Is the item selected?
    boolean connected; //Is this item connected presently?
    boolean divider; //Is there a divider below this item?

    public AvailableListItem(String title, int strength, String successfulConnects, String lastConnect, String mac, boolean selected, boolean connected, boolean divider) {
        this.title = title;
        this.strength = strength;
        this.successfulConnects = successfulConnects;
        this.lastConnect = lastConnect;
        this.mac = mac;
        this.selected = selected;
        this.connected = connected;
        this.divider = divider;
    }

    @Override
    public int getViewType() {
        return AvailableListArrayAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.available_listview_item, null);
        } else {
            view = convertView;
        }

        //Typeface
        Typeface fontBold = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvobold.ttf");
        Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvo_regular.ttf");

        //Get each view
        TextView titleView = (TextView) view.findViewById(R.id.available_listviewTitle);
        TextView macAddress = (TextView) view.findViewById(R.id.available_listviewMacAddress);
        TextView successfulView = (TextView) view.findViewById(R.id.available_listviewSuccessful);
        TextView lastConnectView = (TextView) view.findViewById(R.id.available_listviewLastConnect);
        TextView signalStrength = (TextView) view.findViewById(R.id.available_listviewStrengthLabel);
        ImageView signalStrengthIcon = (ImageView) view.findViewById(R.id.available_strength_icon);
        View dividerView = view.findViewById(R.id.available_item_divider);
        Button connectButton = (Button) view.findViewById(R.id.available_connect_button);

        //Remove data if item is "other" type
        if (strength == 0) {
            macAddress.setVisibility(View.GONE);
            successfulView.setVisibility(View.GONE);
            lastConnectView.setVisibility(View.GONE);
            signalStrength.setVisibility(View.GONE);
            signalStrengthIcon.setVisibility(View.GONE);
            connectButton.setVisibility(View.GONE);
        } else {
            macAddress.setVisibility(View.VISIBLE);
            successfulView.setVisibility(View.VISIBLE);
            lastConnectView.setVisibility(View.VISIBLE);
            signalStrength.setVisibility(View.VISIBLE);
            signalStrengthIcon.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.VISIBLE);
        }

        //Format each control
        titleView.setText(title);
        titleView.setTypeface(fontBold);
        macAddress.setText(mac);
        successfulView.setText(successfulConnects);
        successfulView.setTypeface(font);
        lastConnectView.setText(lastConnect);
        lastConnectView.setTypeface(font);
        connectButton.setTypeface(fontBold);
        signalStrength.setTypeface(font);
        // Only 1 to 4 set a label and icon; other values keep what the layout or a recycled view
        // had.
        if (strength == 1) {
            signalStrength.setText("Signal strength: Poor");
            signalStrengthIcon.setImageResource(R.drawable.poor_connection_icon);
        } else if (strength == 2) {
            signalStrength.setText("Signal strength: Fair");
            signalStrengthIcon.setImageResource(R.drawable.fair_connection_icon);
        } else if (strength == 3) {
            signalStrength.setText("Signal strength: Good");
            signalStrengthIcon.setImageResource(R.drawable.good_connection_icon);
        } else if (strength == 4) {
            signalStrength.setText("Signal strength: Excellent");
            signalStrengthIcon.setImageResource(R.drawable.excellent_connection_icon);
        }
        // Throws if lastConnect is null; an empty string means no earlier connection and gives the
        // plain "Connect" label.
        if (lastConnect.equals("")) {
            connectButton.setText("Connect");
        } else {
            connectButton.setText("Connect to Goofii Spot");
        }
        // Runs after the label choice so "Connected" overrides it; a recycled view's button is
        // enabled again for a row that is not connected.
        if (connected) {
            //Disable the connect button and change the label accordingly
            connectButton.setEnabled(false);
            connectButton.setText("Connected");
        } else {
            connectButton.setEnabled(true);
        }

        //Check whether there should be a divider line
        if (divider) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.INVISIBLE);
        }

        //Scale the height of this item appropriately depending on the device's display density
        float closedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, view.getResources().getDisplayMetrics());
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(closedHeight)));

        return view;
    }

}
