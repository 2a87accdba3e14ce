/*
 * Tells a registered listener when scrolling brings the page's bottom within threshold pixels of
 * the visible bottom edge.
 */
package com.renratix.mobilecounter.android.app.tool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class EulaWebView extends WebView {
	public EulaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public EulaWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public OnBottomListener listener = null;
	
	public int threshold = 0;
	
	public void setBottomListener(OnBottomListener listener,int threshold) {
		this.listener = listener;
		this.threshold = threshold;
	}
	
	@Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Reached bottom, notify listener
        if (listener!=null 
        		&& computeVerticalScrollRange() - (getHeight() + t) <= threshold) {
             // This runs on every scroll change in range, so it can fire repeatedly; e.g. with
             // range 3000, height 800 and t 2150, 50 remains, which fires at threshold 50.
             listener.onBottomReached(this);
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }
	
	public interface OnBottomListener {
		public void onBottomReached(View v);
	}
}
