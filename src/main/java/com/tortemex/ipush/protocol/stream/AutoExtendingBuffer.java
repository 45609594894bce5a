/*
 * Byte array holder that grows on demand; extending replaces the array, so callers must fetch it
 * again through toByteArray afterwards.
 */
package com.tortemex.ipush.protocol.stream;

public class AutoExtendingBuffer {

	private byte[] buf;

	private final double extendingFactor;

	public AutoExtendingBuffer(int initCapacity, double extendingFactor) {

		if (extendingFactor < 1.0) {
			throw new IllegalArgumentException(
					"extendingFactor can't be less than 1.0");
		}

		// can't accept zero capacity
		initCapacity = initCapacity == 0 ? 1 : initCapacity;
		buf = new byte[initCapacity];
		this.extendingFactor = extendingFactor;
	}

	public void extendWhenNecessary(int size) {
		if (buf.length < size) {
			// New length is size times the factor, truncated; e.g. size 10 with factor 1.5 gives
			// 15.
			byte[] _buf = new byte[(int) (size * extendingFactor)];
			System.arraycopy(buf, 0, _buf, 0, buf.length);

			buf = _buf;
		}
	}

	public byte[] toByteArray() {
		return buf;
	}
}
