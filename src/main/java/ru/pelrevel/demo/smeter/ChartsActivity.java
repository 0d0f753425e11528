/*
 * Loads a text log of measurement points from a file or content URI passed in by a VIEW or SEND
 * intent, and plots it on two line charts: signal-to-noise and error rate, each with two channels.
 * On every resume, intentHandler picks the URI, fillPointArray reads it line by line through
 * ReadNextPoint into smPointsArray, and Chart1Init and Chart2Init build the charts from that list.
 * Each entry's x value is its point's index in smPointsArray, and the axis formatters turn that
 * index back into a time or distance label. The options menu switches the label mode in
 * chartByDistance and redraws.
 */
package ru.pelrevel.demo.smeter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChartsActivity extends Activity {
	public static final String LOGTAG = "smeterChartsActivity";
	/**
	 * Label mode for both x axes: 0 labels by UTC time, any other value by distance. Being static,
	 * it is shared by every instance of this activity and keeps its value while the process lives,
	 * so a recreated activity starts in the last chosen mode.
	 */
	private static int chartByDistance = 0;

	/**
	 * Line buffer reused by ReadNextPoint for every line; each read is given a limit two bytes
	 * under its size.
	 */
	private byte[] tmpBuff  = new byte[512];

	private Uri uriTochart = null;
	/**
	 * Number of points from the last load attempt; the menu actions rebuild the charts only when
	 * it exceeds 2.
	 */
	private int chSize = 0;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charts);
		// The two text views are looked up here because onResume colors them on every resume, so
		// they must exist before the first onResume.
		tv1 = (TextView)findViewById(R.id.chart_tv1);
		tv2 = (TextView)findViewById(R.id.chart_tv2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.charts, menu);

		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Log.i(LOGTAG, "onOptionsItemSelected ...");
		int id = item.getItemId();
		if (id == R.id.action_by_dist) {
			chartByDistance = 1;

			// The chosen mode is always stored; the charts are rebuilt only when more than two
			// points are loaded, otherwise the mode takes effect at the next successful load in
			// onResume.
			if(chSize > 2) {
				setActivityTitle();
				Chart1Init(chSize);
				Chart2Init(chSize);
			}

			return true;

		} else if (id == R.id.action_by_time) {
			chartByDistance = 0;

			if(chSize > 2) {
				setActivityTitle();
				Chart1Init(chSize);
				Chart2Init(chSize);
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	private void  setActivityTitle()
	{
		try {
			// getActionBar can return null when the theme has no action bar; the resulting
			// exception is swallowed and the title stays as it was.
			if (chartByDistance > 0)
				getActionBar().setTitle(getString(R.string.action_by_dist));
			else
				getActionBar().setTitle(getString(R.string.action_by_time));
		} catch(Exception e) {}
		return;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOGTAG, "onResume ...");

		tv1.setTextColor(Color.BLUE);
		tv2.setTextColor(Color.MAGENTA);

		// The intent is reread on each resume, so the file is parsed again every time the activity
		// comes back to the foreground.
		Intent intent = getIntent();
		uriTochart = null;
		if (intent != null) {
			intentHandler(intent);
		}

		// Without a usable URI the charts and the point list from any earlier load stay as they
		// are.
		if(uriTochart == null)
			return;

		// chSize is set even when the load fails, e.g. a URI that cannot be opened gives 0.
		chSize = fillPointArray(uriTochart);
		Log.i(LOGTAG, "fillPointArray: " + chSize);
		// Fewer than 3 points: no chart setup runs, and the menu actions will not draw either.
		// Charts of an earlier load are emptied, as their axis labels index the replaced list.
		if(chSize < 3) {
			((LineChart) findViewById(R.id.chart1)).setData(null);
			((LineChart) findViewById(R.id.chart2)).setData(null);
			return;		// no data
		}

		setActivityTitle();
		Chart1Init(chSize);
		Chart2Init(chSize);
	}

	/**
	 * Sets uriTochart from the intent; the steps before the selection only log intent fields. Only
	 * the first clip item is inspected.
	 */
	private void intentHandler(Intent intent) {

		Log.i(LOGTAG, "intentHandler");

		String intentAction = intent.getAction();
		if (intentAction != null) {
			Log.i(LOGTAG, "Intent action: " + intentAction);
		}

		String intentType = intent.getType();
		if (intentType != null) {
			Log.i(LOGTAG, "Intent type: " + intentType);
		}

		String intentScheme = intent.getScheme();
		if (intentScheme != null) {
			Log.i(LOGTAG, "Intent scheme: " + intentScheme);
		}

		String intentData = intent.getDataString();
		if (intentData != null) {
			Log.i(LOGTAG, "Intent data: " + intentData);
		}

		String intentURI = intent.toUri(0);
		if (intentURI != null) {
			Log.i(LOGTAG, "Intent URI: " + intentURI);
		}

		String intentExtrasText = intent
				.getStringExtra(android.content.Intent.EXTRA_TEXT);
		if (intentExtrasText != null) {
			Log.i(LOGTAG, "Intent text: " + intentExtrasText);
		}

		String intentExtrasStream = intent
				.getStringExtra(android.content.Intent.EXTRA_STREAM);
		if (intentExtrasStream != null) {
			Log.i(LOGTAG, "Intent stream: " + intentExtrasStream);
		}

		ClipData clipData = intent.getClipData();
		String ClipStr = null;
		String ClipScheme = null;
		String ClipScPath = null;
		if(clipData != null) {
			ClipData.Item cdi = clipData.getItemAt(0);
			if(cdi != null) {
				Uri uri = cdi.getUri();
				if(uri != null) {
					ClipScheme = uri.getScheme();
					ClipStr = uri.getPath();
					ClipScPath = uri.getSchemeSpecificPart();
					if(ClipStr != null)
						Log.i(LOGTAG, "Clip Path: " + ClipStr);
					if(ClipScheme != null)
						Log.i(LOGTAG, "Clip Scheme: " + ClipScheme);
					if(ClipScPath != null)
						Log.i(LOGTAG, "Clip ScPath: " + ClipScPath);
				}
			}
		}

		// Starting from null means an intent matching neither rule below leaves no URI to chart.
		uriTochart = null;

		// ACTION = android.intent.action.VIEW, plain text file or content
		if( (intentAction != null) && intentAction.endsWith(".VIEW")
				&& (intentScheme != null)
				&& (intentScheme.startsWith("file")
						|| intentScheme.startsWith("content")) && (intentType != null)
						&& intentType.startsWith("text/plain") ) {
			uriTochart = Uri.parse(intentData);
		}

		// ACTION = android.intent.action.SEND
		if (intentAction != null && intentAction.endsWith(".SEND")) {

			// data URI with file:// or content:// scheme
			if ((intentScheme != null)
					&& (intentScheme.startsWith("file") 	|| intentScheme.startsWith("content"))) {
				// For a SEND whose own data scheme is file or content, the type must be
				// text/plain; with another type the URI stays null and the clip data is not
				// consulted.
				if ((intentType != null)
						&& intentType.startsWith("text/plain")) {
					uriTochart = Uri.parse(intentData);
				}
			}
			// otherwise take the URI from the clip data
			else if((ClipScheme != null) &&
					(ClipScheme.startsWith("file") || ClipScheme.startsWith("content")) &&
					(ClipScPath != null)) {
				uriTochart = Uri.parse(ClipScheme + ":" + ClipScPath);
			}

		}

		return;
	}

	private void Sleep(int duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private LineData setData1(int count) {
		ArrayList<Entry> yValues1 	= new ArrayList<Entry>();
		ArrayList<Entry> yValues2 	= new ArrayList<Entry>();

		// x is the point's index, not its time or distance; the axis formatter maps it back to a
		// label.
		for (int i = 0; i < count; i++) {
			SmPoint P = smPointsArray.get(i);
			float x = i;
			float y1 = (float)P.SnDb1;
			// S/N values below -10 are clamped so the plotted minimum is never below -10: a
			// reading of -25.3 is drawn at -10.
			if(y1 < -10) y1 = -10;
			float y2 = (float)P.SnDb2;
			if(y2 < -10) y2 = -10;
			yValues1.add(new Entry(x, y1));
			yValues2.add(new Entry(x, y2));
		}

		// create the datasets
		LineDataSet set1;
		set1 = new LineDataSet(yValues1, "S/N 1");

		set1.setDrawFilled(false);

		set1.setDrawCircles(true);
		set1.setLineWidth(2.8f);
		set1.setCircleRadius(2f);
		set1.setCircleColor(Color.BLUE);
		set1.setHighLightColor(Color.rgb(244, 117, 117));
		set1.setColor(Color.BLUE);
		set1.setFillColor(Color.BLUE);
		set1.setFillAlpha(100);
		set1.setDrawHorizontalHighlightIndicator(false);
		set1.setFillFormatter(null);

		LineDataSet set2;
		set2 = new LineDataSet(yValues2, "S/N 2");

		set2.setDrawFilled(false);

		set2.setDrawCircles(true);
		set2.setLineWidth(2.8f);
		set2.setCircleRadius(2f);
		set2.setCircleColor(Color.MAGENTA);
		set2.setHighLightColor(Color.rgb(244, 117, 117));
		set2.setColor(Color.MAGENTA);
		set2.setFillColor(Color.MAGENTA);
		set2.setFillAlpha(100);
		set2.setDrawHorizontalHighlightIndicator(false);
		set2.setFillFormatter(null);

		// create a data object with the data sets
		LineData data = new LineData(set1, set2);
		data.setValueTextSize(9f);
		// Point values are not printed on the lines; the text size above only matters if value
		// drawing is turned back on.
		data.setDrawValues(false);

		return data;
	}

	private LineData setData2(int count) {

		ArrayList<Entry> yValues1 	= new ArrayList<Entry>();
		ArrayList<Entry> yValues2 	= new ArrayList<Entry>();

		for (int i = 0; i < count; i++) {
			SmPoint P = smPointsArray.get(i);

			float x = i;
			// Error rates are plotted as read, with none of the clamping applied to S/N values in
			// setData1.
			float y1 = (float)P.ErrRatePers1;
			float y2 = (float)P.ErrRatePers2;

			yValues1.add(new Entry(x, y1));
			yValues2.add(new Entry(x, y2));
		}

		// create the datasets
		LineDataSet set1;
		set1 = new LineDataSet(yValues1, "ErrorRate 1");

		set1.setDrawFilled(false);

		set1.setDrawCircles(true);
		set1.setLineWidth(2.8f);
		set1.setCircleRadius(2f);
		set1.setCircleColor(Color.BLUE);
		set1.setHighLightColor(Color.rgb(244, 117, 117));
		set1.setColor(Color.BLUE);
		set1.setFillColor(Color.BLUE);
		set1.setFillAlpha(100);
		set1.setDrawHorizontalHighlightIndicator(false);
		set1.setFillFormatter(null);

		LineDataSet set2;
		set2 = new LineDataSet(yValues2, "ErrorRate 2");

		set2.setDrawFilled(false);

		set2.setDrawCircles(true);
		set2.setLineWidth(2.8f);
		set2.setCircleRadius(2f);
		set2.setCircleColor(Color.MAGENTA);
		set2.setHighLightColor(Color.rgb(244, 117, 117));
		set2.setColor(Color.MAGENTA);
		set2.setFillColor(Color.MAGENTA);
		set2.setFillAlpha(100);
		set2.setDrawHorizontalHighlightIndicator(false);
		set2.setFillFormatter(null);

		// create a data object with the data sets
		LineData data = new LineData(set1, set2);
		data.setValueTextSize(9f);
		data.setDrawValues(false);

		return data;
	}

	private ArrayList<SmPoint>		smPointsArray;
	private TextView tv1, tv2;

	/**
	 * Returns the number of points loaded, or 0 when the URI is null or cannot be opened. In those
	 * two cases smPointsArray is left as it was; otherwise it is replaced by a new list.
	 */
	private int	fillPointArray(Uri u) {

		int res = 0;

		if(u == null)
			return res;

		// read data from file
		InputStream fis = null;
		BufferedInputStream bis = null;
		try {
			// Any failure to open is caught here and shows up as bis being null below.
			fis = getContentResolver().openInputStream(u);
			bis = new BufferedInputStream(fis);
		} catch (Exception ex) {}

		if (bis == null) {
			Toast toast = Toast.makeText(getApplicationContext(), "File not found!",
					Toast.LENGTH_LONG);
			toast.show();
			return res;
		}

		boolean ok = true;
		smPointsArray = new ArrayList<SmPoint>();
		// Reads until ReadNextPoint reports end of stream with a negative status; a positive
		// status means that line was skipped, so malformed lines are dropped without stopping the
		// load.
		while (ok) {
			int status = ReadNextPoint(bis, smPointsArray);
			if (status < 0) {
				ok = false;
			}
		}

		if(bis != null)
			try {
				// Closing the buffered stream also closes the content resolver stream beneath it.
				bis.close();
			} catch (IOException e) {
			}

		res = smPointsArray.size();

		return res;
	}

	/**
	 * One parsed record line. Only the S/N, error rate, time, Fix and distance fields feed the
	 * charts; noise, latitude and longitude are parsed and kept with the point.
	 */
	class SmPoint {
		double 	SnDb1;
		double 	SnDb2;
		double 	NdB1;
		double 	NdB2;
		double 	ErrRatePers1;
		double 	ErrRatePers2;
		long    Utime;		// Unix time, seconds
		int 	Fix;   		// GPS fix
		double  Lat;		// Latitude, Degrees
		double  Lon;		// Longitude, Degrees
		double 	Distance;
	}

	/**
	 * Parses one line and appends the point to pa. Returns -1 at end of stream, 0 when a point was
	 * added, and a positive code for the first check that failed, in which case nothing is added.
	 */
	int	ReadNextPoint(BufferedInputStream bis, ArrayList<SmPoint> pa) {

		int nRead = MainActivity.ReadString(bis, tmpBuff, tmpBuff.length - 2);

		if (nRead < 0) {
			return -1;
		}

		// Lines shorter than 20 bytes, empty ones included, are skipped with status 1.
		if(nRead < 20)
			return 1;

		String line = "";
		try {
			// If decoding fails, line stays empty and the prefix check below rejects it with
			// status 2.
			line = new String(tmpBuff, 0, nRead, "US-ASCII");
		} catch (Exception e) {
		}

		if (!line.startsWith("$RWPNT,"))
			return 2;

		int indx = line.indexOf('*');
		// Requires a '*' at index 10 or later; a line without one gets -1 from indexOf and is
		// rejected here as well.
		if (indx < 10)
			return 3;

		// Tokenize (split string on tokens)
		TextUtils.SimpleStringSplitter Splitter = MainActivity.FieldSplitter();
		Splitter.setString(line);

		SmPoint	newPoint = new SmPoint();

		// Fields are read strictly in order, so every next() call, including those whose value is
		// discarded, must stay in place or all later fields shift.
		Splitter.next();	// $RWPNT
		String Token = Splitter.next();		// UTime
		if (Token == null)
			return 4;
		newPoint.Utime = NativeLib.atol(Token);

		Token = Splitter.next();		// Distance
		if (Token == null)
			return 5;
		newPoint.Distance = NativeLib.atod(Token);

		Splitter.next();	// skipped
		Splitter.next();	// skipped

		Token = Splitter.next();	// GPS Fix
		if (Token == null)
			return 8;
		newPoint.Fix = NativeLib.atoi(Token);

		Token = Splitter.next();	// Latitude, Degrees
		if (Token == null)
			return 9;
		newPoint.Lat = NativeLib.atod(Token);

		Token = Splitter.next();	// Longitude, Degrees
		if (Token == null)
			return 10;
		newPoint.Lon = NativeLib.atod(Token);

		Splitter.next();	// skipped

		// This field must be present, but its value is not stored.
		Token = Splitter.next();
		if (Token == null)
			return 12;

		Splitter.next();	// skipped

		Token = Splitter.next();	// S/N 1
		if (Token == null)
			return 14;
		newPoint.SnDb1 = NativeLib.atod(Token);


		Token = Splitter.next();	// Noise 1
		if (Token == null)
			return 15;
		newPoint.NdB1 = NativeLib.atod(Token);


		Token = Splitter.next();	// Error rate 1
		if (Token == null)
			return 16;
		newPoint.ErrRatePers1 = NativeLib.atod(Token);

		Splitter.next();	// skipped

		// Required as well, and likewise not stored.
		Token = Splitter.next();
		if (Token == null)
			return 18;

		Splitter.next();	// skipped

		Token = Splitter.next();	// S/N 2
		if (Token == null)
			return 19;
		newPoint.SnDb2 = NativeLib.atod(Token);

		Token = Splitter.next();	// Noise 2
		if (Token == null)
			return 20;
		newPoint.NdB2 = NativeLib.atod(Token);

		Token = Splitter.next();	// Error rate 2, followed by '*' checksum
		if (Token == null)
			return 21;
		// The last field carries the checksum after '*', and only the text before it is parsed.
		// For "3.5*xx" indx is 3 and 3.5 is stored, while a field starting with '*' has indx 0 and
		// the line is dropped with status 34.
		indx = Token.indexOf('*');
		if (indx < 1)
			return 34;
		newPoint.ErrRatePers2 = NativeLib.atod(Token.substring(0, indx));

		pa.add(newPoint);

		return 0;
	}


	/**
	 * Configures chart1 and fills it with setData1(size). size must not exceed the length of
	 * smPointsArray; callers reach here only with more than two points loaded.
	 */
	private void Chart1Init(int size) {

		LineChart mChart = (LineChart) findViewById(R.id.chart1);
		mChart.setBackgroundColor(Color.rgb(255, 255, 255));

		// description text
		Description d = new Description();
		d.setText("S/N data");
		mChart.setDescription(d);

		// enable touch gestures
		mChart.setTouchEnabled(true);

		// enable dragging
		mChart.setDragEnabled(true);
		mChart.setScaleEnabled(true);
		mChart.setPinchZoom(false);

		// draw the grid background
		mChart.setDrawGridBackground(true);

		XAxis xAxis = mChart.getXAxis();
		xAxis.setEnabled(true);
		// The formatter reads smPointsArray and chartByDistance when labels are drawn, not when it
		// is set, so a new list or mode is used on the next redraw.
		xAxis.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {

				// Adding 0.1 before truncating keeps a value just under a whole number on that
				// index: 4.9999 becomes 5.0999 and truncates to 5, where plain truncation would
				// give 4.
				SmPoint P = smPointsArray.get(((int)(value + 0.1f)));
				Date d = null;
				if(chartByDistance != 0) {
					if(P.Fix > 0)
						return String.format((Locale)null, "%.1f", P.Distance);
					return "?";
				}
				else {
					d = new java.util.Date ();
					// Utime holds seconds and Date takes milliseconds, hence the factor 1000;
					// Utime 86400 is one day after the epoch and formats as "02/00:00" in UTC.
					d.setTime(P.Utime * 1000);
					SimpleDateFormat f = new SimpleDateFormat("dd/HH:mm");

					TimeZone tz = TimeZone.getTimeZone("UTC");
					f.setTimeZone(tz);
					return f.format(d);
				}
			}
		});

		xAxis.setPosition(XAxis.XAxisPosition.TOP);
		xAxis.setTextSize(10f);
		xAxis.setTextColor(Color.BLACK);
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawGridLines(false);
		// Asks for about four x labels, each produced by the formatter above.
		xAxis.setLabelCount(4);

		YAxis leftAxis = mChart.getAxisLeft();
		// Passing false lets the library place labels near a count of eight rather than forcing
		// exactly eight.
		leftAxis.setLabelCount(8, false);
		leftAxis.setTextColor(Color.BLACK);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setDrawGridLines(true);
		leftAxis.setAxisLineColor(Color.BLACK);

		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setLabelCount(8, false);
		rightAxis.setTextColor(Color.BLACK);
		rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		rightAxis.setDrawGridLines(false);
		rightAxis.setAxisLineColor(Color.BLACK);
		rightAxis.setEnabled(true);

		mChart.setData(setData1(size));

		Legend l = mChart.getLegend();
		// With the legend hidden, the two channels are told apart only by color: blue for channel
		// 1 and magenta for channel 2, the same colors onResume gives tv1 and tv2.
		l.setEnabled (false);

		// invalidate makes the chart redraw with the new data and formatter.
		mChart.invalidate();
	}

	/**
	 * Same setup as Chart1Init, for chart2 and filled from setData2. Unlike Chart1Init it returns
	 * early when size is below 1, leaving chart2 untouched.
	 */
	private void Chart2Init(int size) {

		if(size < 1)
			return;

		LineChart mChart = (LineChart) findViewById(R.id.chart2);
		mChart.setBackgroundColor(Color.rgb(255, 255, 255));

		// description text
		Description d = new Description();
		d.setText("ErrorRate data");
		mChart.setDescription(d);

		// enable touch gestures
		mChart.setTouchEnabled(true);

		// enable dragging
		mChart.setDragEnabled(true);
		mChart.setScaleEnabled(true);
		mChart.setPinchZoom(false);

		// draw the grid background
		mChart.setDrawGridBackground(true);

		XAxis xAxis = mChart.getXAxis();
		xAxis.setEnabled(true);
		xAxis.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {

				// Same index rounding as in Chart1Init, since here too the x value is the point's
				// index.
				SmPoint P = smPointsArray.get(((int)(value + 0.1f)));
				Date d = null;
				if(chartByDistance != 0) {
					if(P.Fix > 0)
						return String.format((Locale)null, "%.1f", P.Distance);
					return "?";
				}
				else {
					d = new java.util.Date ();
					d.setTime(P.Utime * 1000);
					SimpleDateFormat f = new SimpleDateFormat("dd/HH:mm");

					TimeZone tz = TimeZone.getTimeZone("UTC");
					f.setTimeZone(tz);
					return f.format(d);
				}
			}
		});

		xAxis.setPosition(XAxis.XAxisPosition.TOP);
		xAxis.setTextSize(10f);
		xAxis.setTextColor(Color.BLACK);
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawGridLines(false);
		xAxis.setLabelCount(4);

		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setLabelCount(8, false);
		leftAxis.setTextColor(Color.BLACK);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setDrawGridLines(true);
		leftAxis.setAxisLineColor(Color.BLACK);

		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setLabelCount(8, false);
		rightAxis.setTextColor(Color.BLACK);
		rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		rightAxis.setDrawGridLines(false);
		rightAxis.setAxisLineColor(Color.BLACK);
		rightAxis.setEnabled(true);

		// The y values here are error rates, so this chart's axes scale to those values,
		// independently of chart1.
		mChart.setData(setData2(size));

		Legend l = mChart.getLegend();
		l.setEnabled (false);

		mChart.invalidate();
	}
}
