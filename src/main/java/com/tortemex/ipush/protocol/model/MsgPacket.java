package com.tortemex.ipush.protocol.model;

/**
 * A packet of the binary protocol: the type byte (0 notify, 1 report, 2 feedback, 3 heartbeat)
 * and the msg text. Heartbeats travel as a plain MsgPacket.
 */
public class MsgPacket {

	private byte msgType;

	private String msg;

	public byte getMsgType() {
		return msgType;
	}

	public void setMsgType(byte msgType) {
		this.msgType = msgType;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
