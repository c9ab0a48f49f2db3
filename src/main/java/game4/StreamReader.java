/*
 * Wraps an InputStream and counts consumed bytes in bytesRead, adding the requested count even
 * when the stream returns fewer.
 */
package game4;

import java.io.IOException;
import java.io.InputStream;

final class StreamReader {
	InputStream input;
	int length;

	int bytesRead;

	StreamReader(InputStream stream, int totalLen) {
		this.input = stream;
		this.length = totalLen;
		this.bytesRead = 0;
	}

	final long readInto(byte[] buf, int off, int len) throws IOException {
		this.bytesRead += len;
		return this.input.read(buf, off, len);
	}

	final byte readByte() throws IOException {
		this.bytesRead++;
		return (byte)this.input.read();
	}

	/**
	 * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
	 */
	final short readShort() throws IOException {
		this.bytesRead += 2;
		int lo = this.input.read() & 0xFF;
		int hi = this.input.read() & 0xFF;
		return (short)(lo + ((hi) << 8));
	}

	final void skipBytes(int len) throws IOException {
		this.bytesRead += len;
		this.input.skip(len);
	}
}
