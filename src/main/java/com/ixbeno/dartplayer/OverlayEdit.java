/*
 * An EditText that is placed over other content at pixel coordinates set from outside through x,
 * y, w and h. Those fields must be set before showYourself sizes it and layoutTheOverlay positions
 * it.
 */
package com.ixbeno.dartplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

class OverlayEdit extends EditText {
	float m_stdTextSize;
	int x, y, w, h;
	int retOnCR;
	int retKeyType;
	int kybd;
	int maxInput;
	public OverlayEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_stdTextSize = getTextSize();
		retOnCR = 0;
		retKeyType = 0;
		kybd = 0;
		maxInput = 0;
	}
	
	public void showYourself() {
		
		// Example: with a standard text size of 48px and h = 40, the text shrinks to 32px so it
		// fits inside the box.
		if (m_stdTextSize > h) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, h-8); //4 up 4 down
		}
		else {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, m_stdTextSize);
		}
		// getLayoutParams is non-null only once the view has a parent, so this must run after the
		// view has been added to a layout.
		ViewGroup.LayoutParams vlp = getLayoutParams();
		vlp.height = h;
		vlp.width = w;
		setLayoutParams(vlp);
		setVisibility(View.VISIBLE);
		requestFocus();
	}
	
	public void layoutTheOverlay() {
		layout(x, y, x+w, y+h);
	}
}
