/*
 * CompoundButton that takes its default look from the platform checkbox style, giving a checkable
 * toggle that XML attributes can restyle.
 */
package me.calnelia.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class MyRadioButton extends CompoundButton {

	public MyRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.checkboxStyle);
	}

}
