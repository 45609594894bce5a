/*
 * Carries a client's answer to one pushed notification: the msg id and app id it answers and a
 * status byte, on top of the inherited type byte and msg text.
 */
package com.tortemex.ipush.protocol.model;

/**
 * The client's feedback on a notification (msg type 2).
 */
public class FeedbackMsgPacket extends MsgPacket {

	/**
	 * The id of the notification answered; the service tests expect it to equal the pushed msg id.
	 */
	private long msgId;

	private String appId;

	/**
	 * 0 arrived, 1 opened.
	 */
	private byte msgStatus;

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public byte getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(byte msgStatus) {
		this.msgStatus = msgStatus;
	}
}
