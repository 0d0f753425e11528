/*
 * Exercises under Robolectric the helpers shared across the app: lenient number parsing, ASCII
 * text sent to Unix datagram sockets, a bounded line reader, a process runner that captures
 * output, and volume scaling in two activities. Each socket check binds its receiver before
 * sending, and the volume check sets the stream maximum before either activity scales into it.
 */
package ru.pelrevel.demo.smeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.newsclub.net.unix.AFUNIXDatagramChannel;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The parts that other code calls: NativeLib, MainActivity.ReadString, MicroShell and setVolume.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	@Test
	public void numbersAreReadAsCDoes() {
		// Leading junk is skipped and reading stops at the first non-digit, so "a-7b" gives -7.
		assertEquals(42, NativeLib.atoi("  42x"));
		assertEquals(-7, NativeLib.atoi("a-7b"));
		assertEquals(0, NativeLib.atoi("x"));
		assertEquals(0, NativeLib.atoi(null));
		// Past the int range the result is expected to be 0, not a wrapped number.
		assertEquals(0, NativeLib.atoi("99999999999"));
		assertEquals(99999999999L, NativeLib.atol("id 99999999999;"));
		// -1.5e2 is -150: an exponent is read and trailing junk is ignored.
		assertEquals(-150.0, NativeLib.atod("-1.5e2z"), 0);
		assertEquals(0.25, NativeLib.atod(" .25"), 0);
		assertEquals(0.0, NativeLib.atod(""), 0);
	}

	/**
	 * Trims the 512-byte buffer to the bytes of the one datagram received.
	 */
	private static byte[] receive(AFUNIXDatagramChannel channel) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(512);
		channel.receive(buffer);
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	@Test
	public void datagramsGoToAbstractOrPathSockets() throws Exception {
		try (AFUNIXDatagramChannel channel = AFUNIXDatagramChannel.open()) {
			channel.bind(AFUNIXSocketAddress.inAbstractNamespace("ru.pelrevel.demo.smeter.test"));
			// The "@" prefix targets the abstract name bound above, and the Asciiz form adds a
			// zero byte.
			NativeLib.sendAsciizToUnixSocket("@ru.pelrevel.demo.smeter.test", "tune");
			assertArrayEquals(new byte[] { 't', 'u', 'n', 'e', 0 }, receive(channel));
		}

		File path = File.createTempFile("smeter", ".sock");
		// bind needs the path free, so the file that createTempFile made is removed.
		path.delete();
		try (AFUNIXDatagramChannel channel = AFUNIXDatagramChannel.open()) {
			channel.bind(AFUNIXSocketAddress.of(path));
			// Empty text must send nothing, or the receive below would not see "ok".
			NativeLib.sendAsciiToUnixSocket(path.getPath(), "");
			NativeLib.sendAsciiToUnixSocket(path.getPath(), "ok");
			assertArrayEquals(new byte[] { 'o', 'k' }, receive(channel));
		}
	}

	@Test
	public void readStringSkipsTerminatorsCutsLongLinesAndReportsTheEnd() throws Exception {
		byte[] buffer = new byte[16];
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream("\r\n\0abc\nlong line\r\nxy".getBytes("US-ASCII")));
		// \r, \n and \0 before the line are skipped.
		assertEquals(3, MainActivity.ReadString(in, buffer, 6));
		assertEquals("abc", new String(buffer, 0, 3, "US-ASCII"));
		assertEquals(6, MainActivity.ReadString(in, buffer, 6));
		assertEquals("long l", new String(buffer, 0, 6, "US-ASCII"));
		// With "ine\r\nxy" left, -2 comes first, then -1 for the unterminated "xy".
		assertEquals(-2, MainActivity.ReadString(in, buffer, 6));
		assertEquals(-1, MainActivity.ReadString(in, buffer, 6));

		in = new BufferedInputStream(new ByteArrayInputStream("\nlong line".getBytes("US-ASCII")));
		// A cut line that runs into the end of the stream gives -3 instead of 6.
		assertEquals(-3, MainActivity.ReadString(in, buffer, 6));
	}

	@Test
	public void microShellCapturesOutputAndExitValue() {
		MicroShell shell = new MicroShell(null, null, false, false, false, false, true, true, false);
		assertEquals(3, shell.Exec(new String[] { "sh", "-c", "echo out; echo err >&2; exit 3" }));
		assertEquals("out\n", shell.sbStdOutput.toString());
		assertEquals("err\n", shell.sbStdError.toString());
		assertTrue(shell.IsFinished());
		assertEquals(2, shell.GetStringCounter());

		// Splitting on whitespace drops the double space, and each Exec refills both buffers.
		assertEquals(0, shell.Exec("echo two  words"));
		assertEquals("two words\n", shell.sbStdOutput.toString());
		assertEquals("", shell.sbStdError.toString());

		// A command that cannot start gets different values from Exec and GetExitVal.
		assertEquals(-9999, shell.Exec("/nonexistent/command"));
		assertEquals(-9999999, shell.GetExitVal());
	}

	@Test
	public void setVolumeScalesToTheStreamMaximum() {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setStreamMaxVolume(25);

		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).create();
		settings.get().setVolume(7);
		// Matches level × 25 / 15 rounded down: 7 gives 11.67, so 11, and 9 gives 15.
		assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		settings.destroy();

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
		main.get().setVolume(9);
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		main.destroy();
	}
}
