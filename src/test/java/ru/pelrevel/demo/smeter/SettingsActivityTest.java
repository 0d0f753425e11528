/*
 * Drives SettingsActivity under Robolectric: stored values in two preference files fill the form,
 * Apply clamps, converts and writes the edits back and finishes, Cancel writes nothing, and the
 * coordinates button copies the fix that GpsService holds. GpsService's flags are static and
 * outlive a test, so they are reset before each one. Every test must call open(), because the
 * teardown closes the controller that open() sets.
 */
package ru.pelrevel.demo.smeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelrevel.demo.smeter.AppHarness.prefs;
import static ru.pelrevel.demo.smeter.AppHarness.text;
import static ru.pelrevel.demo.smeter.AppHarness.waitUntil;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private ActivityController<SettingsActivity> controller;

	@Before
	public void resetServiceFlags() {
		GpsService.needReboot = false;
		GpsService.threadStop = false;
	}

	@After
	public void closeActivity() {
		controller.pause().stop().destroy();
	}

	private SettingsActivity open() {
		// setup() runs create, start and resume, so the form is filled before a test touches it.
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		return controller.get();
	}

	private static void type(SettingsActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void showsStoredSettings() {
		// Frequencies show divided by 1000 and coordinates by 1000000: 1800000 as 1800, -33500000
		// as -33.5. Spinner values are not indexes, since 3 shows at position 1 and 12 at position
		// 10.
		prefs("hfp_ext_set").edit().putInt("i_rxfreq1", 1800000).putInt("i_rxfreq2", 2200000).putInt("i_txlat", -33500000)
				.putInt("i_txlon", 151250000).putInt("i_speed1", 0).putInt("i_speed2", 3).putInt("i_wf_preamp", 12)
				.putInt("use_lsb", 1).commit();
		// The screen flag lives in a separate preference file.
		prefs("smeter_settings").edit().putInt("keep_screen", 1).commit();
		SettingsActivity activity = open();

		assertEquals("1800", text(activity, R.id.etRxFreq1));
		assertEquals("2200", text(activity, R.id.etRxFreq2));
		assertEquals("-33.5", text(activity, R.id.etTxLat));
		assertEquals("151.25", text(activity, R.id.etTxLon));
		assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerSpeed1)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerSpeed2)).getSelectedItemPosition());
		assertEquals(10, ((Spinner) activity.findViewById(R.id.spinnerWfPreamp)).getSelectedItemPosition());
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxLsb)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxScreenOn)).isChecked());
	}

	@Test
	public void applyClampsAndStores() {
		SettingsActivity activity = open();
		// Read before Apply because Apply increments it, defaulting to 1 when absent.
		int counter = prefs("hfp_ext_set").getInt("ch_counter", 1);
		// Expected results: 5000 is clamped to 2650000, unparsable "abc" is stored as 350000, the
		// latitude is rounded at six places to 55123457, and -200 is clamped to -180000000.
		type(activity, R.id.etRxFreq1, "5000");
		type(activity, R.id.etRxFreq2, "abc");
		type(activity, R.id.etTxLat, "55.1234567");
		type(activity, R.id.etTxLon, "-200");
		((Spinner) activity.findViewById(R.id.spinnerWfPreamp)).setSelection(7);
		((CheckBox) activity.findViewById(R.id.checkBoxLsb)).setChecked(true);
		// What the user typed stays when the app goes to the background and comes back.
		controller.pause().stop().restart().start().resume();
		activity.findViewById(R.id.setApplyButton).performClick();

		assertEquals(2650000, prefs("hfp_ext_set").getInt("i_rxfreq1", 0));
		assertEquals(350000, prefs("hfp_ext_set").getInt("i_rxfreq2", 0));
		assertEquals(55123457, prefs("hfp_ext_set").getInt("i_txlat", 0));
		assertEquals(-180000000, prefs("hfp_ext_set").getInt("i_txlon", 0));
		assertEquals(7, prefs("hfp_ext_set").getInt("i_wf_preamp", 0));
		assertEquals(1, prefs("hfp_ext_set").getInt("use_lsb", 0));
		assertEquals(counter + 1, prefs("hfp_ext_set").getInt("ch_counter", 0));
		// The screen box was never checked, so 0 is written rather than the key being left absent.
		assertEquals(0, prefs("smeter_settings").getInt("keep_screen", -1));
		// These edits are expected not to ask for a reboot.
		assertFalse(GpsService.needReboot);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelStoresNothing() {
		SettingsActivity activity = open();
		type(activity, R.id.etRxFreq1, "2000");
		activity.findViewById(R.id.setCancelrButton).performClick();
		assertFalse(prefs("hfp_ext_set").contains("i_rxfreq1"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gpsServiceKeepsTheFixForGetCoordinatesAndStopsOnThreadStop() {
		ActivityController<MainActivity> main = AppHarness.launchMain();
		// Launching MainActivity records the GpsService start intent. Robolectric does not run
		// that service, so the test builds and starts it by hand from the intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<GpsService> service = Robolectric.buildService(GpsService.class, intent).create().startCommand(0, 1);
		assertTrue(GpsService.isRunning);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.7512345);
		fix.setLongitude(-37.6187654);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// simulateLocation hands the fix to any listeners registered on the shadow
		// LocationManager.
		shadowOf(locations).simulateLocation(fix);
		SettingsActivity activity = open();
		activity.findViewById(R.id.setGetCoordinatesButton).performClick();
		// Shown at six decimals, rounded: 55.7512345 becomes 55.751235 and -37.6187654 becomes
		// -37.618765.
		assertEquals("55.751235", text(activity, R.id.etTxLat));
		assertEquals("-37.618765", text(activity, R.id.etTxLon));

		// The service is expected to stop itself once it sees this static flag, and the test waits
		// for isRunning to clear.
		GpsService.threadStop = true;
		assertTrue(waitUntil(() -> !GpsService.isRunning));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		AppHarness.close(main);
	}
}
