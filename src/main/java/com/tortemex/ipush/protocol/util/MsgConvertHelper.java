/*
 * Lazily created singleton that turns MsgPacket objects into bytes and back. Both encode and
 * decode build a fresh binary protocol, choose a converter by message type code 0, 1, 2 or 3, and
 * hand the work to it; encode reads the code from the packet, decode from the first byte of the
 * buffer. Any other code raises ProtocolException.
 */
package com.tortemex.ipush.protocol.util;

import com.tortemex.ipush.protocol.AbstProtocol;
import com.tortemex.ipush.protocol.BinaryProtocol;
import com.tortemex.ipush.protocol.converter.AbstMsgConverter;
import com.tortemex.ipush.protocol.converter.FeedbackMsgConverter;
import com.tortemex.ipush.protocol.converter.HeartbeatMsgConverter;
import com.tortemex.ipush.protocol.converter.NotifyMsgConverter;
import com.tortemex.ipush.protocol.converter.ReportMsgConverter;
import com.tortemex.ipush.protocol.exception.ProtocolException;
import com.tortemex.ipush.protocol.model.MsgPacket;

public class MsgConvertHelper {

	private static MsgConvertHelper instance = null;

	private MsgConvertHelper() {
	}

	public static MsgConvertHelper getInstance() {
		// The outer check skips locking once the instance is set; the inner check, under the class
		// lock, stops a thread that waited on the lock from creating a second instance.
		if (instance == null) {
			synchronized (MsgConvertHelper.class) {
				if (instance == null) {
					instance = new MsgConvertHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * encode the MsgPacket Object to Byte[]
	 * 
	 * @param packet
	 * @return Byte[]
	 * @throws ProtocolException
	 */
	public byte[] encode(MsgPacket packet) throws ProtocolException {

		AbstProtocol protocol = new BinaryProtocol.Factory().getProtocol();

		AbstMsgConverter converter = null;

		// msg types: 0 notify, 2 feedback, 1 report, 3 heartbeat
		if (packet.getMsgType() == 0) {
			converter = new NotifyMsgConverter(protocol);
		} else if (packet.getMsgType() == 2) {
			converter = new FeedbackMsgConverter(protocol);
		} else if (packet.getMsgType() == 1) {
			converter = new ReportMsgConverter(protocol);
		} else if (packet.getMsgType() == 3) {
			converter = new HeartbeatMsgConverter(protocol);
		} else {
			// Codes outside 0 to 3 have no converter.
			throw new ProtocolException("Can't identify packet type");
		}

		return converter.msgPacket2ByteArray(packet);
	}

	/**
	 * decode the Byte to MsgPacket
	 * 
	 * @param buf
	 * @return MsgPacket
	 * @throws ProtocolException
	 */
	public MsgPacket decode(byte[] buf) throws ProtocolException {

		AbstProtocol protocol = new BinaryProtocol.Factory().getProtocol();

		AbstMsgConverter converter = null;

		// Checked before buf[0] is read, which would fail on an empty array.
		if (buf == null || buf.length == 0) {
			throw new ProtocolException("Empty msg buffer");
		}

		// first byte holds the msg type
		if (buf[0] == 0) {
			converter = new NotifyMsgConverter(protocol);
		} else if (buf[0] == 2) {
			converter = new FeedbackMsgConverter(protocol);
		} else if (buf[0] == 1) {
			converter = new ReportMsgConverter(protocol);
		} else if (buf[0] == 3) {
			converter = new HeartbeatMsgConverter(protocol);
		} else {
			throw new ProtocolException("Can't identify msg type");
		}

		// The whole buffer, type byte included, is passed to the converter.
		return converter.byteArray2MsgPacket(buf);
	}
}
