/*
 * Declares the whole client lifecycle. Server info, timeouts, listeners and handlers are set, a
 * client manager is started, and requests go out asynchronously through tpacall or xa_call with
 * results delivered to a WebtEventHandler. The manager is then stopped. Failback and network-alive
 * checks are started with a sleep interval and a timeout. They report to a FailBackMonitor or
 * TmaxAliveChecker until their stop methods are called.
 */
package com.renmeno.nio.webt;

import com.renmeno.nio.util.TmaxAliveChecker;

import java.io.IOException;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jeus.net.ConnectorException;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.jeus.TmaxXid;

/**
 * Client-side endpoint that manages connections to a main server and a failover server. The
 * startClientManager overloads differ only in the thread count or Executor, the maximum connection
 * count and the SSL source.
 */
public interface WebtEndpoint {
	public void startClientManager(String hostName, int threadSize, SSLContext sslContext) throws IOException;
	public void startClientManager(String hostName, Executor worker, SSLContext sslContext) throws IOException;
	public void startClientManager(String hostName, int threadSize, SSLSocketFactory sslSocketFactory) throws IOException;
	public void startClientManager(String hostName, Executor worker, SSLSocketFactory sslSocketFactory) throws IOException;
	public void startClientManager(String hostName, int threadSize, int maxConnection, SSLContext sslContext) throws IOException;
	public void startClientManager(String hostName, Executor worker, int maxConnection, SSLContext sslContext) throws IOException;
	public void startClientManager(String hostName, int threadSize, int maxConnection, SSLSocketFactory sslSocketFactory) throws IOException;
	public void startClientManager(String hostName, Executor worker, int maxConnection, SSLSocketFactory sslSocketFactory) throws IOException;
	public void stopClientManager();
	public Executor getThreadPool();
	/**
	 * Connect and read timeouts are set together; only the read timeout has a getter.
	 */
	public void setTimeout(long connectTimeout, long readTimeout);	
	public long getReadTimeout();	
	public void setConnectionListener(WebtConnectionListener listener);	
	/**
	 * The six-argument server setters also carry user and domain credentials. The two-argument
	 * forms further down give only the address and port.
	 */
	public void setMainServerInfo(String host, int port, String userName, String userPassword, String domainName, String domainPassword);	
	public void setFailoverServerInfo(String host, int port, String userName, String userPassword, String domainName, String domainPassword);
	public WebtSocketStream getSocketStream() throws ConnectorException;
	public void tpacall(WebtBuffer request, String callee, 
			WebtAttribute reqAttr, long timeout, WebtEventHandler result)
			throws WebtException, ConnectorException;
	public void xa_call(WebtBuffer request, WebtEventHandler result)
			throws WebtException, ConnectorException;
	public void xa_call(WebtBuffer request, WebtEventHandler result, long timeout)
			throws WebtException, ConnectorException;
	/**
	 * This tpacall variant also takes a TmaxXid and an isFirst flag, for calls made under a
	 * transaction id.
	 */
	public void tpacall(WebtBuffer request, String callee, 
			WebtAttribute reqAttr, TmaxXid xid, long timeout,
			WebtEventHandler result, boolean isFirst) throws WebtException, ConnectorException;
	public void setTmaxVersion(String version);	
	public void disconAllConnections();	
	/**
	 * Returns whether the main server is available, checked within the given timeout.
	 */
	public boolean checkAvailableMain(int timeout);
	/**
	 * Each background check takes a sleep interval and a per-check timeout, and reports to the
	 * given callback.
	 */
	public void startCheckFailBack(FailBackMonitor monitor, int failbackSleep, int timeout);
	public void stopCheckFailBack();	
	public void startCheckNetworkConnect(TmaxAliveChecker checker, int checkAliveSleep, int timeout);
	public void stopCheckNetworkConnect();	
	public void setRecoverHandler(WebtNRecoverHandler defaultRecoverHandler);
	/**
	 * Overload without any SSL argument, taking a thread count and a maximum connection count.
	 */
	public void startClientManager(String hostName, int threadSize, int maxConnection) throws IOException;	
	public void setMainServerInfo(String serverIp, int serverPort);	
	public void setFailoverServerInfo(String serverIp, int serverPort);	
	public void setUseOnlyTpacall(boolean isUseOnlyTpacall);	
	public void setNumSelector(int num);
	public int getConnectionCount();
}
