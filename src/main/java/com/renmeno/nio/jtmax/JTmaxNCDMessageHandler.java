package com.renmeno.nio.jtmax;

import tmax.webt.WebtBuffer;

/**
 * This interface is a handler for JTmaxN.
 * <br>
 * The subclass must implement this interface for user defined service.
 * It is used of for a transaction call(begin, commit, rollback) to the RM.
 */
public interface JTmaxNCDMessageHandler {

    /**
     * serviceExecute user defined service<br>
     *
     * @param cliIndex
     * @param svcName
     * @param buffer
     * @param handler
     */
    public void serviceExecute(int cliIndex, String svcName, WebtBuffer buffer,
                               JTmaxNServiceHandler handler, boolean transacted);

    /**
     * serviceExecute user defined service without reply<br>
     *
     * @param cliIndex
     * @param svcName
     * @param buffer
     */
    public void serviceExecute(int cliIndex, String svcName, WebtBuffer buffer);

    /**
     * session closed<br>.
     *
     * @param cliIndex
     */
    public void closeSession(int cliIndex);

    /**
     * beginTransaction call<br>
     * for TPTRANCALL
     *
     * @param cliIndex
     * @param handler
     */
    public void beginTransaction(int cliIndex, JTmaxNServiceHandler handler);

    /**
     * commitTransaction call<br>
     * for TPCOMMITCONV
     *
     * @param cliIndex
     * @param handler
     */
    public void commitTransaction(int cliIndex, JTmaxNServiceHandler handler);

    /**
     * rollbackTransaction call<br>
     * for TPROLLBACKCONV
     *
     * @param cliIndex
     * @param handler
     */
    public void rollbackTransaction(int cliIndex, JTmaxNServiceHandler handler);
}
