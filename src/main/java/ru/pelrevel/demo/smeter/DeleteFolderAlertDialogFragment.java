package ru.pelrevel.demo.smeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

/**
 * Yes/No dialog that sends the user's answer and the items set by SetItems back to the host
 * activity.
 */
public class DeleteFolderAlertDialogFragment extends DialogFragment {

	// Activity must implement OnKeyListener 
	static public interface OnKeyListener { 
		/**
		 * key_id is 1 for the positive button and 0 for the negative one.
		 */
		public void OnDfDialogKeyPressed(int key_id, File file, String n1, String n2, String n3); 
	} 

	OnKeyListener kListener;

	private File dirToDelete = null;
	private String tag1 = null;
	private String tag2 = null;
	private String tag3 = null;

	@Override 
	public void onAttach(Activity activity) { 
		super.onAttach(activity); 

		// verify the host activity implements the callback interface 
		try { 
			// The host must implement OnKeyListener, or attaching fails with a ClassCastException.
			kListener = (OnKeyListener) activity; 
		} catch (ClassCastException e) { 
			// app must implement the interface 
			throw new ClassCastException(activity.toString() 
					+ " must implement OnKeyListener"); 
		} 
	} 


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Arguments must be set before the dialog is shown. Missing keys fall back to "???", "Yes"
		// and "No".
		String lb1 = getArguments().getString("message_text", "???");
		String lb2 = getArguments().getString("yes_text", "Yes");
		String lb3 = getArguments().getString("no_text", "No");

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(lb1)
		.setPositiveButton(lb2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// notify the host activity of the event
				kListener.OnDfDialogKeyPressed( 1, dirToDelete, tag1, tag2, tag3 );
			}
		})
		.setNegativeButton(lb3, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// notify the host activity of the event
				kListener.OnDfDialogKeyPressed( 0, dirToDelete, tag1, tag2, tag3 );
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Call before the dialog is shown. These values are plain fields, not arguments, so a
	 * recreated fragment passes nulls unless this is called again.
	 */
	public void SetItems(File itemToDelete, String n1, String n2, String n3) {
		dirToDelete = itemToDelete;
		tag1 = n1;
		tag2 = n2;
		tag3 = n3;
	}

}
