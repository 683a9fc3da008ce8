/*
 * Wraps a JTmaxNServerImpl so an application only has to supply a JTmaxEventHandler. The inner
 * adapter receives each request from the server and drops the session id. It then calls the
 * matching handler method and passes the returned JTmaxResult back through the request's
 * JTmaxNServiceHandler, or logs when none was given. Each constructor builds the adapter before
 * the server, because the server is created with it. The remaining methods forward configuration,
 * start and stop, and thread or connection statistics to the wrapped server.
 */
package com.renmeno.nio.util;

import com.renmeno.nio.jtmax.JTmaxNJGMessageHandler;
import com.renmeno.nio.jtmax.JTmaxNServer;
import com.renmeno.nio.jtmax.JTmaxNServiceHandler;
import com.renmeno.nio.jtmax.impl.JTmaxNServerImpl;
import com.renmeno.nio.jtmax.impl.TmaxConnectionInfo;

import java.io.IOException;

import javax.resource.NotSupportedException;
import javax.transaction.xa.Xid;

import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtLogger;

public class JTmaxServer {
	private JTmaxNServer server;
	private JTmaxSimpleJGMessageHandler simpleMessageHandler;
	
	/**
	 * Adapter between the server's message callbacks and the event handler. It ignores session
	 * close, trunk close and session ids, so the handler sees only Xids, service names and
	 * buffers.
	 */
	private class JTmaxSimpleJGMessageHandler implements JTmaxNJGMessageHandler {
		private JTmaxEventHandler handler;
		public JTmaxSimpleJGMessageHandler(JTmaxEventHandler handler) {
			this.handler = handler;
		}

		@Override
		public void closeSession(int sessionID) {
		}

		@Override
		public Xid[] recover() {	
			return handler.recover();
		}

		@Override
		public void serviceExecute(int sessionID, String serviceName,
				WebtBuffer rcvBuffer) {
			// This path passes a null Xid, and the handler's result is not sent anywhere because
			// no service handler is given.
			handler.serviceExecute(null, serviceName, rcvBuffer);
		}

		@Override
		public void serviceExecute(int sessionID, Xid xid, String serviceName,
				WebtBuffer rcvBuffer, JTmaxNServiceHandler serviceHandler) {
			JTmaxResult result = handler.serviceExecute(xid, serviceName, rcvBuffer);
			
			// A null service handler leaves nowhere to reply, so the call is only logged. The
			// result's fields are read only in the reply branch.
			if( serviceHandler != null)
				serviceHandler.serviceFinished(result.getRval(), result.getRcode(), result.getFailcode(), result.getResult());
			else
				WebtLogger.getDefaultLogger().log("xaRollback[" + xid + "] but no return");			
		}

		@Override
		public void xaCommit(int sessionID, Xid xid, boolean isOnePhrase,
				JTmaxNServiceHandler serviceHandler) {
			JTmaxResult result = handler.xaCommit(xid, isOnePhrase);
			
			if( serviceHandler != null)
				serviceHandler.serviceFinished(result.getRval(), result.getRcode(), result.getFailcode(), result.getResult());
			else
				WebtLogger.getDefaultLogger().log("xaCommit[" + xid + "] but no return");
		}

		@Override
		public void xaPrepare(int sessionID, Xid xid,
				JTmaxNServiceHandler serviceHandler) {
			JTmaxResult result = handler.xaPrepare(xid);
			
			if( serviceHandler != null)
				serviceHandler.serviceFinished(result.getRval(), result.getRcode(), result.getFailcode(), result.getResult());
			else
				WebtLogger.getDefaultLogger().log("xaPrepare[" + xid + "] but no return");
		}

		@Override
		public void xaRollback(int sessionID, Xid xid,
				JTmaxNServiceHandler serviceHandler) {
			JTmaxResult result = handler.xaRollback(xid);
			
			if( serviceHandler != null)
				serviceHandler.serviceFinished(result.getRval(), result.getRcode(), result.getFailcode(), result.getResult());
			else
				WebtLogger.getDefaultLogger().log("xaRollback[" + xid + "] but no return");
		}

		@Override
		public void closeTrunk(TmaxAliveInfo trunk) {			
		}

		@Override
		public void bulkRecover(Xid[] xids) throws NotSupportedException {
			// Bulk recovery is refused with NotSupportedException; in this adapter, recovery goes
			// through recover() instead.
			throw new NotSupportedException();			
		}
	}
	
	/**
	 * maxConn is passed to the server unchanged. The thread-count overloads differ only in the
	 * pool sizes they forward.
	 */
	public JTmaxServer(String hostName, int port, int maxConn, JTmaxEventHandler handler) 
	{
		simpleMessageHandler = new JTmaxSimpleJGMessageHandler(handler);
		server = new JTmaxNServerImpl(hostName, port, maxConn, this.simpleMessageHandler);	
	}
	public JTmaxServer(String hostName, int port, int maxConn, int maxThreads, JTmaxEventHandler handler)
	{
		simpleMessageHandler = new JTmaxSimpleJGMessageHandler(handler);
		server = new JTmaxNServerImpl(hostName, port, maxConn, maxThreads, this.simpleMessageHandler);
	}
	public JTmaxServer(String hostName, int port, int maxConn, int minThreads, int maxThreads, JTmaxEventHandler handler)
	{
		simpleMessageHandler = new JTmaxSimpleJGMessageHandler(handler);
		server = new JTmaxNServerImpl(hostName, port, maxConn, minThreads, maxThreads, this.simpleMessageHandler);
	}
	
	/**
	 * The size is forwarded unchanged to the wrapped server's thread-pool queue setting.
	 */
	public void setWorkerQSize(int size){
		server.setThreadPoolQSzie(size);
	}
	
	public void setLocalBindAddress(String address){
		server.setLoacalBindAddress(address);
	}
	
	public void setRegister(boolean isRegister){
		server.setRegister(isRegister);
	}
	
	/**
	 * Both start and stop let an IOException from the wrapped server propagate to the caller.
	 */
	public void startServer() throws IOException {
		server.startServer();
	}
	public void stopServer() throws IOException
	{
		server.stopServer();
	}
	/**
	 * The statistics getters read values from the wrapped server on each call; nothing is cached
	 * in this class.
	 */
	public int getCurrentThreadCnt(){
		return server.getCurrentThreadCnt();
	}
	public int getActiveThreadCnt() {
		return server.getActiveThreadCnt();
	}
	public int getWaitJobCnt() {
		return server.getWaitJobCnt();
	}
	public String[] getConnectedAddress() {
		return server.getConnectedAddress();
	}
	public TmaxConnectionInfo[] getConnectedInfo(){
		return server.getConnectedInfo();
	}
}
