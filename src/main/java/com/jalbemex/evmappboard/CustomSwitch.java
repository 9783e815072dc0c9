/*
 * Switch whose layout-inflation constructor reads calibrib.ttf from the app assets and applies it
 * as its typeface.
 */
package com.jalbemex.evmappboard;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Switch;

public class CustomSwitch extends Switch {

	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "calibrib.ttf");
		setTypeface(tf);

	}

}
