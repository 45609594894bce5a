/*
 * Write-only stream that appends each write at the current position of an auto-extending buffer;
 * getBuffer and getPosition expose the bytes written so far, and reset rewinds to zero without
 * clearing them.
 */
package com.tortemex.ipush.protocol.stream;

import com.tortemex.ipush.protocol.exception.ProtocolException;

public class AutoExtendingBufferWriteStream extends AbstStream {

	private AutoExtendingBuffer buf;

	/**
	 * position in buffer of the next byte to write
	 */
	private int position = 0;

	public AutoExtendingBufferWriteStream(int initCapacity, double extendingFactor) {
		this.buf = new AutoExtendingBuffer(initCapacity, extendingFactor);
		position = 0;
	}

	@Override
	public int read(byte[] buf, int offset, int len) throws ProtocolException {
		throw new ProtocolException("This method is not implemented!");
	}

	@Override
	public void write(byte[] _buf, int offset, int len) {
		// Grow to hold position plus len bytes before copying, e.g. position 8 and len 4 need 12.
		buf.extendWhenNecessary(position + len);
		System.arraycopy(_buf, offset, buf.toByteArray(), position, len);
		position += len;
	}

	@Override
	public byte[] getBuffer() {
		return buf.toByteArray();
	}

	@Override
	public int getPosition() {
		return position;
	}

	public void reset() {
		position = 0;
	}
}
