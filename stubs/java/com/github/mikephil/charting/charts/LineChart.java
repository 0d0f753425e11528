/*
 * Stand-in for the chart library's charts.LineChart, which no registry here serves. A chart
 * library is a renderer: this plain View keeps the data and settings it is given and draws each
 * data set as a line in its colour, with x labels from the x axis's ValueFormatter and value
 * labels on the enabled y axes. Touch, drag and zoom are not handled.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.Locale;

public class LineChart extends View {

	private static final float MARGIN = 48f;

	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Legend legend = new Legend();
	private Description description = new Description();
	private LineData data = null;
	private boolean drawGridBackground = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineData getData() {
		return data;
	}

	public void setData(LineData data) {
		this.data = data;
		invalidate();
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setDescription(Description description) {
		this.description = description;
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	public void setTouchEnabled(boolean enabled) {
	}

	public void setDragEnabled(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void setPinchZoom(boolean enabled) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no data this stub draws nothing, where the library writes its no-data text.
		if (data == null || data.getDataSetCount() < 1)
			return;

		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int s = 0; s < data.getDataSetCount(); s++) {
			LineDataSet set = data.getDataSetByIndex(s);
			for (int i = 0; i < set.getEntryCount(); i++) {
				Entry e = set.getEntryForIndex(i);
				minX = Math.min(minX, e.getX());
				maxX = Math.max(maxX, e.getX());
				minY = Math.min(minY, e.getY());
				maxY = Math.max(maxY, e.getY());
			}
		}
		if (minX > maxX)
			return;
		// A flat range gets 1 added to the maximum only, while the library widens both ends.
		if (maxX == minX)
			maxX = minX + 1;
		if (maxY == minY)
			maxY = minY + 1;

		float left = MARGIN, top = MARGIN, right = getWidth() - MARGIN, bottom = getHeight() - MARGIN;
		float sx = (right - left) / (maxX - minX);
		float sy = (bottom - top) / (maxY - minY);

		paint.setStyle(Paint.Style.FILL);
		if (drawGridBackground) {
			paint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(left, top, right, bottom, paint);
		}

		// x axis: labels from the formatter at labelCount points spread over the x range
		paint.setTextSize(xAxis.getTextSize() * getResources().getDisplayMetrics().density);
		float xLine = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? top : bottom;
		float xText = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? top - 6 : bottom + paint.getTextSize();
		// X labels go at evenly spread points from minX to maxX, at least two, whereas the library
		// picks rounded intervals.
		int n = Math.max(xAxis.getLabelCount(), 2);
		for (int i = 0; xAxis.isEnabled() && i < n; i++) {
			float x = minX + (maxX - minX) * i / (n - 1);
			float px = left + (x - minX) * sx;
			paint.setColor(xAxis.getTextColor());
			paint.setTextAlign(i == 0 ? Paint.Align.LEFT : (i == n - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER));
			canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), px, xText, paint);
			if (xAxis.isDrawGridLinesEnabled()) {
				paint.setColor(Color.LTGRAY);
				canvas.drawLine(px, top, px, bottom, paint);
			}
		}
		if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
			paint.setColor(xAxis.getTextColor());
			canvas.drawLine(left, xLine, right, xLine, paint);
		}

		drawYAxis(canvas, axisLeft, left, Paint.Align.RIGHT, -4, minY, maxY, top, bottom, right);
		drawYAxis(canvas, axisRight, right, Paint.Align.LEFT, 4, minY, maxY, top, bottom, left);

		for (int s = 0; s < data.getDataSetCount(); s++) {
			LineDataSet set = data.getDataSetByIndex(s);
			Path path = new Path();
			for (int i = 0; i < set.getEntryCount(); i++) {
				Entry e = set.getEntryForIndex(i);
				float px = left + (e.getX() - minX) * sx;
				float py = bottom - (e.getY() - minY) * sy;
				if (i == 0)
					path.moveTo(px, py);
				else
					path.lineTo(px, py);
				if (set.isDrawCirclesEnabled()) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(set.getCircleColor());
					canvas.drawCircle(px, py, set.getCircleRadius(), paint);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(set.getColor());
			paint.setStrokeWidth(set.getLineWidth());
			canvas.drawPath(path, paint);
			paint.setStrokeWidth(0);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(description.getText(), right, getHeight() - 6, paint);
	}

	private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align, float shift,
			float minY, float maxY, float top, float bottom, float gridEnd) {
		if (!axis.isEnabled())
			return;
		int n = Math.max(axis.getLabelCount(), 2);
		paint.setTextAlign(align);
		for (int i = 0; i < n; i++) {
			float y = minY + (maxY - minY) * i / (n - 1);
			float py = bottom - (bottom - top) * i / (n - 1);
			if (axis.isDrawGridLinesEnabled()) {
				paint.setColor(Color.LTGRAY);
				canvas.drawLine(x, py, gridEnd, py, paint);
			}
			paint.setColor(axis.getTextColor());
			// Y labels always use one decimal here, unlike the library, where the axis's value
			// formatter writes them.
			canvas.drawText(String.format((Locale) null, "%.1f", y), x + shift, py, paint);
		}
		paint.setColor(axis.getAxisLineColor());
		canvas.drawLine(x, top, x, bottom, paint);
	}
}
