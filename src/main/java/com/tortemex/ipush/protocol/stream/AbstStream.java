package com.tortemex.ipush.protocol.stream;

import com.tortemex.ipush.protocol.exception.ProtocolException;

/**
 * Base for byte streams. Subclasses override only the buffer hooks they support; by default there
 * is no buffer, position is 0 and space is unlimited.
 */
public abstract class AbstStream {

	/**
	 * Read data from buffer, the implement should make sure atomicity of this
	 * method -- never return without data read from buffer
	 * 
	 * @param buf
	 *            input buffer
	 * @param offset
	 *            input buffer offset
	 * @param len
	 *            input buffer length
	 * @return byte count read from buffer
	 * @throws ProtocolException
	 */
	public abstract int read(byte[] buf, int offset, int len)
			throws ProtocolException;

	/**
	 * Write data to buffer
	 * 
	 * @param buf
	 *            output buffer
	 * @param offset
	 *            output buffer offset
	 * @param len
	 *            output buffer length
	 * @throws ProtocolException
	 */
	public abstract void write(byte[] buf, int offset, int len)
			throws ProtocolException;

	/**
	 * Get current buffer of the stream
	 * 
	 * @return byte[]
	 */
	public byte[] getBuffer() {
		return null;
	}

	/**
	 * Get position in current buffer
	 * 
	 * @return current position for buffer read/write
	 */
	public int getPosition() {
		return 0;
	}

	/**
	 * @return -1 for unlimited space, others for fixed length of buffer
	 */
	public int getAvailableSpace() {
		return -1;
	}

	/**
	 * Move forward pointer of buffer
	 * 
	 * @param size
	 *            count of bytes consumed
	 */
	public void consumeBuffer(int size) {
		return;
	}

	/**
	 * This implementation is meant to read exactly byte for given length from
	 * AbstStream
	 * 
	 * @return count of bytes read
	 * @throws Exception
	 */
	public int readAvailableData(byte[] _buf, int offset, int len)
			throws Exception {
		int totalByteRead = 0;

		int byteRead = 0;

		// Loops because read may return fewer bytes than asked. Each call continues right after
		// the bytes already copied.
		while (totalByteRead < len) {
			byteRead = read(_buf, offset + totalByteRead, len - totalByteRead);
			// A count of zero or less means no progress, so throw instead of looping forever.
			if (byteRead <= 0) {
				throw new ProtocolException("Insufficient data in stream: expected "
						+ len + " bytes, got " + totalByteRead);
			}
			totalByteRead += byteRead;
		}

		// Always equals len here. A len of zero returns 0 without calling read.
		return totalByteRead;
	}
}
