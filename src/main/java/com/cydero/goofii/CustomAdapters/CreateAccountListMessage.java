/*
 * Shows a single line of text as its own row type in the account-creation list. It uses the
 * regular Arvo font and a tall fixed height of 100dp. It has no buttons, and no state beyond the
 * text given at construction.
 */
package com.cydero.goofii.CustomAdapters;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cydero.goofii.R;

public class CreateAccountListMessage implements Item {

    private final String title;

    public CreateAccountListMessage(String title) {
        this.title = title;
    }

    @Override
    public int getViewType() {
        // MESSAGE_ITEM gives this row a view type separate from the header and item rows of the
        // same adapter.
        return CreateAccountListArrayAdapter.RowType.MESSAGE_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.listview_message, null);
        } else {
            view = convertView;
        }

        TextView text = (TextView) view.findViewById(R.id.listview_message_text);
        text.setText(title);
        text.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), "fonts/arvo_regular.ttf"));

        //Scale the height of this message appropriately depending on the device's display density
        float closedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, view.getResources().getDisplayMetrics());
        // 100dp is 200px at density 2.0, or 150px at density 1.5.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(closedHeight)));

        return view;
    }

}
