/*
 * Stand-in for the chart library's components.XAxis, which no registry here serves: its labels
 * come from its ValueFormatter.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxis extends AxisBase {

	/**
	 * Only TOP and BOTTOM exist here, while the library also has BOTH_SIDED, TOP_INSIDE and
	 * BOTTOM_INSIDE.
	 */
	public enum XAxisPosition {
		TOP, BOTTOM
	}

	private ValueFormatter valueFormatter = new ValueFormatter() {
	};
	private XAxisPosition position = XAxisPosition.TOP;
	private float textSize = 10f;
	private boolean drawAxisLine = true;

	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		valueFormatter = formatter;
	}

	public XAxisPosition getPosition() {
		return position;
	}

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float size) {
		textSize = size;
	}

	public boolean isDrawAxisLineEnabled() {
		return drawAxisLine;
	}

	public void setDrawAxisLine(boolean enabled) {
		drawAxisLine = enabled;
	}
}
