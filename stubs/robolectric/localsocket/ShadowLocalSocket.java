/*
 * Stand-in for the host's part of android.net.LocalSocket, which Robolectric leaves unusable (bind
 * throws "socket not created"). Registered for every Robolectric run in robolectric.properties.
 * bind makes a real AF_UNIX datagram socket in the abstract namespace through junixsocket; its
 * input stream gives one datagram at a time. Only what MainActivity calls: bind, getInputStream
 * (available and read) and close.
 */
package localsocket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.newsclub.net.unix.AFUNIXDatagramChannel;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

	private AFUNIXDatagramChannel channel;
	// The datagram taken from the socket and not read yet.
	private final ByteBuffer datagram = ByteBuffer.allocate(65536);

	private final InputStream input = new InputStream() {

		@Override
		public int available() throws IOException {
			if (!datagram.hasRemaining()) {
				// receive() answers null for a sender without a name, so the count is what tells.
				datagram.clear();
				channel.receive(datagram);
				datagram.flip();
			}
			return datagram.remaining();
		}

		// Gives up to len bytes of the next datagram and drops the rest of it.
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = Math.min(len, available());
			datagram.get(b, off, n);
			datagram.limit(0);
			return n;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) > 0 ? b[0] & 0xff : -1;
		}
	};

	@Implementation
	protected void bind(LocalSocketAddress bindpoint) throws IOException {
		channel = AFUNIXDatagramChannel.open();
		channel.bind(AFUNIXSocketAddress.inAbstractNamespace(bindpoint.getName()));
		channel.configureBlocking(false);
		datagram.limit(0);
	}

	@Implementation
	protected InputStream getInputStream() {
		return input;
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null)
			channel.close();
	}
}
