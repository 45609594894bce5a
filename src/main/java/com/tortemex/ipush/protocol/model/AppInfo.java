package com.tortemex.ipush.protocol.model;

/**
 * One app in a report: its id (package name), its version and whether it changed.
 */
public class AppInfo {

	private String appId;

	private String appVersion;

	private boolean changeFlag;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public boolean isChangeFlag() {
		return changeFlag;
	}

	public void setChangeFlag(boolean changeFlag) {
		this.changeFlag = changeFlag;
	}
}
