/*
 * Feeds a list view from a list of ListViewDetails entries, one row per entry, inflating or
 * reusing a row layout and filling its five text views. Each row's title is coloured by the
 * entry's state, and every row is given a fixed 30 dp height.
 */
package com.cydero.goofii.CustomAdapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydero.goofii.R;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter
{
	
	public Context _c;
	/**
	 * This is the caller's list itself, not a copy, so getCount and getView always read its
	 * current contents.
	 */
	public ArrayList<ListViewDetails> _data;
	public ListAdapter(ArrayList<ListViewDetails> data, Context c){
		_data = data;
		_c = c;
	}
	
	@Override
	public int getCount() 
	{
		return _data.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return _data.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the row id, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		// A recycled row is reused as it is; only when none is offered is the layout inflated,
		// with no parent, so it has no layout params yet.
		if (v == null) {
		      LayoutInflater inflater = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      v = inflater.inflate(R.layout.listview_item, null);
		      
		   }
		 
		 	//Get the ids of the objects on the list view that we want to populate, and assign it to a variable
			TextView title = (TextView)v.findViewById(R.id.listviewTitle);
			
			TextView subtitle = (TextView)v.findViewById(R.id.listviewSubtitle);
			TextView macAddress = (TextView)v.findViewById(R.id.macAddress);
			TextView successfulConnects = (TextView)v.findViewById(R.id.listviewSuccessful);
			TextView lastConnect = (TextView)v.findViewById(R.id.listviewLastConnect);
			
			//Get the current object for the current iteration of listview
			ListViewDetails msg = _data.get(position);   

			// Disabled wins over connected, so a disabled but connected entry still shows red;
			// otherwise the title is green when connected and black when not.
			if(msg.isDisabled()) {
				title.setTextColor(v.getResources().getColor(R.color.Red));
			} else {
				if(msg.isConnected()) {
					title.setTextColor(v.getResources().getColor(R.color.Green));
				} else {
					title.setTextColor(v.getResources().getColor(R.color.Black));

				}
			}
			
			// Title colour and background are set on every call because a recycled row still
			// carries the values of the entry it last showed.
			v.setBackgroundColor(v.getResources().getColor(R.color.White));

			//Set the text of the listview item to the values of the current object
			title.setText(msg.title);
			subtitle.setText(msg.subtitle);
			macAddress.setText(msg.macAddress);
			successfulConnects.setText(msg.successfulConnects);
			lastConnect.setText(msg.lastConnect);
			// 30 dp is converted to pixels for this screen, e.g. 60 px at density 2, then rounded
			// to whole pixels for the layout params.
			float ListViewHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, v.getResources().getDisplayMetrics());

			
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, Math.round(ListViewHeight));
			v.setLayoutParams(params);
		
		
		return v; 
	}

}
