package com.renmeno.nio.jtmax;

import com.renmeno.nio.jtmax.impl.TmaxConnectionInfo;
import com.renmeno.nio.util.TmaxAliveChecker;

import java.io.IOException;

import javax.transaction.xa.Xid;

/**
 * Server-side contract for a JTmaxN listener. STYPE_CD and STYPE_JG separate the two handler
 * kinds, CD for the plain service handler and JG for the XA handler. Implementations also expose
 * the configuration and thread-pool metrics that the connection listeners read when they are
 * built.
 */
public interface JTmaxNServer {

    /**
     * The CD server type is paired with JTmaxNCDMessageHandler.
     */
    public static final int STYPE_CD = 0;

    /**
     * The JG server type is paired with JTmaxNJGMessageHandler.
     */
    public static final int STYPE_JG = 1;

    /**
     * Default async call queue size. It is sent to the client at TPSTART as the return code.
     */
    public static final int DEFAULT_MAXCA_CALL_SIZE = 16;

    /**
     * Default conversation size. The CD listener always sends 0 here, whatever this constant
     * holds.
     */
    public static final int DEFAULT_MAXCONV_CALL_SIZE = 0;

    /**
     * Start JTMaxN Server
     *
     * @throws java.io.IOException
     */
    public void startServer()
            throws IOException;

    /**
     * Stop JTMaxN Server
     *
     * @throws java.io.IOException
     */
    public void stopServer()
            throws IOException;

    /**
     * Set Maximum ACall Queue Size
     *
     * @param maxCallSize
     */
    public void setMaxACallQSize(int maxCallSize);

    /**
     * Set Security Information
     *
     * @param secInfo
     */
    public void setSecurityInformation(String secInfo);

    /**
     * Get Node Name
     *
     * @return String
     */
    public String getNodeName();

    /**
     * Get Port
     *
     * @return int
     */
    public int getPort();

    /**
     * Get Maximum ACall Queue Size
     *
     * @return int
     */
    public int getMaxACallQSize();

    /**
     * Get Domain Password
     *
     * @return String
     */
    public String getDomainPwd();

    /**
     * Returns the size of the current threads
     *
     * @return
     */
    public int getCurrentThreadCnt();

    /**
     * Returns the number of active threads
     *
     * @return
     */
    public int getActiveThreadCnt();

    /**
     * Returns the number of jobs to be processed
     *
     * @return
     */
    public int getWaitJobCnt();

    /**
     * Returns the addresses of connected clients
     *
     * @return
     */
    public String[] getConnectedAddress();

    /**
     * Returns information of connected clients
     *
     * @return
     */
    public TmaxConnectionInfo[] getConnectedInfo();

    /**
     * Set JTmaxOpenSession
     */
    public void setOpenSession(JTmaxOpenSession openSession);

    /**
     * Start Network Connection Check
     */
    public void startCheckNetworkConnect(TmaxAliveChecker aliveChecker,
                                         int interval, int count);

    /**
     * Stop Network Connection Check
     */
    public void stopCheckNetworkConnect();

    /**
     * recover
     *
     * @param xids
     */
    public void recover(Xid[] xids);

    /**
     * Set Register Flag
     */
    public void setRegister(boolean register);

    /**
     * Set Local Bind Address
     */
    public void setLoacalBindAddress(String address);

    /**
     * Set Thread Pool Queue Size
     */
    public void setThreadPoolQSzie(int threadPoolSize);

    /**
     * Set Selector Number
     */
    public void setNumSelector(int num);
}
