/*
 * Caches a row's TextView so the adapter finds it once.
 */
package com.jalbemex.evmappboard;

import android.widget.TextView;

public class PN_PresenceListViewHolder {
    public TextView PN_PresenceListItemView;
}
