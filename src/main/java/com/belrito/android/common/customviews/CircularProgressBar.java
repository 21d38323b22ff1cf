/*
 * Draws a circular progress indicator: a stroked full circle as background, with a filled pie
 * slice on top that grows clockwise from twelve o'clock as progress goes from 0 to 100. The
 * constructor reads styled attributes and builds both paints. onSizeChanged sizes the circle and
 * its stroke from the view, and onDraw paints with them.
 */
package com.belrito.android.common.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import com.swisscom.businesstelephony.android.R;


public class CircularProgressBar extends View {

	private Paint progressPaint;
	private Paint backgroundPaint;

	/**
	 * Percent of the circle to fill; setProgress cuts values above 100 to 100.
	 */
	private float progress = 0;

	/**
	 * Resource defaults that readAttributes keeps unless the XML sets barWidth or barPadding.
	 */
	private float barWidth = (float) getResources().getDimension(R.dimen.bar_width);
	private float barPadding = (float) getResources().getDimension(R.dimen.bar_padding);

	private int color = Color.BLACK;
	private int backgroundColor = Color.GRAY;

	private RectF backgroundBounds = new RectF();
	private RectF progressBounds = new RectF();

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// The context theme is used to extract styled attributes.
		Resources.Theme theme = context.getTheme();
		TypedArray attributes = theme.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, 0, 0);

		try {
			progress = attributes.getFloat(R.styleable.CircularProgressBar_progress, progress);
			barWidth = attributes.getDimension(R.styleable.CircularProgressBar_barWidth, barWidth);
			barPadding = attributes.getDimension(R.styleable.CircularProgressBar_barPadding, barPadding);
			color = attributes.getInt(R.styleable.CircularProgressBar_color, color);
			backgroundColor = attributes.getInt(R.styleable.CircularProgressBar_backgroundColor, backgroundColor);
		} finally {
			attributes.recycle();
		}

		// The paints exist only once this has run, so onSizeChanged, onDraw and the setters rely
		// on the constructor calling it first.
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setColor(backgroundColor);

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setStyle(Paint.Style.FILL);
		progressPaint.setColor(color);
	}

	public int getColor() {
		return this.color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draw the entire background
		canvas.drawArc(backgroundBounds, -90, 360, true, backgroundPaint);

		// Draw the progress as a slice starting at the top.
		float translatedProgress = (progress / 100) * 360;
		// Progress 25 gives 25 / 100 * 360 = 90 degrees, a slice from twelve to three o'clock, as
		// Android angles start at three o'clock and turn clockwise.
		canvas.drawArc(progressBounds, -90, translatedProgress, true, progressPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// For a 200 x 300 view, the integer halves give min 100, outer radius 85 and stroke 15;
		// the slice is inset by (int) 7.5 = 7 and spans 22,72 to 178,228.
		float outerRadius = Math.min(w / 2, h / 2) * 0.85f;

		float cx = w / 2f;
		float cy = h / 2f;

		// Stroke width and bounds of the background circle
		backgroundPaint.setStrokeWidth(Math.min(w / 2, h / 2) - outerRadius);
		backgroundBounds.set(cx-outerRadius, cy-outerRadius, cx+outerRadius, cy+outerRadius);

		// Sets the progress bounds accordingly
		int outerPadding = (int) ((Math.min(w / 2, h / 2) - outerRadius) / 2);
		progressBounds.set(cx-outerRadius+outerPadding, cy-outerRadius+outerPadding, cx+outerRadius-outerPadding, cy+outerRadius-outerPadding);


		invalidate();
	}

	/**
	 * Only recolors the ring; the view's own background stays as it is because super is not
	 * called.
	 */
	@Override
	public void setBackgroundColor(final int backgroundColor) {
		this.backgroundColor = backgroundColor;
		backgroundPaint.setColor(backgroundColor);

		invalidate();
		requestLayout();
	}

	public void setColor(int color) {
		this.color = color;
		progressPaint.setColor(color);

		invalidate();
		requestLayout();
	}

	public void setProgress(float p) {
		progress = p <= 100 ? p : 100;
		invalidate();
	}

}
