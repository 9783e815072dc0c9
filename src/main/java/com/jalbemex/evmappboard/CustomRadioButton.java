/*
 * RadioButton that, in its layout-inflation constructor, loads calibrib.ttf from the application
 * assets and uses it as the typeface.
 */
package com.jalbemex.evmappboard;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CustomRadioButton extends RadioButton {

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "calibrib.ttf");
		setTypeface(tf);

	}

}
