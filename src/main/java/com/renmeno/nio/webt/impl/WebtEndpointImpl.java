/*
 * Opens client connections to a main server or a failover server, sends asynchronous service and
 * XA calls over a shared connection pool, and ties each reply or timeout back to the caller's
 * handler. A call registers its handler with putMessageHandler under an integer key. The reply
 * path takes it back with getMessageHandler, and the TimeoutManager thread takes expired entries
 * and reports a timeout through runError. Both remove from the same synchronized map, so at most
 * one side claims a handler. ConnectionListener receives every inbound message, routes it by type
 * to the matching socket stream, and handles start, ping and recovery traffic itself.
 * startClientManager starts the timeout thread and the TCP layer before calls go out, and
 * stopClientManager ends both.
 */
package com.renmeno.nio.webt.impl;

import com.renmeno.nio.common.MessageMakerFactory;
import com.renmeno.nio.common.NPingAliveCheck;
import com.renmeno.nio.util.TmaxAliveChecker;
import com.renmeno.nio.util.TmaxAliveInfo;
import com.renmeno.nio.webt.CheckNetworkConnection;
import com.renmeno.nio.webt.FailBackMonitor;
import com.renmeno.nio.webt.WebtConnectionListener;
import com.renmeno.nio.webt.WebtEndpoint;
import com.renmeno.nio.webt.WebtNRecoverHandler;
import com.renmeno.nio.webt.WebtSocketStream;
import com.renmeno.webtn.nio.NIOConnectionListener;
import com.renmeno.webtn.nio.NIOSocketStream;
import com.renmeno.webtn.tcp.impl.TCPEndpointImpl;
import com.renmeno.webtn.tcp.impl.TCPSocketStreamImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.transaction.xa.Xid;

import jeus.net.ConnectorException;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

public class WebtEndpointImpl implements WebtEndpoint,CheckNetworkConnection
{

	private final static int XID_ATTACHED = 0x08000000;// used by the gateway
	/**
	 * Written into the header's reserved field only for the first call of a transaction, when
	 * isFirst is set in the XID tpacall overload.
	 */
	private final static int TXBEGIN_DOMAIN = 0x10000000;
	
	/**
	 * TCP layer that owns the sockets, the worker threads and the connection pool; every network
	 * action goes through it.
	 */
	private TCPEndpointImpl tcpServer;
	private WebtConnectionListener listener;
	/**
	 * Pending calls, keyed by the decimal string of their call number as putMessageHandler writes
	 * it. getMessageHandler and the TimeoutManager read the same map instance.
	 */
	private Map messageItemMap = Collections.synchronizedSortedMap(new TreeMap());
	/**
	 * Pending calls in insertion order, read from the head by the TimeoutManager. This list is
	 * also the lock under which the map and list are changed together.
	 */
	private LinkedList timeoutList = new LinkedList();
	/**
	 * Default reply wait in milliseconds. The two-argument putMessageHandler uses it, and the next
	 * TimeoutManager uses it as its idle wait when it is positive.
	 */
	private long readTimeout = 60000;
	/**
	 * Handshake wait in milliseconds, passed to sendStartMessage for each new connection.
	 */
	private long connectTimeout = 60000;
	private TimeoutManager timeoutManager;	
    private ServerInfo mainServerInfo;
    private ServerInfo failoverServerInfo;
    
    /**
     * Divisor for the round-robin slot choice in tpacall and xa_call; only the maxConnection
     * overloads of startClientManager change it.
     */
    private int expectedMaxConnection = 1;
    /**
     * Call counter used for slot selection; sessionid numbers each connection as it connects.
     */
    private SynchronizedInt seq = new SynchronizedInt(0);
    private SynchronizedInt sessionid = new SynchronizedInt(0);
	/**
	 * Same list object as the TCP layer's pool, so connections it adds or removes show up here.
	 * Slot reads happen while holding this endpoint's lock.
	 */
	private List connectionPool;
    
    /**
     * Background monitors started by startCheckFailBack and startCheckNetworkConnect; null while
     * not running.
     */
    private WebtNFailBackMonitor mon;
    private NPingAliveCheck checker;
    
	private WebtNRecoverHandler recoverHandler;
    /**
     * Set once control message 174 has been sent on a started connection. It is cleared when the
     * pool becomes empty, so the next started connection sends it again.
     */
    private boolean isSendGwTxGetPend; 
    
    /*
     * when set, only tpacall is used and no gateway pending-transaction request is sent
     */
    private boolean useOnlyTpacall = false;
    
    /**
     * Runs once when the class loads, before any endpoint is built.
     */
    static
    {
    	// loads the webt properties
    	new WebtProperties();
    }
    
	/**
	 * Constructor  
	 */
	public WebtEndpointImpl()
	{
		tcpServer = new TCPEndpointImpl();
		// The listener keeps a reference back to this endpoint to reach its handler map, recovery
		// handler and flags.
		tcpServer.setConnectionListener(new ConnectionListener(this));
		// Built here but not started, so putMessageHandler and stopClientManager have a manager to
		// use before startClientManager replaces it with a running one.
		timeoutManager = new TimeoutManager(messageItemMap, timeoutList, this);
		connectionPool = tcpServer.getConnectionPool();
		
		recoverHandler = null;
	    isSendGwTxGetPend = false; 		
		
	}
	
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#setTimeout(long, long)
	////
	/////
	public void setTimeout(long connTimeout, long readTimeout)
	{
		// The read timeout reaches only handlers registered later and the next timeout thread
		// started; a running TimeoutManager keeps its old idle wait.
		this.connectTimeout = connTimeout;
		this.readTimeout = readTimeout;
		if(tcpServer != null)
			tcpServer.setTimeout(connTimeout);
	}	
	
	
	public void setMainServerInfo(String host, int port, 
            String userName, String userPassword, 
            String domainName, String domainPassword)
	{
		mainServerInfo = new ServerInfo( host,  port, 
            	 			   userName,  userPassword, 
            	 			   domainName,  domainPassword);		
	}
	
	public void setFailoverServerInfo(String host, int port, 
            String userName, String userPassword, 
            String domainName, String domainPassword)
	{
		failoverServerInfo = new ServerInfo( host,  port, 
        	 			   userName,  userPassword, 
        	 			   domainName,  domainPassword);
	}
    
    
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#getSocketStream()
	////
	/////    
	public WebtSocketStream getSocketStream() throws ConnectorException
	{
		try
		{
			// The main server is tried first. A stream from it is marked main, which
			// checkAvailableMain reads later.
			WebtSocketStream tmaxSock = getSocketStream(mainServerInfo.host,  mainServerInfo.port, 
            						   mainServerInfo.userName,  mainServerInfo.userPassword, 
            						   mainServerInfo.domainName,  mainServerInfo.domainPassword);
			tmaxSock.setMain();
			return tmaxSock;
		}
		catch(ConnectorException e)
		{
			// Without a failover server the main failure goes straight to the caller. Otherwise it
			// is dropped and the failover server is tried once, and its stream is marked backup; a
			// failover failure propagates.
			if(failoverServerInfo == null)
				throw e;
		}
		WebtSocketStream tmaxSock = getSocketStream(failoverServerInfo.host,  failoverServerInfo.port, 
				 failoverServerInfo.userName,  failoverServerInfo.userPassword, 
				 failoverServerInfo.domainName,  failoverServerInfo.domainPassword);
		tmaxSock.setBackup();
		return tmaxSock;
	}

	private WebtSocketStream getSocketStream(String host, int port, 
            String userName, String userPassword, 
            String domainName, String domainPassword) throws ConnectorException
	{
		// Opens the TCP connection first, then runs the login handshake on it.
		TCPSocketStreamImpl tcpSock = (TCPSocketStreamImpl)tcpServer.getSocketStream(host, port);
		WebtSocketStreamImpl tmaxSock = new WebtSocketStreamImpl(this,tcpSock);
        // The reply clock starts at creation, so checkNetworkConnectMain measures silence from
        // this moment rather than from an unset time.
        tmaxSock.setLastReplyTime();
		// A false result from sendStartMessage within connectTimeout is reported as a
		// ConnectorException.
		if(!tmaxSock.sendStartMessage(userName,  userPassword , domainName,  domainPassword ,connectTimeout)){
			throw new ConnectorException("time out!");
		}
		return tmaxSock;
	}
	
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#getThreadPool()
	////
	/////	
	public Executor getThreadPool()
	{
		return tcpServer.getThreadPool();
	}

	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#setConnectionListener(com.renmeno.nio.webt.WebtConnectionListener)
	////
	/////
	public void setConnectionListener(WebtConnectionListener listener)
	{
		this.listener = listener;
	}
	
	public WebtConnectionListener getConnectionListener()
	{
		return listener;
	}
	
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#startClientManager(java.lang.String, int, javax.net.ssl.SSLContext)
	////
	/////
	public void startClientManager(String hostName, int threadSize, SSLContext sslContext) throws IOException
	{
		// Starts a fresh timeout thread, then the TCP layer with port -1 and the given SSL
		// settings. Overloads without maxConnection leave expectedMaxConnection as it was.
		startTimeoutManager();
		tcpServer.setSSLContext(sslContext);
		tcpServer.startServer(hostName, -1, threadSize, new MessageMakerFactory());
	}

	private void startTimeoutManager()
	{
		// A new manager for each start, since a stopped one stays stopped.
		timeoutManager = new TimeoutManager(messageItemMap, timeoutList, this);
		// With readTimeout of 0 or less, the manager keeps its own 10000 ms idle wait.
		if(readTimeout > 0)
			timeoutManager.setDefaultTimeout(readTimeout);
		Thread t = new Thread(timeoutManager);
		// As a daemon thread it does not keep the JVM alive; end() stops its loop.
		t.setDaemon(true);
		t.start();
	}
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#startClientManager(java.lang.String, java.util.concurrent.Executor, javax.net.ssl.SSLContext)
	////
	/////	
	public void startClientManager(String hostName, Executor threadPool, SSLContext sslContext) throws IOException
	{
		// Same as the thread-count form, except the TCP layer runs on the given executor.
		startTimeoutManager();
		tcpServer.setSSLContext(sslContext);
		tcpServer.startServer(hostName, -1, threadPool, new MessageMakerFactory());
	}

	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#startClientManager(java.lang.String, int, javax.net.ssl.SSLSocketFactory)
	////
	/////	
	public void startClientManager(String hostName, int threadSize, SSLSocketFactory sslFactory) throws IOException
	{
		startTimeoutManager();
		tcpServer.setSSLContext(sslFactory);
		tcpServer.startServer(hostName, -1, threadSize, new MessageMakerFactory());
	}
	
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#startClientManager(java.lang.String, java.util.concurrent.Executor, javax.net.ssl.SSLSocketFactory)
	////
	/////		
	public void startClientManager(String hostName, Executor threadPool, SSLSocketFactory sslFactory) throws IOException
	{
		startTimeoutManager();
		tcpServer.setSSLContext(sslFactory);
		tcpServer.startServer(hostName, -1, threadPool, new MessageMakerFactory());
	}

	
	
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#startClientManager(java.lang.String, int, int, javax.net.ssl.SSLContext)
	////
	/////	
	public void startClientManager(String hostName, int threadSize,int maxConnection, SSLContext sslContext) throws IOException
	{
		startTimeoutManager();
		tcpServer.setSSLContext(sslContext);
		// maxConnection also becomes the round-robin divisor used by tpacall and xa_call.
		this.expectedMaxConnection = maxConnection;
		tcpServer.startServer(hostName, -1, threadSize,maxConnection, new MessageMakerFactory());
	}

	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#startClientManager(java.lang.String, java.util.concurrent.Executor, int, javax.net.ssl.SSLContext)
	////
	/////	
	public void startClientManager(String hostName, Executor threadPool,int maxConnection, SSLContext sslContext) throws IOException
	{
		startTimeoutManager();
		tcpServer.setSSLContext(sslContext);
		this.expectedMaxConnection = maxConnection;
		tcpServer.startServer(hostName, -1, threadPool, maxConnection, new MessageMakerFactory());
	}

	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#startClientManager(java.lang.String, int, int, javax.net.ssl.SSLSocketFactory)
	////
	/////	
	public void startClientManager(String hostName, int threadSize,int maxConnection, SSLSocketFactory sslFactory) throws IOException
	{
		startTimeoutManager();
		tcpServer.setSSLContext(sslFactory);
		this.expectedMaxConnection = maxConnection;
		tcpServer.startServer(hostName, -1, threadSize,maxConnection, new MessageMakerFactory());
	}
	
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#startClientManager(java.lang.String, java.util.concurrent.Executor, int, javax.net.ssl.SSLSocketFactory)
	////
	/////		
	public void startClientManager(String hostName, Executor threadPool,int maxConnection, SSLSocketFactory sslFactory) throws IOException
	{
		startTimeoutManager();
		tcpServer.setSSLContext(sslFactory);
		this.expectedMaxConnection = maxConnection;
		tcpServer.startServer(hostName, -1, threadPool,maxConnection, new MessageMakerFactory());
	}
	
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#stopClientManager()
	////
	/////
	public void stopClientManager()
	{
		// Both collections are emptied under the list lock, the same lock the put and get paths
		// use. The TimeoutManager gives the handlers dropped here no callback.
		synchronized(timeoutList)
		{
			messageItemMap.clear();
			timeoutList.clear();
		}
		// The timeout thread is ended after the TCP layer stops; a later startClientManager builds
		// a new one.
		tcpServer.stopServer();		
		timeoutManager.end();
		WebtLogger.getDefaultLogger().info("EndPoint stoped");
		
	}

	public Object getMessageHandler(int cd)
	{
		// Removing from the synchronized map is the claim. If the TimeoutManager already removed
		// this key, null comes back and the reply has no handler.
		MessageItem item = (MessageItem)messageItemMap.remove(""+cd);
		if(item != null)
		{
			synchronized(timeoutList)
			{
				if(WebtLogger.getDefaultLogger().isLoggable(-2147483647))
					WebtLogger.getDefaultLogger().debug("timeoutlist  remove ["+cd+"]> "+item.cd);
				// The list entry is removed under its lock, so the timeout thread does not see it
				// afterwards.
				timeoutList.remove(item);		
			}
			return item.handler;
		}
		return null;
	}
	
	public void putMessageHandler(int cd, Object handler)
	{
		// Uses the endpoint's readTimeout. With 60000, a call registered at time 1000 ms gets a
		// deadline of 61000 ms.
		putMessageHandler(cd,readTimeout,handler);
	}
	
	public void putMessageHandler(int cd, long readTimeout, Object handler)
	{
		if(WebtLogger.getDefaultLogger().isLoggable(-2147483647))
			WebtLogger.getDefaultLogger().debug("put message timeout ["+cd+"]> "+readTimeout+", handler > "+handler);
		synchronized(timeoutList)
		{
			// The map and list change together under the list lock, as in getMessageHandler and
			// stopClientManager.
			MessageItem item = new MessageItem(cd,readTimeout,handler);
			messageItemMap.put(""+cd,item);
			timeoutList.addLast(item);
		}
		// Only an idle manager is woken: state 2 means it is waiting its default time with an
		// empty list. In state 1 it is already waiting for the head item's deadline and rechecks
		// the list when that wait ends.
		if(timeoutManager.state == 2)
		{
			timeoutManager.wake();
		}
	}	
	
	
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#tpacall(tmax.webt.WebtBuffer, java.lang.String, tmax.webt.WebtAttribute, long, tmax.webt.WebtEventHandler)
	////
	/////
	public void tpacall(WebtBuffer tx, String serviceName, WebtAttribute attribute, long readTimeout, WebtEventHandler handler) throws WebtException,ConnectorException
	{
		// The sequence counter picks a pooled connection round-robin. With expectedMaxConnection
		// 4, calls numbered 5, 6, 7 and 8 use slots 1, 2, 3 and 0. It stays 1, one pooled
		// connection, unless a startClientManager overload that takes maxConnection has run.
		int idx = seq.increment() % expectedMaxConnection;
		// Stays null when a new connection is opened instead of a pooled one, and that skips the
		// retry block below.
		TCPSocketStreamImpl tcpSocketStream = null;
		WebtSocketStream tmaxSocketStream;
		// The slot read and the opening of a new connection happen under the endpoint lock, so
		// concurrent calls do not interleave between the size check and the get.
		synchronized(this)
		{
			if(idx < connectionPool.size())
			{
				tcpSocketStream = (TCPSocketStreamImpl)connectionPool.get(idx);		
				tmaxSocketStream =  (WebtSocketStreamImpl)tcpSocketStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
			}
			else
				tmaxSocketStream = getSocketStream();
		}
		
		if( WebtLogger.getDefaultLogger().isLoggable(500) )
			WebtLogger.getDefaultLogger().debug("tpacall readtimeout > "+readTimeout);
		
		// Only a call on a pooled connection gets a second try. Its socket is closed and the same
		// slot is read again; the slot may now hold another connection, or, if the pool shrank to
		// idx or below, a new connection is opened.
		if( tcpSocketStream != null ) {
			try {
				tmaxSocketStream.tpacall(tx, serviceName, attribute, readTimeout, handler);
				return;
			}catch(Exception e){
				tcpSocketStream.closeSocket();
				synchronized(this)
				{
					if(idx < connectionPool.size())
					{
						tcpSocketStream = (TCPSocketStreamImpl)connectionPool.get(idx);		
						tmaxSocketStream =  (WebtSocketStreamImpl)tcpSocketStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
					}
					else
						tmaxSocketStream = getSocketStream();
				}
			}
		}
		// Reached for a new connection or after a pooled failure; an exception here goes to the
		// caller.
		tmaxSocketStream.tpacall(tx, serviceName, attribute, readTimeout, handler);
	}
	
    
    
    /**
     * Login target for one server; the two-argument setters leave the four credential fields null.
     */
    static class ServerInfo
    {
    	public String host;
        public int port;
        public String userName; 
        public String userPassword; 
        public String domainName;
        public String domainPassword; 
        
        public ServerInfo(String host, int port, 
                String userName, String userPassword, 
                String domainName, String domainPassword)
        {
            this.host = host;
            this.port = port;
            this.userName = userName;
            this.userPassword = userPassword;
            this.domainName = domainName;
            this.domainPassword = domainPassword;            
            
        }
    }
	
	
	
	/**
	 * Background loop that fails pending calls whose deadline has passed. It holds no data of its
	 * own but works on the endpoint's map and list, and hands each expiry to runError.
	 */
	static class TimeoutManager implements Runnable
	{
		private Map messageItemMap;
		private LinkedList timeoutList;
		private boolean running;
		/**
		 * Idle wait in milliseconds when no pending item remains; replaced by readTimeout when
		 * that is positive.
		 */
		private long defaultTimeout = 10000;
		private WebtEndpointImpl endpoint;
		
		/**
		 * 0 while checking, 1 while waiting for the head item's deadline, 2 while idle.
		 * putMessageHandler reads it to decide whether to wake the thread.
		 */
		public int state;
		
		public void setDefaultTimeout(long timeout)
		{
			defaultTimeout = timeout;			
		}
		
		public TimeoutManager(Map messageItemMap, LinkedList timeoutList, WebtEndpointImpl endpoint)
		{
			this.messageItemMap = messageItemMap;
			this.timeoutList = timeoutList;
			running = true;
			this.endpoint = endpoint;
		}

		/**
		 * Synchronized so that wait() may be called. wait releases the monitor, so wake() and
		 * end() can enter while it sleeps.
		 */
		public synchronized void run()
		{
			if(WebtLogger.getDefaultLogger().isLoggable(500))
				WebtLogger.getDefaultLogger().debug("start timeout manager");

			long cur = 0;

			MessageItem item = null;
			state = 0;
			while(running)
			{
			    cur = System.currentTimeMillis();
			    item = null;
			    // Works from the head: expired items are failed one at a time, and the loop stops
			    // at the first item whose deadline is still ahead of cur.
			    while(timeoutList.size() > 0)
			    {
					if(WebtLogger.getDefaultLogger().isLoggable(-2147483647))
						WebtLogger.getDefaultLogger().debug("timeout manager check item size > "+timeoutList.size()+"cur > "+cur);
			        // The size check and getFirst are not under one lock, so the list can be
			        // emptied in between. NoSuchElementException is then treated as an empty list.
			        try{
						synchronized(timeoutList){
							item = (MessageItem)timeoutList.getFirst();
						}
						if(WebtLogger.getDefaultLogger().isLoggable(-2147483647)){
							if(item != null)
								WebtLogger.getDefaultLogger().debug("timeout manager check item > "+item.cd);
						}
			        }catch(NoSuchElementException e){
			            item = null;
			        }
			        if(item == null || item.timeout > cur) break;
		            
					if(WebtLogger.getDefaultLogger().isLoggable(-2147483647))
						WebtLogger.getDefaultLogger().debug("timeout manager timeout occur > "+item.cd);
			        // Claims the item by removing it from the map. If the reply path already took
			        // it, null comes back and no timeout is reported.
			        item = (MessageItem)messageItemMap.remove(""+item.cd);
			        if(item != null)
			        {
			        	synchronized(timeoutList)
			        	{
			        		timeoutList.remove(item);
			        	}
						if(WebtLogger.getDefaultLogger().isLoggable(-2147483647))
							WebtLogger.getDefaultLogger().debug("timeout manager call handle error  "+item.cd);
			        	// Error code 13 with the text Timeout!! reaches the caller's handler
			        	// through runError.
			        	endpoint.runError((WebtEventHandler)item.handler,new WebtServiceException(13,"Timeout!!"));
			            item = null;			            
			        }
			    }
			    
				try{
					// With a head item left, the wait lasts until its deadline; a deadline 3000 ms
					// past cur gives wait(3000).
					if(item != null){
						if(WebtLogger.getDefaultLogger().isLoggable(-2147483647))
							WebtLogger.getDefaultLogger().debug("timeout manager wait1 > "+(item.timeout - cur));
				        state = 1;
						wait(item.timeout - cur);
					}else{
						if(WebtLogger.getDefaultLogger().isLoggable(-2147483647))
							WebtLogger.getDefaultLogger().debug("timeout manager wait2 > "+defaultTimeout);
				        state = 2;
				        // With the list empty, it waits the default time, or less if
				        // putMessageHandler or end() notifies it.
				        wait(defaultTimeout);
					}							
				    state = 0;
				}catch(Exception _e){}
			}
			if(WebtLogger.getDefaultLogger().isLoggable(500))
				WebtLogger.getDefaultLogger().debug("END timeout manager");
		}
		
		/**
		 * Called by putMessageHandler to cut an idle wait short.
		 */
		public synchronized void wake()
		{
			notifyAll();
		}
		
		public synchronized void end()
		{
		    // Clearing running and notifying makes the loop exit at its next check.
		    running = false;
		    notifyAll();
		}
	}
	
	/**
	 * One pending call: its number, absolute deadline and handler. The timeout path casts the
	 * handler to WebtEventHandler.
	 */
	public static class MessageItem
	{
		public int cd;
		public long timeout;
		public Object handler;
		public MessageItem(int cd, long timeout, Object handler)
		{
			this.cd = cd;
			// Converts the relative timeout to an absolute time in milliseconds; 60000 at creation
			// time 1000 gives 61000.
			this.timeout = System.currentTimeMillis() + timeout;
			this.handler = handler;
			if(WebtLogger.getDefaultLogger().isLoggable(-2147483647))
				WebtLogger.getDefaultLogger().debug("create message item["+cd+"]> "+this.timeout);
		}
	}
	
	/**
	 * Receives TCP events for this endpoint: close, connect and every inbound message, which it
	 * dispatches by type.
	 */
	static class ConnectionListener implements NIOConnectionListener
	{
		private WebtEndpointImpl tmaxEndpoint;
		
		/*
		 * when set, only tpacall is used and no gateway pending-transaction request is sent
		 */
		private boolean useOnlyTpacall = false;
		
		public ConnectionListener(WebtEndpointImpl tmaxEndpoint)
		{
			this.tmaxEndpoint = tmaxEndpoint;
		}
		public void connectionClosed(NIOSocketStream sockStream) {
			System.out.println("connection closed");
			// The application's listener is told first, with the WebtSocketStreamImpl stored on
			// the TCP stream.
			WebtConnectionListener listener = tmaxEndpoint.getConnectionListener();
		    if(listener != null)
		    {
				WebtSocketStreamImpl tmaxSocket = (WebtSocketStreamImpl)sockStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
				listener.connectionClosed(tmaxSocket);
			}
		    
		    // With no connection left, the flag is cleared so the next started connection sends
		    // message 174 again.
		    if(tmaxEndpoint.connectionPool.size() == 0)
		    	setSendGwTxPend(false);
		    
		    // Wakes the network checker, if one is running.
		    tmaxEndpoint.wakeNPingChecker();
		    
		}

		public void connectionConnected(NIOSocketStream sockStream)
				throws SocketException {

				// Each new connection gets the next id from the endpoint's counter; makeAliveInfo
				// reads it back under SESSIONID_KEY.
				sockStream.setProperty(WebtSocketStreamImpl.SESSIONID_KEY,
						new Integer(tmaxEndpoint.createSessionID()));
		}

		public void receiveMessage(NIOSocketStream sockStream, WebtBuffer rcvbuffer) {
			if(WebtLogger.getDefaultLogger().isLoggable(-2147483647))
				WebtLogger.getDefaultLogger().dev("reciveMessage : "+rcvbuffer.getHeader());
			
			// Only the remainder modulo 1000 picks the case, so types 1203 and 203 both give 203.
			int msgtype = rcvbuffer.getHeader().getMessageType() % 1000;
			
			switch(msgtype)	{
                case 3: // ping
					// Only a message whose service name equals PING_SERVICE refreshes the reply
					// clock; other messages of this type are ignored.
					if (rcvbuffer.getHeader().getSvciNameString().equals(WebtSocketStreamImpl.PING_SERVICE)) {
						WebtSocketStreamImpl tmaxSocket = (WebtSocketStreamImpl)sockStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
						tmaxSocket.setLastReplyTime();
					}
                	break;
                case 203:
                	//ping reply
					WebtSocketStreamImpl tmaxSocket = (WebtSocketStreamImpl)sockStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);                	
					tmaxSocket.setLastReplyTime();					
                	// pingReply runs only when the full type is exactly 203, not for 1203, which
                	// also reaches this case. Any failure inside it is ignored.
                	if(rcvbuffer.getHeader().getMessageType() == 203){
	                	try{
	            			tmaxSocket.pingReply(rcvbuffer);
	            		}catch(Throwable t) {}	
                	}
                	break;                                        
					case 1:
					    tmaxSocket = (WebtSocketStreamImpl)sockStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
						// Marks the connection started, then sends message 174 once per endpoint
						// unless useOnlyTpacall is set.
						tmaxSocket.setStarted();
						if(!useOnlyTpacall){
						    sendGWTXPEND(tmaxSocket);
						}    
						break;
					case 173:
					    tmaxSocket = (WebtSocketStreamImpl)sockStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
						// Handled by the endpoint, which answers on the same socket.
						tmaxEndpoint.recovery(tmaxSocket,rcvbuffer);
						break;
					case 4:
					case 28:
					    	tmaxSocket = (WebtSocketStreamImpl)sockStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
						// The buffer goes to the socket stream it arrived on, which handles the
						// reply.
						tmaxSocket.received(rcvbuffer);
						break;
	                case 149:
	                case 150:
	                case 115:
	                case 127:
		            case 112:
	            	case 113:
	            	case 114:
					    tmaxSocket = (WebtSocketStreamImpl)sockStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
	                    tmaxSocket.received(rcvbuffer);
	                    break;
					default:
						// Any other type is logged and dropped.
						WebtLogger.getDefaultLogger().info("discard message > "+rcvbuffer.getHeader());
				}
		}

		
		
		/**
		 * Synchronized on the listener, so two connections starting together cannot both pass the
		 * check and send twice.
		 */
		private synchronized void sendGWTXPEND(WebtSocketStreamImpl tmaxSocket)
		{
			if(IsSendGwTxPend())
			{
				return;
			}
			
			WebtBuffer sndBuf = new WebtControlBuffer(174);
			tmaxSocket.directSend(sndBuf);
			setSendGwTxPend(true);
		}
		
		private void setSendGwTxPend(boolean isSend)
		{			
			tmaxEndpoint.setSendGwTxPend(isSend);
		}
		
		private boolean IsSendGwTxPend()
		{			
			return tmaxEndpoint.IsSendGwTxPend();
		}

		public void directRecover(NIOSocketStream sockStream, Xid[] xids) {
			WebtLogger.getDefaultLogger().info("not support method called");
		}

		/**
		 * Joins the three byte arrays, in order, into one array and parses it as a WebtBuffer,
		 * then dispatches it like any other message. With parts of 4, 10 and 6 bytes, the second
		 * part starts at offset 4 and the third at 14.
		 */
		public void receiveMessage(NIOSocketStream sockStream, Object message,
				byte[] header) {
			byte[][] msg = (byte[][]) message;
			
			byte[] orgMsg = new byte[msg[0].length + msg[1].length + msg[2].length];
			System.arraycopy(msg[0], 0, orgMsg, 0, msg[0].length);
			System.arraycopy(msg[1], 0, orgMsg, msg[0].length, msg[1].length);
			System.arraycopy(msg[2], 0, orgMsg, msg[0].length + msg[1].length, msg[2].length);
			
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(orgMsg));
			WebtInputStream input = new WebtInputStream(new WebtConnectionID(), in);
			WebtBuffer rcvbuffer = input.readBuffer();
			receiveMessage(sockStream, rcvbuffer);
		}

		/*
		 * when set, only tpacall is used and no gateway pending-transaction request is sent
		 */
		public void setUseOnlyTpacall(boolean useOnlyTpacall) {
			// Sets only this listener's copy; setUseOnlyTpacall on the endpoint sets both.
			this.useOnlyTpacall = useOnlyTpacall;
		}    
		
	}
	
	

	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#xa_call(tmax.webt.WebtBuffer, tmax.webt.WebtEventHandler)
	////
	/////
	public void xa_call(WebtBuffer tx, WebtEventHandler handler) throws WebtException,ConnectorException
	{
		// Same slot choice, locking and single retry after a pooled failure as tpacall.
		int idx = seq.increment() % expectedMaxConnection;
		TCPSocketStreamImpl tcpSocketStream = null;
		WebtSocketStream tmaxSocketStream;
		synchronized(this)
		{
			if(idx < connectionPool.size())
			{
				tcpSocketStream = (TCPSocketStreamImpl)connectionPool.get(idx);		
				tmaxSocketStream =  (WebtSocketStreamImpl)tcpSocketStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
			}
			else
				tmaxSocketStream = getSocketStream();
		}
		
		if(tcpSocketStream != null)
		{
			try{
				tmaxSocketStream.xa_call(tx, handler);
				return;
			}catch(Exception e){
				tcpSocketStream.closeSocket();
				synchronized(this)
				{
					if(idx < connectionPool.size())
					{
						tcpSocketStream = (TCPSocketStreamImpl)connectionPool.get(idx);		
						tmaxSocketStream =  (WebtSocketStreamImpl)tcpSocketStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
					}
					else
						tmaxSocketStream = getSocketStream();
				}
			}
		}
		tmaxSocketStream.xa_call(tx, handler);
		
	}
	
	public void runError(WebtEventHandler handler, WebtServiceException exception)
	{
		// The error is wrapped as a Runnable and handed to the TCP layer to run.
		Runnable error = new ErrorExecute(handler, exception);
		tcpServer.runError(error);
	}

	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#xa_call(tmax.webt.WebtBuffer, tmax.webt.WebtEventHandler, long)
	////
	/////	
	public void xa_call(WebtBuffer tx, WebtEventHandler handler, long timeout)	throws WebtException,ConnectorException
	{
		// Same as the two-argument form, with the timeout passed on to the socket stream.
		int idx = seq.increment() % expectedMaxConnection;
		TCPSocketStreamImpl tcpSocketStream = null;
		WebtSocketStream tmaxSocketStream;
		synchronized(this)
		{
			if(idx < connectionPool.size())
			{
				tcpSocketStream = (TCPSocketStreamImpl)connectionPool.get(idx);		
				tmaxSocketStream =  (WebtSocketStreamImpl)tcpSocketStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
			}else{
				tmaxSocketStream = getSocketStream();
			}
		}
		
		if(tcpSocketStream != null)
		{
			try{
				tmaxSocketStream.xa_call(tx, handler, timeout);
				return;
			}catch(Exception e){
				tcpSocketStream.closeSocket();
				synchronized(this)
				{
					if(idx < connectionPool.size())
					{
						tcpSocketStream = (TCPSocketStreamImpl)connectionPool.get(idx);		
						tmaxSocketStream =  (WebtSocketStreamImpl)tcpSocketStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
					}
					else
						tmaxSocketStream = getSocketStream();
				}
			}
		}
		tmaxSocketStream.xa_call(tx, handler, timeout);
	}
	
	/**
	 * One flag for the whole endpoint, shared by all of its connections.
	 */
	public void setSendGwTxPend(boolean isSend)
	{
		isSendGwTxGetPend = isSend;
	}
	
	public boolean IsSendGwTxPend()
	{
		return isSendGwTxGetPend;
	}	
	
	public void recovery(WebtSocketStreamImpl tmaxSocket,WebtBuffer rcvBuffer)
	{
		  // Without a recover handler, or with an empty body, no reply is sent.
		  if( recoverHandler == null )
				return;

	      Vector xids = new Vector();

	        if (rcvBuffer.getBytes().length <= 0)
	        {
	        	return;
	        }

			ByteArrayInputStream in= new ByteArrayInputStream(rcvBuffer.getBytes());
			DataInputStream ins = new DataInputStream(in);
			int cliIndex= rcvBuffer.getHeader().getClientIndex2()<<16;
			cliIndex= cliIndex >>16;

			try {
				// Each record is an int, a serialized xid and another int; both ints are read and
				// discarded. The loop stops when fewer than 4 bytes remain, and an IOException
				// mid-record keeps the xids read so far.
				while(ins.available() >= 4) {
					ins.readInt(); //xad
					TmaxXid xid = new TmaxXid(0,0, 0);
					xid.deserialize(ins);
					ins.readInt(); //clientindx
					xids.add(xid);
				}
			} catch (IOException e) {
		            WebtLogger.getDefaultLogger().info("xa recover reply error", e);
			}
				
			Xid[] axids = (Xid[])xids.toArray(new Xid[0]);
					
			//make reply buffer
			axids = recoverHandler.recoverRecieved(axids);
	        WebtBuffer sndBuf = new WebtControlBuffer(1173);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					DataOutputStream outs = new DataOutputStream(out);
					TmaxXid xid = null;
					// Writes one record per xid: its decision, the serialized xid and a zero int.
					for(int i = 0; i < axids.length; i++) {
						xid = (TmaxXid)axids[i];
						
						try {
							outs.writeInt(xid.getDecision());
							xid.serialize(outs);
							outs.writeInt(0);
						}catch(IOException e){
							WebtLogger.getDefaultLogger().info("TM_TX_RECOVER reply msg make fail", e);
							throw new WebtIOException(32, "TM_TX_RECOVER reply msg make fail", e);
						}		
					}
					sndBuf.setBytes(out.toByteArray());
	         // The return code carries the record count, so 3 xids give return code 3.
	         sndBuf.getHeader().setReturnCode(axids.length);
					
			// Sent straight on the socket the request came in on.
			tmaxSocket.directSend(sndBuf);				
	}
	
	 public void wakeNPingChecker()
	 {
		 if(checker != null)
		     checker.wakeChecker();
	 }

	/**
	 * Ids come from one counter shared by all connections of this endpoint.
	 */
	public int createSessionID()
	{
		return sessionid.increment();
	}
	
	/////
	////
	/// @see com.renmeno.nio.webt.WebtEndpoint#tpacall(tmax.webt.WebtBuffer, java.lang.String, tmax.webt.WebtAttribute, tmax.webt.jeus.TmaxXid, long, tmax.webt.WebtEventHandler, boolean)
	////
	/////
	public void tpacall(WebtBuffer sndBuffer, String serviceName,
			WebtAttribute attribute, TmaxXid xid, long readTimeout,
			WebtEventHandler handler, boolean isFirst) throws WebtException,ConnectorException {
		
		// Copies the xid's format id, global value and branch value into the header, then sets two
		// attribute flags, one of them XID_ATTACHED.
		sndBuffer.getHeader().setXidNclhno(xid.getFormatId());
		sndBuffer.getHeader().setXidSeqno(xid.getGTIDValue());
		sndBuffer.getHeader().setXidBqualno(xid.getBQIDValue());										
		attribute.add(0x02000000); 
		attribute.add(XID_ATTACHED);
		
		// Only the first call of a transaction marks the header with TXBEGIN_DOMAIN.
		if (isFirst)         
			sndBuffer.getHeader().setReserved(TXBEGIN_DOMAIN); 
		// Routing, retry and timeout then follow the plain tpacall.
		tpacall(sndBuffer, serviceName, attribute, readTimeout, handler);
		
	}

	public long getReadTimeout() {		
		return readTimeout;
	}

	public void setTmaxVersion(String version) 
	{
		// Sets a static header version on WebtUtil, so it applies to every endpoint in the JVM.
		// Any name other than tmaxV3, ignoring case, selects the other value.
		if ( version.equalsIgnoreCase("tmaxV3") )
		    WebtUtil.headerVersion = 9999;
		else
		    WebtUtil.headerVersion = 0x90352082;
		
	}

	
	public void disconAllConnections() {
		synchronized(this){
			int size = connectionPool.size();
			// Removes from the highest index down, so the indexes still to visit stay valid as the
			// list shrinks.
			for(int i = size-1;i >= 0; i--)
			{
				TCPSocketStreamImpl tcpSck = (TCPSocketStreamImpl)connectionPool.remove(i);
				tcpSck.closeSocketWithoutCallback();
			}
			connectionPool.clear();
		}
	}

	public void startCheckFailBack(FailBackMonitor monitor, int period, int connectTimeout) {
		// Each call starts a new daemon monitor thread and replaces the reference to any earlier
		// one.
		mon = new WebtNFailBackMonitor(monitor, this, period, connectTimeout);
        mon.setDaemon(true);
        mon.start();	
	}

	public void stopCheckFailBack() {
		if(mon != null)
		    mon.stopMonitor();
		mon = null;
	}

	public void startCheckNetworkConnect(TmaxAliveChecker checker, int period, int aliveTimeout)
	{
		// A second start is ignored while a checker is held.
		if(this.checker != null) return;
		this.checker = new NPingAliveCheck(checker, this, period, aliveTimeout);
		this.checker.setDaemon(true);
		this.checker.start();
	}

	public void stopCheckNetworkConnect()
	{
		if(checker != null)
		    checker.stopCheck();
		checker = null;
	}

	
	/**
	 * Returns true only when all of these hold: a failover server is set, the pool is non-empty,
	 * at least one pooled connection is not from the main server, and a probe connection to the
	 * main server succeeds.
	 */
	public boolean checkAvailableMain(int connectTimeout) {
		
		boolean check = false;
		if(failoverServerInfo == null)
			return false;
		if(connectionPool.size() == 0)
			return false;
		synchronized(this)
		{
			int size = connectionPool.size();
			for(int i = 0;i<size;i++)
			{
				TCPSocketStreamImpl tcpSocketStream = (TCPSocketStreamImpl)connectionPool.get(i);
				WebtSocketStreamImpl tmaxSocketStream =  (WebtSocketStreamImpl)tcpSocketStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
				if(!tmaxSocketStream.isMain()){
					check = true;
				}
			}
		}
		if(check){
	        WebtConnection conn = null;
			try{
				// The probe uses a separate WebtConnection, closed in finally whether or not the
				// connect worked.
				conn = new WebtConnection( mainServerInfo.host,mainServerInfo.port,
		                false, connectTimeout );
				conn.setHeaderType("extendedV4");
				conn.setTPtimeout(connectTimeout);
				conn.connect();
			}catch(Throwable t){
				WebtLogger.getDefaultLogger().debug("fail try to connect main", t);
				return false;
			}finally{
				if(conn != null)
					conn.close();
			}
			return true;
		}
		
		
		return false;
	}

	public TmaxAliveInfo checkNetworkConnectMain(int npingAliveTime) {
		TmaxAliveInfo info = new TmaxAliveInfo();
		if( WebtLogger.getDefaultLogger().isLoggable(500) )
            WebtLogger.getDefaultLogger().debug("in checkNetworkConnectMain");
		
		// With no connections, opening one is the check: success returns the alive info, and any
		// failure returns the info unfilled.
		if(connectionPool == null || connectionPool.size() == 0) {
			
			try{
				if( WebtLogger.getDefaultLogger().isLoggable(500) )
		            WebtLogger.getDefaultLogger().debug("try getSocketStream");
				getSocketStream();
				makeAliveInfo(info, connectionPool);
				return info;
			}catch(Throwable t){
				return info;
			}
		}
		
		synchronized(this)
		{
			int size = connectionPool.size();
			for(int i = 0;i<size;i++)
			{
				TCPSocketStreamImpl tcpSocketStream = (TCPSocketStreamImpl)connectionPool.get(i);
				WebtSocketStreamImpl tmaxSocketStream =  (WebtSocketStreamImpl)tcpSocketStream.getProperty(WebtSocketStreamImpl.TCPSOCKET_KEY);
				// Milliseconds since this connection's last reply or ping. With npingAliveTime
				// 1000, a silence of 2500 sends an nping and 3500 closes the socket.
				long takeTime = System.currentTimeMillis()-tmaxSocketStream.getLastReplyTime();
				if(takeTime > npingAliveTime*3){
					// After closing one connection the method returns at once; later connections
					// are checked on the next round.
					tmaxSocketStream.closeSocket();
					makeAliveInfo(info, connectionPool);
					return info;
				}
				// Send failures are ignored; continued silence leads to a close on a later round.
				if(takeTime > npingAliveTime){
					try{
					    tmaxSocketStream.nping();
					}catch(WebtException _e){ }
				}
			}
		}
		
		makeAliveInfo(info, connectionPool);
		return info;
	}

	public void stopNetworkConnectMain() {
		//client don't need this
		
	}
    
	// collects the session ids of all pooled connections into a single trunk
	private void makeAliveInfo(TmaxAliveInfo info, List connectionPool)
	{
		// Each pooled connection's session id becomes a key whose value is the string none. One
		// trunk is added per call.
		int size = connectionPool.size();
		Hashtable trunk = new Hashtable();
		for(int i = 0;i<size;i++)
		{
			TCPSocketStreamImpl tcpSocketStream = (TCPSocketStreamImpl)connectionPool.get(i);
			Integer id = (Integer)tcpSocketStream.getProperty(WebtSocketStreamImpl.SESSIONID_KEY);
			trunk.put(id, "none");
		}
		info.addTrunk(trunk);
	        
	}

	public void setRecoverHandler(WebtNRecoverHandler handler) {
		// Used by recovery; until it is set, recovery messages get no reply.
		recoverHandler =handler;
	}

	public void setMainServerInfo(String host, int port) {
	        // Without credentials, the four login fields stay null.
	        setMainServerInfo(host, port, null, null, null, null);
	}

	public void startClientManager(String hostName, int threadSize,int maxConnection) throws IOException {
		// No SSL context; the cast selects the SSLContext overload.
		startClientManager(hostName, threadSize,maxConnection, (SSLContext)null);
	}

	public void setFailoverServerInfo(String host, int port) {
		setFailoverServerInfo(host, port, null, null, null, null);
	}
	
	/*
	 * when set, only tpacall is used and no gateway pending-transaction request is sent
	 */
	public void setUseOnlyTpacall(boolean useOnlyTpacall)
	{
		// Updates the endpoint field and the listener's own copy. The cast holds because the
		// constructor installed a ConnectionListener.
		this.useOnlyTpacall = useOnlyTpacall;
		((ConnectionListener)tcpServer.getConnectionListener()).setUseOnlyTpacall(useOnlyTpacall);
	}
	
	protected boolean isUseOnlyTpacall()
	{
		return useOnlyTpacall;
	}

	public void setNumSelector(int num_selector) {
		tcpServer.setNumSelector(num_selector);
	}

	public int getConnectionCount() {
		return tcpServer.getConnectionCount();
	}

}
