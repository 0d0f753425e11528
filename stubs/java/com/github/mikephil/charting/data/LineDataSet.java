/*
 * Stand-in for the chart library's data.LineDataSet, which no registry here serves: the points of
 * one line and how it is drawn. Fill and highlight are not drawn by this stand-in.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IFillFormatter;

import java.util.List;

public class LineDataSet {

	private final List<Entry> entries;
	private int color = Color.BLACK;
	private int circleColor = Color.BLACK;
	private float lineWidth = 1f;
	private float circleRadius = 4f;
	private boolean drawCircles = true;

	/**
	 * The label is dropped in this stub, while the library keeps it as the set's label.
	 */
	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries;
	}

	public int getEntryCount() {
		return entries.size();
	}

	public Entry getEntryForIndex(int index) {
		return entries.get(index);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getCircleColor() {
		return circleColor;
	}

	public void setCircleColor(int color) {
		circleColor = color;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public float getCircleRadius() {
		return circleRadius;
	}

	public void setCircleRadius(float radius) {
		circleRadius = radius;
	}

	public boolean isDrawCirclesEnabled() {
		return drawCircles;
	}

	public void setDrawCircles(boolean enabled) {
		drawCircles = enabled;
	}

	/**
	 * The fill and highlight setters from here on ignore their argument in this stub, while the
	 * library stores each one for drawing.
	 */
	public void setDrawFilled(boolean enabled) {
	}

	public void setFillColor(int color) {
	}

	public void setFillAlpha(int alpha) {
	}

	public void setFillFormatter(IFillFormatter formatter) {
	}

	public void setHighLightColor(int color) {
	}

	public void setDrawHorizontalHighlightIndicator(boolean enabled) {
	}
}
