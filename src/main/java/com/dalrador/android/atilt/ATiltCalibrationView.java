/*
 * Plots an accelerometer reading as a red dot over a fixed target: a black ring at the view's
 * centre, with four lines running from the ring to each edge. All sizes are fractions of the
 * view's width and height, and updateSizes recomputes them whenever onSizeChanged reports new
 * dimensions. Callers pass raw x and y readings to updateAccelValues, which maps them onto pixels
 * and requests a redraw. onDraw paints the ring, then the lines, then the dot.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ATiltCalibrationView extends ImageView {

	private static final float DOT_SIZE = 0.06f;
	private static final float CENTER_CIRCLE_SIZE = 0.12f;
	private static final float CENTER_STROKE_SIZE = 0.015f;
	private static final float LINE_STROKE_SIZE = 0.01f;
	/**
	 * Readings are clamped to this range, so any tilt beyond ±10 pins the dot to an edge.
	 */
	private static final float MIN_ACCEL = -10.0f;
	private static final float MAX_ACCEL = 10.0f;
	
	private int m_viewWidth;
	private int m_viewHeight;
	private int m_viewHalfWidth;
	private int m_viewHalfHeight;
	private int m_dotWidth;
	private int m_dotHeight;
	private int m_dotHalfWidth;
	private int m_dotHalfHeight;
	private Point m_dotPosition;
	
	private ShapeDrawable m_calibrationDot;
	private ShapeDrawable m_centerCircle;
	private Paint m_linePaint;
	
	/**
	 * Read in updateAccelValues to decide whether the two axes must be swapped.
	 */
	private Configuration m_config;
	
	public ATiltCalibrationView(Context context) {
		super(context);

		initializeShapes(context);
	}

	public ATiltCalibrationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initializeShapes(context);
	}

	public ATiltCalibrationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initializeShapes(context);
	}
	
	private void initializeShapes(Context context) {
		
		m_config = getResources().getConfiguration(); 
		
		// These are whatever the view reports at construction; onSizeChanged later replaces them
		// with the laid-out size.
		int width = getWidth();
		int height = getHeight();

	    m_viewWidth = width;
	    m_viewHeight = height;
	    m_viewHalfWidth = Math.round(width / 2.0f);
	    m_viewHalfHeight = Math.round(height / 2.0f);
	    m_dotPosition = new Point(m_viewHalfWidth, m_viewHalfHeight);
		
	    m_calibrationDot = new ShapeDrawable(new OvalShape());
	    m_calibrationDot.getPaint().setColor(0xFFFF0000);
	    
	    m_centerCircle = new ShapeDrawable(new OvalShape());
	    m_centerCircle.getPaint().setColor(0xFF000000);
	    m_centerCircle.getPaint().setStyle(Paint.Style.STROKE);
	    
	    m_linePaint = new Paint();
	    m_linePaint.setColor(0xFF000000);
	    m_linePaint.setStyle(Paint.Style.STROKE);
	    
	    updateSizes();
	}
	
	private void updateSizes() {
		int w = m_viewWidth;
		int h = m_viewHeight;
		int hw = m_viewHalfWidth;
		int hh = m_viewHalfHeight;
		
		// For a 480×800 view: the dot is 29×48 and the ring 58×96, centred on (240, 400). The ring
		// stroke is 7.2 and the line stroke 4.8, both taken from width alone.
		m_dotWidth = Math.round(w * DOT_SIZE);
		m_dotHeight = Math.round(h * DOT_SIZE);
		m_dotHalfWidth = Math.round(m_dotWidth / 2.0f);
		m_dotHalfHeight = Math.round(m_dotHeight / 2.0f);

		int circleWidth = Math.round(w * CENTER_CIRCLE_SIZE);
		int circleHeight = Math.round(h * CENTER_CIRCLE_SIZE);
		int circleLeft = Math.round(hw - (circleWidth / 2.0f));
		int circleTop = Math.round(hh - (circleHeight / 2.0f));
		int circleRight = circleLeft + circleWidth;
		int circleBottom = circleTop + circleHeight;
		
		m_centerCircle.getPaint().setStrokeWidth(w * CENTER_STROKE_SIZE);
		m_centerCircle.setBounds(circleLeft, circleTop, circleRight, circleBottom);
		m_linePaint.setStrokeWidth(w * LINE_STROKE_SIZE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
	    m_viewWidth = w;
	    m_viewHeight = h;
	    m_viewHalfWidth = Math.round(w / 2.0f);
	    m_viewHalfHeight = Math.round(h / 2.0f);
	    
	    updateSizes();
	}
	
	public void updateAccelValues(float x, float y) {
		
		int xPosition;
		int yPosition;
		
		// In landscape the axes swap: a raw (3, 4) becomes (-4, 3) before clamping.
		if (Configuration.ORIENTATION_LANDSCAPE == m_config.orientation) {
			float tmp = x;
			x = -y;
			y = tmp;
		}
		
		if (x > MAX_ACCEL) {
			x = MAX_ACCEL;
		} else if (x < MIN_ACCEL) {
			x = MIN_ACCEL;
		}
		
		// Maps -10..10 onto 0..width, with half the width from integer division; for width 480, x
		// = 5 gives 240 + 240 × 0.5 = 360.
		xPosition = Math.round((m_viewWidth / 2) + ((m_viewWidth / 2) * (x / MAX_ACCEL)));
		
		// Y is inverted since accelerometers don't do screen coordinates
		y = -y;
		if (y > MAX_ACCEL) {
			y = MAX_ACCEL;
		} else if (y < MIN_ACCEL) {
			y = MIN_ACCEL;
		}
		
		// With height 800, a raw y of 5 becomes -5 and lands at 400 - 200 = 200, in the upper
		// half.
		yPosition = Math.round((m_viewHeight / 2) + ((m_viewHeight / 2) * (y / MAX_ACCEL)));
		
		m_dotPosition.set(xPosition, yPosition);
		// Centres the dot's box on the mapped point, using the half sizes from updateSizes.
		int left = Math.round(m_dotPosition.x - m_dotHalfWidth);
		int top = Math.round(m_dotPosition.y - m_dotHalfHeight);
		int right = left + m_dotWidth;
		int bottom = top + m_dotHeight;

		m_calibrationDot.setBounds(left, top, right, bottom);
		
		invalidate();
	}
	
	/**
	 * Each line starts at the ring's bounds, so the lines stop at the ring's edge instead of
	 * crossing the centre.
	 */
	private void drawGraduatedLines(Canvas canvas) {
		int hw = m_viewHalfWidth;
		int hh = m_viewHalfHeight;
		Paint p = m_linePaint;
		Rect circleBounds = m_centerCircle.getBounds();
		
		// Top
		canvas.drawLine(hw, circleBounds.top, hw, 0.0f, p);
		
		// Bottom
		canvas.drawLine(hw, circleBounds.bottom, hw, m_viewHeight, p);
		
		// Left
		canvas.drawLine(circleBounds.left, hh, 0.0f, hh, p);
		
		// Right
		canvas.drawLine(circleBounds.right, hh, m_viewWidth, hh, p);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		m_centerCircle.draw(canvas);
		drawGraduatedLines(canvas);
		// Drawn last, so the dot covers the ring and the lines.
		m_calibrationDot.draw(canvas);
	}
}
