/*
 * Holds the register report a client sends: its device id, the apps it reports, its tag list and
 * system version, on top of the inherited type byte and msg text, which the tests read as a JSON
 * object.
 */
package com.tortemex.ipush.protocol.model;

import java.util.List;

/**
 * The client's register report (msg type 1).
 */
public class ReportMsgPacket extends MsgPacket {

	private String deviceId;

	/**
	 * One entry per reported app; the converter tests show the list comes back in the same order.
	 */
	private List<AppInfo> appInfos;

	/**
	 * Wrapped in commas, e.g. ",a,b,".
	 */
	private String tags;

	private String sysVersion;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public List<AppInfo> getAppInfos() {
		return appInfos;
	}

	public void setAppInfos(List<AppInfo> appInfos) {
		this.appInfos = appInfos;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getSysVersion() {
		return sysVersion;
	}

	public void setSysVersion(String sysVersion) {
		this.sysVersion = sysVersion;
	}
}
