// Stand-in for the Umeng SDK log switch: LOG turns on the update stand-in's log lines.
package com.umeng.common;

public class Log {
	public static boolean LOG = false;
}
