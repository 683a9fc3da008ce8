/*
 * Subtype of WebtEventHandler that adds no methods of its own.
 */
package com.renmeno.nio.webt;

import tmax.webt.WebtEventHandler;

public interface WebtXAEventHandler extends WebtEventHandler {	
}
