/*
 * Builds a tree of recording folders in the harness output folder, launches MainActivity and
 * drives its file list through the list's own click and long-click listeners. It checks which rows
 * show and the delete confirmations for folders. It also checks each popup action on a raw*.txt
 * file: copy, open, share, delete, two map exports and charts. Intents the activity starts are
 * read back from Robolectric's shadow, so no other app runs. Each test gets an emptied folder tree
 * and a new activity from the @Before step, and the activity is closed afterwards.
 */
package ru.pelrevel.demo.smeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelrevel.demo.smeter.AppHarness.idle;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.mapswithme.maps.api.MapsWithMeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {

	// One usable point: fix 1, S/N 25.5 and 35.0, error rates 12.0 and 3.5. The other lines are
	// short, not $RWPNT, without a fix, and short of fields.
	static final String RECORD = "$RWPNT,90000,1.5,0,0,1,55.100000,83.100000,0,7,0,25.5,-90.0,12.0,0,7,0,35.0,-91.0,3.5*4F\n"
			+ "short line\n"
			+ "$GPRMC,123519,A,4807.038,N,01131.000,E*6A\n"
			+ "$RWPNT,90060,1.6,0,0,0,55.100100,83.100100,0,7,0,20.0,-90.0,40.0,0,7,0,22.0,-91.0,45.0*11\n"
			+ "$RWPNT,90120,1.7,0,0,1,55.100200,83.100200,0,7*00\n";

	private ActivityController<MainActivity> controller;
	private File raw;
	private File kml;
	private File rawFile;
	private byte[] rawBytes;

	/**
	 * Writes the bytes over any old content and returns the same File, so calls can be nested.
	 */
	static File write(File file, byte[] bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	@Before
	public void makeRecordingsAndLaunch() throws IOException {
		// outputFolder empties the folder first, so files from an earlier test never show up as
		// rows.
		File output = AppHarness.outputFolder();
		raw = new File(output, "2026_12_01.RAW");
		kml = new File(output, "2026_12_02.KML");
		raw.mkdirs();
		kml.mkdirs();
		// Neither the "notes" folder nor the plain file plain.RAW appears in the list, as the
		// first test checks.
		new File(output, "notes").mkdirs();
		write(new File(output, "plain.RAW"), new byte[1]);
		write(new File(kml, "track.kml"), new byte[1]);
		write(new File(raw, "log.txt"), new byte[1]);
		// Pads the record with Cyrillic lines to at least 600 characters. In windows-1251 each
		// character is one byte, so the text is longer than the 512 bytes the copy action takes,
		// and those 512 bytes decode back to 512 characters.
		StringBuilder text = new StringBuilder(RECORD);
		while (text.length() < 600)
			text.append("Приём\n");
		rawBytes = text.toString().getBytes("windows-1251");
		rawFile = write(new File(raw, "raw_2026_12_01_1200.txt"), rawBytes);
		controller = AppHarness.launchMain();
	}

	@After
	public void closeActivity() {
		AppHarness.close(controller);
	}

	/**
	 * Looked up on each call, since the same view serves the whole test.
	 */
	private ListView list() {
		return (ListView) controller.get().findViewById(R.id.listView);
	}

	private List<String> rows() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			names.add(((Item) list().getAdapter().getItem(i)).getFile().getName());
		return names;
	}

	private void click(int row) {
		// Position and id are both the row, as ListAdapter uses the position as the id. The view
		// is null because the listener does not use it here.
		list().getOnItemClickListener().onItemClick(list(), null, row, row);
	}

	private AlertDialog longPress(int row) {
		// Idling runs the dialog's display. A long press that shows no dialog leaves
		// getLatestAlertDialog null, as for log.txt.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, row, row);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the .RAW folder and chooses the popup's item on its raw*.txt file. */
	private void choose(int item) {
		// Opening the .RAW folder puts its files under it sorted by name: log.txt at row 1 and the
		// raw file at row 2.
		click(0);
		AlertDialog popup = longPress(2);
		shadowOf(popup).clickOnItem(item);
		idle();
	}

	private Intent started() {
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	@Test
	public void listsRecordingFoldersSortedAndOpensTheLast() {
		// At launch the last folder, the .KML one, is already open, so track.kml follows it.
		assertEquals(Arrays.asList("2026_12_01.RAW", "2026_12_02.KML", "track.kml"), rows());
		click(0);
		assertEquals(Arrays.asList("2026_12_01.RAW", "log.txt", rawFile.getName(), "2026_12_02.KML", "track.kml"), rows());
		// Closing the .RAW folder moves the .KML folder back to row 1, and clicking that row
		// closes it, leaving only the two folders.
		click(0);
		click(1);
		assertEquals(Arrays.asList("2026_12_01.RAW", "2026_12_02.KML"), rows());
	}

	@Test
	public void longPressOnFolderDeletesOnlyOnYes() {
		AlertDialog dialog = longPress(0);
		// The date in the message is the folder name 2026_12_01 written as day.month.year.
		assertEquals("Delete the data of the day (01.12.2026)?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(raw.isDirectory());

		dialog = longPress(1);
		assertEquals("Delete the GPS data of the day (02.12.2026)?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// With the .KML folder gone, the .RAW folder is the last one left and shows open, with its
		// files.
		assertFalse(kml.exists());
		assertEquals(Arrays.asList("2026_12_01.RAW", "log.txt", rawFile.getName()), rows());
	}

	@Test
	public void longPressOnRawFileListsActionsAndCopiesText() throws Exception {
		click(0);
		assertNull(longPress(1)); // log.txt gets no popup

		AlertDialog popup = longPress(2);
		assertEquals(rawFile.getName(), shadowOf(popup).getTitle().toString());
		// Seven actions, picked by index in the tests below: 0 copy, 1 open, 2 share, 3 delete, 4
		// and 5 map points, 6 charts.
		assertEquals(7, shadowOf(popup).getItems().length);
		assertEquals("Copy text", shadowOf(popup).getItems()[0].toString());
		shadowOf(popup).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard gets the first 512 bytes of the file, decoded as windows-1251.
		assertEquals(new String(rawBytes, 0, 512, "windows-1251"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void openAndShareHandTheFileThroughTheProvider() throws Exception {
		choose(1);
		// The started intent carries the VIEW intent in EXTRA_INTENT, so the test unwraps it.
		Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = view.getData();
		assertEquals("ru.pelrevel.demo.smeter.provider", uri.getAuthority());
		// Reading through the content resolver shows that the provider maps the URI back to the
		// whole file.
		try (InputStream in = controller.get().getContentResolver().openInputStream(uri)) {
			assertEquals(rawBytes.length, in.readAllBytes().length);
		}

		AlertDialog popup = longPress(2);
		shadowOf(popup).clickOnItem(2);
		Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Share hands out the same content URI as open.
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteFileRemovesItFromTheList() {
		choose(3);
		assertFalse(rawFile.exists());
		assertFalse(rows().contains(rawFile.getName()));
	}

	@Test
	public void mapsGetOnePointPerUsableLineStyledBySnOrErrorRate() {
		choose(4);
		Intent map = started();
		assertEquals(MapsWithMeApi.ACTION_SHOW_POINTS, map.getAction());
		assertEquals(rawFile.getName(), map.getStringExtra(MapsWithMeApi.EXTRA_TITLE));
		// Only the first line gives a point: the second has fix 0, and the fifth lacks the S/N and
		// error fields.
		assertArrayEquals(new double[] { 55.1 }, map.getDoubleArrayExtra(MapsWithMeApi.EXTRA_LAT), 1e-9);
		assertArrayEquals(new double[] { 83.1 }, map.getDoubleArrayExtra(MapsWithMeApi.EXTRA_LON), 1e-9);
		// The point name joins the two S/N values and the two error rates of the line with
		// slashes.
		assertArrayEquals(new String[] { "25.5/35.0/12.0/3.5" }, map.getStringArrayExtra(MapsWithMeApi.EXTRA_NAME));
		// Item 4 gives PlacemarkOrange for this point, and item 5, checked next, gives
		// PlacemarkRed for the same line.
		assertArrayEquals(new String[] { "PlacemarkOrange" }, map.getStringArrayExtra(MapsWithMeApi.EXTRA_STYLE));

		AlertDialog popup = longPress(2);
		shadowOf(popup).clickOnItem(5);
		assertArrayEquals(new String[] { "PlacemarkRed" }, started().getStringArrayExtra(MapsWithMeApi.EXTRA_STYLE));
	}

	@Test
	public void showChartsOpensChartsActivityWithTheFile() {
		choose(6);
		Intent charts = started();
		assertEquals(ChartsActivity.class.getName(), charts.getComponent().getClassName());
		// Charts get a plain file: URI of the raw file, not a provider URI.
		assertEquals(Uri.fromFile(rawFile), charts.getData());
		assertEquals("text/plain", charts.getType());
	}
}
