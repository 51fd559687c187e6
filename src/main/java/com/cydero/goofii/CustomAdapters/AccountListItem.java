/*
 * Fills one row of the account list. It reuses or inflates the account item layout, then sets the
 * title, the MAC address, the bold fonts, the divider and the disabled styling. The row height is
 * fixed at 40dp. The divider and the disabled state are each applied in both branches, so a
 * recycled row carries nothing over from the item it last showed.
 */
package com.cydero.goofii.CustomAdapters;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.cydero.goofii.R;

public class AccountListItem implements Item {

    Boolean divider; //If True, a divider line will be displayed underneath the item

    String title;
    int strength;
    String mac;
    /**
     * When true, the title turns red and the first button reads Confirm; otherwise the title is
     * black and the button reads Change password. This field and divider are boxed Booleans, so a
     * null value throws on unboxing when getView runs.
     */
    Boolean disabled;

    public AccountListItem(String title, int strength, String mac, Boolean divider, Boolean disabled) {
        this.title = title;
        this.strength = strength;
        this.mac = mac;
        this.divider = divider;
        this.disabled = disabled;
    }

    @Override
    public int getViewType() {
        return AccountListArrayAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {

        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.account_listview_item, null);
        } else {
            view = convertView;
        }

        //Typeface
        Typeface fontBold = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvobold.ttf");

        //Get each view
        TextView titleView = (TextView) view.findViewById(R.id.account_listviewTitle);
        TextView macAddress = (TextView) view.findViewById(R.id.account_listview_macAddress);
        View dividerView = view.findViewById(R.id.account_item_divider);
        // Only the font is set on this button here; its label depends on disabled and is chosen
        // further down.
        Button changePassButton = (Button) view.findViewById(R.id.account_listview_select_button);
        Button deleteButton = (Button) view.findViewById(R.id.account_listview_delete_button);

        //Format each control
        titleView.setText(title);
        titleView.setTypeface(fontBold);
        macAddress.setText(mac);
        changePassButton.setTypeface(fontBold);
        deleteButton.setTypeface(fontBold);

        //Divider
        //Check whether there should be a divider line
        if (divider) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the divider's space, so every row lays out the same
            // whether or not the line is drawn.
            dividerView.setVisibility(View.INVISIBLE);
        }

        //Set text to red if network is disabled
        if (disabled) {
            titleView.setTextColor(view.getResources().getColor(R.color.Red));
            changePassButton.setText("Confirm");
        } else {
            titleView.setTextColor(view.getResources().getColor(R.color.Black));
            changePassButton.setText("Change password");
        }

        //Scale the height of this item appropriately depending on the device's display density
        float closedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, view.getResources().getDisplayMetrics());
        // 40dp is 80px at density 2.0, or 120px at density 3.0.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(closedHeight)));

        return view;
    }

}
