package ru.pelrevel.demo.smeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test helper: MainActivity launched as a user launches it, the main looper run while the
 * receiver loop works, and the receiver stand-in (stubs/receiver.py) as a process.
 */
final class AppHarness {

	static final String[] PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.WAKE_LOCK,
			Manifest.permission.FOREGROUND_SERVICE };

	// External storage with Documents in it, as on a phone, at one place for the whole run:
	// FileProvider keeps the roots that it first finds for the rest of the process.
	private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "smeter-storage-" + System.nanoTime());

	private AppHarness() {
	}

	/** The app's output folder in that storage, emptied. */
	static File outputFolder() throws IOException {
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
		File folder = new File(STORAGE, "Documents/IFSKtracker");
		if (folder.exists())
			try (Stream<Path> files = Files.walk(folder.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		folder.mkdirs();
		return folder;
	}

	static ActivityController<MainActivity> launchMain() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/** Pauses, stops and destroys the activity, which closes its sockets for the next test. */
	static void close(ActivityController<?> controller) {
		controller.pause().stop().destroy();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 5 seconds. */
	static boolean waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 250; i++) {
			idle();
			if (condition.getAsBoolean())
				return true;
			NativeLib.Sleep(20);
		}
		return false;
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** A datagram to the app's data socket, as the receiver sends it. */
	static void sendToApp(byte... packet) {
		NativeLib.sendBytesToUnixSocket(MainActivity.DATA_SOCKET1, packet, packet.length);
	}

	static byte[] afcPacket(char type, int hz) {
		return new byte[] { 1, 0x5e, (byte) type, 0, (byte) hz, (byte) (hz >> 8), (byte) (hz >> 16), (byte) (hz >> 24) };
	}

	/** The receiver stand-in; close() stops it with SIGTERM, so it sends the exit packet first. */
	static final class Receiver implements AutoCloseable {

		final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		private final Process process;

		Receiver(String... options) throws IOException {
			List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/receiver.py"));
			command.addAll(Arrays.asList(options));
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
					.lines().forEach(commands::add));
			reader.setDaemon(true);
			reader.start();
		}

		@Override
		public void close() throws InterruptedException {
			process.destroy();
			process.waitFor();
		}
	}
}
