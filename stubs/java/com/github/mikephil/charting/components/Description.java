/*
 * Stand-in for the chart library's components.Description, which no registry here serves: the
 * text written in a corner of the chart.
 */
package com.github.mikephil.charting.components;

public class Description {

	private String text = "";

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
