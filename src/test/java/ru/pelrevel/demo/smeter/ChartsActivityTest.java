/*
 * Opens ChartsActivity under Robolectric with intents that carry a record file, and checks the two
 * line charts it draws. It also checks the x-axis labels in time and distance modes, and how it
 * handles too few points and unreadable files. Files are written with FileListTest.write and
 * passed either as file: URIs or as content URIs from the app's FileProvider. Each test stores its
 * controller so that the @After step can reset the static axis mode and destroy the activity.
 */
package ru.pelrevel.demo.smeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityTest {

	// Three points (the second without a GPS fix) and a line short of fields.
	static final String POINTS = "$RWPNT,90000,1.5,0,0,1,55.1,83.1,0,7,0,-20.0,-90.0,12.0,0,7,0,35.0,-91.0,3.5*4F\n"
			+ "$RWPNT,90060,2.25,0,0,0,55.2,83.2,0,7,0,5.0,-90.0,10.0,0,7,0,6.0,-91.0,4.0*11\n"
			+ "$RWPNT,90090,2.5,0,0,1,55.2,83.2,0,7*00\n"
			+ "$RWPNT,90120,3.0,0,0,1,55.3,83.3,0,7,0,8.0,-90.0,20.0,0,7,0,9.0,-91.0,5.0*22\n";

	private ActivityController<ChartsActivity> controller;

	@After
	public void closeActivity() {
		// Tests that never opened an activity have nothing to reset or close.
		if (controller == null)
			return;
		// The axis mode is static: back to time for the next test.
		shadowOf(controller.get()).clickMenuItem(R.id.action_by_time);
		controller.pause().stop().destroy();
	}

	/**
	 * Writes the text as ASCII to a new temp file and returns its file: URI.
	 */
	private static Uri file(String text) throws Exception {
		return Uri.fromFile(FileListTest.write(File.createTempFile("raw", ".txt"), text.getBytes("US-ASCII")));
	}

	private ChartsActivity open(Intent intent) {
		controller = Robolectric.buildActivity(ChartsActivity.class, intent).setup();
		return controller.get();
	}

	/**
	 * Asks the chart's own x-axis formatter for the label of x, the text the axis would draw
	 * there.
	 */
	private static String label(ChartsActivity activity, int chart, float x) {
		return ((LineChart) activity.findViewById(chart)).getXAxis().getValueFormatter().getFormattedValue(x);
	}

	@Test
	public void viewOfFileDrawsBothChartsByTimeThenByDistance() throws Exception {
		ChartsActivity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(file(POINTS), "text/plain"));

		LineData sn = ((LineChart) activity.findViewById(R.id.chart1)).getData();
		assertEquals(2, sn.getDataSetCount());
		// Three entries from four lines: the line short of fields is dropped, and the point
		// without a GPS fix still counts.
		assertEquals(3, sn.getDataSetByIndex(0).getEntryCount());
		assertEquals(-10f, sn.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
		assertEquals(35f, sn.getDataSetByIndex(1).getEntryForIndex(0).getY(), 0);
		LineData errors = ((LineChart) activity.findViewById(R.id.chart2)).getData();
		assertEquals(12f, errors.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
		// Index 2 is the third kept point, from the fourth line, whose last field is 5.0.
		assertEquals(5f, errors.getDataSetByIndex(1).getEntryForIndex(2).getY(), 0);
		assertEquals("By time", activity.getActionBar().getTitle().toString());
		// In time mode, x = 0 reads as 02/01:00 and x = 1.99 as 02/01:02.
		assertEquals("02/01:00", label(activity, R.id.chart1, 0));
		assertEquals("02/01:02", label(activity, R.id.chart2, 1.99f));

		// The mode switch changes both the action bar title and the axis formatter. The mode is
		// static, which is why closeActivity switches it back.
		shadowOf(activity).clickMenuItem(R.id.action_by_dist);
		assertEquals("By distance", activity.getActionBar().getTitle().toString());
		// In distance mode, x = 0 shows 1.5, the third field of the first line, and x = 1 on the
		// second chart shows "?".
		assertEquals("1.5", label(activity, R.id.chart1, 0));
		assertEquals("?", label(activity, R.id.chart2, 1));
	}

	@Test
	public void sendWithDataOrClipDataDrawsCharts() throws Exception {
		// outputFolder points external storage at the harness folder first, so the FileProvider
		// can map a file in it to a content URI.
		File folder = AppHarness.outputFolder();
		Uri content = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "ru.pelrevel.demo.smeter.provider",
				FileListTest.write(new File(folder, "raw_2026_12_01_1200.txt"), POINTS.getBytes("US-ASCII")));

		ChartsActivity activity = open(new Intent(Intent.ACTION_SEND).setDataAndType(content, "text/plain"));
		assertEquals(3, ((LineChart) activity.findViewById(R.id.chart1)).getData().getDataSetByIndex(0).getEntryCount());
		// Closed by hand so that the second open gets a fresh controller, and the @After call then
		// only closes the second activity.
		closeActivity();

		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// The same URI given only as ClipData, with no data set on the intent.
		send.setClipData(ClipData.newRawUri("", content));
		activity = open(send);
		assertEquals(3, ((LineChart) activity.findViewById(R.id.chart2)).getData().getDataSetByIndex(1).getEntryCount());
	}

	@Test
	public void fewerThanThreePointsDrawNothing() throws Exception {
		// Cuts POINTS before its third line, leaving two points, one short of the three needed to
		// draw.
		String twoPoints = POINTS.substring(0, POINTS.indexOf("$RWPNT,90090"));
		ChartsActivity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(file(twoPoints), "text/plain"));
		assertNull(((LineChart) activity.findViewById(R.id.chart1)).getData());
		assertNull(((LineChart) activity.findViewById(R.id.chart2)).getData());
	}

	@Test
	public void unreadableFileShowsFileNotFound() {
		// A path under a folder that does not exist makes the read fail, which the activity
		// reports with a toast.
		open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("/nonexistent/raw.txt")), "text/plain"));
		assertEquals("File not found!", ShadowToast.getTextOfLatestToast());
	}
}
