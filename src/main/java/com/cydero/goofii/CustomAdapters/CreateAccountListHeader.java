/*
 * Builds the header row of the network list shared by two activities. It reuses or inflates the
 * shared header layout, sets the bold title and fixes the height at 41dp. The reload button calls
 * refreshAnimate on the host activity. Because both activities show this row, the click handler
 * picks the cast by the host's class name when the click happens.
 */
package com.cydero.goofii.CustomAdapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cydero.goofii.AddWifiActivity;
import com.cydero.goofii.CreateAccountActivity;
import com.cydero.goofii.R;

public class CreateAccountListHeader implements Item {

    /**
     * Must be an AddWifiActivity or a CreateAccountActivity. Any host whose local class name is
     * not AddWifiActivity is cast to CreateAccountActivity, and that cast throws for other types.
     */
    private Activity activity;
    private final String title;

    public CreateAccountListHeader(String title, Activity activity) {
        this.title = title;
        this.activity = activity;
    }

    @Override
    public int getViewType() {
        return CreateAccountListArrayAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.listview_header, null);
        } else {
            view = convertView;
        }

        //Add Click Listener to Reload button
        ImageButton refreshButton = (ImageButton) view.findViewById(R.id.header_reload_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("NAMEN", activity.getLocalClassName());
                // getLocalClassName gives the name relative to the app package. So this matches
                // com.cydero.goofii.AddWifiActivity exactly, but not a subclass or a class of that
                // name in a subpackage.
                if (activity.getLocalClassName().equals("AddWifiActivity")) {
                    ((AddWifiActivity) activity).refreshAnimate();
                } else {
                    ((CreateAccountActivity) activity).refreshAnimate();
                }
            }
        });

        TextView text = (TextView) view.findViewById(R.id.listview_header_text);
        text.setText(title);
        text.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvobold.ttf"));

        //Scale the height of this header appropriately depending on the device's display density
        float closedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, view.getResources().getDisplayMetrics());
        // At density 1.5, 41dp becomes 61.5 and rounds to 62px.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(closedHeight)));

        return view;
    }

}
