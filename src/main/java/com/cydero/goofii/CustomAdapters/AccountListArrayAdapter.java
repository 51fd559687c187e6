package com.cydero.goofii.CustomAdapters;

import android.content.Context;

import java.util.List;

/**
 * The account list's adapter; it also shows CreateAccountListMessage rows, so it keeps the same
 * RowType.
 */
public class AccountListArrayAdapter extends CreateAccountListArrayAdapter {

    /**
     * Adds nothing to the parent; rows still bind themselves through their own Item.
     */
    public AccountListArrayAdapter(Context context, List<Item> items) {
        super(context, items);
    }

}
