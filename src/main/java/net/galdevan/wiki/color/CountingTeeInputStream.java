/*
 * Wraps an input stream, counts the bytes taken from it (reads and skips), and writes each block
 * read through the array form of read to an optional file stream. Reads, skips and mark/reset go
 * straight to the wrapped stream, and the count follows each of them.
 */
package net.galdevan.wiki.color;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CountingTeeInputStream extends BufferedInputStream {
	private long bytesRead;
	/**
	 * Byte count at the last mark; -1 until mark is called.
	 */
	private long markPosition = -1L;
	private long totalLength = -1L;
	private FileOutputStream copyOut = null;

	public CountingTeeInputStream(InputStream in, long totalLength, FileOutputStream copyOut) {
		super(in);
		this.totalLength = totalLength;
		this.copyOut = copyOut;
	}

	@Override
	public void mark(int readLimit) {
		in.mark(readLimit);
		// Records the count so reset can restore it to this point.
		markPosition = bytesRead;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public long getTotalLength() {
		return totalLength;
	}

	@Override
	public int read() throws IOException {
		int i = in.read();
		if (i != -1)
			bytesRead++;
		return i;
	}

	@Override
	public void reset() throws IOException {
		if (!in.markSupported())
			throw new IOException("Mark not supported");
		if (markPosition == -1)
			throw new IOException("Mark not set");
		in.reset();
		// Restores the count to its value at mark, keeping it equal to the wrapped stream's
		// position.
		bytesRead = markPosition;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		long skipped = in.skip(byteCount);
		bytesRead += skipped;
		return skipped;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int bytesRead = in.read(buffer, byteOffset, byteCount);
		if (bytesRead != -1)
			this.bytesRead += bytesRead;
		// Only the bytes actually returned are copied, at the same offset in the caller's buffer.
		if (copyOut != null && bytesRead > 0)
			copyOut.write(buffer, byteOffset, bytesRead);
		return bytesRead;
	}
}
