package com.renmeno.nio.jtmax;

import com.renmeno.nio.util.TmaxAliveInfo;

import javax.resource.NotSupportedException;
import javax.transaction.xa.Xid;

import tmax.webt.WebtBuffer;

/**
 * JTmaxN handles the transaction information.<br/>
 * Therefore the subclass of this interface has to implements the transaction methods
 * xaPrepate, xaCommit, xaRollback.
 */
public interface JTmaxNJGMessageHandler {

    /**
     * xaPrepare<br>
     *
     * @param cliIndex
     * @param xid
     * @param handler
     */
    public void xaPrepare(int cliIndex, Xid xid, JTmaxNServiceHandler handler);

    /**
     * xaCommit<br>
     *
     * @param cliIndex
     * @param xid
     * @param onePhase
     * @param handler
     */
    public void xaCommit(int cliIndex, Xid xid, boolean onePhase, JTmaxNServiceHandler handler);

    /**
     * xaRollback<br>
     *
     * @param cliIndex
     * @param xid
     * @param serviceHandler
     */
    public void xaRollback(int cliIndex, Xid xid, JTmaxNServiceHandler serviceHandler);

    /**
     * serviceExecute user defined service<br>
     *
     * @param cliIndex
     * @param serviceName
     * @param inputBuffer
     */
    public void serviceExecute(int cliIndex, String serviceName, WebtBuffer inputBuffer);

    /**
     * serviceExecute user defined service<br>
     *
     * @param cliIndex
     * @param xid
     * @param serviceName
     * @param inputBuffer
     * @param handler
     */
    public void serviceExecute(int cliIndex, Xid xid, String serviceName, WebtBuffer inputBuffer,
                               JTmaxNServiceHandler handler);

    /**
     * close session<br>.
     *
     * @param cliIndex
     */
    public void closeSession(int cliIndex);

    /**
     * trunk connection close<br>
     *
     * @param info
     */
    public void closeTrunk(TmaxAliveInfo info);

    /**
     * Xid[] recover()
     *
     * @return Xid[]
     */
    public Xid[] recover();


    /**
     * bulk recover<br>
     *
     * @param xids bulk recover
     * @throws NotSupportedException
     */
    public void bulkRecover(Xid[] xids) throws NotSupportedException;
}
