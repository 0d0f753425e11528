/*
 * Checks that TxDialogFragment fills its dialog from SetItems only once, keeps what the user typed
 * across a background and foreground cycle, and on OK passes trimmed texts and flags to its host
 * through OnMsgEntered.
 */
package ru.pelrevel.demo.smeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelrevel.demo.smeter.AppHarness.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TxDialogFragmentTest {

	/** A host activity, as one that uses the dialog would be. */
	public static class Host extends Activity implements TxDialogFragment.OnMsgEnteredListener {
		/**
		 * -1 marks fields that the callback has not set.
		 */
		int req = -1;
		int resend = -1;
		String to;
		String msg;

		@Override
		public void OnMsgEntered(int req, int resend, String toStr, String msgStr) {
			this.req = req;
			this.resend = resend;
			to = toStr;
			msg = msgStr;
		}
	}

	@Test
	public void fillsViewsOnceAndHandsTrimmedTextsAndFlagsOnOk() {
		ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
		Host host = controller.get();
		TxDialogFragment fragment = new TxDialogFragment();
		// Flags 0 and 1 leave the first box unchecked and tick the second, and the texts go in
		// with their spaces.
		fragment.SetItems(0, 1, " R1ABC ", " hello ");
		fragment.show(host.getFragmentManager(), "tx");
		// show() commits its transaction asynchronously, so pending work must run before
		// getDialog() returns the dialog.
		idle();

		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertEquals(" R1ABC ", ((EditText) dialog.findViewById(R.id.etCorrCallsign)).getText().toString());
		assertEquals(" hello ", ((EditText) dialog.findViewById(R.id.etTxMessage)).getText().toString());
		assertFalse(((CheckBox) dialog.findViewById(R.id.checkBoxRq)).isChecked());
		assertTrue(((CheckBox) dialog.findViewById(R.id.checkBoxResend)).isChecked());

		// What the user types stays when the app goes to the background and comes back.
		((EditText) dialog.findViewById(R.id.etTxMessage)).setText(" typed ");
		controller.pause().stop().restart().start().resume();
		idle();
		// Views are not refilled from SetItems on return, so the edit survives.
		assertEquals(" typed ", ((EditText) dialog.findViewById(R.id.etTxMessage)).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, host.req);
		assertEquals(1, host.resend);
		// Texts are trimmed only on OK: " R1ABC " arrives as R1ABC.
		assertEquals("R1ABC", host.to);
		assertEquals("typed", host.msg);
	}
}
