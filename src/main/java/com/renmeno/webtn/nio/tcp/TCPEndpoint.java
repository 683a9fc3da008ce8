/*
 * Contract for a TCP endpoint that both serves and dials. The startServer overloads listen on a
 * port with worker threads given as counts or as an Executor. getSocketStream opens outbound
 * streams, and the listener set here receives their events. It also exposes pool and thread
 * statistics and connected-peer info, plus settings for timeout, selector count, worker queue size
 * and local bind address.
 */
package com.renmeno.webtn.nio.tcp;

import com.renmeno.nio.jtmax.impl.TmaxConnectionInfo;
import com.renmeno.webtn.nio.NIOConnectionListener;
import com.renmeno.webtn.nio.NIOSocketStream;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import javax.transaction.xa.Xid;

import jeus.net.ConnectorException;

public interface TCPEndpoint {

	/**
	 * Overloads differ only in how workers are supplied, as a thread count or a ready Executor,
	 * and in optional connection sizing hints.
	 */
	public void startServer(String name, int port, int maxThread, TCPMessageMakerFactory makerFactory) throws IOException;
	
	public void startServer(String name, int port, Executor threadPool, TCPMessageMakerFactory makerFactory) throws IOException;

	public void startServer(String name, int port, int maxThread, int expectedMaxConnection, TCPMessageMakerFactory makerFactory) throws IOException;
	
	public void startServer(String name, int port, Executor threadPool, int expectedMaxConnection, TCPMessageMakerFactory makerFactory) throws IOException;

	/**
	 * The only overload taking both lower and upper thread bounds plus a connection limit.
	 */
	public void startServer(String name, int port, int minThread, int maxThread, int maxConnection, TCPMessageMakerFactory makerFactory) throws IOException;	
	
	public void stopServer();
	
	public Executor getThreadPool();
	
	public void setConnectionListener(NIOConnectionListener connectionListener);
		
	public NIOSocketStream getSocketStream(String host, int port) throws ConnectorException;
	
	public void setReusableServer(String host, int port);
	
	public NIOSocketStream getReusableSocketStream() throws ConnectorException;
	
	public void releaseReusableSocketStream(NIOSocketStream socketStream);
	
	public int getActiveThreadCnt();
	
	public int getWaitJobCnt();
	
	public int getCurrentThreadCnt();
	
	public String[] getConnectedAddress();
	
	public TmaxConnectionInfo[] getConnectedInfo();
	
	public List<NIOSocketStream> getConnectionPool();	
	
	public NIOConnectionListener getConnectionListener();	

	public void recover (Xid[] xids);
	
	public void setLocalBindAddress(String addr);
 
	public void setWorkerQSize(int size);	
	
	public long getTimeout();
	
	public void setTimeout(long timeout);
	
	public int getNumSelector();
	
	public void setNumSelector(int numSel);
}
