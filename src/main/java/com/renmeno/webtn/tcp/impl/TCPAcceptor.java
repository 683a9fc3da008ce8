/*
 * Accepts inbound TCP connections through a JEUS Acceptor and wires each socket into the NIO
 * stack: it wraps the socket in TCPSocketStreamImpl, lets the listener vet it, then builds a
 * stream handler and registers it with the shared selector. The constructor, then
 * setLoacalBindAddress, then init must run in that order for the bind address to take effect,
 * because startAcceptor reads the address field. A failed accept loop is rebuilt from the port,
 * backlog and thread name saved by init.
 */
package com.renmeno.webtn.tcp.impl;

import com.renmeno.webtn.nio.NIOConnectionListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

import jeus.io.Acceptor;
import jeus.io.Selector;
import jeus.io.SocketListener;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamHandler;
import jeus.io.helper.IOComponentCreator;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.util.protocol.ssl.SSLConfig;

import tmax.webt.io.WebtLogger;

public class TCPAcceptor implements SocketListener {
  
    private Acceptor ioAcceptor;  
    
    private StreamContentHandlerCreator contentHandlerCreator;
    protected IOComponentCreator creator;
    protected Selector selector;

    /**
     * Passed on as an SSLContext, so it must be null or of that type.
     */
    protected Object sslContext;
    
    private NIOConnectionListener listener;
    private InetAddress listenAddress;

    // kept for restarting the acceptor thread
    private int restartCount = 0;
    private String threadName;
    private int port;
    private int backlog;
    private String address;   
    
    private static final SSLConfig sslProperty = new SSLConfig();
    static {
    	// Server-side TLS: not client mode, and peers must present certificates.
    	sslProperty.put("useClientMode", Boolean.FALSE);
    	sslProperty.put("needClientAuth", Boolean.TRUE);    	
    }
    
    public TCPAcceptor(Selector selector, IOComponentCreator creator, StreamContentHandlerCreator handlerCreator, NIOConnectionListener listener, Object sslContext) {
    	this.creator = creator;
    	this.contentHandlerCreator = handlerCreator;
    	this.listener = listener;
    	this.sslContext = sslContext;
    	this.selector = selector;
    }
    
    public void setLoacalBindAddress (String address) {
		try {
			this.listenAddress = InetAddress.getByName(address);
			this.address = address;
		} catch (UnknownHostException uhe) {
			// the name is kept, so binding fails on it rather than falling back to all interfaces
			this.listenAddress = null;
			this.address = address;
		}
	}

    /**
     * Initialize.
     */
    public void init(String threadName,  int port, int backlog)
			throws IOException {		
    	// Saved so acceptFailed can rebuild the acceptor with the same settings.
    	this.threadName = threadName;
    	this.port = port;
    	this.backlog = backlog;
		startAcceptor(threadName);
	}
    
    /**
     * Start acceptor.
     */
    
    private void startAcceptor (String threadName) throws IOException {

    	// This object is registered as the SocketListener, so accepted sockets arrive in onSocket
    	// and failures in acceptFailed.
    	ioAcceptor = creator.createAcceptor(this.address, port, this, (SSLContext)sslContext, sslProperty, backlog);
		ioAcceptor.start(threadName);
    }    
    /**
     * @see SocketListener#acceptStarted()
     */
    public void acceptStarted() {
    }

    /**
     * @see SocketListener#acceptFailed(IOException)
     */
    public void acceptFailed(IOException e) {
    	ioAcceptor = null;
       	try {
			// Names stay flat because they are built from the original name: a thread named acc
			// restarts as acc-RESTARTED(1), then acc-RESTARTED(2).
			startAcceptor(threadName+"-RESTARTED("+(++restartCount)+")");
		} catch (IOException ae) {
			ae.printStackTrace();
		}
    }

    /**
     * @see SocketListener#acceptStopped()
     */
    public void acceptStopped() { }

	@Override
	public void onSocket(Socket socket) {		
		TCPSocketStreamImpl sockStream = null;
		try{
			socket.setSoLinger(false, 0);	
			
	        sockStream = new TCPSocketStreamImpl(socket, listener);   
	        
	        try {
	        	// The listener may reject the connection by throwing. The stream is then closed
	        	// via closeSocketWithoutCallback and never gets a handler.
	        	listener.connectionConnected(sockStream);
	        } catch (Exception e) {
	        	// peer socket close 
	        	sockStream.closeSocketWithoutCallback();
	        	return; // fail to then return
	        }
			// TCPAcceptor ::: TCPContentReader ::: TCPContentWriter 가 연결됨 
			StreamHandler endpoint = creator.createStreamHandler(socket, sockStream, contentHandlerCreator);
			// The stream gets its handler before selector registration, so reads cannot reach it
			// without one.
			sockStream.setEndpoint(endpoint);
			((NIOStreamHandler)endpoint).registerTo(selector);
			
			WebtLogger.getDefaultLogger().debug("TCPAcceptor endpoint : " + endpoint);
		} catch (IOException e) {
			if (sockStream!=null) {
				// Failures after setup use closeSocket, unlike the rejection path above.
				sockStream.closeSocket();
			}
			e.printStackTrace();
		}
	}
     
    public void destroy() {
    	// release acceptor
    	if (ioAcceptor != null) {  		
    		ioAcceptor.stop();
    	}
    }
    
    public int getServerSocketPort() {
    	return this.ioAcceptor.getListenPort();
    }
}
