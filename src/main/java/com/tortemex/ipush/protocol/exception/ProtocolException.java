/*
 * Checked exception thrown by the protocol stream and message conversion code when data cannot be
 * handled.
 */
package com.tortemex.ipush.protocol.exception;

public class ProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProtocolException() {
		super();
	}

	public ProtocolException(String info) {
		super(info);
	}

	public ProtocolException(String info, Throwable th) {
		super(info, th);
	}

	public ProtocolException(Throwable th) {
		super(th);
	}
}
