package com.cydero.goofii.CustomAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter over rows that bind themselves; each row's view type is its RowType ordinal.
 */
public class CreateAccountListArrayAdapter extends ArrayAdapter<Item> {

    /**
     * Shared by the subclasses, so the header, item and message rows of one list never share an
     * ordinal.
     */
    public enum RowType {
        /**
         * Adding a constant raises getViewTypeCount; every Item's getViewType must stay below that
         * count, so 0 to 2 now.
         */
        HEADER_ITEM, LIST_ITEM, MESSAGE_ITEM
    }

    private final LayoutInflater inflater;

    public CreateAccountListArrayAdapter(Context context, List<Item> items) {
        // Resource 0 is never inflated, because getView hands inflation to the row.
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView only passes back a convertView of the same view type, so a row may reuse it but
        // must reset every field it shows.
        return getItem(position).getView(inflater, convertView);
    }

}
