/*
 * Stand-in for the chart library's data.LineData, which no registry here serves: the data sets
 * of one chart. Values are not written beside the points by this stand-in.
 */
package com.github.mikephil.charting.data;

public class LineData {

	private final LineDataSet[] dataSets;

	public LineData(LineDataSet... dataSets) {
		this.dataSets = dataSets;
	}

	public int getDataSetCount() {
		return dataSets.length;
	}

	public LineDataSet getDataSetByIndex(int index) {
		return dataSets[index];
	}

	public void setValueTextSize(float size) {
	}

	public void setDrawValues(boolean enabled) {
	}
}
