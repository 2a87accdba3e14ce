/*
 * Clips the image to a rounded rectangle sized to the view, using per-corner radii when set and
 * one uniform radius otherwise.
 */
package com.renratix.mobilecounter.android.app.tool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

public class RoundRectCornerImageView extends ImageView{
	
	public Path path;
	public RectF rect;
	public float radius = 18.0f;
	public float[] radii;
	
	
	public RoundRectCornerImageView(Context context) {
		super(context);
		// Views built in code take a 20-dp radius converted to pixels, while inflated ones keep
		// the 18-pixel default.
		radius = ((GlobalVariable) context.getApplicationContext()).dpToPx(context, 20.0f);
		initPath();
	}
	
	public RoundRectCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPath();	
	}
	
	public final void initPath() {
		path = new Path();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// The path is reset on each draw, so it holds only the rounded rectangle for the
		// current size.
		rect = new RectF(0, 0, getWidth(), getHeight());
		path.reset();
		// Radii set through setRaddi take precedence over radius, and Path expects eight values,
		// an x and y pair for each corner.
		if (radii != null) {
			path.addRoundRect(rect, radii, Path.Direction.CW);
		} else {
			path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		}
		
		
		// The clip has to come before super.onDraw so the image is drawn inside the rounded shape.
		canvas.clipPath(path);
		
		super.onDraw(canvas);
	}
	
	
	public void setRaddi(float[] radii) {
		this.radii = radii;
		
	}
	
	
}
