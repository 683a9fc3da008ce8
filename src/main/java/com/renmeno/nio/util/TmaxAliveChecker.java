/*
 * Callback that receives a TmaxAliveInfo snapshot from a network alive check.
 */
package com.renmeno.nio.util;

public interface TmaxAliveChecker {
	
	public abstract void status(TmaxAliveInfo info);
	
}
