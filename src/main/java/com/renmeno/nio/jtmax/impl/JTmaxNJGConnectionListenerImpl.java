/*
 * Handles gateway connections: it tracks each connected client and groups client indexes by peer
 * host address, and it dispatches each received message by type to the message handler for service
 * calls and XA prepare, commit and rollback. It also answers pings and runs a recovery exchange.
 * In that exchange it asks the handler for in-doubt xids, sends them grouped by format id as type
 * 173 control messages, and applies the commit or rollback decisions from the reply. recoverState
 * is shared by every connection. recoverRepository holds per-domain recovery flags, which are used
 * only when registration is on. trunkInfomation is guarded by the synchronized helpers.
 */
package com.renmeno.nio.jtmax.impl;

import com.renmeno.nio.jtmax.JTmaxNJGMessageHandler;
import com.renmeno.nio.jtmax.JTmaxNServer;
import com.renmeno.nio.util.TmaxAliveInfo;
import com.renmeno.webtn.nio.NIOSocketStream;
import com.renmeno.webtn.tcp.impl.TCPSocketStreamImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.resource.NotSupportedException;
import javax.transaction.xa.Xid;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TmaxXid;

/**
 * Class <code> JTmaxNJGConnectionListenerImpl </code> provide connection event from
 * event dispatcher
 */
public class JTmaxNJGConnectionListenerImpl extends JTmaxConnectionListenerImpl {

	/**
	 * Recovery state machine: WILL_RECOVER means recovery runs on the next received message,
	 * WAIT_RECOVER means a recover request is out and awaiting its reply, FINISH_RECOVER means no
	 * further recovery until TM_GWTX_GETPEND or a failed reply resets it (with registration on,
	 * each domain's entry in recoverRepository decides instead).
	 */
	private static final int WILL_RECOVER = 0;

	private static final int WAIT_RECOVER = 1;

	private static final int FINISH_RECOVER = 2;

	/**
	 * Receiving this type forces recoverState back to WILL_RECOVER and starts a recovery at once.
	 */
	public static final int TM_GWTX_GETPEND = 174;

	/**
	 * Stream property key under which connectionConnected stores the peer's host address, read
	 * back on close.
	 */
	public static final String JTMAX_N_HOST_IP = "com.renmeno.nio.jtmax.hostip";

	/**
	 * Bit set in the svci flags of each outgoing recover message; printXALog logs commits and
	 * rollbacks carrying it.
	 */
	private static final int TM_RECOVER_RGW = 0x00800000;

	private JTmaxNJGMessageHandler msgHandler = null;

	/**
	 * Host address to a Vector of Integer client indexes; a host's trunk counts as closed once its
	 * Vector is empty or absent.
	 */
	private Hashtable trunkInfomation = new Hashtable();

	private int recoverState = WILL_RECOVER;

    /**
     * Integer domain id to Boolean: true means that domain still needs a recovery run, false means
     * it has finished.
     */
    private Hashtable recoverRepository;
    
    /**
     * When true, connections are not tpstarted until TM_TPSTART arrives, and recovery is decided
     * per domain rather than by recoverState alone.
     */
    private boolean isRegister;

	public JTmaxNJGConnectionListenerImpl(JTmaxNServer server,
			JTmaxNJGMessageHandler msgHandler, boolean isRegister) {
		super(server);
		this.msgHandler = msgHandler;
		recoverState = WILL_RECOVER; // first state
		this.isRegister = isRegister;
		// The system property can only turn registration on; a true constructor argument is never
		// turned off by it.
		String value = System.getProperty("tmax.jtmax.isregister");
		if(value != null && value.equalsIgnoreCase("true")) {
			this.isRegister = true;
		}
		recoverRepository = new Hashtable();
	}

	private void processMessage(NIOSocketStream sockStream,
			WebtBuffer rcvBuffer) {
		// Relies on connectionConnected having stored the TmaxClient on this stream.
		TmaxClient client = (TmaxClient) sockStream.getProperty(JTMAX_N_CONNECTION_ID);
		int cliIndex = client.getCliIndex();

		if (logger.isLoggable(500)) {
			logger.debug("[" + cliIndex + "] process message start  > "
					+ sockStream.toString() + "," + rcvBuffer.getHeader());
		}

		int msgType = rcvBuffer.getHeader().getMessageType();

		TmaxXid xid = getTmaxXID(rcvBuffer);

		int flags = rcvBuffer.getHeader().getSvciFlags();
		WebtAttribute attribute = new WebtAttribute(flags);

		JTmaxNJGServiceHandlerImpl serviceHandler = null;
		// With TPNOREPLY no handler is built, so the XA cases below pass null and no reply is
		// sent.
		if (!attribute.isTPNOREPLY()) {
			serviceHandler = new JTmaxNJGServiceHandlerImpl(sockStream, this,
					rcvBuffer.getHeader());
		}

		// Message types not listed here are silently ignored.
		switch (msgType) {
		case 1: // TM_TPSTART
			tpstartProcess(sockStream, rcvBuffer);
			break;
		case 3: // TM_TPCALL
		case 4: // TM_TPEACALL
			serviceExecute(sockStream, xid, rcvBuffer);
			break;
		case 112: // TM_PREPARE
			msgHandler.xaPrepare(cliIndex, xid, serviceHandler);
			break;
		case 113: // TM_COMMIT
			printXALog(rcvBuffer);
			msgHandler.xaCommit(cliIndex, xid, false, serviceHandler);
			break;
		case 114: // TM_ROLLBACK
		case 115: // TM_ROLLBACK_ONLY
			printXALog(rcvBuffer);
			msgHandler.xaRollback(cliIndex, xid, serviceHandler);
			break;
		case 116: // TM_ONEPHASE
			printXALog(rcvBuffer);
			msgHandler.xaCommit(cliIndex, xid, true, serviceHandler);
			break;
		case TM_GWTX_GETPEND:
			logger.info("recive TM_GWTX_GETPEND");
			recoverStateChange(WILL_RECOVER, sockStream);
			recover(sockStream);
			break;
		case 1203: // ping reply
			logger.info("nping reply received");
			break;
		case 203: // ping
			pingProcess(sockStream, rcvBuffer);
			break;
		// Reply types are the request type plus 1000 on success and plus 2000 on failure, so 1173
		// and 2173 answer request 173.
		case 1173: // recover reply
			// The state moves to FINISH_RECOVER before the decisions are applied; with
			// registration on it returns at once to WILL_RECOVER and the domain is marked done.
			recoverStateChange(FINISH_RECOVER, sockStream);
			logger.info("recover reply success");
			xaRecoverReply(sockStream, rcvBuffer);
			break;
		case 2173: // recover reply - fail
			logger.info("recover reply fail. when next msg call, "
					+ "will try recover");
			recoverStateChange(WILL_RECOVER, sockStream);
			break;
		}
	}

	/**
	 * <code> tpstartProcess </code> for tmax jg domain registration by index
	 * 
	 * 
	 */
	private void tpstartProcess(NIOSocketStream sockStream,
			WebtBuffer rcvBuffer) {
		// For TM_TPSTART the svci flags field carries the domain id rather than flags.
		int domain_id = rcvBuffer.getHeader().getSvciFlags();
		logger.info("TM_TPSTART register processing domain id[" + domain_id
				+ "]");

		TmaxClient client = (TmaxClient) sockStream
				.getProperty(JTMAX_N_CONNECTION_ID);
		client.setTpstarted(true);
		client.setDomainID(domain_id);

		// Only the first TPSTART for a domain seeds true; a false flag from a finished recovery is
		// kept until the connection closes.
		Boolean willRecover = (Boolean) recoverRepository.get(new Integer(domain_id));
		if (willRecover == null) {
			recoverRepository.put(new Integer(domain_id), new Boolean(true));
		}
	}

	private void printXALog(WebtBuffer rcvBuffer) {
		if ((rcvBuffer.getHeader().getSvciFlags() & TM_RECOVER_RGW) == TM_RECOVER_RGW) {
			TmaxXid xid = new TmaxXid(rcvBuffer.getHeader().getXidNclhno(),
					rcvBuffer.getHeader().getXidBqualno(), rcvBuffer
							.getHeader().getXidSeqno());
			logger.info("TM_RECOVER_RGW ] " + rcvBuffer.getHeader() + ", "
					+ xid);
		}
	}

	/**
	 * <code> pingProcess </code>
	 * 
	 */
	private void pingProcess(NIOSocketStream sockStream, WebtBuffer rcvBuffer) {
		// The ping is echoed in the same buffer as type 203 + 1000 = 1203, keeping the rest of the
		// header.
		rcvBuffer.getHeader().setMessageType(
				rcvBuffer.getHeader().getMessageType() + 1000);
		returnToClient(sockStream, rcvBuffer);
	}

	/**
	 * <code> xaRecoverReply </code> process recovery - return decision
	 * 
	 */
	private void xaRecoverReply(NIOSocketStream sockStream,
			WebtBuffer rcvBuffer) {
		// An empty body carries no decisions, so nothing is applied.
		if (rcvBuffer.getBytes().length <= 0)
			return;
		logger.info("recover reply process start");

		ByteArrayInputStream in = new ByteArrayInputStream(rcvBuffer
				.getBytes());
		DataInputStream ins = new DataInputStream(in);

		TmaxClient client = (TmaxClient) sockStream.getProperty(JTMAX_N_CONNECTION_ID);
		int cliIndex = client.getCliIndex();

		Vector xids = new Vector();

		try {
			// Each record is a 4-byte decision, the serialized xid and a 4-byte attribute. A
			// truncated record throws IOException, which is logged; records read before it are
			// still applied.
			while (ins.available() >= 4) {
				int decision = ins.readInt();
				TmaxXid xid = new TmaxXid(0, 0, 0);
				xid.deserialize(ins);
				ins.readInt(); // attribute, not used
				xid.setDecision(decision);
				xids.add(xid);
			}
		} catch (IOException e) {
			logger.info("xa recover reply error", e);
		}

		if (xids.size() == 0)
			return;
		Xid[] axids = (Xid[]) xids.toArray(new Xid[0]);

		// The handler gets all xids at once if it supports bulk recovery; otherwise each is
		// applied one by one below with a null service handler, so no reply is sent.
		try {
			msgHandler.bulkRecover(axids);
		} catch (NotSupportedException e) {
			logger.debug("recover cnt > " + axids.length);
			for (int i = 0; i < axids.length; i++) {
				logger.debug("recover start : " + i + "th > " + axids[i]);
				int decision = ((TmaxXid) axids[i]).getDecision();
				// Decisions reuse the message type codes. 113 and 116 both commit with onePhase
				// false, 114 and 115 roll back, and any other value is only logged.
				switch (decision) {
				case 113: // commit
				case 116: // one phase
					logger.debug("descision is commit" + axids[i]);
					rcvBuffer.getHeader().setMessageType(decision);
					msgHandler.xaCommit(cliIndex, axids[i], false, null);
					logger.debug("descision is commit end" + axids[i]);
					break;
				case 114: // rollback
				case 115: // rollback only
					logger.debug("descision is rollback" + axids[i]);
					rcvBuffer.getHeader().setMessageType(decision);
					msgHandler.xaRollback(cliIndex, axids[i], null);
					logger.debug("descision is rollback end" + axids[i]);
					break;
				default:
					logger.debug("descision is unkown[" + axids[i] + "]["
							+ decision + "]");
				}
				logger.debug("recover end : " + i + "th > " + axids[i]);
			}
		}

		logger.info("recover reply process end");
		try {
			ins.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Method <code> getTmaxXID </code> return the tmax transaction Id
	 * 
	 */
	private TmaxXid getTmaxXID(WebtBuffer rcvBuffer) {
		WebtHeader reqHeader = rcvBuffer.getHeader();
		int nclhno = reqHeader.getXidNclhno();
		int seqno = reqHeader.getXidSeqno();
		int bqualno = reqHeader.getXidBqualno();
		return new TmaxXid(nclhno, seqno, bqualno);
	}

	private void serviceExecute(NIOSocketStream sockStream, TmaxXid xid,
			WebtBuffer rcvBuffer) {
		int flags = rcvBuffer.getHeader().getSvciFlags();
		WebtAttribute attr = new WebtAttribute(flags);

		TmaxClient client = (TmaxClient) sockStream.getProperty(JTMAX_N_CONNECTION_ID);
		int cliIndex = client.getCliIndex();
		// the xid is only passed on when both transaction flags are set
		if (((flags & 0x2000000) == 0)
				|| ((flags & 0x8000000) == 0))
			xid = null;

		// A TPNOREPLY call goes to the handler without an xid or service handler; otherwise a
		// fresh service handler is built for the reply.
		if (attr.isTPNOREPLY()) {
			msgHandler.serviceExecute(cliIndex, rcvBuffer.getServiceName(),
					rcvBuffer);
		} else {
			// service called
			msgHandler.serviceExecute(cliIndex, xid, rcvBuffer
					.getServiceName(), rcvBuffer,
					new JTmaxNJGServiceHandlerImpl(sockStream, this,
							rcvBuffer.getHeader()));
		}
	}

	/**
	 * This method is called when connection is connected.
	 * 
	 * @param sockStream
	 *            - socket stream instance
	 * @exception SocketException
	 */
	@Override
	public void connectionConnected(NIOSocketStream sockStream)
			throws SocketException {

		// Each connection takes a new index from cliIndex; the resulting TmaxClient is stored on
		// the stream and read by every later callback.
		TmaxClient client = new TmaxClient(cliIndex.increment());
		// With registration on, the client stays un-started until its TM_TPSTART sets the domain
		// id.
		if (isRegister) {
			client.setTpstarted(false);
		} else {
			client.setTpstarted(true);
		}
		client.setCreationTime();
		client.setPort(sockStream.getSocket().getPort());
		client.setHostAddr(sockStream.getSocket().getInetAddress()
				.getHostAddress());

		sockStream.setProperty(JTMAX_N_CONNECTION_ID, client);

		String hostIP = sockStream.getSocket().getInetAddress().getHostAddress();
		sockStream.setProperty(JTMAX_N_HOST_IP, hostIP);

		// Counting the index under its host lets connectionClosed close the trunk only when the
		// last connection from that host goes.
		createTrunkInfomation(client.getCliIndex(), hostIP);

		if (openSession != null)
			openSession.openSession(client.getCliIndex());

		if (logger.isLoggable(500)) {
			logger.debug("connection connected > "
					+ sockStream.getSocket().getInetAddress().getHostAddress());
			logger.debug("connection connected > " + client.getCliIndex());
		}
	}

	private synchronized void createTrunkInfomation(int cliIndex, String hostIP) {
		Vector clikeys = (Vector) trunkInfomation.get(hostIP);
		if (clikeys == null)
			clikeys = new Vector();

		clikeys.add(new Integer(cliIndex));
		trunkInfomation.put(hostIP, clikeys);
	}

	/**
	 * The Integer is unboxed, so indexes are compared by value. An emptied Vector stays in the
	 * map, which isCloseTrunk treats as closed.
	 */
	private synchronized void removeTrunkInfomation(int cliIndex, String hostIP) {
		Vector clikeys = (Vector) trunkInfomation.get(hostIP);
		if (clikeys == null)
			return;
		for (int i = 0; i < clikeys.size(); i++) {
			if ((Integer) clikeys.get(i) == cliIndex) {
				clikeys.remove(i);
				return;
			}
		}
	}

	/**
	 * <code> recover() </code>
	 * 
	 */
	private synchronized void recover(NIOSocketStream sockStream) {
		// The method is synchronized and gated on WILL_RECOVER, so while a request is out
		// (WAIT_RECOVER) further calls return without sending.
		if (recoverState != WILL_RECOVER)
			return;

		recoverStateChange(WAIT_RECOVER, sockStream);
		Xid[] xids = msgHandler.recover();
		// A null result, or no xid to send (none, or none of this domain's), means nothing is
		// pending, so the state goes straight to FINISH_RECOVER without sending anything.
		if (xids == null || getTmaxXID(xids, sockStream).isEmpty()) {
			recoverStateChange(FINISH_RECOVER, sockStream);
			return;
		}

		// sendRecover regroups the xids; the grouping above only decided whether anything was
		// sendable.
		sendRecover(xids, sockStream);
	}

	private void sendRecover(Xid[] xids, NIOSocketStream sockStream) {
		Hashtable xidGroups = getTmaxXID(xids, sockStream);
		processRecover(xidGroups, sockStream);
	}

	/**
	 * recoverState is shared by all connections, but the recover-try flag is set on the client of
	 * the given stream. When recovery finishes with registration on, that client's domain is
	 * marked as done and the next domain may recover.
	 */
	private void recoverStateChange(int state, NIOSocketStream sockStream) {
		// The global state is set before the client flag, so one connection's change affects every
		// other connection's next check.
		recoverState = state;
		TmaxClient client = (TmaxClient) sockStream
				.getProperty(JTMAX_N_CONNECTION_ID);

		if (recoverState == WILL_RECOVER)
			client.setRecoverTry(false);
		else if (recoverState == WAIT_RECOVER)
			client.setRecoverTry(true); // this client is waiting for the recover reply
		else {
			client.setRecoverTry(false);
			if(isRegister) {
			    // Marking the domain false and resetting the global state lets another domain's
			    // connection start its own recovery on its next message.
			    recoverRepository.put(new Integer(client.getDomainID()),
					new Boolean(false));
			    recoverState = WILL_RECOVER;
			}
		}
	}

	/**
	 * <code> processRecover </code> to send to client
	 * 
	 */
	private void processRecover(Hashtable xidGroups, NIOSocketStream sockStream) {
		Enumeration e = xidGroups.keys();
		while (e.hasMoreElements()) {
			Vector xidGroup = (Vector) xidGroups.get(e.nextElement());
			// One type 173 message is sent per format-id group, so several domains or format ids
			// give several messages.
			WebtControlBuffer msg = new WebtControlBuffer(173);
			msg.getHeader().setMagic(0x90352082);
			msg.getHeader().setSvciFlags(TM_RECOVER_RGW);

			ByteArrayOutputStream value = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(value);

			logger.info("recover make start");
			for (int i = 0; i < xidGroup.size(); i++) {
				TmaxXid xid = (TmaxXid) xidGroup.get(i);
				// All xids in a group share one format id, so the etc field ends up holding the
				// group's format id.
				msg.getHeader().setEtc(xid.getFormatId());
				try {
					out.writeInt(xid.getDecision());
					xid.serialize(out);
					// The trailing zero fills the attribute slot that xaRecoverReply skips on the
					// reply.
					out.writeInt(0);
				} catch (IOException e2) {
					logger.info("write recover msg", e2);
					// A write failure abandons this group and any groups not yet sent.
					return;
				}
				logger.info("recover xid [" + i + "] " + xid.toString());
			}
			logger.info("recover make finish");

			// The return code carries the record count, for example 3 for a group of three xids.
			msg.getHeader().setReturnCode(xidGroup.size());
			msg.setBytes(value.toByteArray());

			returnToClient(sockStream, msg);
		}
		logger.info("recover send finish");
	}

	private Hashtable getTmaxXID(Xid[] xids, NIOSocketStream sockStream) {
        TmaxClient client = (TmaxClient) sockStream
        .getProperty(JTMAX_N_CONNECTION_ID);
        int domain_id = client.getDomainID();
        
		Hashtable xidGroups = new Hashtable();
		for (int i = 0; i < xids.length; i++) {
			Integer format = new Integer(xids[i].getFormatId());

			byte[] gtid = xids[i].getGlobalTransactionId();
			byte[] bqno = xids[i].getBranchQualifier();
			// Only xids whose global id and branch qualifier are exactly 4 bytes can become a
			// TmaxXid; others are skipped silently.
			if (gtid.length != 4 || bqno.length != 4)
				continue;
            
			// Without registration every xid is kept; with it, only xids whose format id encodes
			// this connection's domain are kept.
			if(!isRegister || isMyDomain(xids[i].getFormatId(), domain_id)){
				TmaxXid tXid = new TmaxXid(xids[i].getFormatId(), parseInt(gtid),
						parseInt(bqno));
			
				// Groups are keyed by the full format id, not by the domain part alone.
				Vector nclhnoGroup = (Vector) xidGroups.get(format);
				if (nclhnoGroup == null) {
					nclhnoGroup = new Vector();
					xidGroups.put(format, nclhnoGroup);
				}
			
				nclhnoGroup.add(tXid);
			}
		}
		return xidGroups;
	}

	// the domain id is kept in the upper bits of the format id
	private boolean isMyDomain(int formatId, int domain_id) {
		// The shift is arithmetic. For example, format id 0x02400000 (37748736) >> 22 gives 9,
		// which matches domain 9.
		formatId = formatId>>22;
		logger.info("xid's format id["+formatId+"]");
		if(formatId != domain_id){
			return false;
		}
		return true;
	}
	
    /**
     * It prints 9 << 22 = 37748736 and 0x02400000 >> 22 = 9, showing the domain to format id
     * encoding.
     */
    public static void main(String[] args) {
        int format = 9;
			int format2 = 0x02400000;
			System.out.println(format<<22);
			System.out.println(format2>>22);
	}
    
	/**
	 * Reads 4 bytes as a big-endian int: {0,0,1,2} gives 258. The masks stop sign extension, and
	 * since the shifted parts never overlap, + acts as OR.
	 */
	private int parseInt(byte[] src) {
		return (((int) src[0] & 0xff) << 24) + (((int) src[1] & 0xff) << 16)
				+ (((int) src[2] & 0xff) << 8) + ((int) src[3] & 0xff);
	}

	/**
	 * This method is called when connection is closed.
	 * 
	 * @param sockStream
	 *            - socket stream instance
	 */
	@Override
	public void connectionClosed(NIOSocketStream sockStream) {

		TmaxClient client = (TmaxClient) sockStream
				.getProperty(JTMAX_N_CONNECTION_ID);
		if (logger.isLoggable(500))
			logger.debug("connection closed > " + client.getCliIndex());

		String hostIP = (String) sockStream
				.getProperty(JTMAX_N_HOST_IP);

		// Only the client that sent the pending request resets the state, so the next message on
		// any connection can retry recovery.
		if (recoverState == WAIT_RECOVER && client.isRecoverTry()) {
			// the client which is called recover.
			recoverStateChange(WILL_RECOVER, sockStream);
		}

		int cliIndex = client.getCliIndex();

		msgHandler.closeSession(cliIndex);
		removeTrunkInfomation(cliIndex, hostIP);

		// The trunk closes only when no connection from this host remains. The info passed on
		// lists the trunks still open on other hosts.
		if (isCloseTrunk(hostIP)) {
			TmaxAliveInfo info = new TmaxAliveInfo();
			makeConnectionInfo(info);

			msgHandler.closeTrunk(info);
		}
		// On reconnection the domain must recover again, so its flag is set back to true.
		if(isRegister) {
			int domain_id = client.getDomainID();
			recoverRepository.put(new Integer(domain_id), new Boolean(true));
		}

	}

	private synchronized boolean isCloseTrunk(String hostIP) {
		Vector obj = (Vector) trunkInfomation.get(hostIP);
		if (obj == null)
			return true;
		else if (obj.size() == 0)
			return true;

		return false;
	}

	/**
	 * This method is called when message is received from client.
	 * 
	 * @param sockStream
	 *            - SocketStream instance
	 * @param message
	 *            - byte[] type
	 * @param header
	 *            - header data
	 */
	@Override
	public void receiveMessage(NIOSocketStream sockStream, Object message,
			byte header[]) {
		if (logger.isLoggable(500)) {
			logger.debug("recive message");
		}

		// A null buffer means there is nothing to dispatch, and the call ends here.
		WebtBuffer rcvBuffer = getRcvBuffer(sockStream, message, header);

		if (rcvBuffer == null)
			return;
		receiveMessage(sockStream, rcvBuffer);
	}

	/**
	 * This method is called when message is received from client.
	 * 
	 * @param sockStream
	 *            - SocketStream instance
	 * @param rcvBuffer
	 *            - received buffer
	 */
	@Override
	public void receiveMessage(NIOSocketStream sockStream, WebtBuffer rcvBuffer) {
		if (logger.isLoggable(500)) {
			logger.debug("recive message");
		}

		// TM_TPSTART is processed before the recovery check so the domain id is set and its flag
		// seeded before the lookup below. Other types are processed after recovery and after the
		// reply time is updated.
		if (rcvBuffer.getHeader().getMessageType() == 1) {
			processMessage(sockStream, rcvBuffer);
		}

		if(!isRegister){ //general in case.
			if (recoverState == WILL_RECOVER) {
				recover(sockStream);
			}
		} else {
			TmaxClient client = (TmaxClient) sockStream
					.getProperty(JTMAX_N_CONNECTION_ID);
			Boolean willRecover = (Boolean) recoverRepository.get(new Integer(
					client.getDomainID()));
			// A domain with no entry has not sent TM_TPSTART yet, so recovery is skipped and this
			// is only logged.
			if (willRecover != null) {
				if (willRecover.booleanValue()) {
					recover(sockStream);
				}
			} else {
				if (logger.isLoggable(700)){
					logger.info("willRecover is null " + client.getDomainID());
				}	
			}
		}
		

		TmaxClient client = (TmaxClient) sockStream
				.getProperty(JTMAX_N_CONNECTION_ID);
		client.setLastReplyTime();

		if (logger.isLoggable(500)) {
			logger.debug("recive from client > "
					+ rcvBuffer.getHeader().toString());
		}

		if (rcvBuffer.getHeader().getMessageType() != 1) {
			processMessage(sockStream, rcvBuffer);
		}

	}

	/**
	 * <code> nping </code> nping logging
	 * 
	 */
	public void nping(TCPSocketStreamImpl tcpSocketStream) {
		if (WebtLogger.getDefaultLogger().isLoggable(-2147483647)) {
			WebtLogger.getDefaultLogger().dev("send nping msg");
		}

		// The peer answers this 203 with a 1203, which processMessage only logs.
		WebtBuffer rbuffer = new WebtControlBuffer(203);
		returnToClient(tcpSocketStream, rbuffer);
	}

	/**
	 * <code> directRecover() </code>
	 * 
	 */
	@Override
	public void directRecover(NIOSocketStream sockStream, Xid[] xids) {
		// It ignores recoverState and the WAIT_RECOVER gate, sending the grouped xids straight
		// away.
		sendRecover(xids, sockStream);
	}

	/**
	 * <code> makeConnectionInfo </code> fill the TmaxAliveInfo with trunkInfo
	 * 
	 */
	public synchronized void makeConnectionInfo(TmaxAliveInfo info) {
		// Each host with at least one client adds a Hashtable that maps every client index to that
		// host address.
		Iterator keys = trunkInfomation.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Vector clikeys = (Vector) trunkInfomation.get(key);
			if (clikeys == null || clikeys.size() == 0)
				continue;

			Hashtable trunk = new Hashtable();
			for (int i = 0; i < clikeys.size(); i++) {
				trunk.put(clikeys.get(i), key);
			}

			info.addTrunk(trunk);
		}
	}
}
