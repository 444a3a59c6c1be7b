/*
 * Draws a shape chosen from ShapeType into the view's full bounds, with colors read from the
 * PolygonView styleable attributes or set in code. Every constructor ends in readAttributes, which
 * fills shape and polygonColor and creates the shared Paint before any draw happens. onDraw
 * rereads hollow and polygonColor on each pass, so the setters take effect at the next redraw.
 * They do not request a redraw themselves.
 */
package com.bellebex.ultimatefram.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bellebex.ultimatefram.R;

/**
 * Subclass of {@link android.view.View} that you can use to draw a polygon with
 * configurable colors.
 */
public class PolygonView extends View {
	
	private ShapeType shape = ShapeType.square;
	
	private int polygonColor;
	
	private int lineColor = Color.BLACK;
	
	private boolean hollow;	
	private Paint paint;
	
	@TargetApi(21)
	public PolygonView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(attrs);
	}
	
	public PolygonView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(attrs);
	}
	
	public PolygonView(Context context){
		this(context, null);
	}
	
	public PolygonView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	private void readAttributes(AttributeSet attrs){
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.PolygonView);

		// The polygonType value is used as an index into ShapeType in declaration order, so it
		// must lie in 0..4; the default of 1 selects triangle.
		int typeIndex = typedArray.getInt(R.styleable.PolygonView_polygonType, 1);

		polygonColor = typedArray.getColor(
				R.styleable.PolygonView_polygonColor, Color.BLACK);
		
		shape = ShapeType.values()[typeIndex];

		typedArray.recycle();
		paint = new Paint();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// For w=100 and h=80 the triangle runs from the apex (50,0) to (100,80) and (0,80).
		// Integer division rounds the apex down, so w=101 still gives x=50.
		int w = getWidth(), h = getHeight();
		paint.setStyle(hollow ? Paint.Style.STROKE : Paint.Style.FILL);
		paint.setColor(polygonColor);
		switch(shape){
			case triangle:
				Path trianglePath = new Path();
				trianglePath.moveTo(w / 2, 0);
				trianglePath.lineTo(w, h);
				trianglePath.lineTo(0, h);
				trianglePath.close();
				canvas.drawPath(trianglePath, paint);
				break;
			default:
				break;
		}
	}
	
	public void setHollow(boolean hollow){
		this.hollow = hollow;
	}
	
	public void setLineColor(int lineColor){
		this.lineColor = lineColor;
	}
	
	public void setPolygonColor(int polygonColor){
		this.polygonColor = polygonColor;
	}

	public enum ShapeType {
		square, triangle, trapezoid, circle, pentagon
	}
}
