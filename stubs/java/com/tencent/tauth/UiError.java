// Stand-in for the Tencent QQ SDK's error report, given when a share's parameters cannot be read.
package com.tencent.tauth;

public class UiError {
}
