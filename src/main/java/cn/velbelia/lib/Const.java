/*
 * Five distinct integer constants, 0 to 4, and nothing else.
 */
package cn.velbelia.lib;

public final class Const {
	public static final int LOOKNAME = 0;
	public static final int MLSNAME = 1;
	public static final int MGJNAME = 2;
	public static final int NPJNAME = 3;
	public static final int MALELOOKNAME = 4;
}
