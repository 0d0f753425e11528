/*
 * Checks BeaconHistoryAdapter with 25 hour entries and 150 mark bytes, six marks per row. It
 * checks the hour label of a row, the icon each mark value maps to, and that a recycled row view
 * is relabelled.
 */
package ru.pelrevel.demo.smeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconHistoryAdapterTest {

	@Test
	public void drawsHourLabelAndSixMarksPerRow() {
		int[] hours = new int[25];
		hours[2] = 7;
		hours[3] = 14;
		byte[] marks = new byte[150];
		byte[] row2 = { 0, 1, 2, 3, -1, 2 };
		// Row 2's marks start at 2 * 6 = 12, so they fill marks[12] to marks[17].
		System.arraycopy(row2, 0, marks, 12, 6);
		BeaconHistoryAdapter adapter = new BeaconHistoryAdapter(RuntimeEnvironment.getApplication(), hours, marks);
		assertEquals(25, adapter.getCount());

		View row = adapter.getView(2, null, null);
		assertEquals("07:00", ((TextView) row.findViewById(R.id.bh_title)).getText().toString());
		int[] icons = { R.id.iviewBeaconHistory0, R.id.iviewBeaconHistory1, R.id.iviewBeaconHistory2,
				R.id.iviewBeaconHistory3, R.id.iviewBeaconHistory4, R.id.iviewBeaconHistory5 };
		// Mark values 0, 1, 2 and 3 map to none, yellow, green and white, and -1 gets white as
		// well.
		int[] expected = { R.drawable.beacon_none, R.drawable.beacon_yellow, R.drawable.beacon_green,
				R.drawable.beacon_white, R.drawable.beacon_white, R.drawable.beacon_green };
		for (int i = 0; i < 6; i++)
			assertEquals(expected[i], shadowOf(((ImageView) row.findViewById(icons[i])).getDrawable()).getCreatedFromResId());

		// Passing the row from before as convertView checks that a reused view gets the new hour,
		// not the old one.
		assertEquals("14:00", ((TextView) adapter.getView(3, row, null).findViewById(R.id.bh_title)).getText().toString());
	}
}
