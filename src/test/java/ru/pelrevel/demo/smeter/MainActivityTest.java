package ru.pelrevel.demo.smeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelrevel.demo.smeter.AppHarness.afcPacket;
import static ru.pelrevel.demo.smeter.AppHarness.close;
import static ru.pelrevel.demo.smeter.AppHarness.idle;
import static ru.pelrevel.demo.smeter.AppHarness.launchMain;
import static ru.pelrevel.demo.smeter.AppHarness.prefs;
import static ru.pelrevel.demo.smeter.AppHarness.sendToApp;
import static ru.pelrevel.demo.smeter.AppHarness.text;
import static ru.pelrevel.demo.smeter.AppHarness.waitUntil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;

	@After
	public void closeActivity() {
		// A test that fails before launch leaves controller null.
		if (controller != null)
			close(controller);
	}

	// Each test starts as a new process would, without the static wake lock of an earlier one.
	@Before
	public void resetStaticState() {
		// wakeLock is a private static field, so it can only be cleared by reflection.
		ReflectionHelpers.setStaticField(MainActivity.class, "wakeLock", null);
		GpsService.isRunning = false;
		GpsService.threadStop = false;
		GpsService.needReboot = false;
	}

	/**
	 * ch_counter reads as 1 when unset, so the tests compare differences, not absolute values.
	 */
	private static int chCounter() {
		return prefs("hfp_ext_set").getInt("ch_counter", 1);
	}

	@Test
	public void launchWithPermissionsStartsEverything() {
		// Set before launch: the asserts below show i_rxfreq1 replaced by 1700000 while wf_width
		// keeps its 500.
		prefs("hfp_ext_set").edit().putInt("i_rxfreq1", 999000).putInt("wf_width", 500).commit();
		controller = launchMain();
		MainActivity activity = controller.get();

		assertEquals("IFSK Tracker DEMO V1.0", activity.getActionBar().getTitle().toString());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1700000, prefs("hfp_ext_set").getInt("i_rxfreq1", 0));
		assertEquals(500, prefs("hfp_ext_set").getInt("wf_width", 0));
		File output = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "IFSKtracker");
		assertTrue(output.isDirectory());
		assertEquals(output.getAbsolutePath(), prefs("init_ext_set").getString("outpath", null));
		assertEquals(">> Recording is OFF <<", text(activity, R.id.tvRecordStateWindow));
		// Robolectric only records the start request; GpsService itself is not created here.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GpsService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void launchWithoutPermissionsOnlyRequestsThem() {
		// Built without granting permissions, unlike launchMain.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();

		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		assertNotNull(request);
		// At least the nine permissions that AppHarness grants.
		assertTrue(request.requestedPermissions.length >= 9);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Without permissions the record state line stays empty, and no service has been started.
		assertEquals("", text(controller.get(), R.id.tvRecordStateWindow));
	}

	@Test
	public void statusPacketsShowRxLinesLampAndVolume() throws Exception {
		controller = launchMain();
		MainActivity activity = controller.get();
		try (AppHarness.Receiver receiver = new AppHarness.Receiver("--text1", "RX1 line", "--text2", "RX2 line",
				"--lamp", "2", "--volume", "10")) {
			assertTrue(waitUntil(() -> text(activity, R.id.tvRxPgsWindow1).equals("RX1 line")));
			assertEquals("RX2 line", text(activity, R.id.tvRxPgsWindow2));
			ImageView lamp = (ImageView) activity.findViewById(R.id.iviewSync);
			assertEquals(R.drawable.sync_yellow, shadowOf(lamp.getDrawable()).getCreatedFromResId());
			// Volume 10 shows as progress 3, while the values 15 and 5 sent in the next test give
			// 6 and 1.
			assertEquals(3, ((ProgressBar) activity.findViewById(R.id.pbVolume)).getProgress());
		}
	}

	@Test
	public void statusLampAndVolumeRules() {
		controller = launchMain();
		MainActivity activity = controller.get();
		ImageView lamp = (ImageView) activity.findViewById(R.id.iviewSync);
		ProgressBar volume = (ProgressBar) activity.findViewById(R.id.pbVolume);
		// A 76-byte status packet: bytes 0 and 1 are the header 1, 0x5e, and byte 2 is the type
		// 'R'. Byte 4 drives the lamp and byte 9 the volume.
		byte[] status = new byte[76];
		status[0] = 1;
		status[1] = 0x5e;
		status[2] = 'R';

		// Byte 4 = 1 shows the yellow lamp, and 0 below shows the gray one.
		status[4] = 1;
		status[9] = 15; // the top level: red-topped bar at 6 and 7
		sendToApp(status);
		// The wait is on the secondary progress; progress 6 under secondary 7 is the red-topped
		// bar the comment names.
		assertTrue(waitUntil(() -> volume.getSecondaryProgress() == 7));
		assertEquals(6, volume.getProgress());
		assertEquals(R.drawable.sync_yellow, shadowOf(lamp.getDrawable()).getCreatedFromResId());

		status[4] = 0;
		status[9] = 0x15; // only the low 4 bits count: 5 maps to 1
		sendToApp(status);
		assertTrue(waitUntil(() -> volume.getProgress() == 1));
		assertEquals(R.drawable.sync_gray, shadowOf(lamp.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void messagesPacketsShowTextAndRefreshListAfterRecordStart() throws Exception {
		controller = launchMain();
		MainActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		try (AppHarness.Receiver receiver = new AppHarness.Receiver("--messages", "Beacon 1 heard")) {
			assertTrue(waitUntil(() -> text(activity, R.id.tvMessagesWindow).equals("Beacon 1 heard")));
			// No recording folder exists yet, so the list is empty.
			assertEquals(0, list.getAdapter().getCount());

			// A folder made after launch shows up only once the list is refreshed, which starting
			// a recording does here.
			new File(MainActivity.fOutputDir, "2026_12_01.RAW").mkdirs();
			shadowOf(activity).clickMenuItem(R.id.action_log_start);
			assertTrue(waitUntil(() -> list.getAdapter().getCount() == 1));
		}
	}

	@Test
	public void afcPacketStoresFrequencyOutOfRangeIgnored() {
		controller = launchMain();
		int counter = chCounter();

		// Each packet is handled before the next one comes: the loop keeps only the last AFC packet.
		sendToApp(afcPacket('A', 2800000));
		NativeLib.Sleep(300);
		idle();
		// 2800000 is out of range, so no toast appears and nothing is stored.
		assertNull(ShadowToast.getTextOfLatestToast());
		sendToApp(afcPacket('A', 1701600));
		// 1701600 is stored as 1702000, rounded to the nearest thousand, as 2099400 becomes
		// 2099000 in the tune test. The toast shows 1702 Hz, and storing the value adds one to
		// ch_counter.
		assertTrue(waitUntil(() -> prefs("hfp_ext_set").getInt("i_rxfreq1", 0) == 1702000));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("1: 1702 Hz"));
		assertEquals(counter + 1, chCounter());
	}

	@Test
	public void exitPacketShutsDown() throws Exception {
		controller = launchMain();
		MainActivity activity = controller.get();
		try (AppHarness.Receiver receiver = new AppHarness.Receiver()) {
			assertTrue(waitUntil(() -> !text(activity, R.id.tvRxPgsWindow1).isEmpty()));
			receiver.close();
			assertTrue(waitUntil(activity::isFinishing));
		}
		// The exit path stops GpsService through threadStop and releases the wake lock.
		assertTrue(GpsService.threadStop);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	// Palette entries 0..250 as WaterFallPaletteInit's comment gives them.
	private static int paletteColor(int i) {
		// t runs from 0 to 1 over entries 0 to 250. The hue falls from 252 degrees and wraps below
		// 0: i = 250 gives (0.7 - 0.9) * 360 = -72, so 288.
		double t = i / 250.0;
		float h = (float) ((0.7 - 0.9 * t) * 360.0);
		if (h < 0)
			h += 360;
		return Color.HSVToColor(new float[] { h, (float) (0.3 + 0.69 * t), (float) (0.35 + 0.6 * t) });
	}

	@Test
	public void waterfallRowsScrollIntoBitmap() throws Exception {
		controller = launchMain();
		MainActivity activity = controller.get();
		ImageView waterfall = (ImageView) activity.findViewById(R.id.iviewWaterFall);
		try (AppHarness.Receiver receiver = new AppHarness.Receiver("--width", "250")) {
			// Waits until row 1 holds the palette colours of entries 0 and 200 at those x
			// positions, showing that rows have been drawn and moved into the bitmap.
			assertTrue(waitUntil(() -> waterfall.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) waterfall.getDrawable()).getBitmap().getPixel(0, 1) == paletteColor(0)
					&& ((BitmapDrawable) waterfall.getDrawable()).getBitmap().getPixel(200, 1) == paletteColor(200)));
			Bitmap bitmap = ((BitmapDrawable) waterfall.getDrawable()).getBitmap();
			assertEquals(paletteColor(100), bitmap.getPixel(100, 0));
			assertEquals(paletteColor(249), bitmap.getPixel(249, 0));
			// x = 260 is past the 250 values sent per row and keeps palette entry 0.
			assertEquals(paletteColor(0), bitmap.getPixel(260, 0));
			// The app stores the waterfall view's width in wf_width.
			assertEquals(waterfall.getWidth(), prefs("hfp_ext_set").getInt("wf_width", 0));
		}
	}

	@Test
	public void tuneMenusSendCommandsAndAnswersLand() throws Exception {
		controller = launchMain();
		MainActivity activity = controller.get();
		try (AppHarness.Receiver receiver = new AppHarness.Receiver("--afc1", "1701600", "--afc2", "2099400")) {
			assertTrue(waitUntil(() -> !text(activity, R.id.tvRxPgsWindow1).isEmpty()));
			shadowOf(activity).clickMenuItem(R.id.action_tune_rx1);
			assertTrue(waitUntil(() -> prefs("hfp_ext_set").getInt("i_rxfreq1", 0) == 1702000));
			shadowOf(activity).clickMenuItem(R.id.action_tune_rx2);
			assertTrue(waitUntil(() -> prefs("hfp_ext_set").getInt("i_rxfreq2", 0) == 2099000));
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith("2: 2099 Hz"));
			assertTrue(receiver.commands.contains(MainActivity.REMOTE_SOCKET_TUNE_RX1_CMD));
			assertTrue(receiver.commands.contains(MainActivity.REMOTE_SOCKET_TUNE_RX2_CMD));
		}
	}

	@Test
	public void recordStartAndStopMenus() {
		controller = launchMain();
		MainActivity activity = controller.get();
		int counter = chCounter();
		// In seconds, to compare with rec_start_time.
		long now = System.currentTimeMillis() / 1000;

		shadowOf(activity).clickMenuItem(R.id.action_log_start);
		idle();
		long id = prefs("hfp_ext_set").getLong("rec_start_time", 0);
		// The start time is a Unix time in seconds, within 5 s of the test's clock, and it is also
		// the recording ID shown.
		assertTrue(id >= now && id <= now + 5);
		assertEquals(">> Recording ID: " + id + " <<", text(activity, R.id.tvRecordStateWindow));
		// Each start and each stop adds one to ch_counter.
		assertEquals(counter + 1, chCounter());

		shadowOf(activity).clickMenuItem(R.id.action_log_stop);
		idle();
		assertEquals(0, prefs("hfp_ext_set").getLong("rec_start_time", -1));
		assertEquals(">> Recording is OFF <<", text(activity, R.id.tvRecordStateWindow));
		assertEquals(counter + 2, chCounter());
	}

	@Test
	public void exitMenuStopsServiceAndReceiver() throws Exception {
		controller = launchMain();
		MainActivity activity = controller.get();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Creating the service by hand runs its onCreate, which sets isRunning; startService alone
		// does not create it under Robolectric.
		Robolectric.buildService(GpsService.class, service).create().startCommand(0, 1);
		assertTrue(GpsService.isRunning);
		try (AppHarness.Receiver receiver = new AppHarness.Receiver()) {
			assertTrue(waitUntil(() -> !text(activity, R.id.tvRxPgsWindow1).isEmpty()));
			shadowOf(activity).clickMenuItem(R.id.action_exit);
			assertTrue(activity.isFinishing());
			// The stand-in stops on the first of the two exit commands.
			assertTrue(waitUntil(() -> !receiver.commands.isEmpty() && !GpsService.isRunning));
			assertEquals(MainActivity.REMOTE_SOCKET_EXIT_CMD, receiver.commands.get(0));
		}
	}

	@Test
	public void settingsMenuOpensSettingsAndKeepScreenChangeRestarts() {
		controller = launchMain();
		MainActivity activity = controller.get();

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// Main is paused while settings run, so resuming it later is what brings the change back
		// to it.
		controller.pause();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		((CheckBox) settings.get().findViewById(R.id.checkBoxScreenOn)).setChecked(true);
		settings.get().findViewById(R.id.setApplyButton).performClick();
		assertTrue(settings.get().isFinishing());
		settings.pause().stop().destroy();

		// On resume the activity finds needReboot set, shows the reboot toast, finishes and sets
		// threadStop.
		controller.resume();
		assertTrue(waitUntil(activity::isFinishing));
		assertEquals(activity.getString(R.string.do_reboot_for_settings), ShadowToast.getTextOfLatestToast());
		assertTrue(GpsService.threadStop);
	}
}
