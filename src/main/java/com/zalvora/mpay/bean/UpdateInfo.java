/*
 * Holds app update details read from the update feed; every field, including the version code and
 * the force-update flag, is kept as a string.
 */
package com.zalvora.mpay.bean;

public class UpdateInfo {
	private String downloadUrl;
	private String forceUpdate;
	private String verCode;
	private String updateLog;
	/**
	 * fetchUpdateInfo fills only downloadUrl, forceUpdate and verCode, so versionName and
	 * updateLog stay null after that call.
	 */
	private String versionName;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getUpdateLog() {
		return updateLog;
	}

	public void setUpdateLog(String updateLog) {
		this.updateLog = updateLog;
	}

	public String getVerCode() {
		return verCode;
	}

	public void setVerCode(String  verCode) {
		this.verCode = verCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(String forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

}
