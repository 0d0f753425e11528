/*
 * Stand-in for the chart library's components.AxisBase, which no registry here serves: what the
 * x and y axes share.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase {

	private boolean enabled = true;
	private boolean drawGridLines = true;
	private int textColor = Color.BLACK;
	private int labelCount = 6;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public int getLabelCount() {
		return labelCount;
	}

	public void setLabelCount(int count) {
		labelCount = count;
	}
}
