// Stand-in for the Tencent QQ SDK's error report, the type IUiListener.onError takes; this stand-in
// never reports one.
package com.tencent.tauth;

public class UiError {
}
