package com.renmeno.nio.jtmax;

import tmax.webt.WebtBuffer;

/**
 * The class for determining a return.<br>
 */
public interface JTmaxNServiceHandler {

    /**
     * TPFAIL
     */
    public static final int TPFAIL = 1;

    /**
     * TPSUCCESS
     */
    public static final int TPSUCCESS = 2;

    /**
     * ATMI TPRETURN<br>
     *
     * @param rval    TPSUCCESS or TPFAIL
     * @param rcode   return code
     * @param sendbuf return buffer
     */
    public void serviceFinished(int rval, int rcode, WebtBuffer sendbuf);

    /**
     * ATMI TPRETURN<br>
     *
     * @param rval    TPSUCCESS or TPFAIL
     * @param rcode   return code
     * @param errorCode error code of a reply that is not TPSUCCESS
     * @param sendbuf return buffer
     */
    public void serviceFinished(int rval, int rcode, int errorCode, WebtBuffer sendbuf);
}
