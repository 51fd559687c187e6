/*
 * Fills one network row in the account-creation list. It shows the title, the MAC address and the
 * security type, plus a signal label and icon chosen from strength. The title turns green when the
 * row is selected, and a divider is optional. The row height is fixed at 50dp. Three Arvo
 * typefaces are loaded from assets on each call, and the title switches to italic for the
 * hidden-network placeholder.
 */
package com.cydero.goofii.CustomAdapters;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydero.goofii.R;

public class CreateAccountListItem implements Item {

    String title;
    /**
     * Values 1 to 4 pick Poor, Fair, Good or Excellent. Any other value sets neither the label nor
     * the icon, so a recycled row keeps the ones it showed before.
     */
    int strength;
    String mac;
    /**
     * Boxed Booleans, so a null selected or divider throws on unboxing when getView runs.
     */
    Boolean selected;
    Boolean divider; //If True, a divider line will be displayed underneath the item
    /**
     * Shown exactly as passed in, with no checking or mapping.
     */
    String securityType;

    public CreateAccountListItem(String title, int strength, String mac, Boolean selected, Boolean divider, String securityType) {
        this.title = title;
        this.strength = strength;
        this.mac = mac;
        this.selected = selected;
        this.divider = divider;
        this.securityType = securityType;
    }

    @Override
    public int getViewType() {
        return CreateAccountListArrayAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.create_account_listview_item, null);
        } else {
            view = convertView;
        }

        //Typeface
        Typeface fontBold = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvobold.ttf");
        Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvo_regular.ttf");
        Typeface fontItalic = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvo_italic.ttf");

        //Get each view
        TextView titleView = (TextView) view.findViewById(R.id.create_listviewTitle);
        TextView subtitleView = (TextView) view.findViewById(R.id.create_listview_subtitle);
        TextView macAddress = (TextView) view.findViewById(R.id.create_listview_macAddress);
        TextView securityTypeView = (TextView) view.findViewById(R.id.create_listSecurity);
        ImageView signalStrengthIcon = (ImageView) view.findViewById(R.id.create_strength_icon);
        View dividerView = view.findViewById(R.id.create_item_divider);

        //Format each control
        titleView.setText(title);
        // Only an exact match on "- Hidden -" chooses italic; every other title is bold. equals
        // throws if title is null.
        if (title.equals("- Hidden -")) {
            titleView.setTypeface(fontItalic);
        } else {
            titleView.setTypeface(fontBold);
        }
        // Only the font is set here, since the subtitle's text comes from the strength branch
        // below.
        subtitleView.setTypeface(font);
        macAddress.setText(mac);
        securityTypeView.setText(securityType);

        //Signal strength label/icon
        if (strength == 1) {
            subtitleView.setText("Signal strength: Poor");
            signalStrengthIcon.setImageResource(R.drawable.poor_connection_icon);
        } else if (strength == 2) {
            subtitleView.setText("Signal strength: Fair");
            signalStrengthIcon.setImageResource(R.drawable.fair_connection_icon);
        } else if (strength == 3) {
            subtitleView.setText("Signal strength: Good");
            signalStrengthIcon.setImageResource(R.drawable.good_connection_icon);
        } else if (strength == 4) {
            subtitleView.setText("Signal strength: Excellent");
            signalStrengthIcon.setImageResource(R.drawable.excellent_connection_icon);
        }

        //Set item color to green if it is selected
        if (selected) {
            // Green marks the selected network, and the else branch turns a recycled, previously
            // selected row back to black.
            titleView.setTextColor(view.getResources().getColor(R.color.Green));
        } else {
            titleView.setTextColor(view.getResources().getColor(R.color.Black));
        }

        //Check whether there should be a divider line
        if (divider) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.INVISIBLE);
        }

        //Scale the height of this item appropriately depending on the device's display density
        float closedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, view.getResources().getDisplayMetrics());
        // 50dp is 100px at density 2.0, or 75px at density 1.5.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(closedHeight)));

        return view;
    }

}
