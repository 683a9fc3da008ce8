/*
 * Timed network connection check that returns TmaxAliveInfo, with a matching stop call.
 */
package com.renmeno.nio.webt;

import com.renmeno.nio.util.TmaxAliveInfo;

public interface CheckNetworkConnection {
	
	public abstract TmaxAliveInfo checkNetworkConnectMain(int timeout);
	public abstract void stopNetworkConnectMain();
}
