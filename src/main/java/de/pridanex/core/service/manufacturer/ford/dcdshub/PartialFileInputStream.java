/*
 * Exposes the byte range from start up to end of a file as an InputStream. The constructor opens a
 * seekable channel at start and counts the bytes left, and every read is capped by that count so
 * nothing past end is returned.
 */
package de.pridanex.core.service.manufacturer.ford.dcdshub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Liest den Bereich [start, end) einer Datei.
 */
public class PartialFileInputStream extends InputStream {

	private final SeekableByteChannel channel;
	private long remaining;

	public PartialFileInputStream(Path file, long start, long end) throws IOException {
		this.channel = Files.newByteChannel(file);
		this.channel.position(start);
		// If end lies before start, nothing is left to read and the first read reports end of
		// stream: start 100, end 40 gives max(0, -60) = 0.
		this.remaining = Math.max(0, end - start);
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// The mask maps the byte to 0..255, so a byte such as 0xFF is returned as 255 and is not
		// mistaken for -1.
		return read(b, 0, 1) == -1 ? -1 : (b[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		// Capping len by remaining keeps the read inside the range: with 10 bytes left and len
		// 4096, the buffer window is 10 bytes. A channel result of -1 is passed through unchanged.
		int n = channel.read(ByteBuffer.wrap(b, off, (int) Math.min(len, remaining)));
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
