/*
 * Shows a list of string maps as rows, each row displaying one map's value under a key read from a
 * string resource. getView inflates the row layout only when it gets no recycled view, keeps the
 * row's TextView in a PN_PresenceListViewHolder stored as the view's tag, and reuses that holder
 * on later calls. The list is the caller's own object, not a copy, so getCount and getView read
 * its current contents.
 */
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

public class PN_PresenceListAdpater extends BaseAdapter{
    public ArrayList<HashMap<String, String>> list;
    Activity activity;
    TextView pnPresenceListItemView;

    private static final String Activity_Tag = "PN Presence List";

    public PN_PresenceListAdpater (Activity activity,
                                   ArrayList<HashMap<String, String>> pnPresenceList) {
        super();
        this.activity = activity;
        this.list = pnPresenceList;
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
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PN_PresenceListViewHolder holder;
        Log.v(Activity_Tag, "pos=" + position);

        LayoutInflater itemInflater = activity.getLayoutInflater();

        if (convertView == null) {
            convertView = itemInflater.inflate(R.layout.pn_presence_list_view, parent, false);
            holder = new PN_PresenceListViewHolder();
            holder.PN_PresenceListItemView = (TextView) convertView.findViewById(R.id.pn_presence_list_item_view);
            convertView.setTag(holder);
        } else {
            // The tag is the holder attached when this recycled view was first inflated.
            holder = (PN_PresenceListViewHolder) convertView.getTag();
        }

        // The position must be within the list's bounds, or ArrayList.get throws.
        HashMap<String, String> data = list.get(position);

        // The key is looked up in resources on each call, and a map without that key gives null as
        // the text.
        holder.PN_PresenceListItemView.setText(
                data.get(
                        activity.getResources().getString(R.string.key_pn_presence_list_item_username)
                )
        );

    return convertView;
    }
}
