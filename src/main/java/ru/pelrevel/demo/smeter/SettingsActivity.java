/*
 * Lets the user edit two speed choices, two frequencies in kHz, a transmit latitude and longitude,
 * a preamp index, an LSB flag and a keep-screen-on flag. onCreate binds the views and three
 * buttons, and onResume loads the stored values into the views once. Apply clamps the entries,
 * writes them to two SharedPreferences files, increments a change counter and closes the activity.
 * Frequencies are stored as the kHz value times 1000 and coordinates as whole millionths of a
 * degree. The coordinates button copies the latest position from GpsService's static fields.
 */
package ru.pelrevel.demo.smeter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class SettingsActivity extends Activity
   {
   private Spinner spinSpeed1;
   private Spinner spinSpeed2;
   private EditText etRxFreq1;
   private EditText etRxFreq2;
   private EditText etTxLat;
   private EditText etTxLon;
   private Spinner spinWfPreamp;
   private CheckBox cbScreenOn;
   private CheckBox cbLsb;
   public final static String LOGTAG = "smeterSettingsActivity";

   /**
    * Keep-screen flag as loaded in onResume; Apply compares the new checkbox state with it to
    * decide whether to set GpsService.needReboot.
    */
   private int iScreenOn = 0;
   private boolean bLoaded = false;

// Overrides Block
// ---------------------------------------------------------------------

   @Override
   protected void onResume()
      {
      super.onResume();
      Log.i( LOGTAG, "onResume ...");
      // The stored values are shown once. Coming back from the background keeps what the user
      // typed or got from GPS.
      if (bLoaded) return;
      bLoaded = true;
      SharedPreferences sp = getSharedPreferences("hfp_ext_set", 0);
      // Masking with 1 maps any stored value to spinner position 0 or 1.
      int iSpeed1 = sp.getInt( "i_speed1", 1) & 1; // initial speed
      int iSpeed2 = sp.getInt( "i_speed2", 1) & 1; // initial speed
      int iRxFreq1 = sp.getInt( "i_rxfreq1", 1700000);
      int iRxFreq2 = sp.getInt( "i_rxfreq2", 2100000);
      int iLsb = sp.getInt( "use_lsb", 0);
      int iTxLat = sp.getInt( "i_txlat", 55123456);
      int iTxLon = sp.getInt( "i_txlon", 83123456);
      int iWfPreamp = sp.getInt( "i_wf_preamp", 0);
      // Clamped to 0..10 so setSelection gets a position in that range.
      if (iWfPreamp > 10) iWfPreamp = 10;
      else if (iWfPreamp < 0) iWfPreamp = 0;

      spinSpeed1.setSelection(iSpeed1);
      spinSpeed2.setSelection(iSpeed2);
      // The stored value is divided by 1000 for display, e.g. the default 1700000 shows as 1700.
      etRxFreq1.setText(Integer.toString(iRxFreq1 / 1000));
      etRxFreq2.setText(Integer.toString(iRxFreq2 / 1000));
      // Whole millionths are shown as decimal degrees, e.g. the default 55123456 shows as
      // 55.123456.
      etTxLat.setText(Double.toString((double) iTxLat / 1000000));
      etTxLon.setText(Double.toString((double) iTxLon / 1000000));
      spinWfPreamp.setSelection(iWfPreamp);

      // The keep-screen flag lives in a different preferences file from the other settings.
      sp = getSharedPreferences("smeter_settings", 0);
      iScreenOn = sp.getInt( "keep_screen", 0 );
      if (iScreenOn != 0)
         {
         cbScreenOn.setChecked(true);
         }
      else
         cbScreenOn.setChecked(false);

      if (iLsb != 0)
         {
         cbLsb.setChecked(true);
         }
      else
         cbLsb.setChecked(false);
      }


   @Override
   protected void onCreate(Bundle savedInstanceState)
      {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_settings);

      cbScreenOn = (CheckBox) findViewById(R.id.checkBoxScreenOn);
      cbLsb = (CheckBox) findViewById(R.id.checkBoxLsb);
      etRxFreq1 = (EditText) findViewById(R.id.etRxFreq1);
      etRxFreq2 = (EditText) findViewById(R.id.etRxFreq2);
      etTxLat = (EditText) findViewById(R.id.etTxLat);
      etTxLon = (EditText) findViewById(R.id.etTxLon);
      spinSpeed1 = (Spinner) findViewById(R.id.spinnerSpeed1);
      spinSpeed2 = (Spinner) findViewById(R.id.spinnerSpeed2);
      spinWfPreamp = (Spinner) findViewById(R.id.spinnerWfPreamp);

      Button bCancel = (Button) findViewById(R.id.setCancelrButton);
      bCancel.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View arg0)
               {
               finish();
               }
            });

      Button bGetCoordinates = (Button) findViewById(R.id.setGetCoordinatesButton);
      bGetCoordinates.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View arg0)
               {
               int iTmpLat = GpsService.currentLat;
               int iTmpLon = GpsService.currentLon;
               // Re-reads the position every 20 ms, up to 10 times, until two reads in a row
               // agree. This way latitude and longitude form a pair that did not change between
               // the two field reads; the wait is at most about 200 ms on the UI thread.
               for( int i = 0; i < 10; i++ )
                  {
                  Sleep(20);
                  if (iTmpLat == GpsService.currentLat && iTmpLon == GpsService.currentLon) break;
                  iTmpLat = GpsService.currentLat;
                  iTmpLon = GpsService.currentLon;
                  }
               double dTxLat = (double) iTmpLat / 1000000;
               double dTxLon = (double) iTmpLon / 1000000;
               etTxLat.setText(Double.toString(dTxLat));
               etTxLon.setText(Double.toString(dTxLon));
               }
            });


      Button b = (Button) findViewById(R.id.setApplyButton);
      b.setOnClickListener(new View.OnClickListener()
         {
         @Override
         public void onClick(View arg0)
            {
            int iNewScreenOn = 0;
            if (cbScreenOn.isChecked()) iNewScreenOn = 1;
            // A changed keep-screen choice sets GpsService.needReboot; an unchanged one leaves it
            // as it is.
            if (iNewScreenOn != iScreenOn) GpsService.needReboot = true;

            int iLsb = 0;
            if (cbLsb.isChecked()) iLsb = 1;

            // Masked to 0 or 1, as in onResume.
            int iSpeed1 = (int) spinSpeed1.getSelectedItemId() & 1;
            int iSpeed2 = (int) spinSpeed2.getSelectedItemId() & 1;

            int iWfPreamp = (int) spinWfPreamp.getSelectedItemId();
            if (iWfPreamp > 10) iWfPreamp = 10;
            else if (iWfPreamp < 0) iWfPreamp = 0;
            Log.i(LOGTAG, "indexWfPreamp=" + iWfPreamp);

            // Text with no number parses as 0 and is then clamped to 350; e.g. "3000" becomes
            // 2650, and "1700 kHz" gives 1700. The clamped value is written back into the field.
            int iRxFreq1 = NativeLib.atoi( etRxFreq1.getText().toString().trim() );
// limit to 350 ... 2650 kHz
                 if (iRxFreq1 < 350) iRxFreq1 = 350;
            else if (iRxFreq1 > 2650) iRxFreq1 = 2650;
            String sRxFreq1 = Integer.toString(iRxFreq1);
            etRxFreq1.setText(sRxFreq1);

            int iRxFreq2 = NativeLib.atoi( etRxFreq2.getText().toString().trim() );
// limit to 350 ... 2650 kHz
                 if (iRxFreq2 < 350) iRxFreq2 = 350;
            else if (iRxFreq2 > 2650) iRxFreq2 = 2650;
            String sRxFreq2 = Integer.toString(iRxFreq2);
            etRxFreq2.setText(sRxFreq2);

            double dTxLat = NativeLib.atod( etTxLat.getText().toString().trim() );
                 if (dTxLat < -90.0) dTxLat = -90.0;
            else if (dTxLat > 90.0) dTxLat = 90.0;
            // Input such as 95 is first clamped to 90, then rounded to six decimals to match the
            // integer storage, e.g. 55.1234567 becomes 55.123457.
            dTxLat = Math.floor(dTxLat * 1000000 + 0.5) / 1000000;
            etTxLat.setText(Double.toString(dTxLat));

            double dTxLon = NativeLib.atod( etTxLon.getText().toString().trim() );
                 if (dTxLon < -180.0) dTxLon = -180.0;
            else if (dTxLon > 180.0) dTxLon = 180.0;
            dTxLon = Math.floor(dTxLon * 1000000 + 0.5) / 1000000;
            etTxLon.setText(Double.toString(dTxLon));

            SharedPreferences sp = getSharedPreferences("hfp_ext_set", 0);
            SharedPreferences.Editor speditor = sp.edit();
            speditor.putInt( "i_speed1", iSpeed1);
            speditor.putInt( "i_speed2", iSpeed2);
            // Stored in the units onResume reads: kHz times 1000, so 1700 becomes 1700000, and
            // degrees times a million, which fits an int because 180000000 is below 2^31.
            speditor.putInt( "i_rxfreq1", iRxFreq1 * 1000);
            speditor.putInt( "i_rxfreq2", iRxFreq2 * 1000);
            speditor.putInt( "use_lsb", iLsb);
            speditor.putInt( "i_wf_preamp", iWfPreamp);
            speditor.putInt( "i_txlat", (int) Math.floor(dTxLat * 1000000 + 0.5));
            speditor.putInt( "i_txlon", (int) Math.floor(dTxLon * 1000000 + 0.5));
            speditor.apply();

            // The UI thread pauses 150 ms after the settings apply and before the counter is
            // written.
            try { Thread.sleep(150); } catch (InterruptedException e) { e.printStackTrace(); }

            // ch_counter is written in its own apply. It starts from 1 when absent, so the first
            // Apply stores 2, and after 10000 it returns to 1.
            int iChCounter = sp.getInt( "ch_counter", 1) + 1;
            if (iChCounter > 10000) iChCounter = 1; // wrap around
            speditor = sp.edit();
            speditor.putInt( "ch_counter", iChCounter );
            speditor.apply();

            // Saves the keep-screen choice to its own file, where onResume reads it back.
            sp = getSharedPreferences("smeter_settings", 0);
            speditor = sp.edit();
            speditor.putInt( "keep_screen", iNewScreenOn );
            speditor.apply();

            // finish closes the activity, so the clamped values written back into the fields are
            // not shown for long.
            finish();
            }
            });
      }

   private void Sleep( int sleepTime )
      {
      try { Thread.sleep(sleepTime); } catch (InterruptedException e) { e.printStackTrace(); }
      }

   public void setVolume(int newVolume)
      {
      AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      // Makes the hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      Log.i(LOGTAG, "Max audio volume: " + maxVolume);

      // Scales from 0..15 to the device range with integer division; e.g. a maximum of 25 and
      // newVolume 9 give 9*25/15 = 15. When the maximum is 15 the value passes through unchanged.
      int newVolumeZoomed = (maxVolume != 15) ? newVolume * maxVolume / 15 : newVolume; // scale from 0...15 to 0...maxVolume

      // Flags 0 means the change shows no volume UI and plays no sound.
      mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolumeZoomed, 0); // no flags

      if (true)
         {
         int actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
         Log.i(LOGTAG, "New volume: " + actualVolume);
         }
      }
   }
