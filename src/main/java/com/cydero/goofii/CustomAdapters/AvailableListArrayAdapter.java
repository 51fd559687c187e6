package com.cydero.goofii.CustomAdapters;

import android.content.Context;

import java.util.List;

/**
 * The available list's adapter; it also shows CreateAccountListMessage rows, so it keeps the same
 * RowType.
 */
public class AvailableListArrayAdapter extends CreateAccountListArrayAdapter {

    /**
     * Same rows and view types as the parent; only the type name differs.
     */
    public AvailableListArrayAdapter(Context context, List<Item> items) {
        super(context, items);
    }

}
