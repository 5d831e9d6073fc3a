/*
 * Collects bytes in a growing in-memory buffer; each append returns the builder so calls chain,
 * and toByteArray returns a copy of everything appended so far.
 */
package it.smart.util;

import java.io.ByteArrayOutputStream;

/** Builds a byte array piece by piece. */
public class ByteArrayBuilder {

	private final ByteArrayOutputStream out;

	public ByteArrayBuilder(int capacity) {
		out = new ByteArrayOutputStream(capacity);
	}

	public ByteArrayBuilder append(byte b) {
		out.write(b);
		return this;
	}

	public ByteArrayBuilder append(byte[] b) {
		out.write(b, 0, b.length);
		return this;
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
