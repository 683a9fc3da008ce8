/*
 * Accepts and opens TCP connections through one shared selector, keeps each connected stream in a
 * synchronized pool, and passes connection events and decoded messages to an optional listener.
 * startServer must run first: it builds the executor, the daemon that sweeps closed streams, the
 * selector, the acceptor and the connector that later calls use, and stopServer tears them down.
 * Without an executor, incoming messages go straight to the listener. With one, they are parsed
 * into a WebtBuffer and, by message type, answered in place, handed to the listener, or queued on
 * the executor. A separate idle list recycles streams to one configured host and port, with a
 * count capped by expectedMaxConnection.
 */
package com.renmeno.webtn.tcp.impl;

import com.renmeno.nio.common.WebtAsyncProperties;
import com.renmeno.nio.common.WebtThreadPoolExecutorFactory;
import com.renmeno.nio.jtmax.impl.TmaxClient;
import com.renmeno.nio.jtmax.impl.TmaxConnectionInfo;
import com.renmeno.webtn.nio.NIOConnectionListener;
import com.renmeno.webtn.nio.NIOSocketStream;
import com.renmeno.webtn.nio.tcp.TCPEndpoint;
import com.renmeno.webtn.nio.tcp.TCPMessageMakerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.transaction.xa.Xid;

import jeus.io.Selector;
import jeus.io.helper.IOComponentCreator;
import jeus.net.ConnectorException;
import jeus.net.impl.NodeInfo;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.Utility;
import tmax.webt.util.WebtConnectionID;

public class TCPEndpointImpl implements NIOConnectionListener, TCPEndpoint {
  public static final int DEFAULT_BACKLOG = 1024;
  /**
   * Interval in milliseconds between sweeps of closed streams, 60000 by default.
   */
  public static final long DEFAULT_CONNECTION_POOL_CHECK_TIMEOUT = 60 * 1000;
  /**
   * Property key set to "true" on streams made by getReusableSocketStream; connectionClosed reads
   * it to release their slot.
   */
  public static final String REUSABLE_SOCKET =
      "com.renmeno.bp.jeus.nio.tcp.ReusableSocket";

  /**
   * Keep-alive in milliseconds for idle pooled worker threads.
   */
  private static final long DEFAULT_KEEP_ALIVE_TIME = 1000 * 60;

  protected TCPAcceptor acceptor;
  protected TCPConnector connector;
  protected IOComponentCreator creator;
  protected TCPContentHandlerCreator contentHandlerCreator;
  private Selector selector;
  /**
   * Holds every connected stream. Compound steps such as contains-then-remove and reverse clearing
   * lock the list itself, because a synchronized list guards only single calls.
   */
  private List<NIOSocketStream> connectionPool =
      Collections.synchronizedList(new ArrayList<NIOSocketStream>());
  private boolean isExported;
  private Executor executor = null;
  private NIOConnectionListener listener;
  private int expectedMaxConnection;
  /**
   * This first manager only carries the timeout. startServer replaces it with a fresh one that
   * keeps the same timeout.
   */
  private ConnectionPoolManager connectionPoolManager = new ConnectionPoolManager(connectionPool, DEFAULT_CONNECTION_POOL_CHECK_TIMEOUT);
  /**
   * Read once per instance. Only the exact string "true" enables it.
   */
  private boolean useDualSelector = "true".equals(System.getProperty("com.renmeno.bp.jeus.nio.tcp.TCPEndpoint.useDualSelector"));
  private String listenAddress;
  private String reusableHost;
  private int reusablePort;
  /**
   * Reusable streams handed out or idle. It is raised before connecting and lowered on connect
   * failure or on close.
   */
  private int reusableSocketCounter;
  private LinkedList<NIOSocketStream> reusableSocketStreamList = new LinkedList<NIOSocketStream>();
  /**
   * Queue size given to the executor factory. It only affects executors created by later
   * startServer calls.
   */
  private int workerQSize = 0;

  /**
   * Passed to the TCPConnector when startServer builds it, so changing it later has no effect
   * until the next start.
   */
  private long timeout = 60000L;
  private int num_selector = 1;
  private Object sslContext;

  /**
   * Before startServer the value carries into the new manager. After it, the running manager uses
   * it on its next wait.
   */
  public void setConnectionPoolCheckTimeout(long connectionPoolCheckTimeout) {
    this.connectionPoolManager.setConnectionPoolCheckTimeout(connectionPoolCheckTimeout);
  }

  /**
   * Uses maxThread as both the minimum and maximum pool size, with whatever expectedMaxConnection
   * already holds (0 unless set earlier).
   */
  public void startServer(String name, int port, int maxThread, TCPMessageMakerFactory maker) throws IOException {
    startServer(name, port, maxThread, maxThread, expectedMaxConnection, maker);
  }

  public void startServer(String name, int port, Executor threadPool, TCPMessageMakerFactory maker) throws IOException {
    startServer(name, port, threadPool, expectedMaxConnection, maker);
  }

  public void startServer(String name, int port, Executor threadPool, int expectedMaxConnection, TCPMessageMakerFactory maker)
      throws IOException {
    this.expectedMaxConnection = expectedMaxConnection;
    startServer(name, port, maker, threadPool, expectedMaxConnection);
  }

  public void startServer(String name, int port, int maxThread, int expectedMaxConnection, TCPMessageMakerFactory maker)
      throws IOException {
    this.expectedMaxConnection = expectedMaxConnection;
    startServer(name, port, maxThread, maxThread, expectedMaxConnection, maker);
  }

  public void startServer(String name, int port, int minThread, int maxThread, int maxConnection, TCPMessageMakerFactory maker)
      throws IOException {
    WebtLogger.getDefaultLogger().info("start Server > min:"+minThread+",maxThread:"+maxThread);
    this.expectedMaxConnection = maxConnection;
    // A positive maxThread creates a pooled executor named name + "_ThreadPool". Otherwise no
    // executor exists, and receiveMessage calls the listener on its own thread.
    if(maxThread >0){
      startServer(name, port, maker, WebtThreadPoolExecutorFactory.createPooledExecutor(name  + "_ThreadPool",
          maxThread, minThread, DEFAULT_KEEP_ALIVE_TIME, workerQSize), expectedMaxConnection);
    } else {
      startServer(name, port, maker, null, expectedMaxConnection);
  }

  }
  

  public void setLocalBindAddress(String address) {
    this.listenAddress = address;
  }
  /** An SSLContext or SSLSocketFactory for the connections this endpoint opens; null for plain TCP. */
  public void setSSLContext(Object sslContext) {
    this.sslContext = sslContext;
  }
  public Executor getThreadPool(){
    return executor;
  }
  public void setConnectionListener(NIOConnectionListener listener){
    this.listener = listener;
  }
  public NIOConnectionListener getConnectionListener(){
    return listener;
  }

  /**
   * Shared end of every startServer overload. The fields set here are what stopServer,
   * receiveMessage and connectionClosed later read.
   */
  private void startServer(String name, int port, TCPMessageMakerFactory maker, Executor threadPool, int expectedMaxConnection) throws IOException {
    executor = threadPool;
    this.expectedMaxConnection = expectedMaxConnection;
    WebtAsyncProperties.init();
    // The pool manager thread is a daemon, so it never keeps the JVM alive on its own. A new
    // manager for each start, since a stopped one stays stopped.
    connectionPoolManager = new ConnectionPoolManager(connectionPool, connectionPoolManager.connectionPoolCheckTimeout);
    // Each start gets its own sweeping thread for the shared pool list.
    Thread t = new Thread(connectionPoolManager);
    t.setDaemon(true);
    t.start();
    creator = new IOComponentCreator(1, name+"_Creator");

    contentHandlerCreator = new TCPContentHandlerCreator();
    contentHandlerCreator.setMessageMakerFactory(maker);

    selector = creator.createSelector(name + "-Selector", num_selector, useDualSelector);
    selector.start();
    // The acceptor and connector share the selector and the content handler creator, and report
    // events back to this endpoint. Only the connector gets the SSL context and timeout.
    acceptor = new TCPAcceptor(selector, creator, contentHandlerCreator, this, null);
    connector = new TCPConnector(selector, creator, contentHandlerCreator, this, sslContext, timeout);
 
    // A port of zero or less skips listening, so the endpoint only opens outgoing connections.
    if (acceptor != null && port > 0) {
      if( listenAddress != null ) {
        acceptor.setLoacalBindAddress(listenAddress);
      } else {
        acceptor.setLoacalBindAddress("0.0.0.0");
      }
      // A non-positive expected maximum falls back to 1024. For example, 0 gives a backlog of 1024
      // and 200 gives 200.
      int backlog = expectedMaxConnection;
      if (backlog <= 0)
        backlog = DEFAULT_BACKLOG;
      acceptor.init(name + "-Acceptor", port, backlog);
    }
    isExported = true;
  }

  public void stopServer() {
    synchronized (connectionPool) {
      // Walks from the end so each removal leaves the unvisited lower indexes in place.
      for (int i = connectionPool.size()-1; i >= 0; i--) {
        ((TCPSocketStreamImpl) connectionPool.remove(i)).closeSocketWithoutCallback();
      }
    }

    // Wakes the sweeping thread so it leaves its loop, then releases the acceptor, connector and
    // selector in turn. The executor cast requires it to be an ExecutorService.
    connectionPoolManager.end();
    isExported = false;
    if (acceptor != null){
      acceptor.destroy();
      acceptor = null;
    }
    if (connector != null) {
      connector.destroy();
      connector = null;
    }
    if (selector != null) {
      selector.destroySelector();
      selector = null;
    }
    if ( executor != null )
      ((ExecutorService)executor).shutdownNow();
  }

  public NIOSocketStream getSocketStream(String host, int port) throws ConnectorException {
    NodeInfo socketID = new NodeInfo(host, port);
    // Needs a prior startServer, since the connector only exists between start and stop.
    return connector.getSocketStream(socketID);
  }

  public void setReusableServer(String host, int port) {
    this.reusableHost = host;
    this.reusablePort = port;
  }

  public NIOSocketStream getReusableSocketStream() throws ConnectorException {
    NIOSocketStream socketStream = null;
    // An idle stream is reused first. Otherwise a slot is reserved under the lock, and the connect
    // itself happens outside the lock. For example, with expectedMaxConnection 2, two streams out
    // and none idle, a third call throws; with 0 there is no cap.
    synchronized (reusableSocketStreamList) {
      if (reusableSocketStreamList.size() > 0) {
        return reusableSocketStreamList.removeFirst();
      }
      if (expectedMaxConnection > 0 && reusableSocketCounter >= expectedMaxConnection)
        throw new ConnectorException("Connection pool is full!!");
      reusableSocketCounter++;
    }

    try {
      socketStream = getSocketStream(reusableHost, reusablePort);
      socketStream.setProperty(REUSABLE_SOCKET, "true");
    } catch(Exception e) {
      e.printStackTrace();
      // Gives back the slot reserved above, so a failed connect does not count toward the cap.
      synchronized (reusableSocketStreamList) {
        reusableSocketCounter--;
      }
      throw new ConnectorException("Reusable connection Exception");
    }
    return socketStream;
  }

  public void releaseReusableSocketStream(NIOSocketStream socketStream) {
    // Closed streams are not pooled; a stream already in the list is not added twice. The check
    // is made under the list lock, which connectionClosed also takes.
    synchronized (reusableSocketStreamList) {
      if (!socketStream.isClosed() && !reusableSocketStreamList.contains(socketStream))
        reusableSocketStreamList.addLast(socketStream);
    }
  }

  /**
   * @see com.renmeno.webtn.nio.NIOConnectionListener#connectionConnected(NIOSocketStream)
   */
  public void connectionConnected(NIOSocketStream sockStream) throws SocketException {
    // The listener is told before the stream joins the pool, so a SocketException from the
    // listener leaves it out of the pool.
    if (listener != null) listener.connectionConnected(sockStream);
    connectionPool.add(sockStream);
  }

  /**
   * @see com.renmeno.webtn.nio.NIOConnectionListener#receiveMessage(NIOSocketStream, Object, byte[])
   */
  public void receiveMessage(NIOSocketStream sockStream, Object message, byte[] header) {
    if (listener != null) {
      // With no executor, the first element of the message array goes to the listener unchanged on
      // this thread.
      if (executor == null) {
        if (WebtLogger.getDefaultLogger().isLoggable(500))
          WebtLogger.getDefaultLogger().debug("pre direct run");
        listener.receiveMessage(sockStream, ((Object[])message)[0], header);
      } else {
        Object[] msgObj = (Object[])message;
        byte[][] msg = (byte[][])msgObj[0];
        // Joins the three byte segments into one frame. For example, lengths 4, 10 and 6 give a
        // 20-byte array with the parts at offsets 0, 4 and 14.
        byte[] orgMsg = new byte[msg[0].length+msg[1].length+msg[2].length];
        System.arraycopy(msg[0], 0, orgMsg, 0, msg[0].length);
        System.arraycopy(msg[1], 0, orgMsg, msg[0].length, msg[1].length);
        System.arraycopy(msg[2], 0, orgMsg, msg[0].length+msg[1].length, msg[2].length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(orgMsg));
        WebtInputStream input  = new WebtInputStream(new WebtConnectionID(), in);
        WebtBuffer rcvbuffer = input.readBuffer();
        if (WebtLogger.getDefaultLogger().isLoggable(500))
          WebtLogger.getDefaultLogger().debug("pre executor run > " + rcvbuffer.getHeader());
        // Type 203 is answered on this thread by pingProcess. Any failure is only logged, and only
        // when level 700 is loggable.
        if ( rcvbuffer.getHeader().getMessageType() == 203 ) {
          try{
            pingProcess(sockStream, rcvbuffer);
          }catch(Throwable t){
            if( WebtLogger.getDefaultLogger().isLoggable(700)){
              WebtLogger.getDefaultLogger().info("return fail nping request> "+rcvbuffer.getHeader(), t);
            }
          }
        } else if ( rcvbuffer.getHeader().getMessageType() == 1203 ||
            rcvbuffer.getHeader().getMessageType() == 2003) {
          // These two types skip the executor and reach the listener on this thread.
          listener.receiveMessage(sockStream, rcvbuffer);
        } else {
          try {
            // Types 1 and 174 run synchronously through a TCPReceiver instead of being queued.
            if (rcvbuffer.getHeader().getMessageType() == 1 ||
                rcvbuffer.getHeader().getMessageType() == 174) {
              ( new TCPReceiver(1, sockStream, rcvbuffer)).run_process(1); 
            } else {            	
              if (WebtAsyncProperties.isDump()) {
                int headerSize = rcvbuffer.getHeader().getHeaderLength();
                int svciLen = rcvbuffer.getHeader().getSvciLen();
                // The dump covers dumpLen bytes of the joined frame, starting right after the
                // header.
                int dumpLen = WebtAsyncProperties.getDumpLength(svciLen);
                WebtLogger.getDefaultLogger().directLog("RECV-DATADUMP > [" + rcvbuffer.getBufferTypeString() + "] msgtype[" +
                    rcvbuffer.getHeader().getMessageType() + "] length[" + dumpLen + "/" + svciLen + "]" + WebtLogger.ls + 
                    Utility.getDump(orgMsg, headerSize, dumpLen));
              }
              executor.execute(new TCPReceiver(1, sockStream, rcvbuffer));
            }
          } catch (WebtException e) {
            WebtLogger.getDefaultLogger().info("fail execute thread work "+rcvbuffer, e);
            // Returns the buffer to the sender as an error reply, with the type raised by 2000 and
            // the TP error in the svci flags. For example, type 5 goes back as 2005.
            rcvbuffer.getHeader().setMessageType( rcvbuffer.getHeader().getMessageType() + 2000);
            rcvbuffer.getHeader().setSvciFlags(e.getTPError());

            try {
              directSend( rcvbuffer, sockStream);
            } catch (IOException e1) {
              e1.printStackTrace();
            }
          }
        }        
      }
    }
  }

  /**
   * Serializes the whole buffer in memory, then hands it to the stream in a single write.
   */
  private void directSend(WebtBuffer rcvbuffer, NIOSocketStream sockStream) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bout);

    try {
      rcvbuffer.serialize(out);
    } catch (IOException e2) {
      // Serialization failures become WebtIOException code 12. A failing write throws its own
      // IOException to the caller.
      throw new WebtIOException(12, "serialization fail", e2);
    }

    sockStream.write( bout.toByteArray() );
  }

  private void pingProcess(NIOSocketStream sockStream, WebtBuffer rcvBuffer) {
    // Reuses the request buffer as the reply by raising its type by 1000, so 203 goes back as
    // 1203.
    rcvBuffer.getHeader().setMessageType( rcvBuffer.getHeader().getMessageType() + 1000 );
    if (WebtLogger.getDefaultLogger().isLoggable(500))
      WebtLogger.getDefaultLogger().debug("return to client nping reply ");
    try{
      directSend( rcvBuffer, sockStream );
    }catch(IOException e2){
      // On a failed send the socket is closed, ignoring close errors, and WebtIOException code 28
      // is thrown.
      try{ sockStream.closeSocket();}catch(Throwable e){}
      throw new WebtIOException(28,"conn", e2);

    }
  }
  /**
   * @see com.renmeno.webtn.nio.NIOConnectionListener#connectionClosed(NIOSocketStream)
   */
  public void connectionClosed(NIOSocketStream sockStream) {
    synchronized (connectionPool) {
      try {
        // The listener is told only when the stream was still pooled, so streams that stopServer
        // removed first produce no callback. With an executor, the callback runs as a type 2
        // TCPReceiver.
        if (connectionPool.contains(sockStream)) {
          connectionPool.remove(sockStream);
          if (listener != null){
            if( executor == null )
              listener.connectionClosed(sockStream);
            else
              executor.execute(new TCPReceiver(2, sockStream, null, null));
          }
        }
      } catch (NullPointerException npe) {}
    }

    synchronized (reusableSocketStreamList) {
      // For a stream marked reusable, the stream leaves the idle list and its slot is freed, so
      // getReusableSocketStream can open a new one.
      Object obj = sockStream.getProperty(REUSABLE_SOCKET);
      if (obj != null && "true".equals(obj)) {
        reusableSocketStreamList.remove(sockStream);
        reusableSocketCounter--;
      }
    }
  }

  public List<NIOSocketStream> getConnectionPool() {
    return this.connectionPool;
  }

  /**
   * Runnable for managing connection pool.
   */
  static class ConnectionPoolManager implements Runnable {
    private boolean running;
    private List<NIOSocketStream> connectionPool;
    private long connectionPoolCheckTimeout;
    public ConnectionPoolManager(List<NIOSocketStream> connectionPool, long connectionPoolCheckTimeout) {
      this.connectionPool = connectionPool;
      running = true;
      this.connectionPoolCheckTimeout = connectionPoolCheckTimeout;
    }

    public synchronized void run() {
      while (running) {
        try {
          int j = 0;
          int size = connectionPool.size();
          // j advances only past live streams, because each removal shifts later entries down. For
          // example, with [open, closed, open]: j goes 0 to 1, the closed entry at 1 is removed,
          // then the open one now at 1 moves j to 2. The loop runs over a size snapshot, so a list
          // that shrinks meanwhile ends it through IndexOutOfBoundsException.
          for (int i = 0; i < size; i++) {
            try {
              NIOSocketStream socketStream = connectionPool.get(j);
              if (socketStream.isClosed()) {
                connectionPool.remove(socketStream);
              } else {
                j = j + 1;
              }
            } catch (IndexOutOfBoundsException e) {
              break;
            }
          }
          // Sleeps up to the timeout. end wakes it early, and the while check then stops the loop.
          this.wait(connectionPoolCheckTimeout);
        } catch (Exception e) {}
      }
    }

    public synchronized void end() {
      this.running = false;
      this.notifyAll();
    }

    public void setConnectionPoolCheckTimeout(long connectionPoolCheckTimeout) {
      this.connectionPoolCheckTimeout = connectionPoolCheckTimeout;
    }
  }

  /**
   * Delivers one event to the endpoint's listener. The type is 0 for connected, 1 for a message
   * and 2 for closed; run uses the type from construction.
   */
  class TCPReceiver implements Runnable {
    private NIOSocketStream sockStream;
    private Object message;
    private byte[] header;
    private int type;
    private WebtBuffer rcvBuffer;

    public TCPReceiver(int type, NIOSocketStream sockStream, WebtBuffer buffer) {
      this.type = type;
      this.sockStream = sockStream;
      this.rcvBuffer = buffer;
      
  if (WebtLogger.getDefaultLogger().isLoggable(500)) {    	  
    	  WebtLogger.getDefaultLogger().debug("TPCReceiver create header dump > "+buffer.getHeader());
      }      
    }

    public void run_process(int type) {

      switch ( type) {
        case 0 :
        try {
          listener.connectionConnected(sockStream);
        } catch (Exception e) {
          // Any listener failure on connect closes the socket.
          sockStream.closeSocket();
        }

        break;
        case 1 :
        // A parsed buffer is delivered in preference to the raw message and header form.
        if( rcvBuffer == null )
          listener.receiveMessage(sockStream, this.message, this.header);
        else
          listener.receiveMessage(sockStream, rcvBuffer);
        break;
        case 2 :
        listener.connectionClosed(sockStream);
        break;
      }
    }

    public TCPReceiver(int type, NIOSocketStream sockStream, Object message, byte[] header) {
      this.type = type;
      this.sockStream = sockStream;
      this.message = message;
      this.header = header;
      WebtLogger.getDefaultLogger().info("TPCReceiver create > "+type);
  	  if (WebtLogger.getDefaultLogger().isLoggable(500)) {    	  
      	// With debug logging, dumps the first raw segment only when the message array and its
      	// first element are present, so the null message used for close events is skipped.
      	byte msg[][] = (byte[][])message;
      	if(msg !=null && msg.length > 0 && msg[0] != null){
      	  WebtLogger.getDefaultLogger().debug("TPCReceiver create header dump > "+Utility.getDump(msg[0]));
      	}
      } 
    }
    public void run() {
      WebtLogger.getDefaultLogger().info("TPCReceiver run > "+type);
      run_process(type);
    }
  }
  public boolean isExported() {
    return isExported;
  }

  public int getActiveThreadCnt(){
    // These three counters report 0 without an executor, and otherwise require a
    // ThreadPoolExecutor.
    if ( executor == null ) return 0;
    return ( (ThreadPoolExecutor) executor).getActiveCount();
  }

  public int getWaitJobCnt(){
    if ( executor == null ) return 0;
    return ((ThreadPoolExecutor)executor).getQueue().size();
  }

  public int getCurrentThreadCnt(){
    if ( executor == null ) return 0;
    return ( (ThreadPoolExecutor) executor).getPoolSize();
  }

  public String[] getConnectedAddress(){
    int size = connectionPool.size();
    Vector<String> vector = new Vector<String>();
    // Returns null for an empty pool, but an empty array when no pooled stream carries a
    // TmaxClient property.
    if ( size <= 0 ) return null;

    for ( int i=0; i < size; i ++ ){
      try{
        // Streams removed while this loop runs surface as IndexOutOfBoundsException and are
        // skipped.
        NIOSocketStream sockStream = connectionPool.get(i);
        if ( sockStream != null ){
          TmaxClient client = (TmaxClient)sockStream.getProperty(TmaxClient.class.getName());
          if ( client != null ) {
            String addr = client.getHostAddr() + ":" + client.getPort();
            vector.add(addr);
          }
        }
      }catch(IndexOutOfBoundsException ioe){
      }catch(Exception e) {
      }
    }
    return  vector.toArray(new String[0]);
  }

  public int getConnectionCount(){
    int count = 0;
    int size = connectionPool.size();
    for (int i=0; i < size; i++){
      try{      	
        NIOSocketStream sockStream = connectionPool.get(i);
        if( sockStream != null ){
          // Counts only streams that still expose a socket.
          Socket socket = sockStream.getSocket();
          if( socket != null ){
            count ++;
          }
        }
      }catch(IndexOutOfBoundsException ioe){ }
      catch(Exception e){ }
    }
    return count;
  }

  public TmaxConnectionInfo[] getConnectedInfo(){
    int size = connectionPool.size();
    Vector<TmaxConnectionInfo> vector=new Vector<TmaxConnectionInfo>();
    TmaxConnectionInfo cliInfo;
    // As in getConnectedAddress, null means an empty pool and entries appear only for streams with
    // a TmaxClient.
    if ( size <= 0 ) return null;
    for (int i=0; i < size; i ++ ){
      try{
        NIOSocketStream sockStream = connectionPool.get(i);
        if ( sockStream != null ){
          cliInfo = new TmaxConnectionInfo();
          TmaxClient client = (TmaxClient)sockStream.getProperty(TmaxClient.class.getName());
          if ( client != null ){
            cliInfo.setAddress( client.getHostAddr());
            cliInfo.setPort( client.getPort());
            cliInfo.setSessionID( client.getCliIndex());
            cliInfo.setCreationTime( client.getCreationTime());
            cliInfo.setLastAccessTime( client.getLastReplyTime());
            vector.add(cliInfo);
          }
        }
      }catch( IndexOutOfBoundsException ioe){}
      catch(Exception e) {}
    }
    return vector.toArray(new TmaxConnectionInfo[0]);
  }

  public void recover(Xid[] xids) {
    if ( connectionPool == null ) return;
    if ( connectionPool.size() <  1 ) return;
    // Recovery goes through the first pooled connection. An empty pool does nothing.
    NIOSocketStream connection = connectionPool.get(0);
    listener.directRecover(connection, xids);
  }

  public void directRecover(NIOSocketStream sockStream, Xid[] xids) {
    System.out.println("Wrong method call");
  }

  public void runError(Runnable error){
    // Without an executor, each error task gets its own new thread.
    if( executor == null ){
      Thread t = new Thread(error);
      t.start();
    }else{
     executor.execute(error);
    }
  }

  public void receiveMessage(NIOSocketStream sockstream, WebtBuffer rcvbuffer) {
	  System.out.println("can't call reciveMessage");
  }

  public void setWorkerQSize(int workerQSize) {
      this.workerQSize = workerQSize;
  }

    public long getTimeout() {
       return this.timeout;
    }

    public void setTimeout(long timeout) {
       this.timeout = timeout;
    }

    public int getNumSelector() {
       return this.num_selector; 
    }

    /**
     * Read when startServer creates the selector, so it only affects later starts.
     */
    public void setNumSelector(int num_selector) {
         this.num_selector = num_selector; 
       
    }
}
