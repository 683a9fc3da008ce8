/*
 * Callback invoked when the main server is found to be available again for failback.
 */
package com.renmeno.nio.webt;

public interface FailBackMonitor {
	
	public abstract void availableMainServer();
	
}
