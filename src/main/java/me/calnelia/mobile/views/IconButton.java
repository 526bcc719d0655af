/*
 * Button variant that draws an icon, read from the custom icon attribute, in front of its text
 * using an ImageSpan. Only the two-argument constructor, used when inflating from XML, applies the
 * icon; the other constructors leave a plain button.
 */
package me.calnelia.mobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.Button;

import me.calnelia.mobile.R;

public class IconButton extends Button {

	Drawable mDrawableIcon = null;

	public IconButton(Context context) {
		super(context);
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attrArray = context.obtainStyledAttributes(attrs,
				R.styleable.IconButton);

		mDrawableIcon = attrArray.getDrawable(R.styleable.IconButton_icon); // 获得自定义图标属性的值

		// The icon is a square the size of the text in pixels, so with 42px text it is drawn 42 by
		// 42.
		int text_size = (int) (getTextSize());
		mDrawableIcon.setBounds(0, 0, text_size, text_size);

		CharSequence text = getText();
		SpannableString text_span = new SpannableString("@ " + text); // 文字前留出一个位置。
		ImageSpan icon_span = new ImageSpan(mDrawableIcon,
				ImageSpan.ALIGN_BASELINE);
		// The span covers only index 0, so the image replaces the "@" and the space separates it
		// from the label.
		text_span.setSpan(icon_span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		setText(text_span);

		attrArray.recycle();
	}

	public IconButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
