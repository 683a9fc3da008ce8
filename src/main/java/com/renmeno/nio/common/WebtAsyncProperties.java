/*
 * Holds the application-message dump settings read from system properties. The values stay false
 * and 0 until init runs.
 */
package com.renmeno.nio.common;

public class WebtAsyncProperties {
	private static final int DEFAULT_DUMP_LENGTH = -1;
	private static final String WEBTASYNC_APPMSG_DUMP_LENGTH = "webtasync.appmsg.dump.length";
	private static final String WEBTASYNC_APPMSG_ISDUMP = "webtasync.appmsg.isdump";

	private static boolean isDump = false;
	private static int dumpLength = 0;
	
	public static void init() {
		isDump = Boolean.getBoolean(WEBTASYNC_APPMSG_ISDUMP);
		dumpLength = Integer.getInteger(WEBTASYNC_APPMSG_DUMP_LENGTH, DEFAULT_DUMP_LENGTH);
	}
	
	public static boolean isDump(){
		return isDump;
	}
	
	public static int getDumpLength(){
		return dumpLength;
	}
	
	/**
	 * A configured length of -1 or less, which is the default when the property is unset, falls
	 * back to svciLen; a setting of 64 returns 64.
	 */
	public static int getDumpLength(int svciLen){
		return getDumpLength() <= DEFAULT_DUMP_LENGTH ? svciLen : getDumpLength();
	}
}
