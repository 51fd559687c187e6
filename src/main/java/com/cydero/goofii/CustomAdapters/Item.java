/*
 * Row contract: report an adapter view type, then build or refill the row.
 */
package com.cydero.goofii.CustomAdapters;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView);
}
