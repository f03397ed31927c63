/*
 * Stand-in for the JAI codec class of this name (Java Advanced Imaging is not served by any
 * registry): a SeekableStream over a byte array. Only what this application calls is here.
 */
package com.sun.media.jai.codec;

public class ByteArraySeekableStream extends SeekableStream {

	private final byte[] data;
	private int position;

	public ByteArraySeekableStream(byte[] data) {
		this.data = data;
	}

	@Override
	public int read() {
		return position < data.length ? data[position++] & 0xFF : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) {
		if (length == 0) {
			return 0;
		}
		if (position >= data.length) {
			return -1;
		}
		int count = Math.min(length, data.length - position);
		System.arraycopy(data, position, buffer, offset, count);
		position += count;
		return count;
	}

	@Override
	public int available() {
		return data.length - position;
	}
}
