/*
 * Holds the outcome a handler returns for a service or XA request: return value, return code, fail
 * code and reply buffer. JTmaxServer forwards these fields one by one to the service handler's
 * serviceFinished.
 */
package com.renmeno.nio.util;

import tmax.webt.WebtBuffer;

public class JTmaxResult {
	public static int TPFAIL = 0x01;
	public static int TPSUCCESS = 0x02;
	
	private int rval;
	private int rcode;
	private int failcode;
	private WebtBuffer result;
	
	public int getFailcode() {
		return failcode;
	}

	public void setFailcode(int failcode) {
		this.failcode = failcode;
	}

	/**
	 * Fills failcode with the fixed value 11 when the caller does not give one.
	 */
	public JTmaxResult(int rval, int rcode, WebtBuffer result) {
		this(rval, rcode, 11, result);
	}
	
	public JTmaxResult(int rval, int rcode, int failCode, WebtBuffer result) {
		this.rval = rval;
		this.rcode = rcode;
		this.result = result;
		this.failcode = failCode;
	}
	
	public int getRcode() {
		return rcode;
	}
	public void setRcode(int rcode) {
		this.rcode = rcode;
	}
	public WebtBuffer getResult() {
		return result;
	}
	public void setResult(WebtBuffer result) {
		this.result = result;
	}
	public int getRval() {
		return rval;
	}
	public void setRval(int rval) {
		this.rval = rval;
	}	
}
