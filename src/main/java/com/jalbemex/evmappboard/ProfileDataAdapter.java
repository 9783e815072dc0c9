package com.jalbemex.evmappboard;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * A list view holding fifteen items: 
 * 1. Game sets 				(Int)
 * 2. Game won 					(Int)					
 * 3. Game Lose 				(Int)
 * 4. X01 Game Sets				(Int)
 * 5. Cricket Game Sets			(Int)
 * 6. Medley Game Sets			(Int)	
 * 7. X01 Average Score			(Float)
 * 8. X01 Highest Average in  a game 	(Float)
 * 9. X01 Points Per Dart		(Float)
 * 10. Bull Shooting				(Int)
 * 11. DoubleBull Shooting			(Int)
 * 12. T20 Shooting					(Int)
 * 13. Cricket Stat					(Float)
 * 14. Cricket Mark Per Dart		(Float)
 * 15. Cricket Mark Per Round		(Float)
 * The Profile Data Structure is defined in the ProfileData class file
 */
	
public class ProfileDataAdapter extends BaseAdapter
{
	private static final String Activity_Tag = "ProfileSetup";
	/**
	 * Each row is a map with two entries, keyed by the strings key_profile_item_title and
	 * key_prodile_item_value. ProfileSetup holds this same list and refills it in place, so it
	 * must keep using exactly these keys.
	 */
	public ArrayList<HashMap<String, String> > list;
	Activity activity;
	TextView itemDescriptionView;
	TextView itemDataView;
	
	public ProfileDataAdapter(Activity activity, ArrayList<HashMap<String, String> > list)
	{
		super();
		this.activity = activity;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows can only be told apart by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.v(Activity_Tag, "pos=" + position);
		View v = convertView;
		ProfileDataViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		// A row view is inflated only when none is recycled. The holder is kept in the view's tag,
		// so findViewById runs once per row view rather than on every bind.
		if (convertView == null)
		{
			v = inflater.inflate(R.layout.profile_data_list_view, parent, false);
			holder = new ProfileDataViewHolder();
			
			holder.item_title 	= (TextView) v.findViewById(R.id.profile_data_item_title);
			holder.item_value	= (TextView) v.findViewById(R.id.profile_data_item_value);
			v.setTag(holder);
		}
		else
		{
			holder = (ProfileDataViewHolder) convertView.getTag();	
		}
		
		HashMap<String, String> map= list.get(position);
		// The value is looked up with the same resource keys ProfileSetup writes. A key mismatch
		// leaves the map lookup returning null.
		holder.item_title.setText(map.get(activity.getResources().getString(R.string.key_profile_item_title)));
		holder.item_value.setText(map.get(activity.getResources().getString(R.string.key_prodile_item_value)));
		return v;
	}
}
