/*
 * Stand-in for the chart library's components.Legend, which no registry here serves. This
 * stand-in draws no legend.
 */
package com.github.mikephil.charting.components;

public class Legend {

	public void setEnabled(boolean enabled) {
	}
}
