// Stand-in for the Tencent QQ SDK's listener for what a QQ action ended with.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
