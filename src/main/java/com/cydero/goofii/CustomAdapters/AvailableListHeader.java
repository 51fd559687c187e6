package com.cydero.goofii.CustomAdapters;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cydero.goofii.AvailableFragment;
import com.cydero.goofii.R;

/**
 * Header row for the available list; it is either the top header with a reload button or the
 * greyed header before the "Other" section.
 */
public class AvailableListHeader implements Item {

    private Fragment fragment;
    private final String title;
    private boolean isOtherHeader = false; //Does this header come at the top of the list or before the Other section?

    /**
     * The fragment must be an AvailableFragment when isOtherHeader is false, or a reload click
     * fails with a cast error.
     */
    public AvailableListHeader(String title, boolean isOtherHeader, Fragment fragment) {
        this.title = title;
        this.isOtherHeader = isOtherHeader;
        this.fragment = fragment;
    }

    @Override
    public int getViewType() {
        return AvailableListArrayAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.listview_header, null);
        } else {
            view = convertView;
        }

        TextView text = (TextView) view.findViewById(R.id.listview_header_text);
        text.setText(title);
        text.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvobold.ttf"));

        ImageButton refreshButton = (ImageButton)view.findViewById(R.id.header_reload_button);
        // Both branches set the color and the reload button, since a recycled view may come from
        // the other kind of header.
        if (isOtherHeader) {
            text.setTextColor(view.getResources().getColor(R.color.Gray));
            refreshButton.setVisibility(View.INVISIBLE);
        } else {
            text.setTextColor(view.getResources().getColor(R.color.Black));
            refreshButton.setVisibility(View.VISIBLE);
            //Add Click Listener to Reload button
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AvailableFragment)fragment).refreshAnimate();
                }
            });
        }

        //Scale the height of this header appropriately depending on the device's display density
        float closedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, view.getResources().getDisplayMetrics());
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(closedHeight)));

        return view;
    }

}
