// Stand-in for the Umeng update service's answer. The app only hands it back to
// UmengUpdateAgent.showUpdateDialog; with no update service here there is never one.
package com.umeng.update;

public class UpdateResponse {
}
