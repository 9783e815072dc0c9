/*
 * Button whose layout-inflation constructor loads calibrib.ttf from the app assets and sets it as
 * the typeface.
 */
package com.jalbemex.evmappboard;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		Typeface tf = Typeface.createFromAsset(context.getAssets(), "calibrib.ttf");
		setTypeface(tf);
	}

}
