/*
 * Runs the main screen around a native helper program. It starts that helper through MicroShell
 * and binds two datagram local sockets. An RxInputLoop thread polls those sockets, copies status,
 * message, frequency and exit packets and waterfall lines into shared buffers, and posts UI
 * handlers through myHandler. onResume checks permissions first and only then starts the helper,
 * rebinds the sockets, and starts the loop and GpsService; onPause, onStop and onDestroy clear
 * askLoop, wait for the loop and close the sockets. Recording state, receive frequencies,
 * waterfall width and a change counter live in the HFP shared preferences. A list of .RAW and .KML
 * folders in the output folder offers per-file actions, including plotting $RWPNT lines as
 * coloured points through MapsWithMeApi.
 */
package ru.pelrevel.demo.smeter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mapswithme.maps.api.MWMPoint;
import com.mapswithme.maps.api.MapsWithMeApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * One activity is the listener for both dialog fragments, so their button and list callbacks
 * arrive in OnDfDialogKeyPressed and OnListAlertDialogClick below.
 */
public class MainActivity extends Activity
        implements DeleteFolderAlertDialogFragment.OnKeyListener,
        ListAlertDialogFragment.OnItemClickListener
{

    public static final String LOGTAG = "smeterMainActivity";
    /**
     * Names with a leading '@' go only to NativeLib.sendAsciizToUnixSocket. The bare names go to
     * LocalSocketAddress, whose single-argument form uses the abstract namespace. DATA_SOCKET and
     * RX_WF_SOCKET are the two this activity binds and reads.
     */
    public static final String DATA_SOCKET1 = "@ru.pelrevel.demo.smeter.rx.data";
    public static final String REMOTE_SOCKET1 = "@ru.pelrevel.demo.smeter.rx.in";
    public static final String REMOTE_SOCKET_TUNE_RX1_CMD = "ru.pelrevel.demo.smeter.tune.rx1";
    public static final String REMOTE_SOCKET_TUNE_RX2_CMD = "ru.pelrevel.demo.smeter.tune.rx2";
    public static final String REMOTE_SOCKET_EXIT_CMD = "ru.pelrevel.demo.smeter.exit";
    public static final String DATA_SOCKET = "ru.pelrevel.demo.smeter.rx.data";
    public static final String RX_WF_SOCKET = "ru.pelrevel.demo.smeter.rx.wf";
    public static final String RX_GPS_SOCKET = "ru.pelrevel.demo.smeter.rx.gps";
    public static final String GPS_IN_SOCKET = "ru.pelrevel.demo.smeter.gps.in";

    /**
     * Recording ID in whole seconds, or 0 when recording is off. It is static and is mirrored to
     * the rec_start_time preference by SetNewRecord.
     */
    public static long recordStartTime = 0;
    public static int hfpShift = 2;
    /**
     * Last known waterfall width in pixels. It is loaded from the wf_width preference in onCreate
     * and replaced by onWfUpdated whenever the view's real width differs.
     */
    public static int hfpWfWidth = 432;


    static public final byte RX_FLAG_HEADER_MSG = 1;
    static public final byte RX_FLAG_HEADER_BEACON = 2;
    static public final byte RX_FLAG_HEADER_ACK = 3;
    static public final byte RX_FLAG_BODY_BEACON = 4;
    static public final byte RX_FLAG_BODY_MSG_GOOD = 5;
    static public final byte RX_FLAG_BODY_MSG_BAD = 6;

    public static final String HFP_PREFERENCES = "hfp_ext_set";
    public static final String INIT_PREFERENCES = "init_ext_set";

    /**
     * The palette size matches the byte range of a waterfall sample, so each pixBuf value 0..255
     * indexes iPalette directly.
     */
    public static final int WATER_FALL_PALETTE_LEN = 256;
    /**
     * iPalette holds 251 gradient colours followed by five fixed colours. wf_pixels is a 100-row
     * by 2048-column image with row 0 as the newest line.
     */
    private int[] iPalette = null;
    private int[] wf_pixels = null;
    public static final boolean DEMO_VERSION = true;

    /**
     * Line buffer for ReadString while parsing track files. ReadNextPoint caps each read at 510
     * bytes, which stays inside these 512.
     */
    private byte[] tmp_buf = new byte[512];
    /**
     * askLoop asks the RxInputLoop thread to keep going, and loopIsRunning is set by that thread
     * itself. Both are volatile because one thread writes them while another reads them.
     */
    private volatile boolean askLoop = false;
    private volatile boolean loopIsRunning = false;
    private ImageView iviewWaterFall = null;
    private ImageView iviewSyncLamps = null;

    /**
     * The waterfall bitmap is reused and rebuilt only when the ImageView size differs from
     * wf_width by wf_height. -1 means no size is known yet, so the first frame always creates it.
     */
    private Bitmap myBitmap = null;

    private int wf_width = -1;
    private int wf_height = -1;

    static public final int RX_LAMP_GRAY = 0;
    static public final int RX_LAMP_BUSY = 1;
    static public final int RX_LAMP_YELLOW = 2;
    static public final int RX_LAMP_GREEN = 3;
    static public final int RX_LAMP_RED = 4;
    static public final int RX_LAMP_GREEN_AT_GRAY = 5;

    /**
     * These hold the latest copies of status ('R'), message ('M') and frequency ('A'/'B') packets.
     * They are filled on the loop thread and read by the handlers it posts to the UI thread.
     * RxState and MessagesState take up to 512 bytes, AfcState only the first 8.
     */
    private byte[] RxState = new byte[512];
    private byte[] MessagesState = new byte[512];
    private byte[] AfcState = new byte[8];
    private int TxLampState = -1;
    /**
     * DcdState and soundVol cache the last lamp and volume level drawn, with -1 meaning nothing
     * drawn yet. An unchanged value then skips the view work.
     */
    private int DcdState = -1;
    private int soundVol = -1;
    private TextView tvRxPrgrs1 = null;
    private TextView tvRxPrgrs2 = null;
    private TextView tvMessages = null;
    private TextView tvRecordState = null;
    /**
     * Countdown of message packets that should each call RefreshFileList. It is set to 2 when
     * recording starts or stops.
     */
    private int need_rebuild_file_list = 0;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread. So every post from the loop thread runs on the UI thread.
     */
    final Handler myHandler = new Handler();
    private long lPrevMinutes = 0;

    private SharedPreferences pref_settings;
    private SharedPreferences pref_settings_ext;
    public static final String APP_PREFERENCES = "smeter_settings";
    public static final String APP_PREFERENCES_KEEP_SCREEN = "keep_screen";

    /**
     * Number of .RAW/.KML folders found by the last readSDCard. RefreshFileList compares it with a
     * fresh count to decide on a full rebuild.
     */
    private int msg_dir_counter = 0;

    public static String[] strMessages = new String[]{" "," "};
    public static final String APP_PREFERENCES_MSGSTR = "msgstr";
    public static final String APP_PREFERENCES_TOSTR = "tostr";
    public static final String APP_PREFERENCES_AVOLUME = "a_volume";
    /**
     * Static, so a single partial wake lock survives activity recreation. Only the exit paths
     * release it and set it back to null.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Set in onCreate: fWorkDir is the internal files folder, fOutputDir is Documents/IFSKtracker
     * on shared storage, and fToSendDir is files/to_send.
     */
    public static File fWorkDir;
    public static File fOutputDir;
    public static File fToSendDir;

    ArrayList<Item> items;
    private ListAdapter adapter = null;

    private BeaconHistoryAdapter adapter_bh=null;
    private boolean FileListEnabled = true;
    /**
     * Datagram sockets for control packets and waterfall lines. Each is null when binding failed
     * or after a lifecycle close, and the loop skips a null socket.
     */
    LocalSocket ls_data = null;
    LocalSocket ls_wf = null;

    ListView mList = null;


    /**
     * The current receive thread. onResume replaces it only when loopIsRunning is false.
     */
    private RxInputLoop RxLoop = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "onCreate ...");

        setContentView(R.layout.activity_main);

        // The title carries the package versionName. If the package lookup throws, the title is
        // left unchanged.
        String versionName = "";
        try
        {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
            if(DEMO_VERSION)
            {
                getActionBar().setTitle("IFSK Tracker DEMO V" + versionName);
            }
            else
            {
                getActionBar().setTitle("IFSK Tracker V" + versionName);
            }
        } catch (PackageManager.NameNotFoundException e)
        {}

        // The static lock outlives a recreated activity and is released on exit, so it is made once.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(wakeLock == null)
        {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOGTAG);
            wakeLock.acquire();
        }

        // A new instance starts with no loop thread; onResume decides whether to start one.
        askLoop = false;
        RxLoop = null;
        loopIsRunning = false;
        // The palette and the blank waterfall image must exist before any loop thread writes into
        // wf_pixels or indexes iPalette.
        WaterFallPaletteInit();

        iviewWaterFall = (ImageView) findViewById(R.id.iviewWaterFall);
        int w = getWindowManager().getDefaultDisplay().getWidth();
        Log.i(LOGTAG, "Display width: " + w);

        iviewSyncLamps = (ImageView) findViewById(R.id.iviewSync);

        tvRxPrgrs1 = (TextView) findViewById(R.id.tvRxPgsWindow1);
        tvRxPrgrs2 = (TextView) findViewById(R.id.tvRxPgsWindow2);
        tvMessages = (TextView) findViewById(R.id.tvMessagesWindow);
        tvRecordState = (TextView) findViewById(R.id.tvRecordStateWindow);

        pref_settings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // Any nonzero stored value keeps the screen on while this window is shown and turns the
        // screen on when it appears.
        int keep_screen = pref_settings.getInt(APP_PREFERENCES_KEEP_SCREEN, 0);
        if(keep_screen != 0)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        pref_settings_ext = getSharedPreferences(HFP_PREFERENCES, Context.MODE_PRIVATE);
        int prmValue;
        prmValue = pref_settings_ext.getInt("i_speed1", 1);
        prmValue = pref_settings_ext.getInt("i_speed2", 1);
        prmValue = pref_settings_ext.getInt("i_rxfreq1", 1700000);
        prmValue = pref_settings_ext.getInt("i_rxfreq2", 2100000);
        prmValue = pref_settings_ext.getInt("i_txlat", 55123456);
        prmValue = pref_settings_ext.getInt("i_txlon", 83123456);

        recordStartTime = pref_settings_ext.getLong("rec_start_time", 0);
        prmValue = pref_settings_ext.getInt("i_wf_preamp", 0);
        // ch_counter and wf_width are read here so the reset below can carry their stored values
        // over.
        int ch_counter = pref_settings_ext.getInt("ch_counter", 1);
        int wf_width = pref_settings_ext.getInt("wf_width", 432);

        // Only the in-memory ID is cleared here. onResume reads rec_start_time again, so while
        // GpsService runs a stored recording ID comes back.
        recordStartTime = 0;
        // When GpsService is not running, the HFP settings go back to fixed defaults and recording
        // is stored as off. The waterfall width and change counter keep their stored values. While
        // the service runs, nothing is written.
        if(!GpsService.isRunning)
        {
             SharedPreferences.Editor editor_ex = pref_settings_ext.edit();

            editor_ex.putInt("i_speed1", 1);
            editor_ex.putInt("i_speed2", 1);
            editor_ex.putInt("i_rxfreq1", 1700000);
            editor_ex.putInt("i_rxfreq2", 2100000);
            editor_ex.putInt("i_txlat", 55123456);
            editor_ex.putInt("i_txlon", 83123456);

            editor_ex.putInt("wf_width", wf_width);

            editor_ex.putLong("rec_start_time", recordStartTime);
            editor_ex.putInt("i_wf_preamp", 0);
            editor_ex.putInt("ch_counter", ch_counter);
            editor_ex.apply();
        }

        // Takes the stored width (default 432) until onWfUpdated measures the real view.
        hfpWfWidth = wf_width;


        // All three storage paths go into one editor of INIT_PREFERENCES and are applied together
        // once the folders exist.
        SharedPreferences.Editor editor = getSharedPreferences(INIT_PREFERENCES, Context.MODE_PRIVATE).edit();

        // public documents directory
        File extPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        editor.putString("extpath", extPath.getAbsolutePath());

        // create directory for IFSKtracker data
        fOutputDir = new File(extPath, "IFSKtracker");
        // The mkdirs result is not checked. If the folder cannot be made, later listFiles calls
        // return null, which readSDCard and getMsgDirCount turn into an empty result.
        fOutputDir.mkdirs();
        Log.i(LOGTAG, "output folder: " + fOutputDir.getAbsolutePath());
        editor.putString("outpath", fOutputDir.getAbsolutePath());

        // working directory in internal storage "files" folder
        fWorkDir = getFilesDir();
        fWorkDir.mkdirs();
        editor.putString("intpath", fWorkDir.getAbsolutePath());

        // subdir in internal storage "files" folder
        fToSendDir = new File(fWorkDir, "to_send");
        fToSendDir.mkdirs();
        Log.i(LOGTAG, "to send folder: " + fToSendDir.toString());

        editor.apply();


        // Both receive sockets are bound as early as possible. Any failure leaves the field null,
        // and onResume tries again.
        if(ls_data == null)
        {
            try
            {
                // Binding makes this process the receiver at that name. A second live bind of the
                // same name fails, which is why closed sockets are set to null and rebound rather
                // than reused.
                ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress sa = new LocalSocketAddress(DATA_SOCKET);
                ls_data.bind(sa);
            } catch (IOException e) {
                ls_data = null;
            } catch (Exception e) {
                ls_data = null;
            } catch (Throwable e) {
                ls_data = null;
            }
        }

        if(ls_wf == null)
        {
            try
            {
                ls_wf = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress sa = new LocalSocketAddress(RX_WF_SOCKET);
                ls_wf.bind(sa);
            } catch (IOException e) {
                ls_wf = null;
            } catch (Exception e) {
                ls_wf = null;
            } catch (Throwable e) {
                ls_wf = null;
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(LOGTAG, "onOptionsItemSelected ...");

        int id = item.getItemId();

        // Each handled item returns true; any other id falls through to the default handling.
        if(id == R.id.action_settings)
        {
            Intent i = new Intent(getBaseContext(),SettingsActivity.class);
            startActivity(i);
            return true;
        }
        if(id == R.id.action_tune_rx1)
        {
            // Tune requests are plain text commands sent to REMOTE_SOCKET1. The two items differ
            // only in which receiver's command string is sent.
            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_TUNE_RX1_CMD);
            return true;
        }
        if(id == R.id.action_tune_rx2)
        {
            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_TUNE_RX2_CMD);
            return true;
        }
        if(id == R.id.action_log_start)
        {
            // The ID is the current Unix time in seconds masked to 32 bits; for example, 5000 ms
            // after the epoch gives 5. SetNewRecord then stores it and updates the label.
            recordStartTime = (new Date().getTime()/1000) & 0x0ffffFFFFL;
            SetNewRecord();

            // The next two message packets will each refresh the file list, so folders created for
            // the new state appear.
            need_rebuild_file_list = 2;
            return true;
        }
        if(id == R.id.action_log_stop)
        {
            recordStartTime = 0;
            SetNewRecord();
            need_rebuild_file_list = 2;
            return true;
        }
        if(id == R.id.action_exit)
        {
            // Exit order: set GpsService's stop flag, send the exit command, release the wake
            // lock, then resend the command after 100 ms and finish. The Sleep calls block the UI
            // thread for about 200 ms in total.
            GpsService.threadStop = true;
            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);

            if(wakeLock != null)
            {
                wakeLock.release();
                wakeLock = null;
            }

            Sleep(100);
            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);
            Sleep(100);

            MainActivity.this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.i(LOGTAG, "onPause ...");

        // The stop request comes first, then a wait of up to one second for the loop, and only
        // then are the sockets it reads closed. A read on a socket closed underneath the loop
        // throws inside its try and counts as no data.
        askLoop = false;
        if(loopIsRunning && RxLoop != null)
        {
            try
            {
                RxLoop.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(ls_data != null)
        {
            try {ls_data.close();}
            catch (Exception e) {}
            ls_data = null;
        }

        if(ls_wf != null)
        {
            try {ls_wf.close();}
            catch (Exception e) {}
            ls_wf = null;
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOGTAG, "onStop ...");

        // Same teardown as onPause. When onPause already ran, both sockets are null and are
        // skipped, so only the flag and the join check repeat.
        askLoop = false;
        if(loopIsRunning && RxLoop != null)
        {
            try
            {
                RxLoop.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(ls_data != null)
        {
            try {ls_data.close();}
            catch (Exception e) {}
            ls_data = null;
        }

        if(ls_wf != null)
        {
            try {ls_wf.close();}
            catch (Exception e) {}
            ls_wf = null;
        }

    }


    // ----------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOGTAG, "onResume ...");

        // A nonzero bitmask means a permission request is on screen. onResume stops here and runs
        // again when the dialog closes and the activity resumes.
        int perm_result = checkAndSetPermissions();

        Log.i(LOGTAG, "checkAndSetPermissions: " + perm_result);

        if(perm_result != 0) return;

        // CheckAndFixLib runs before the helper starts because the command below goes through the
        // data_dir/lib path it repairs.
        CheckAndFixLib();
        TestDirs();

        // Exec runs on its own thread so onResume does not wait for the helper. Failures are only
        // logged.
        final String cmd = "/data/data/ru.pelrevel.demo.smeter/lib/lib_hfprx_sh.so";
        MicroShell mcrshell = new MicroShell(null, null,
                false, false,false, false, false, false, false);
        Thread exec_thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    mcrshell.Exec(cmd);
                    Sleep(100);
                }
                catch (Exception e)
                {
                    Log.e(LOGTAG, "hfp_rx start exception! ");
                } catch (Throwable e) {
                    Log.e(LOGTAG, "hfp_rx start more exception: " + e.toString());
                }
            }
        };
        exec_thread.start();

        // Recording state is re-read from preferences, so a value saved by SetNewRecord before a
        // pause is shown again.
        recordStartTime = pref_settings_ext.getLong("rec_start_time", 0);
        if(recordStartTime == 0)
        {
            SetTextView(tvRecordState, ">> Recording is OFF <<");
        }
        else
        {
            String rt = ">> Recording ID: " + recordStartTime + " <<";
            SetTextView(tvRecordState, rt);
        }


        // Rebinds the sockets closed by onPause or onStop. A failed bind leaves null, and the loop
        // then just skips that source.
        if(ls_data == null)
        {
            try
            {
                ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress sa = new LocalSocketAddress(DATA_SOCKET);
                ls_data.bind(sa);
            } catch (IOException e) {
                ls_data = null;
            } catch (Exception e) {
                ls_data = null;
            } catch (Throwable e) {
                ls_data = null;
            }
        }

        if(ls_wf == null)
        {
            try
            {
                ls_wf = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress sa = new LocalSocketAddress(RX_WF_SOCKET);
                ls_wf.bind(sa);
            } catch (IOException e) {
                ls_wf = null;
            } catch (Exception e) {
                ls_wf = null;
            } catch (Throwable e) {
                ls_wf = null;
            }
        }

        AudioManager am;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Normal audio mode, and hardware volume keys adjust the music stream. The property and
        // feature reads below only log their values.
        am.setMode(AudioManager.MODE_NORMAL);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        try
        {
            String av = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String sa = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            Log.i(LOGTAG, "PROPERTY_OUTPUT_SAMPLE_RATE: " + av);
            Log.i(LOGTAG, "PROPERTY_OUTPUT_FRAMES_PER_BUFFER: " + sa);
        } catch (Exception e) {
            Log.w(LOGTAG, "AudioManager.getProperty exception!");
        } catch (Throwable e) {
            Log.w(LOGTAG, "AudioManager.getProperty exception!");
        }

        try
        {
            boolean flag = getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
            Log.i(LOGTAG, "Has FEATURE_AUDIO_LOW_LATENCY: " + flag);
        } catch (Exception e) {
            Log.w(LOGTAG, "hasSystemFeature exception!");
        } catch (Throwable e) {
            Log.w(LOGTAG, "hasSystemFeature exception!");
        }


        Log.i(LOGTAG, "getExternalStorageDirectory(): " + Environment.getExternalStorageDirectory().toString());
        Log.i(LOGTAG, "getDataDirectory(): " + Environment.getDataDirectory().toString());
        Log.i(LOGTAG, "getDownloadCacheDirectory(): " + Environment.getDownloadCacheDirectory().toString());
        Log.i(LOGTAG, "getExternalStoragePublicDirectory(DIRECTORY_DOCUMENTS): " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString());
        Log.i(LOGTAG, "getExternalStoragePublicDirectory(DIRECTORY_DCIM): " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString());
        Log.i(LOGTAG, "getFilesDir()(): " + getFilesDir().toString());

        // ReBuildList also clicks the last folder, so the list shows content as soon as the screen
        // returns.
        ReBuildList();

        // A loop starts only when none is running. askLoop is set before start so the new thread
        // does not exit on its first check. The wait gives the thread up to about one second (50 x
        // 20 ms) to raise loopIsRunning.
        if(!loopIsRunning)
        {
            Log.i(LOGTAG, "Starting new thread ...");
            RxLoop = new RxInputLoop();
            askLoop = true;
            RxLoop.start();
            for(int k = 0; k < 50; k++)
            {
                Log.i(LOGTAG, "Wait LoopRunningFlag firing ...");
                if(loopIsRunning) break;
                Sleep(20);
            }
        }

        // GpsService is started only when its static isRunning flag is false.
        if(!GpsService.isRunning)
        {
            Log.i(LOGTAG, "Starting GpsService ...");
            Intent serviceIntent = new Intent(getBaseContext(), GpsService.class);
            startService(serviceIntent);
        }

    }


    /**
     * Makes data_dir/lib/lib_hfprx_sh.so reachable. If it already exists, nothing happens.
     * Otherwise the data_dir/lib entry is removed and replaced by a symbolic link to the canonical
     * nativeLibraryDir. Each shell command runs on its own thread, and only the 300 ms and 200 ms
     * sleeps order rm before ln, and ln before the caller starts the helper.
     */
    private void CheckAndFixLib()
    {
        Log.i(LOGTAG, "CheckAndFixLib");

        try
        {
            ApplicationInfo appli = getApplicationInfo();
            String my_dir_name = appli.dataDir;
            File dd = new File(my_dir_name);
            // Canonical paths resolve any symbolic links, so the existence check and the link
            // target both use the real directories.
            String data_dir = dd.getCanonicalPath();
            Log.i(LOGTAG, "dataDir(canonical): " + data_dir);

            String exe_path = data_dir + "/lib/lib_hfprx_sh.so";
            File fexe = new File(exe_path);

            if(fexe.exists())
            {
                Log.i(LOGTAG, exe_path + " exists");
                return;
            }

            String native_dir_name = appli.nativeLibraryDir;
            File dn = new File(native_dir_name);
            String lib_dir = dn.getCanonicalPath();
            Log.i(LOGTAG, "libraryDir(canonical): " + lib_dir);

            // remove old link
            final String my_lib_dir = data_dir + "/lib";
            String command_line = "rm " + my_lib_dir;
            MicroShell mcrshell1 = new MicroShell(null, null,
                false, false,false, false, false, false, false);
            final String cmd_line = command_line;
            Thread exe_thread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mcrshell1.Exec(cmd_line);
                        Sleep(100);
                    }
                    catch (Exception e)
                    {
                        Log.e(LOGTAG, "rm exception: " + e.toString());
                    } catch (Throwable e) {
                        Log.e(LOGTAG, "rm more exception: " + e.toString());
                    }

                }
            };
            exe_thread.start();
            // Gives rm time to finish before the new link is created at the same path.
            Sleep(300);

            // create new link
            command_line = "ln -s " + lib_dir + " " + my_lib_dir;
            MicroShell mcrshell2 = new MicroShell(null, null,
                    false, false,false, false, false, false, false);
            final String cmd_line2 = command_line;
            Thread exe_thread2 = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mcrshell2.Exec(cmd_line2);
                        Sleep(100);
                    }
                    catch (Exception e)
                    {
                        Log.e(LOGTAG, "ln -s exception: " + e.toString());
                    } catch (Throwable e) {
                        Log.e(LOGTAG, "ln -s more exception: " + e.toString());
                    }

                }
            };
            exe_thread2.start();
            Sleep(200);

        } catch (IOException e) {
            Log.i(LOGTAG, "IO Exception: " + e.toString());
        } catch (Exception e) {
            Log.i(LOGTAG, "Exception: " + e.toString());
        }
    }


    /**
     * Diagnostic logging only. It lists the app data folder entries, the platform file name for
     * nativelib, the package's data, native library and source paths, and on API 24 and up the
     * device-protected data folder. If the data folder cannot be listed, the method returns before
     * logging anything else.
     */
    private void TestDirs()
    {

        try
        {
            File myfolder = new File("/data/data/ru.pelrevel.demo.smeter");
            File[] arrayFiles = myfolder.listFiles();
            if(arrayFiles == null) return;
            final int len = arrayFiles.length;

            for(int k = 0; k < len; k++)
            {
                Log.i(LOGTAG, "Files: " + arrayFiles[k].getName() + " # " + arrayFiles[k].getCanonicalPath());
            }

            String lib_name = System.mapLibraryName("nativelib");
            Log.i(LOGTAG, "Native Lib: " + lib_name);

            ApplicationInfo appli;
            appli = this.getApplicationInfo();
            Log.i(LOGTAG, "packageName: " + appli.packageName);

            String dn = appli.dataDir;
            Log.i(LOGTAG, "dataDir: " + dn);
            File dd = new File(dn);
            Log.i(LOGTAG, "dataDir(canonical): " + dd.getCanonicalPath());

            String nld = appli.nativeLibraryDir;
            Log.i(LOGTAG, "nativeLibraryDir: " + nld);
            myfolder = new File(nld);
            File[] arrayLibFiles = myfolder.listFiles();
            if(arrayLibFiles != null)
            {
                final int len1 = arrayLibFiles.length;
                for (int k = 0; k < len1; k++) {
                    Log.i(LOGTAG, "LibFiles: " + arrayLibFiles[k].getName() + " # " + arrayLibFiles[k].getCanonicalPath());
                }
            }

            String src = appli.sourceDir;
            Log.i(LOGTAG, "sourceDir: " + src);

            String pub_src = appli.publicSourceDir;
            Log.i(LOGTAG, "publicSourceDir: " + pub_src);

            if(Build.VERSION.SDK_INT >= 24)
            {
                String prdd = appli.deviceProtectedDataDir;
                Log.i(LOGTAG, "deviceProtectedDataDir: " + prdd);
            }
        } catch (IOException e) {
            Log.i(LOGTAG, "IO Exception: " + e.toString());
        } catch (Exception e) {
            Log.i(LOGTAG, "Exception: " + e.toString());
        }

    }


    final private static int PERMISSION_REQUESTS = 1713847279;

    /**
     * Builds a bitmask of missing permissions: 1 read storage, 2 write storage, 4 record audio, 8
     * modify audio, 0x10 fine location, 0x20 coarse location, 0x40 extra location commands, 0x100
     * wake lock, and 0x200 foreground service on API 28 and up. Any set bit requests the whole
     * list at once, which also names SYSTEM_ALERT_WINDOW although it is not checked, and returns
     * the mask. For example, only audio recording missing returns 4; 0 means everything checked is
     * granted.
     */
    private int checkAndSetPermissions()
    {
        int permission_state = 0;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission_state |= 1;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission_state |= 2;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permission_state |= 4;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            permission_state |= 8;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permission_state |= 0x10;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permission_state |= 0x20;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) != PackageManager.PERMISSION_GRANTED) {
            permission_state |= 0x40;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            permission_state |= 0x100;
        }

        if(Build.VERSION.SDK_INT >= 28)
        {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                permission_state |= 0x200;
            }
        }



        if(permission_state != 0)
        {

            ActivityCompat.requestPermissions(this, new String[] {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                    android.Manifest.permission.SYSTEM_ALERT_WINDOW,
                    android.Manifest.permission.WAKE_LOCK,
                    android.Manifest.permission.FOREGROUND_SERVICE
                    } ,
                PERMISSION_REQUESTS);
           return permission_state;
        }

        return 0;
    }

    /**
     * Lists only subfolders of fOutputDir whose names end in .RAW or .KML, sorted by path name so
     * fixed-width date names come out in date order. msg_dir_counter is reset first, so a missing
     * folder or a failed listing leaves it at 0 with an empty list.
     */
    private ArrayList<Item> readSDCard()
    {
        msg_dir_counter=0;

        ArrayList<Item> tempList = new ArrayList<Item>();
        if (fOutputDir == null) return tempList;

        File[] arrayFiles = fOutputDir.listFiles(new FileFilter() {

            public boolean accept(File file) {
                if (!file.isDirectory()) return false;
                if(file.getName().endsWith(".RAW"))
                {
                    return true;
                }
                if(file.getName().endsWith(".KML"))
                {
                    return true;
                }
                return false;
            }
        });

        if (arrayFiles == null) return tempList;

        msg_dir_counter=arrayFiles.length;

        Arrays.sort(arrayFiles);

        for (File file : arrayFiles)
        {
            tempList.add(new FileItem(file));
        }
        return tempList;
    }


    /**
     * Same filter as readSDCard but only counts, letting RefreshFileList detect added or removed
     * folders without rebuilding the adapter.
     */
    private int getMsgDirCount()
    {
        if (fOutputDir == null) return 0;
        File[] arrayFiles = fOutputDir.listFiles(new FileFilter() {

            public boolean accept(File file)
            {
                if (!file.isDirectory()) return false;
                if(file.getName().endsWith(".RAW"))
                {
                    return true;
                }
                if(file.getName().endsWith(".KML"))
                {
                    return true;
                }
                return false;
            }
        });

        if (arrayFiles == null) return 0;

        return arrayFiles.length;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOGTAG, "onDestroy ...");

        askLoop = false;
        if(loopIsRunning && RxLoop != null)
        {
            try
            {
                RxLoop.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(ls_data != null)
        {
            try {ls_data.close();}
            catch (Exception e) {}
            ls_data = null;
        }

        if(ls_wf != null)
        {
            try {ls_wf.close();}
            catch (Exception e) {}
            ls_wf = null;
        }
    }


    // ------- callback from key pressed in DeleteFolderAlertDialogFragment-----------
    @Override
    public void OnDfDialogKeyPressed(int dialogButton, File value1, String value2, String value3, String value4)
    {
        // Only button 1 with the delete_folder tag acts. value3 carries the list position as text;
        // Integer.decode also accepts forms such as 0x1F, and a parse failure leaves -1, so no
        // scroll happens. After the rebuild, the position is clamped to the new last index, for
        // example 9 with 6 items scrolls to 5. Lists of 3 or fewer items are not scrolled.
        if (!FileListEnabled) return;

        if (dialogButton == 1)
        {
            if ((value2 != null) && value2.equals("delete_folder"))
            {
                int position = -1;
                try
                {
                    position = Integer.decode(value3);
                }
                catch (Exception e)
                {
                }

                DeleteFolder(value1);
                ReBuildList();

                if(position >= 0)
                {
                    int count = adapter.getCount();
                    if(count > 3)
                    {
                        if(position > (count-1)) position = count-1;
                        if(mList != null) mList.smoothScrollToPosition(position);
                    }
                }
            }

        }
    }

    // ------- delete folder -----------------------------------------
    private void DeleteFolder(File srcFolder)
    {
        // Deletes the readable plain files directly inside the folder, then the folder itself.
        // File.delete reports failure by returning false rather than throwing, so a folder still
        // holding subfolders or unreadable files simply remains, with nothing shown.
        if (srcFolder == null) return;

        if (!srcFolder.isDirectory()) return;

        File[] all_files = srcFolder.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                if (file.isDirectory()) return false;
                if (!file.canRead()) return false;
                return true;
            }
        });

        if (all_files != null)
        {
            for (File file : all_files)
            {
                try
                {
                    file.delete();
                }
                catch (Exception e)
                {
                }
            }
        }

        try
        {
            srcFolder.delete();
        }
        catch (Exception e)
        {
        }
    }


    // ------- callback from list item selected in ListAlertDialogFragment-------
    @Override
    public void OnListAlertDialogClick(
            int dialogButton, String value1, File value2,
            String value3, String value4, String value5
    ) {
        // Acts only on the file popup built in ReBuildList when an entry was chosen (dialogButton
        // >= 0). value1 is the action tag from items_val_N, and value2 is the long-pressed file.
        if (value3.equals("msg_file_popup") && dialogButton >= 0)
        {
            if (value1.equals("delete_message"))
            {
                try
                {
                    value2.delete();
                }
                catch (Exception e)
                {
                }
                // RefreshFileList keeps the adapter unless the folder count changed, which
                // deleting one file inside a folder does not do.
                RefreshFileList();
            }
            else if (value1.equals("open_file"))
            {
                try
                {
                    if (android.os.Build.VERSION.SDK_INT > 23)
                    {
                        Uri fileuri = FileProvider.getUriForFile(
                                getApplicationContext(),
                                getPackageName() + ".provider",
                                value2);
                        Intent open_file = new Intent(Intent.ACTION_VIEW);
                        int flags1 = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
                        open_file.setFlags(flags1);
                        open_file.setDataAndType(fileuri, "text/plain");
                        open_file.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (open_file.resolveActivity(getPackageManager()) == null)
                        {
                            Log.i(LOGTAG, "\n No activity to open text file! \n");
                        }
                        else
                        {
                            startActivity(Intent.createChooser(open_file,
                                    "Select application:"));
                        }
                    }
                    else
                    {
                        // Older releases accept a plain file URI.
                        Uri fileuri = Uri.fromFile(value2);
                        Intent open_file = new Intent(Intent.ACTION_VIEW);
                        open_file.setDataAndType(fileuri, "text/plain");
                        open_file.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (open_file.resolveActivity(getPackageManager()) == null)
                        {
                            Log.i(LOGTAG, "\n No activity to open text file! \n");
                        }
                        else
                        {
                            startActivity(Intent.createChooser(open_file,
                                    "Select application:"));
                        }
                    }
                }
                catch (Throwable e)
                {
                    Log.e(LOGTAG, " URI open error: " + e.toString());
                }


            }
            else if (value1.equals("show_charts"))
            {
                // ChartsActivity receives the file as a file URI in the intent data, typed as
                // plain text.
                Intent i = new Intent(getBaseContext(),ChartsActivity.class);
                i.setAction(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(value2), "text/plain");
                startActivity(i);
            }
            else if (value1.equals("open_in_mapsme_sn") || value1.equals("open_in_mapsme_err"))
            {
                // sn_mode colours points by S/N; otherwise they are coloured by error rate.
                boolean sn_mode = value1.equals("open_in_mapsme_sn");
                BufferedInputStream file_stream = null;
                FileInputStream fstream = null;

                try
                {
                    fstream = new FileInputStream(value2);
                    file_stream = new BufferedInputStream(fstream);
                } catch (FileNotFoundException e1)
                {

                }

                // If the file cannot be opened, a toast is shown and the method returns before any
                // parsing.
                if (file_stream == null)
                {
                    Toast.makeText(getApplicationContext(), "File not found!", Toast.LENGTH_LONG).show();
                    return;
                }

                try
                {
                    ArrayList<MWMPoint> points_list = new ArrayList<>();

                    // ReadNextPoint returns a negative value only when ReadString hits end of
                    // input, and a read IOException counts as that too. A last line with no
                    // terminator ends the loop with -2 and adds no point. Positive codes only mark
                    // a skipped line.
                    while (true)
                    {
                        int point_stat = ReadNextPoint(file_stream, points_list, sn_mode ? 1 : 0);
                        if (point_stat < 0) break;
                    }

                    if (file_stream != null)
                    {
                        try
                        {
                            file_stream.close();
                        } catch (IOException e)
                        {
                        }
                    }


                    // showPointsOnMap takes an array, so the collected list is copied into one of
                    // the same length, which may be zero.
                    final int len = points_list.size();
                    MWMPoint[] arrayPoints = new MWMPoint[len];
                    for (int k = 0; k < len; k++)
                    {
                        arrayPoints[k] = points_list.get(k);
                    }

                    // The file name becomes the title of the point set. Any failure of the call is
                    // only logged.
                    MapsWithMeApi.showPointsOnMap(MainActivity.this,
                            value2.getName(),
                            arrayPoints);
                } catch (Exception e)
                {
                    Log.e(LOGTAG, "Open in Maps.me error! ");
                } catch (Throwable e)
                {
                    Log.e(LOGTAG, "Open in Maps.me error! ");
                }
            }
            else if (value1.equals("share_with_file"))
            {
                try
                {
                    // This fixed authority matches the one built from getPackageName() only while
                    // the package name stays ru.pelrevel.demo.smeter.
                    Uri fileuri = FileProvider.getUriForFile(this, "ru.pelrevel.demo.smeter.provider", value2);

                    Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                            .setStream(fileuri)
                            .getIntent();

                    shareIntent.setDataAndType(fileuri, "text/plain");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser opens only when some app can take the share intent; otherwise
                    // nothing visible happens.
                    if (shareIntent.resolveActivity(getPackageManager()) != null)
                    {
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.open_with_title)));
                    }
                } catch (Exception e)
                {
                    Log.e(LOGTAG, "Share with error: " + e.toString());
                } catch (Throwable e)
                {
                    Log.e(LOGTAG, "Share with error: " + e.toString());
                }

            }
            else if (value1.equals("copy_text"))
            {
                try
                {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                    // Only one read of up to 512 bytes is copied, decoded as Windows-1251. A
                    // directory or unreadable file yields an empty clip.
                    String text_in_file = getTextFromFile(value2);
                    ClipData clip = ClipData.newPlainText("text of file", text_in_file);
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e)
                {
                }
            }
        }
    }


    /**
     * Reads one line and, if it is a $RWPNT record with a GPS fix, appends a map point. A negative
     * result from ReadString means stop, and 0 means a point was added. Each positive code names
     * the first check that failed: 1 for a line under 20 bytes, 2 for another record type, 4 for a
     * fix below 1. Comma positions used: 5 fix, 6 latitude, 7 longitude, 11 S/N 1, 13 error rate
     * 1, 17 S/N 2, 19 error rate 2 with its '*' checksum. A pnt_type above 0 selects S/N
     * colouring.
     */
    int ReadNextPoint(BufferedInputStream fstr_param, ArrayList<MWMPoint> points_list, int pnt_type)
    {

        // The 510 limit keeps ReadString's copy and its zero terminator inside the 512-byte
        // tmp_buf.
        int flen = ReadString(fstr_param, tmp_buf, 510);
        if(flen < 0)
        {
            return -1;
        }
        if(flen < 20)
        {
            return 1;
        }

        String s = "";
        try
        {
            // Bytes are decoded as ASCII. If decoding fails, s stays empty and the prefix check
            // returns 2.
            s = new String(tmp_buf, 0, flen, "US-ASCII");

        } catch (Exception e) {}
        if(!s.startsWith("$RWPNT,"))
        {
            return 2;
        }

        // FieldSplitter returns null past the last field, so each missing field is reported by its
        // own return code instead of an exception.
        TextUtils.SimpleStringSplitter parm_spl = FieldSplitter();
        parm_spl.setString(s);

        parm_spl.next(); // $RWPNT
        parm_spl.next(); // UTime
        parm_spl.next(); // distance
        parm_spl.next(); // skipped
        parm_spl.next(); // skipped
        String fix_text = parm_spl.next(); // GPS fix
        if(fix_text == null) return 3;
        int fix = NativeLib.atoi(fix_text);
        if(fix < 1) return 4;

        String lat_text = parm_spl.next();
        if(lat_text == null) return 5;
        if(lat_text.length() < 1) return 6;
        String lon_text = parm_spl.next();
        if(lon_text == null) return 7;
        if(lon_text.length() < 1) return 8;

        parm_spl.next();
        String skey = parm_spl.next();
        if(skey == null) return 9;

        parm_spl.next(); // skipped
        String sn1_text = parm_spl.next(); // S/N 1
        if(sn1_text == null) return 10;

        parm_spl.next(); // noise 1
        String err_rate1_text = parm_spl.next(); // error rate 1
        if(err_rate1_text == null) return 11;

        parm_spl.next(); // skipped
        String max_points_text = parm_spl.next(); // max_points
        if(max_points_text == null) return 20;

        parm_spl.next(); // skipped
        String sn2_text = parm_spl.next(); // S/N 2
        if(sn2_text == null) return 21;

        // The last field, followed by the '*' checksum.
        parm_spl.next(); // noise 2
        String err_rate2_text = parm_spl.next(); // error rate 2
        if(err_rate2_text == null) return 19;

        // The checksum must follow at least one character: "1.8*4C" gives "1.8", while "*4C" or a
        // field with no '*' returns 22.
        int chpos = err_rate2_text.indexOf('*');
        if(chpos < 1) return 22;

        err_rate2_text = err_rate2_text.substring(0, chpos);

        double sn1 = NativeLib.atod(sn1_text);
        double sn2 = NativeLib.atod(sn2_text);
        // S/N mode colours by the larger of S/N 1 and S/N 2.
        if(sn2 > sn1) sn1 = sn2;

        double err_rate1 = NativeLib.atod(err_rate1_text);
        double err_rate2 = NativeLib.atod(err_rate2_text);
        // Error mode colours by the smaller of error rates 1 and 2.
        if(err_rate2 < err_rate1) err_rate1 = err_rate2;

        MWMPoint.Style pnt_style;

        if(pnt_type > 0)
            pnt_style = SnToStyle(sn1);
        else
            pnt_style = ErrorRateToStyle(err_rate1);

        // The label joins the four raw field texts, for example "25.0/31.5/3.2/1.8". The next
        // string is the chosen error rate after conversion to double.
        MWMPoint pnt = new MWMPoint(NativeLib.atod(lat_text), NativeLib.atod(lon_text),
                sn1_text + "/" + sn2_text + "/" + err_rate1_text + "/" + err_rate2_text,
                    "" + err_rate1, pnt_style);

        points_list.add(pnt);

        return 0;
    }


    /**
     * Masks k to its low three bits, so any int maps to one of eight placemark colours; for
     * example, 9 gives 1 (blue). The trailing return is reached by no input.
     */
    MWMPoint.Style IntToStyle(int k)
    {
        switch (k&7)
        {
            case 0: return MWMPoint.Style.PlacemarkBrown;
            case 1: return MWMPoint.Style.PlacemarkBlue;
            case 2: return MWMPoint.Style.PlacemarkGreen;
            case 3: return MWMPoint.Style.PlacemarkYellow;
            case 4: return MWMPoint.Style.PlacemarkOrange;
            case 5: return MWMPoint.Style.PlacemarkPink;
            case 6: return MWMPoint.Style.PlacemarkRed;
            case 7: return MWMPoint.Style.PlacemarkPurple;
        }
        return MWMPoint.Style.PlacemarkBlue;
    }


    /**
     * Ten-unit bands run from brown at 0 or below to purple above 60, each lower bound exclusive.
     * For example, 35.0 gives 4 (orange) and exactly 30.0 gives 3 (yellow).
     */
    MWMPoint.Style SnToStyle(double av)
    {
        if(av > 60.0) return IntToStyle(7);
        if(av > 50.0) return IntToStyle(6);
        if(av > 40.0) return IntToStyle(5);
        if(av > 30.0) return IntToStyle(4);
        if(av > 20.0) return IntToStyle(3);
        if(av > 10.0) return IntToStyle(2);
        if(av > 0.0) return IntToStyle(1);
        return IntToStyle(0);
    }


    /**
     * Reverse of SnToStyle: lower error rates get higher colour indices, so purple means under 1
     * and brown means 70 or more. For example, 3.0 gives 6 (red) and exactly 5.0 gives 5 (pink).
     */
    MWMPoint.Style ErrorRateToStyle(double err_rate)
    {
        if(err_rate < 1.0) return IntToStyle(7);
        if(err_rate < 5.0) return IntToStyle(6);
        if(err_rate < 10.0) return IntToStyle(5);
        if(err_rate < 20.0) return IntToStyle(4);
        if(err_rate < 30.0) return IntToStyle(3);
        if(err_rate < 50.0) return IntToStyle(2);
        if(err_rate < 70.0) return IntToStyle(1);
        return IntToStyle(0);
    }


    /**
     * Reads one line into input_buf and returns its length, treating NUL, CR and LF alike as
     * separators. Leading separators are skipped, so blank lines never produce a result and any
     * positive result is at least 1. Returns -1 if input ends before any byte, -2 if it ends
     * inside a line, and -3 if it ends while discarding an overlong tail. A read IOException is
     * treated as end of input.
     */
    public static int ReadString(BufferedInputStream fstr, byte[] input_buf, int buf_len)
    {
        int str_len = -1;
        int in_byte = -1;

        while(true)
        {
            in_byte = -1;
            try
            {
                in_byte = fstr.read();
            } catch (IOException e)
            {
            }

            if(in_byte < 0) break;

            if(in_byte == 0 || in_byte == 0x0d || in_byte == 0x0a) continue;
            else break;
        }

        if(in_byte < 0) return -1;

        // The skip loop already consumed the first real byte, so it is stored here. input_buf must
        // hold at least buf_len bytes, since indices up to buf_len - 1 are written.
        input_buf[0] = (byte)(in_byte&0xFF);
        str_len = 1;

        while(true)
        {
            // At most buf_len bytes are stored. For example, buf_len 510 with a 600-byte line
            // returns 510, and the loop below discards the rest up to the next separator.
            if(str_len >= buf_len) break;

            in_byte = -1;
            try
            {
                in_byte = fstr.read();
            } catch (IOException e) {}

            if(in_byte < 0) return -2; // EOF


            if(in_byte == 0 || in_byte == 0x0d || in_byte == 0x0a) {
                // A zero byte ends the copy when room remains; the returned length does not count
                // it.
                input_buf[str_len] = 0;
                break;
            }
            else
            {
                input_buf[str_len] = (byte)(in_byte&0xFF);
                ++str_len;
            }
        }

        if(str_len >= buf_len)
        {
            // skip the rest of a too long line
            while (true)
            {
                in_byte = -1;
                try
                {
                    in_byte = fstr.read();
                } catch (IOException e) {}

                if (in_byte < 0) return -3;

                if (in_byte == 0 || in_byte == 0x0d || in_byte == 0x0a)
                {
                    break;
                }
            }
        }
        return str_len;
    }


    /**
     * Splits a line on commas. next() gives null past the last field, which the line parsers
     * test for; TextUtils.SimpleStringSplitter itself throws there.
     */
    static TextUtils.SimpleStringSplitter FieldSplitter()
    {
        return new TextUtils.SimpleStringSplitter(',')
        {
            @Override
            public String next()
            {
                return hasNext() ? super.next() : null;
            }
        };
    }


    /**
     * Returns up to the first 512 bytes as Windows-1251 text from a single read, which may return
     * fewer. Directories, unreadable or unopenable files and empty files give an empty string.
     */
    public static String getTextFromFile(File inFile)
    {
        if (inFile.isDirectory()) return "";
        if (!inFile.canRead()) return "";

        FileInputStream f_str = null;
        try
        {
            f_str = new FileInputStream(inFile);
        } catch (Exception e) {}

        if (f_str == null) return "";

        int read_bytes = 0;
        byte[] dst_buf = new byte[512];

        try
        {
            read_bytes = f_str.read(dst_buf);
            f_str.close();

        } catch (Exception e) { read_bytes = 0; }

        if (read_bytes < 1) return "";

        // The question-mark placeholder is returned only if the Windows-1251 charset is
        // unavailable.
        String s = "????????";
        try
        {
            s = new String(dst_buf, 0, read_bytes, "WINDOWS-1251");

        } catch (Exception e) {}

        return s;
    }


    /**
     * Fills dst_buf with one read and returns the byte count, at most dst_buf.length. Negative
     * codes: -1 directory, -2 unreadable, -3 open failed, -4 read or close failed. An empty file
     * also returns -1, because read reports end of stream that way, the same value as the
     * directory case.
     */
    public static int getDataFromFile(File inFile, byte[] dst_buf)
    {
        if (inFile.isDirectory()) return -1;
        if (!inFile.canRead()) return -2;

        FileInputStream f_str = null;
        try
        {
            f_str = new FileInputStream(inFile);
        } catch (Exception e) {}

        if (f_str == null) return -3;

        int read_bytes = -4;
        try
        {
            read_bytes = f_str.read(dst_buf);
            f_str.close();

        } catch (Exception e) { read_bytes = -4; }

        return read_bytes;
    }


    /**
     * Rebuilds the adapter from a fresh folder scan and attaches new click handlers each time, so
     * it must run on the UI thread. Short clicks go to the adapter. Long clicks open either the
     * delete dialog for a dated folder or the action popup for a raw*.txt file.
     */
    private void ReBuildList()
    {
        if(!FileListEnabled)return;
        items = readSDCard();
        adapter = new ListAdapter(this, items);
        mList = (ListView)findViewById(R.id.listView);
        mList.setAdapter(adapter);

        mList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> items, View view, int position, long id)
            {
                adapter.clickOnItem(position);
            }
        });

        mList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> items, View view, int position, long id)
            {
                // clickLongOnItem returns the item whose file decides which dialog, if any,
                // appears.
                File iSelected = adapter.clickLongOnItem(position).getFile();


                if (iSelected.isDirectory())
                {
                    // delete data of one day
                    String s = iSelected.getName();

                    // Folder names must be exactly 14 characters, shaped like YYYY_MM_DD.RAW; the
                    // characters at positions 4 and 7 are not checked. The date is rearranged to
                    // DD.MM.YYYY for the prompt.
                    if ((s.length() == 14) && (s.endsWith(".RAW") || s.endsWith(".KML")))
                    {
                        String time_text = s.substring(8, 10) + "." + s.substring(5, 7) + "." + s.substring(0, 4);
                        String message_text = "";
                        if (s.endsWith(".KML"))
                        {
                            message_text = getString(R.string.delete_gps_for_date) + " (" + time_text + ")?";
                        }
                        else if(s.endsWith(".RAW"))
                        {
                            message_text = getString(R.string.delete_for_date) + " (" + time_text + ")?";
                        }

                        DeleteFolderAlertDialogFragment dialog = new DeleteFolderAlertDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("message_text", message_text);
                        bundle.putString("yes_text", getString(R.string.yes_1));
                        bundle.putString("no_text", getString(R.string.no_1));
                        // The position travels as text in the third value, and
                        // OnDfDialogKeyPressed decodes it to scroll back after the delete.
                        String position_text = "" + position;
                        dialog.setArguments(bundle);
                        dialog.SetItems(iSelected, "delete_folder", position_text, "");
                        dialog.show(MainActivity.this.getFragmentManager(), "delete_folder_alert");
                    }
                }
                else
                {
                    String s = iSelected.getName();
                    // Only files starting with "raw", ending in ".txt" and longer than 16
                    // characters get the popup. Other entries still consume the long click by
                    // returning true.
                    if ((s.length() > 16) && (s.endsWith(".txt")) && s.startsWith("raw"))
                    {
                        ListAlertDialogFragment dialog = new ListAlertDialogFragment();
                        Bundle bundle = new Bundle();
                        // items_count announces the seven text/value pairs below. Each items_val_N
                        // string is an action tag tested in OnListAlertDialogClick.
                        bundle.putString("items_count", "7");

                        bundle.putString("items_text_0", getString(R.string.copy_text));
                        bundle.putString("items_val_0", "copy_text");

                        bundle.putString("items_text_1", getString(R.string.open_file));
                        bundle.putString("items_val_1", "open_file");

                        bundle.putString("items_text_2", getString(R.string.share_as_file));
                        bundle.putString("items_val_2", "share_with_file");

                        bundle.putString("items_text_3", getString(R.string.delete_file));
                        bundle.putString("items_val_3", "delete_message");

                        bundle.putString("items_text_4", getString(R.string.open_in_mapsme_sn));
                        bundle.putString("items_val_4", "open_in_mapsme_sn");

                        bundle.putString("items_text_5", getString(R.string.open_in_mapsme_err));
                        bundle.putString("items_val_5", "open_in_mapsme_err");

                        bundle.putString("items_text_6", getString(R.string.show_charts));
                        bundle.putString("items_val_6", "show_charts");

                        bundle.putString("list_title", s);
                        bundle.putString("cancel_text", getString(R.string.cancel_1));
                        dialog.setArguments(bundle);
                        dialog.SetItems(iSelected, "msg_file_popup", "", "");
                        dialog.show(MainActivity.this.getFragmentManager(), "msg_file_popup");
                    }
                }
                return true;
            }
        });

        // Clicks the last folder in sort order after every rebuild; nothing is clicked when no
        // folder exists.
        if(msg_dir_counter > 0)
        {
            adapter.clickOnItem(msg_dir_counter-1);
        }
    }



    /**
     * Treats percent as a level on a 0..15 scale and rescales it to the device's music-stream
     * maximum with integer division. For example, level 9 with a maximum of 25 gives 9*25/15 = 15;
     * with a maximum of 15 the value passes unchanged. Flag 0 sets the volume without showing the
     * system slider.
     */
    public void setVolume(int percent)
    {
        AudioManager am;
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        int max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG, "Max audio volume: " + max_volume);
        if(max_volume != 15)
        {
            percent = (percent * max_volume)/15;
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, percent, 0);

        Log.i(LOGTAG, "New volume: " + am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }


    /**
     * Runs on the UI thread after each waterfall line. When the view width differs from
     * hfpWfWidth, the new width is saved as wf_width and ch_counter is bumped after a 100 ms
     * pause. The bitmap copies the top-left w by h block of wf_pixels with row stride 2048, so
     * only views up to 2048 wide and 100 tall fit; a larger view makes setPixels throw, and the
     * previous image stays.
     */
    public void onWfUpdated()
    {
        int w = iviewWaterFall.getWidth();
        int h = iviewWaterFall.getHeight();

        // A view not yet laid out reports zero size, so nothing is drawn or saved until layout.
        if(w >= 1 && h >= 1)
        {

            if(hfpWfWidth != w)
            {
                hfpWfWidth = w;

                SharedPreferences.Editor editor_ex = pref_settings_ext.edit();
                editor_ex.putInt("wf_width", hfpWfWidth);
                editor_ex.apply();

                Sleep(100);

                int ch_counter = pref_settings_ext.getInt("ch_counter", 1);
                ch_counter += 1;
                // The counter wraps from 10001 back to 1, keeping it within 1..10000.
                if(ch_counter > 10000) ch_counter = 1;

                editor_ex = pref_settings_ext.edit();
                editor_ex.putInt("ch_counter", ch_counter);
                editor_ex.apply();
            }


            if (myBitmap == null || w != wf_width || h != wf_height)
            {
                wf_width = w;
                wf_height = h;
                myBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }

            try
            {
                myBitmap.setPixels(wf_pixels, 0, 2048, 0, 0, w, h);
            }
            catch (Exception e)
            {
                Log.e(LOGTAG, "setPixels exeption: ", e);
            }

            iviewWaterFall.setImageBitmap(myBitmap);

            long recTimeMilliseconds = (new Date()).getTime();
            long lCurrentMinutes = recTimeMilliseconds / (60 * 1000);
            if (lPrevMinutes != lCurrentMinutes)
            {
                lPrevMinutes = lCurrentMinutes;
            }
        }
    }


    /**
     * Reads a status packet copied by the loop: byte 4 is the lamp state and byte 9 the volume
     * level. Two fixed 32-byte text fields at offsets 12 and 44 fill the two progress lines,
     * decoded as Windows-1251.
     */
    public void onRxState()
    {
        int ver = RxState[5];
        int bright = RxState[6];
        int gps_lat = RxState[7];
        int gps_lon = RxState[8];
        int rx_lamp_state = RxState[4];
        int sound_volume = RxState[9];

        SetDcdLamp(rx_lamp_state);
        SetVolLamp(sound_volume);

        String s = "????????";
        try
        {
            s = new String(RxState, 12, 32, "WINDOWS-1251");
        } catch (Exception e) {}
        SetTextView(tvRxPrgrs1, s);

        s = "????????";
        try
        {
            s = new String(RxState, 44, 32, "WINDOWS-1251");
        } catch (Exception e) {}
        SetTextView(tvRxPrgrs2, s);
    }


    /**
     * Shows 495 bytes from offset 4 of the message packet as Windows-1251 text. While
     * need_rebuild_file_list is positive, each packet spends one count on a file list refresh.
     */
    public void onMessagesState()
    {
        String s = "????????";
        try
        {
            s = new String(MessagesState, 4, 495, "WINDOWS-1251");
        } catch (Exception e) {}
        SetTextView(tvMessages, s);

        if(need_rebuild_file_list > 0)
        {
            need_rebuild_file_list -= 1;
            RefreshFileList();
        }
    }


    /**
     * Assembles a little-endian frequency in hertz from bytes 4..7; for example, A0 F0 19 00 gives
     * 1700000. It rounds to whole kilohertz ((1700000 + 500)/1000 = 1700) and ignores values
     * outside 350000..2700000, which also drops any value whose top byte set the sign bit. An
     * accepted value is stored as i_rxfreq1 or i_rxfreq2 in whole thousands, so 1700499 is saved
     * as 1700000, then ch_counter is bumped after 150 ms.
     */
    public void onAfcState(int dev_num)
    {
        Log.d(LOGTAG, "onAfcState ");
        int afc_b0 = AfcState[4];
        int afc_b1 = AfcState[5];
        int afc_b2 = AfcState[6];
        int afc_b3 = AfcState[7];

        int freq_hz = (afc_b3&0x0ff)*256*256*256 + (afc_b2&0x0ff)*256*256 + (afc_b1&0x0ff)*256 + (afc_b0&0x0ff);

        int freq_khz = (freq_hz + 500)/1000;

        if(freq_hz < 350000) return;
        if(freq_hz > 2700000) return;

        String s = getString(R.string.new_rx_freq) + " " + dev_num + ": " + freq_khz + " Hz";
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
        SharedPreferences pref = getSharedPreferences(HFP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("i_rxfreq" + dev_num, freq_khz*1000);
        editor.apply();

        Sleep(150);

        int ch_counter = pref.getInt("ch_counter", 1);
        ch_counter += 1;
        if(ch_counter > 10000) ch_counter = 1;
        editor = pref.edit();
        editor.putInt("ch_counter", ch_counter);
        editor.apply();
    }

    /**
     * Runs when the loop sees GpsService.needReboot. It shows the restart notice, waits 300 ms on
     * the UI thread, then follows the exit sequence with a single exit command and finishes.
     */
    public void onNeedRestart()
    {

        Log.i(LOGTAG, "onNeedReboot ");
        String rt = getString(R.string.do_reboot_for_settings);
        Toast.makeText(getApplicationContext(), rt, Toast.LENGTH_LONG).show();

        Sleep(300);

        GpsService.threadStop = true;
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);

        if(wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }

        Sleep(100);

        MainActivity.this.finish();
    }


    /**
     * Only lamp 0 (RX_LAMP_GRAY) shows the gray image; every other value shows yellow. DcdState is
     * cleared before the size check, so a view not yet laid out draws nothing and the same value
     * is tried again on the next packet.
     */
    private void SetDcdLamp(int lamp_num)
    {
        if(lamp_num == DcdState) return;
        DcdState = -1;
        int w = iviewSyncLamps.getWidth();
        int h = iviewSyncLamps.getHeight();
        if(w >= 1 && h >= 1)
        {
            if(lamp_num == RX_LAMP_GRAY)
            {
                iviewSyncLamps.setImageResource(R.drawable.sync_gray);
            }
            else
            {
                iviewSyncLamps.setImageResource(R.drawable.sync_yellow);
            }
            DcdState = lamp_num;
        }
    }


    /**
     * Maps the low four bits of the volume byte through a 16-entry table to a bar level 0..8; for
     * example, 12 gives 5 and 3 gives 0. Level 8 (input 15) switches to the green-red bar and
     * level 7 (input 14) to green-yellow, both drawn at a fixed 6 of 7, while lower levels show
     * the level itself. The old drawable's bounds are copied so the replacement draws at the same
     * size.
     */
    private void SetVolLamp(int volume)
    {
        int[] trans_vol = new int[] {0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8};
        int vio = trans_vol[volume&0x0f];
        if(vio == soundVol) return;
        soundVol = vio;

        ProgressBar pb = (ProgressBar) findViewById(R.id.pbVolume);
        Resources res = getResources();
        Rect bounds = pb.getProgressDrawable().getBounds();
        if(vio > 7)
        {
            pb.setProgressDrawable(res.getDrawable(R.drawable.greenredpb));
            pb.getProgressDrawable().setBounds(bounds);
            pb.setSecondaryProgress(7);
            pb.setProgress(6);
        }
        else if(vio > 6)
        {
            pb.setProgressDrawable(res.getDrawable(R.drawable.greenyellowpb));
            pb.getProgressDrawable().setBounds(bounds);
            pb.setSecondaryProgress(7);
            pb.setProgress(6);
        }
        else
        {
            pb.setProgressDrawable(res.getDrawable(R.drawable.greenyellowpb));
            pb.getProgressDrawable().setBounds(bounds);
            pb.setSecondaryProgress(vio);
            pb.setProgress(vio);
        }
    }


    /**
     * A changed folder count needs a full ReBuildList; otherwise the adapter refreshes its
     * existing items. Nothing happens before the first ReBuildList has made an adapter.
     */
    private void RefreshFileList()
    {
        if(!FileListEnabled)return;
        if(adapter == null) return;

        int msg_dir_counter_new = getMsgDirCount();
        if(msg_dir_counter_new != msg_dir_counter)
        {
            ReBuildList();
        }
        else
        {
            adapter.refreshList();
        }
    }



    /**
     * Parses at most the first two characters as decimal digits: "7x" gives 7, "42abc" gives 42
     * and "123" gives 12. Null, empty or a non-digit first character give 0, and no sign is
     * accepted.
     */
    public static int atoi2(String s)
    {
        if(s == null) return 0;
        int sl = s.length();
        if(sl < 1) return 0;

        int x = 0;
        int c = s.charAt(0);
        if(c < 0x30) return 0;
        if(c > 0x39) return 0;
        c -= 0x30;
        x = c;

        if(sl < 2) return x;
        c = s.charAt(1);
        if(c < 0x30) return x;
        if(c > 0x39) return x;
        x *= 10;
        return x + (c - 0x30);
    }


    /**
     * Polling receiver thread. Each pass checks the restart flag, takes at most one read from each
     * socket, and posts UI work through myHandler. It sleeps 5 ms after any data and 20 ms when
     * both sockets were idle, and ends once askLoop is false. The shared buffers are overwritten
     * in place, so a posted handler shows whatever the latest packet left there when it runs.
     */
    class RxInputLoop extends Thread
    {
        @Override
        public void run()
        {
            loopIsRunning = true;
            Log.i(LOGTAG, "Thread starting ...");

            byte[] myBuf = new byte[512];
            byte[] pixBuf = new byte[4096];
            int b;

            while (true)
            {
                if (!askLoop) break;

                int data_len = 0;
                int wf_len = 0;

                // The flag is cleared before posting, so one request triggers one restart.
                if(GpsService.needReboot)
                {
                    GpsService.needReboot = false;
                    myHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            onNeedRestart();
                        }
                    });
                }

                // read data from socket
                if (ls_data != null)
                {
                    try
                    {
                        // available() is checked first so the read does not wait on an empty
                        // socket. The length is capped at the 512-byte buffers, so at most 512
                        // bytes are taken per pass.
                        b = ls_data.getInputStream().available();
                        if (b > 0)
                        {
                            if (b > 512) b = 512;
                            data_len = ls_data.getInputStream().read(myBuf, 0, b);
                        }

                        // A packet counts only if it is longer than 4 bytes and starts with byte 1
                        // and 0x5e; byte 2 then selects the type.
                        if((data_len > 4) && ((myBuf[0]&0xff) == 1) && ((myBuf[1]&0xff) == 0x5e))
                        {
                            if((myBuf[2]&0xff) == 0x52) // 'R'
                            {
                                // Only data_len bytes are copied, so later bytes keep values from
                                // earlier, longer packets.
                                for(int k=0; k < data_len; k++)
                                {
                                    RxState[k] = myBuf[k];
                                }

                                myHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        onRxState();
                                    }
                                });
                            }

                            if((myBuf[2]&0xff) == 0x4D) // 'M'
                            {
                                for(int k=0; k < data_len; k++)
                                {
                                    MessagesState[k] = myBuf[k];
                                }
                                myHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        onMessagesState();
                                    }
                                });
                            }
                            else if(((myBuf[2]&0xff) == 0x41) || ((myBuf[2]&0xff) == 0x42)) // 'A' or 'B'
                            {
                                // A frequency packet needs at least 8 bytes, with the frequency in
                                // the last four. Type 'A' reports receiver 1 and 'B' receiver 2.
                                if(data_len > 7)
                                {
                                    // received AFC
                                    for (int k = 0; k < 8; k++)
                                    {
                                        AfcState[k] = myBuf[k];
                                    }

                                    final int cnum = (((myBuf[2]&0xff) == 0x41)
                                            ? 1 : 2);

                                    myHandler.post(new Runnable() {
                                        public void run() {
                                            onAfcState(cnum);
                                        }
                                    });
                                }
                            }
                            // exit cmd: ^X i t ...
                            else if(((myBuf[2]&0xff) == 0x58) && ((myBuf[3]&0xff) == 0x69)
                                    && ((myBuf[4]&0xff) == 0x74))
                            {
                                myHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        onExitCmd();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) { data_len = 0;}
                }

                // read water fall from socket
                if (ls_wf != null)
                {
                    try
                    {
                        b = ls_wf.getInputStream().available();
                        if (b > 0)
                        {
                            if (b > 4096) b = 4096;
                            wf_len = ls_wf.getInputStream().read(pixBuf, 0, b);
                        }
                    } catch (Exception e) {}

                    if(wf_len > 0)
                    {
                        // Lines longer than 2048 samples are cut to the image width.
                        if(wf_len > 2048) wf_len = 2048;

                        // scroll the waterfall one line down
                        for (int y = 98; y >= 0; y--)
                        {
                            // Rows are copied bottom-up, row 98 into 99 first and row 0 into 1
                            // last, so each row moves before it is overwritten; the old row 99 is
                            // dropped.
                            for (int x = 0; x < 2048; x++)
                            {
                                int k = y*2048 + x;
                                wf_pixels[k + 2048] = wf_pixels[k];
                            }
                        }

                        // The new line goes into row 0, each sample byte choosing a palette
                        // colour. The unused tail is set to colour 0; for example, a 432-byte line
                        // fills columns 0..431 and blanks 432..2047.
                        for(int k=0; k < wf_len; k++)
                        {
                            b = (pixBuf[k]&0x0ff);
                            wf_pixels[k] = iPalette[b];
                        }
                        for(int k=wf_len; k < 2048; k++)
                        {
                            wf_pixels[k] = iPalette[0];
                        }

                        myHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                onWfUpdated();
                            }
                        });
                    }
                }

                // A short sleep keeps up with busy sockets; the longer one applies when neither
                // socket delivered data.
                int delay_val = 5;
                if(data_len == 0 && wf_len == 0) delay_val = 20;
                try
                {
                    Thread.sleep(delay_val);
                } catch (InterruptedException e)
                {
                    Log.i(LOGTAG, "sleep exception: ", e);
                    e.printStackTrace();
                }

            }

            Log.i(LOGTAG, "Thread stopping ...");
            // Cleared on exit so a later onResume sees no running loop and starts a new thread.
            loopIsRunning = false;
        }
    }


/**
 * Posts the append to the view's own queue, so it can be called from any thread. The text is added
 * to whatever the view holds when the post runs.
 */
private void AppendStringToTextView(TextView tv, String s)
{
    final TextView tv_param = tv;
    final String str_param = s;
    tv.post(new Runnable()
    {

        public void run()
        {
            tv_param.append(str_param);
        }
    });
}


    /**
     * Like AppendStringToTextView but replaces the text. Posting keeps the order of several
     * updates sent to the same view.
     */
    private void SetTextView(TextView tv, String s)
    {
        final TextView tv_param = tv;
        final String str_param = s;
        tv.post(new Runnable()
        {
            public void run()
            {
                tv_param.setText(str_param);
            }
        });
    }


    /**
     * Fills entries 0..250 with a gradient along i/250: hue falls from 252 degrees through 0 and
     * wraps to 288, saturation rises from 0.3 to 0.99, and value from 0.35 to 0.95. For example, i
     * = 100 gives hue (0.7 - 0.36) * 360 = 122.4, saturation 0.576 and value 0.59. Entries
     * 251..255 are fixed yellow, dark gray, gray, light gray and white. wf_pixels starts filled
     * with entry 0, the same colour that blanks unused columns.
     */
    void WaterFallPaletteInit()
    {
        float h,s,v;
        int i, k;
        final double graph_factor = 250.0;

        h=0;
        s=0;
        v=0;
        float[] hsv = new float[] { 0, 0, 0};

        iPalette = new int[WATER_FALL_PALETTE_LEN];

        for(i=0; i < (WATER_FALL_PALETTE_LEN-5); i++)
        {
            h = (float)((0.7 - 0.9*(i/graph_factor)) * 360.0);
            while(h < 0.0) h += 360.0;
            while(h > 360.0) h -= 360.0;
            if(h > 359.999F) h = 359.999F;

            s = (float)(0.3 + 0.69*(i/graph_factor));
            if(s > 1.0) s = 1.0F;
            if(h < 0.0) s = 0.0F;

            v = (float)(0.35 + 0.6*(i/graph_factor));
            if(v > 1.0) v = 1.0F;
            if(v < 0.0) v = 0.0F;

            hsv[0] = h;
            hsv[1] = s;
            hsv[2] = v;
            iPalette[i] = Color.HSVToColor(hsv);
        }
        iPalette[i++] = Color.YELLOW;
        iPalette[i++] = Color.DKGRAY;
        iPalette[i++] = Color.GRAY;
        iPalette[i++] = Color.LTGRAY;
        iPalette[i++] = Color.WHITE;

        k = iPalette[0];
        wf_pixels = new int[2048 * 100];
        for(i=0; i < wf_pixels.length; i++)
        {
            wf_pixels[i] = k;
        }
    }

    /**
     * Persists recordStartTime and updates the recording label. After 150 ms on the calling thread
     * it bumps ch_counter, wrapping past 10000 to 1, so each start or stop makes two separate
     * preference writes.
     */
    private void SetNewRecord()
    {
        SharedPreferences.Editor editor_ex = pref_settings_ext.edit();
        editor_ex.putLong("rec_start_time", recordStartTime);
        editor_ex.apply();

        if(recordStartTime == 0)
        {
            SetTextView(tvRecordState, ">> Recording is OFF <<");
        }
        else
        {
            String rt = ">> Recording ID: " + recordStartTime + " <<";
            SetTextView(tvRecordState, rt);
        }

        Sleep(150);

        int ch_counter = pref_settings_ext.getInt("ch_counter", 1);
        ch_counter += 1;
        if(ch_counter > 10000) ch_counter = 1;
        editor_ex = pref_settings_ext.edit();
        editor_ex.putInt("ch_counter", ch_counter);
        editor_ex.apply();
    }



    /**
     * Same shutdown as the Exit menu item, reached when an exit packet arrives on the data socket;
     * it runs on the UI thread through the loop's post.
     */
    public void onExitCmd()
    {
        GpsService.threadStop = true;
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);

        if(wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }

        Sleep(100);
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);
        Sleep(100);

        MainActivity.this.finish();
    }


    /**
     * Blocks the calling thread and swallows interruption. Several callers run on the UI thread,
     * where the screen stops responding for that time.
     */
    private void Sleep(int time)
    {
        try
        {
            Thread.sleep(time);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }


}
