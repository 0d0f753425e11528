package ru.pelrevel.demo.smeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

/**
 * List dialog with a cancel button. It sends the chosen item and the items set by SetItems back
 * to the host activity.
 */
public class ListAlertDialogFragment extends DialogFragment {

	// Activity must implement OnItemClickListener
	static public interface OnItemClickListener {
		/**
		 * dialogButton is the index of the chosen item and value1 its items_val_N argument; the
		 * cancel button gives -1 and "".
		 */
		public void OnListAlertDialogClick(int dialogButton, String value1, File value2, String value3, String value4, String value5);
	}

	OnItemClickListener cListener;

	private File file = null;
	private String tag1 = "";
	private String tag2 = "";
	private String tag3 = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// verify the host activity implements the callback interface
		try {
			cListener = (OnItemClickListener) activity;
		} catch (ClassCastException e) {
			// app must implement the interface
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemClickListener");
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Arguments: items_count, items_text_N and items_val_N for N below it, list_title and
		// cancel_text.
		final Bundle args = getArguments();
		int count = NativeLib.atoi(args.getString("items_count", "0"));
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = args.getString("items_text_" + i, "???");
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString("list_title", ""))
		.setItems(texts, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// notify the host activity of the event
				cListener.OnListAlertDialogClick(which, args.getString("items_val_" + which, ""), file, tag1, tag2, tag3);
			}
		})
		.setNegativeButton(args.getString("cancel_text", "Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// notify the host activity of the event
				cListener.OnListAlertDialogClick(-1, "", file, tag1, tag2, tag3);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Call before the dialog is shown.
	 */
	public void SetItems(File itemFile, String n1, String n2, String n3) {
		file = itemFile;
		tag1 = n1;
		tag2 = n2;
		tag3 = n3;
	}

}
