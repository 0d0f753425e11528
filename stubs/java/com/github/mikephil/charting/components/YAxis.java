/*
 * Stand-in for the chart library's components.YAxis, which no registry here serves: value labels
 * at one side of the chart. Labels are drawn outside the chart in either position.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class YAxis extends AxisBase {

	public enum YAxisLabelPosition {
		OUTSIDE_CHART, INSIDE_CHART
	}

	private int axisLineColor = Color.GRAY;

	public void setLabelCount(int count, boolean force) {
		setLabelCount(count);
	}

	public void setPosition(YAxisLabelPosition position) {
	}

	public int getAxisLineColor() {
		return axisLineColor;
	}

	public void setAxisLineColor(int color) {
		axisLineColor = color;
	}
}
