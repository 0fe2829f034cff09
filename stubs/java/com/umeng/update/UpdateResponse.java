// Stand-in for the Umeng update service's answer. The app only hands it back to
// UmengUpdateAgent.showUpdateDialog.
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;

	public UpdateResponse(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}
}
