package com.tortemex.ipush.protocol.stream;

import com.tortemex.ipush.protocol.exception.ProtocolException;

public class AutoExtendingBufferReadStream extends AbstStream {

	private AutoExtendingBuffer buf;

	/**
	 * position in buffer of the next byte to read
	 */
	private int position = 0;

	/**
	 * position in buffer where the data ends
	 */
	private int limit = 0;

	public AutoExtendingBufferReadStream(int initCapacity, double extendingFactor) {
		buf = new AutoExtendingBuffer(initCapacity, extendingFactor);
	}

	/**
	 * 
	 * Read data from buffer, at most for given length
	 * 
	 * @param _buf
	 *            input buffer
	 * @param offset
	 *            input buffer offset
	 * @param len
	 *            input buffer length
	 * @return count of bytes read
	 */
	@Override
	public int read(byte[] _buf, int offset, int len) {
		// Capped at the bytes between position and limit. It is 0 once drained, which makes
		// readAvailableData throw.
		int sizeToRead = Math.min(len, getAvailableSpace());
		System.arraycopy(buf.toByteArray(), position, _buf, offset, sizeToRead);

		consumeBuffer(sizeToRead);
		return sizeToRead;
	}

	public void fillinData(byte[] _buf, int offset, int len) {
		// Sizing to len is enough because new data always starts at index 0, dropping any unread
		// bytes.
		buf.extendWhenNecessary(len);
		System.arraycopy(_buf, offset, getBuffer(), 0, len);
		// Reset both so reads see only the data from this fill.
		position = 0;
		limit = len;
	}

	@Override
	public byte[] getBuffer() {
		return buf.toByteArray();
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public int getAvailableSpace() {
		return limit - position;
	}

	@Override
	public void consumeBuffer(int size) {
		position += size;
	}

	@Override
	public void write(byte[] buf, int offset, int len) throws ProtocolException {
		throw new ProtocolException("This method is not implemented!");
	}
}
