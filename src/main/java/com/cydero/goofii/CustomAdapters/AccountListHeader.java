/*
 * Builds the header row of the account list. It reuses the view passed in, or inflates the shared
 * header layout when there is none. It sets the title in the bold Arvo font and pins the row
 * height at 41dp. The reload button calls refreshAnimate on the hosting fragment. getViewType
 * returns the ordinal of the account adapter's HEADER_ITEM type.
 */
package com.cydero.goofii.CustomAdapters;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cydero.goofii.AccountFragment;
import com.cydero.goofii.R;

public class AccountListHeader implements Item {

    /**
     * Must be an AccountFragment, because the reload click casts it and throws ClassCastException
     * for any other fragment.
     */
    private Fragment fragment;
    private final String title;

    public AccountListHeader(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    @Override
    public int getViewType() {
        return AccountListArrayAdapter.RowType.HEADER_ITEM.ordinal();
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
        ImageButton refreshButton = (ImageButton)view.findViewById(R.id.header_reload_button);
        // The listener is set again on every call, which replaces whatever listener a recycled
        // header view still carried.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountFragment)fragment).refreshAnimate();
            }
        });

        TextView text = (TextView) view.findViewById(R.id.listview_header_text);
        text.setText(title);
        text.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvobold.ttf"));

        //Scale the height of this header appropriately depending on the device's display density
        float closedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, view.getResources().getDisplayMetrics());
        // 41dp becomes 82px at density 2.0, and 61.5 rounded to 62px at density 1.5. These new
        // layout params replace any left on a recycled view.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(closedHeight)));

        return view;
    }

}
