/*
 * Shows a dialog for entering a message and a recipient, which defaults to "CQ", with request and
 * resend checkboxes. It returns the result to the host activity through OnMsgEnteredListener,
 * which onAttach requires the host to implement. The host may call SetItems before showing the
 * dialog to preset the fields, and onStart copies these values into the views once per created
 * dialog. OK reads the views and calls the listener; Cancel only closes the dialog.
 */
package ru.pelrevel.demo.smeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class TxDialogFragment extends DialogFragment
   {
   /**
    * Set in onAttach to the host activity; the OK button calls it.
    */
   OnMsgEnteredListener mListener;

   private String toStr = "CQ";
   private String msgStr = "";
   private int iReq = 0;
   private int iResend = 0;
   private boolean bViewsFilled = false;
   public interface OnMsgEnteredListener
      {
      void OnMsgEntered(int req, int resend, String toStr, String msgStr);
      }

   @Override
   public void onAttach(Activity activity)
      {
      super.onAttach(activity);

      try
         {
         mListener = (OnMsgEnteredListener) activity;
         }
      catch (ClassCastException e)
         {
// The activity doesn't implement the interface, throw exception
         throw new ClassCastException(activity.toString()
               + " must implement OnMsgEnteredListener");
         }
      }

   /**
    * Changes what is shown only if called before onStart fills the views; later calls change the
    * fields but not the views.
    */
   public void SetItems(int req, int resend, String toStr, String msgStr)
      {
      iReq = req;
      iResend = resend;
      this.toStr = toStr;
      this.msgStr = msgStr;
      }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
      {
// Use the Builder class for convenient dialog construction
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

// Get the layout inflater
      LayoutInflater inflater = getActivity().getLayoutInflater();
      // Inflated without a parent because AlertDialog attaches the view through setView.
      View dialogView = inflater.inflate(R.layout.fragment_tx_dialog, null);
      // Reset so the views of this newly created dialog are filled by the next onStart.
      bViewsFilled = false;
      builder.setView(dialogView)
// Add action buttons
      .setPositiveButton("OK", new DialogInterface.OnClickListener()
         {
         @Override
         public void onClick(DialogInterface dialog, int id)
            {
            EditText etTo = (EditText) getDialog().findViewById(R.id.etCorrCallsign);
            EditText etMsg = (EditText) getDialog().findViewById(R.id.etTxMessage);
            CheckBox cbReq = (CheckBox) getDialog().findViewById(R.id.checkBoxRq);
            CheckBox cbResend = (CheckBox) getDialog().findViewById(R.id.checkBoxResend);
            // These locals shadow the fields, so the fields keep the SetItems values.
            int iReq = 0;
            if (cbReq.isChecked()) iReq = 1;
            int iResend = 0;
            // Checking resend also forces req to 1, so the listener never receives resend 1 with
            // req 0.
            if (cbResend.isChecked())
               {
               iResend = 1;
               iReq = 1;
               }
            // Both texts are trimmed; the AlertDialog button then closes the dialog by itself.
            mListener.OnMsgEntered(iReq, iResend, etTo.getText().toString().trim(), etMsg.getText().toString().trim());
            }
         })
      .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
         {
         // Empty: the AlertDialog dismisses itself and the listener is not called.
         public void onClick(DialogInterface dialog, int id)
            {
            }
         });

      return builder.create();
      }



   @Override
   public void onStart()
      {
      super.onStart();
      // onStart runs after onCreateDialog, so the views exist here. It runs again each time the
      // host returns to the foreground; the views of a new dialog are filled from the SetItems
      // values only once, so what the user typed stays.
      if (bViewsFilled) return;
      bViewsFilled = true;
      EditText etTo = (EditText) getDialog().findViewById(R.id.etCorrCallsign);
      EditText etMsg = (EditText) getDialog().findViewById(R.id.etTxMessage);
      CheckBox cbReq = (CheckBox) getDialog().findViewById(R.id.checkBoxRq);
      CheckBox cbResend = (CheckBox) getDialog().findViewById(R.id.checkBoxResend);
      if (iReq != 0)
         {
         cbReq.setChecked(true);
         }
      else
         cbReq.setChecked(false);
      if (iResend != 0)
         {
         cbResend.setChecked(true);
         }
      else
         cbResend.setChecked(false);
      etTo.setText(toStr);
      etMsg.setText(msgStr);
      }

   }
