/*
 * Runs a TCP server endpoint for one of two handler kinds, CD or JG, chosen by which constructor
 * is used, and can check whether its pooled connections are still alive. The constructors only
 * store settings. startServer builds the TCPEndpointImpl, attaches a CD or JG connection listener
 * made from those settings, and starts it. The getters, recover and setNumSelector then delegate
 * to that endpoint. Connection checking runs on a daemon NPingAliveCheck thread; each check walks
 * the pool, pings quiet connections and closes one that stayed silent too long.
 */
package com.renmeno.nio.jtmax.impl;

import com.renmeno.nio.common.MessageMakerFactory;
import com.renmeno.nio.common.NPingAliveCheck;
import com.renmeno.nio.common.WebtAsyncProperties;
import com.renmeno.nio.jtmax.JTmaxNCDMessageHandler;
import com.renmeno.nio.jtmax.JTmaxNJGMessageHandler;
import com.renmeno.nio.jtmax.JTmaxNServer;
import com.renmeno.nio.jtmax.JTmaxOpenSession;
import com.renmeno.nio.util.TmaxAliveChecker;
import com.renmeno.nio.util.TmaxAliveInfo;
import com.renmeno.nio.webt.CheckNetworkConnection;
import com.renmeno.webtn.nio.NIOSocketStream;
import com.renmeno.webtn.nio.tcp.TCPEndpoint;
import com.renmeno.webtn.tcp.impl.TCPEndpointImpl;
import com.renmeno.webtn.tcp.impl.TCPSocketStreamImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import javax.transaction.xa.Xid;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtProperties;

public class JTmaxNServerImpl implements JTmaxNServer, CheckNetworkConnection {
	static {
		// Built only for the side effects of loading WebtProperties before any instance exists.
		new WebtProperties();
	}

	private final static int DEFAULT_MAX_THREAD = 1;
	private final static int DEFAULT_MIN_THREAD = 1;

	/**
	 * Settings from name down to workerQSize are only read inside startServer and
	 * setConnectionListener, so their setters must be called before startServer to take effect.
	 */
	private String name;
	private int port;
	private int maxConnection;
	private int maxThread;
	private int type;
	private int maxacall = DEFAULT_MAXCA_CALL_SIZE;
	/**
	 * No method here changes maxconv, so getMaxConvQSize always returns this initial value.
	 */
	private int maxconv = DEFAULT_MAXCONV_CALL_SIZE;
	private TCPEndpoint serverManager;
	private Journal logger;
	private JTmaxNCDMessageHandler cdMessageHandler;
	private JTmaxNJGMessageHandler jgMessageHandler;
	private JTmaxOpenSession openSession;
	private String domainpwd;
	private String listenIP;
	private int minThread;
	private NPingAliveCheck checker;
	private boolean isRegister;
	private int workerQSize = 0;
	private boolean useOnlyTpacall = false;

	public JTmaxNServerImpl(String name, int port, int maxConnection,
			JTmaxNCDMessageHandler cdMessageHandler) {
		this.port = port;
		this.maxConnection = maxConnection;
		this.minThread = DEFAULT_MIN_THREAD;
		this.maxThread = DEFAULT_MAX_THREAD;
		this.type = STYPE_CD;
		this.name = name;
		this.cdMessageHandler = cdMessageHandler;
		this.logger = WebtLogger.getDefaultLogger();
		this.domainpwd = "";
		this.isRegister = false;
		this.listenIP = null;
	}

	public JTmaxNServerImpl(String name, int port, int maxConnection,
			int minThread, int maxThread,
			JTmaxNCDMessageHandler cdMessageHandler) {
		this.port = port;
		this.maxConnection = maxConnection;
		this.minThread = minThread;
		this.maxThread = maxThread;
		this.type = STYPE_CD;
		this.name = name;
		this.cdMessageHandler = cdMessageHandler;
		this.logger = WebtLogger.getDefaultLogger();
		this.domainpwd = "";
		this.isRegister = false;
		this.listenIP = null;
	}

	public JTmaxNServerImpl(String name, int port, int maxConnection,
			JTmaxNJGMessageHandler jgMessageHandler) {
		// Passes 1 as maxThread, so through the next constructor both minThread and maxThread
		// become 1.
		this(name, port, maxConnection, DEFAULT_MAX_THREAD,
				jgMessageHandler);
	}
	
	public JTmaxNServerImpl(String name, int port, int maxConnection, int maxThread, 
			JTmaxNJGMessageHandler jgMessageHandler) {
		// A positive maxThread is also used as minThread, so 4 gives a fixed pool of 4 to 4
		// threads; zero or a negative value gives minThread 1 and leaves maxThread as passed.
		this(name, port, maxConnection, (maxThread>0) ? maxThread : DEFAULT_MIN_THREAD, maxThread, 
				jgMessageHandler);
	}

	public JTmaxNServerImpl(String name, int port, int maxConnection,
			int minThread, int maxThread,
			JTmaxNJGMessageHandler jgMessageHandler) {
		this.port = port;
		this.maxConnection = maxConnection;
		this.minThread = minThread;
		this.maxThread = maxThread;
		this.type = STYPE_JG;
		this.name = name;
		this.jgMessageHandler = jgMessageHandler;
		this.logger = WebtLogger.getDefaultLogger();
		this.domainpwd = "";
		this.isRegister = false;
		this.listenIP = null;
	}

	/**
	 * serverManager exists only after this runs, so the delegating getters, recover and
	 * setNumSelector need startServer first.
	 */
	public void startServer() throws IOException {

		WebtProperties.USE_JTMAX = true;

		WebtAsyncProperties.init();

		logger.dev("JTmax start server begin");

		serverManager = new TCPEndpointImpl();

		// The listener, bind address and worker queue size are all set on the endpoint before its
		// startServer call, so they are in place when it begins accepting.
		setConnectionListener(serverManager);

		if (listenIP != null)
			serverManager.setLocalBindAddress(listenIP);

		serverManager.setWorkerQSize(workerQSize);
		serverManager.startServer(this.name, this.port, this.minThread,
				this.maxThread, this.maxConnection,
				new MessageMakerFactory());

		logger.dev("JTmax start server end");
	}

	/**
	 * A CD-type server gets a CD listener holding cdMessageHandler; every other type gets a JG
	 * listener with jgMessageHandler and the isRegister flag. The open session is attached only
	 * when one was set.
	 */
	private void setConnectionListener(TCPEndpoint serverManager) {
		JTmaxConnectionListenerImpl connectionListener;
		if (type == STYPE_CD) {
			connectionListener = new JTmaxNCDConnectionListenerImpl(this,
					cdMessageHandler);
		} else {
			connectionListener = new JTmaxNJGConnectionListenerImpl(this,
					jgMessageHandler, isRegister);
		}

		if (openSession != null) {
			connectionListener.setOpenSession(openSession);
		}

		serverManager.setConnectionListener(connectionListener);
	}

	public void stopServer() throws IOException {
		logger.dev("JTmax stop server begin");
		serverManager.stopServer();

		logger.dev("JTmax stop server end");

	}

	public void setMaxACallQSize(int maxacall) {
		this.maxacall = maxacall;
	}

	public void setSecurityInformation(String domainpwd) {
		this.domainpwd = domainpwd;
	}

	public String getDomainPwd() {
		return domainpwd;
	}

	public int getMaxACallQSize() {
		return maxacall;
	}

	public int getMaxConvQSize() {
		return maxconv;
	}

	public String getNodeName() {
		return name;
	}

	public int getPort() {
		return port;
	}

	public int getActiveThreadCnt() {
		return serverManager.getActiveThreadCnt();
	}

	public String[] getConnectedAddress() {
		return serverManager.getConnectedAddress();
	}

	public TmaxConnectionInfo[] getConnectedInfo() {
		return serverManager.getConnectedInfo();
	}

	public int getCurrentThreadCnt() {
		return serverManager.getCurrentThreadCnt();
	}

	public int getWaitJobCnt() {
		return serverManager.getWaitJobCnt();
	}

	// ====== connection alive check ======

	public void startCheckNetworkConnect(TmaxAliveChecker chk,
			int conncheckperiod, int checkOneInterval) {
		// Only one checker thread runs at a time; a second call is ignored until
		// stopCheckNetworkConnect clears the field.
		if (this.checker != null) {
			return;
		}

		this.checker = new NPingAliveCheck(chk, this, conncheckperiod,
				checkOneInterval);

		// As a daemon, the checker does not keep the JVM running on its own.
		checker.setDaemon(true);
		checker.start();
	}

	public void stopCheckNetworkConnect() {
		if (this.checker == null) {
			return;
		}

		this.checker.stopCheck();
		// Clearing the field lets a later startCheckNetworkConnect create a new checker.
		this.checker = null;
	}

	// check in connection pool
	public TmaxAliveInfo checkNetworkConnectMain(int npingAliveTime) {
		// The listener is cast to the JG type here and in makeConnectionInfo, so this method
		// applies to JG-type servers.
		List<NIOSocketStream> connectionPool = serverManager
				.getConnectionPool();
		TmaxAliveInfo result = new TmaxAliveInfo();
		TCPSocketStreamImpl sockStream;

		if (WebtLogger.getDefaultLogger().isLoggable(500))
			WebtLogger.getDefaultLogger().debug("in checkNetworkConnectMain");
		// An empty or absent pool still returns a filled-in result, just with nothing checked.
		if (connectionPool == null || connectionPool.size() == 0) {
			if (WebtLogger.getDefaultLogger().isLoggable(500))
				WebtLogger.getDefaultLogger().debug(
						"in connection pool not ready");
			makeConnectionInfo(result);
			return result;
		}

		// The loop walks a copy of the pool, so connections opened or closed meanwhile cannot
		// make it throw ConcurrentModificationException.
		synchronized (this) {
			Iterator<NIOSocketStream> connectionPoolIterator = new ArrayList<NIOSocketStream>(connectionPool)
					.iterator();
			while (connectionPoolIterator.hasNext()) {
				try {

					sockStream = (TCPSocketStreamImpl) connectionPoolIterator
							.next();

					TmaxClient tc = (TmaxClient) sockStream.getProperty(TmaxClient.class.getName());

					// Each connection's TmaxClient is read from the stream property keyed by that
					// class's name; taketime is how long since its last reply.
					long taketime = System.currentTimeMillis() - tc.getLastReplyTime();

					if (WebtLogger.getDefaultLogger().isLoggable(500))
						WebtLogger.getDefaultLogger().debug(
								"taketime > " + taketime + ","
										+ npingAliveTime * 3);

					// no reply for three periods: drop the connection
					if (taketime > npingAliveTime * 3) {
						sockStream.closeSocket();
						makeConnectionInfo(result);
						return result;
					}

					// With npingAliveTime 10000, a taketime of 15000 sends a ping and keeps the
					// connection. A WebtException from the ping is ignored, so one failing
					// connection does not stop the loop.
					if (taketime > npingAliveTime) {
						try {
							((JTmaxNJGConnectionListenerImpl) serverManager
									.getConnectionListener())
									.nping(sockStream);
						} catch (WebtException ne) {
						}
					}

				} catch (ConcurrentModificationException e) {

				}
			}
		}
		makeConnectionInfo(result);

		return result;
	}

	public void stopNetworkConnectMain() {

	}

	/**
	 * Fills result through the JG listener, which must be the installed listener.
	 */
	private void makeConnectionInfo(TmaxAliveInfo result) {
		((JTmaxNJGConnectionListenerImpl) serverManager
				.getConnectionListener())
				.makeConnectionInfo(result);
	}

	public void recover(Xid[] xids) {
		serverManager.recover(xids);

	}

	public void setRegister(boolean isRegister) {
		this.isRegister = isRegister;
	}

	public void setLoacalBindAddress(String listenIP) {
		this.listenIP = listenIP;

	}

	public void setThreadPoolQSzie(int workerQSize) {
		this.workerQSize = workerQSize;

	}

	public void setOpenSession(JTmaxOpenSession openSession) {
		this.openSession = openSession;
	}

	/**
	 * Goes straight to the endpoint, so it only works after startServer.
	 */
	public void setNumSelector(int num_selector) {
		serverManager.setNumSelector(num_selector);
	}

}
