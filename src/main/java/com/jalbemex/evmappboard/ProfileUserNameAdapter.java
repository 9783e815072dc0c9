package com.jalbemex.evmappboard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ProfileSetup's list of player names. Each row is a map holding the name under the string
 * key_profile_user_name_list. ProfileSetup refills this same list in place.
 */
public class ProfileUserNameAdapter extends BaseAdapter
{
	public ArrayList<HashMap<String, String> > list;
	Activity activity;

	public ProfileUserNameAdapter(Activity activity, ArrayList<HashMap<String, String> > list)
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		TextView nameView;
		// The row's TextView is kept in its tag, so a recycled row skips the lookup.
		if (convertView == null)
		{
			v = activity.getLayoutInflater().inflate(R.layout.profile_user_name_list_view, parent, false);
			nameView = (TextView) v.findViewById(R.id.profile_user_name_item);
			v.setTag(nameView);
		}
		else
		{
			nameView = (TextView) convertView.getTag();
		}

		HashMap<String, String> map = list.get(position);
		nameView.setText(map.get(activity.getResources().getString(R.string.key_profile_user_name_list)));
		return v;
	}
}
