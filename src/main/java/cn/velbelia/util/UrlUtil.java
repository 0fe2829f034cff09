/*
 * Maps a url id to a service url built on the gender-dependent host; any id but mls_detail yields
 * an empty string.
 */
package cn.velbelia.util;

public class UrlUtil {

	public static final int mls_detail = 0;

	// velbelia online url
	public static String getUrlByName(int name) {
		String velbelia_url = "";
		switch (name) {
		case mls_detail:
			velbelia_url =  VelbeliaConfig.getHttpHostName()+"/s?detailUrl=http://www.meilishuo.com/share/";
			break;
		
		default:
		}
		return velbelia_url;
	}
}
