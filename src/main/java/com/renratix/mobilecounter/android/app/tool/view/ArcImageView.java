/*
 * Draws the image, then a 10-pixel stroked arc over it that starts at the top and sweeps by
 * degree, clockwise when positive and counter-clockwise otherwise. The sweep gradient is rebuilt
 * on each draw so its color stops span only the arc, and v2 selects a second color pair.
 */
package com.renratix.mobilecounter.android.app.tool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ArcImageView extends ImageView {

	public Paint arcPaint;
	public boolean clockwise = true;
	public float degree = 0;
	public boolean v2 = false;

	public ArcImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public final void initPaint() {
		arcPaint = new Paint();
	}

	public float getDegree() {
		return degree;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		clockwise = degree > 0;
		
		// Clockwise stops run from zero to the arc's fraction of a turn, e.g. 90 degrees gives 0
		// and 0.25.
		float[] pos ={0.0f,(Math.abs(degree)*1.0f / 360.0f)};
		int[] color = {Color.parseColor("#ccd9ff"), Color.parseColor("#1a53ff")};
		
		// A negative degree puts the stops at the end of the turn, e.g. -90 gives 0.75 to 1.0, and
		// the colors are reversed so the arc's start keeps the first color.
		float[] pos2 = {((degree*1.0f +360.0f) / 360.0f), 1.0f};
		
		float[] pos3 = clockwise ? pos : pos2; 
		int[] color3 = clockwise ? color : new int[] {Color.parseColor("#1a53ff"),
				Color.parseColor("#ccd9ff") };
		
		if (v2) {
			color3 = clockwise ? new int[] {Color.parseColor("#92de8b"),
					Color.parseColor("#0ab68b") } : new int[] {Color.parseColor("#0ab68b"),
						Color.parseColor("#92de8b") };				
		}
			Shader shader = new SweepGradient(getMeasuredWidth() / 2,
					getMeasuredHeight() / 2, color3 , pos3);
			Matrix matrix = new Matrix();
			// Rotating by 270 moves the gradient's zero to the top, where the arc starts.
			matrix.setRotate(270, getMeasuredWidth() / 2,
					getMeasuredHeight() / 2);
			shader.setLocalMatrix(matrix);

			arcPaint.setShader(shader);

			arcPaint.setAntiAlias(true);
			arcPaint.setStyle(Paint.Style.STROKE);
			arcPaint.setStrokeWidth(10);
		
		// E.g. for a 200-pixel square, raddi is 105 and the rectangle's half-size is 95, so the
		// bounds run 5 to 195 and the stroke's outer edge meets the view edge.
		float raddi = Math.min(getWidth(), getHeight()) / 2 + 5.0f; 
		float left = getWidth() / 2;
		float top = getHeight() / 2 - (raddi - arcPaint.getStrokeWidth());
		float right = getWidth() / 2 + (raddi - arcPaint.getStrokeWidth());
		float bottom = getHeight() / 2 + (raddi - arcPaint.getStrokeWidth());
		RectF rectF = new RectF(0, 0, 0, 0);
		rectF.set(left - (raddi - arcPaint.getStrokeWidth()), top, right, bottom);
		canvas.drawArc(rectF, 270, degree, false, arcPaint);

		invalidate();
	}

	public void setDegree(float degree) {
		this.degree = degree;
	}

	public void setV2(boolean v2) {
		this.v2 = v2;
	}

}
