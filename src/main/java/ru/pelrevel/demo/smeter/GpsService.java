/*
 * Runs as an Android service that asks the GPS provider for a fix every 1000 ms, with no distance
 * threshold, and stores each fix in static fields that other classes read. onCreate marks the
 * service running, clears threadStop, registers for updates and starts a watcher thread. The
 * watcher thread polls threadStop every 100 ms. Once threadStop is set, the thread clears
 * isRunning and calls stopSelf, and onDestroy then removes the listener. onBind returns null, so
 * the service cannot be bound, and the static flags are how it is started, watched and stopped.
 */
package ru.pelrevel.demo.smeter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the last GPS position while it runs. The exit paths set threadStop, and the service then
 * stops itself. needReboot is set by SettingsActivity and read by MainActivity's loop.
 */
public class GpsService extends Service implements LocationListener
   {
   public final static String LOGTAG = "smeterGpsService";

   /**
    * The flags are volatile because they are written and read on different threads: the main
    * thread, the watcher thread below and the loop the class comment names.
    */
   public static volatile boolean isRunning = false;
   public static volatile boolean threadStop = false;
   public static volatile boolean needReboot = false;
   // Last fix in degrees times 1000000, the scale of i_txlat and i_txlon.
   public static volatile int currentLat = 0;
   public static volatile int currentLon = 0;

   private LocationManager locationManager;

   @Override
   public void onCreate()
      {
      super.onCreate();
      Log.i( LOGTAG, "onCreate ...");
      isRunning = true;
      // Cleared here so that a new start in the same process is not stopped at once by a
      // threadStop left true by an earlier exit.
      threadStop = false;

      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      try
         {
         // When location permission is missing, the SecurityException is caught, so the service
         // keeps running with no fixes and currentLat and currentLon keep their last values.
         locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
         }
      catch (SecurityException e)
         {
         Log.e( LOGTAG, "No location permission");
         }

      // Polling the static flag lets any thread end the service just by setting threadStop,
      // without a reference to the service.
      new Thread()
         {
         @Override
         public void run()
            {
            while (!threadStop) NativeLib.Sleep(100);
            isRunning = false;
            stopSelf();
            }
         }.start();
      }

   @Override
   public void onDestroy()
      {
      super.onDestroy();
      locationManager.removeUpdates(this);
      // Setting threadStop here also ends the watcher thread when the service is destroyed by some
      // other path.
      threadStop = true;
      isRunning = false;
      }

   @Override
   public IBinder onBind(Intent intent)
      {
      return null;
      }

   @Override
   public void onLocationChanged(Location location)
      {
      // Rounds to whole millionths of a degree, so 55.1234567 gives 55123457. The full range of
      // ±180 degrees, ±180000000, fits in an int.
      currentLat = (int) Math.round(location.getLatitude() * 1000000);
      currentLon = (int) Math.round(location.getLongitude() * 1000000);
      }

   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {}

   @Override
   public void onProviderEnabled(String provider) {}

   @Override
   public void onProviderDisabled(String provider) {}
   }
