/*
 * TextView whose four constructors all apply the shared AppUtils.typeface once the superclass has
 * finished setting up, so views built from XML or from code get the same font.
 */
package com.branovel.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.branovel.data.AppUtils;

public class FontTextView extends TextView {

	public FontTextView(Context context) {
		super(context);
		applyCustomTypeface();
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomTypeface();
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyCustomTypeface();
	}
	
	public FontTextView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyCustomTypeface();
	}

	private void applyCustomTypeface() 
	{
		// The typeface is static and is read only here. If it is still null when the view is
		// built, the default font stays, and a later change to it does not reach views that
		// already exist.
		if(AppUtils.typeface != null)
		setTypeface(AppUtils.typeface);
	}

}
