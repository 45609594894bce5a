package com.tortemex.ipush.protocol.model;

/**
 * A notification, message or configure order pushed by the server (msg type 0).
 */
public class NotifyMsgPacket extends MsgPacket {

	private Long msgId;

	/**
	 * 1 notification, 2 message, 3 configure.
	 */
	private byte notifyType;

	private String appId;

	public Long getMsgId() {
		return msgId;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	public byte getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(byte notifyType) {
		this.notifyType = notifyType;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
