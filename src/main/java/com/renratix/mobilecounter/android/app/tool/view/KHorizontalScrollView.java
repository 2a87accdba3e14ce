/*
 * A horizontal scroll view that adds no behavior and only passes its arguments to the parent.
 */
package com.renratix.mobilecounter.android.app.tool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class KHorizontalScrollView extends HorizontalScrollView {
	public KHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
