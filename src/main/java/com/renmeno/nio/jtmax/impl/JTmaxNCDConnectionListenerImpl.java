/*
 * Serves each client connection of the CD protocol. When a socket connects it attaches a
 * TmaxClient to the stream, and it rebuilds each incoming message into a WebtBuffer. It then
 * dispatches by message type to TPSTART handling, an end reply, service calls, and begin, commit
 * and rollback requests, forwarding the latter to the JTmaxNCDMessageHandler. A message other than
 * TPSTART is acted on only after a TPSTART on that connection has passed the domain-password
 * check; otherwise the socket is closed. Replies copy the request's magic, sequence number, svciCd
 * and thri, add 1000 to the type on success or 2000 on failure, and go out through returnToClient.
 */
package com.renmeno.nio.jtmax.impl;

import com.renmeno.nio.jtmax.JTmaxNCDMessageHandler;
import com.renmeno.nio.jtmax.JTmaxNServer;
import com.renmeno.webtn.nio.NIOSocketStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtStartBuffer;

/**
 * <p/>
 * JTmaxN message is handled in switch (message type)<br>
 * The messages are passed to the JTmaxNCDMessageHandler object.
 * TPSTART is authenticated with the domain password.
 */
public class JTmaxNCDConnectionListenerImpl extends JTmaxConnectionListenerImpl {

    // JTmaxMessageHandler
    private JTmaxNCDMessageHandler messageHandler;

    // JTmaxServer Information.
    private int maxacall;
    /**
     * Fixed at 0 by the constructor and sent back in the TPSTART reply's svciCd.
     */
    private int maxconv;
    /**
     * Compared with the password a client sends in TPSTART; it is read once at construction, so a
     * later change on the server is not picked up here.
     */
    private String domainpwd;

    /**
     * JTMaxConnection constructor comment.<br>
     *
     * @param server
     * @param messageHandler
     */
    public JTmaxNCDConnectionListenerImpl(JTmaxNServer server, JTmaxNCDMessageHandler messageHandler) {
        super(server);
        maxacall = server.getMaxACallQSize();
        maxconv = 0;
        domainpwd = server.getDomainPwd();
        this.messageHandler = messageHandler;
    }

    private void processMessage(NIOSocketStream sockStream, WebtBuffer rcvBuffer) {
        int msgType = rcvBuffer.getHeader().getMessageType();
        WebtBuffer returnBuffer = null;

        // process TPSTART before message
        switch (msgType) {
            // TPSTART is handled before the started check so that it can set the flag that check
            // reads.
            case 1:
                processTPSTART(sockStream, rcvBuffer);
                break;
        }

        // After a failed TPSTART this closes the socket at once, right after the error reply,
        // unless an earlier TPSTART already started this client.
        if (isTpStarted(sockStream) == false) {
            tpstartFail(sockStream);
            return;
        }

        /**
         * Messages other than TPSTART are handled only after a successful TPSTART.
         */
        switch (msgType) {
            // A TPSTART was already handled by the first switch.
            case 1:
                break;

            // Type 2 gets an empty control reply whose type becomes 1002 through setDefaultInfo; a
            // send failure is logged and not passed on.
            case 2:

                returnBuffer = new WebtControlBuffer(msgType + 1000);
                setDefaultInfo(returnBuffer, rcvBuffer);
                try {
                    returnToClient(sockStream, returnBuffer);
                } catch (WebtIOException e) {
                    logger.log("tpend fail", e);
                }
                break;

            // Types 3 and 4 both run a service; serviceExecute tells reply and no-reply calls
            // apart by the request's flags.
            case 3:
            case 4:
                serviceExecute(sockStream, rcvBuffer);
                break;

            case 31:
                beginTransaction(sockStream, rcvBuffer);
                break;

            case 32:
                commitTransaction(sockStream, rcvBuffer);
                break;

            case 33:
                rollbackTransaction(sockStream, rcvBuffer);
                break;
        }
    }

    private void tpstartFail(NIOSocketStream sockStream) {
        sockStream.closeSocket();
    }

    private boolean isTpStarted(NIOSocketStream sockStream) {
        TmaxClient client = (TmaxClient) sockStream.getProperty(JTmaxNCDConnectionListenerImpl.JTMAX_N_CONNECTION_ID);
        return client.isTpstarted();
    }

    /**
     * The transacted flag is cleared once the handler call returns, whatever the rollback outcome;
     * commitTransaction does the same.
     */
    private void rollbackTransaction(NIOSocketStream sockStream, WebtBuffer rcvBuffer) {
        int cliIndex = getClientIndex(sockStream);

        messageHandler.rollbackTransaction(cliIndex,
                new JTmaxNCDServiceHandlerImpl(sockStream, this, rcvBuffer
                        .getHeader()));

        TmaxClient tmaxClient = (TmaxClient) sockStream.getProperty(JTmaxNCDConnectionListenerImpl.JTMAX_N_CONNECTION_ID);
        tmaxClient.setTransacted(false);
    }

    private void commitTransaction(NIOSocketStream sockStream, WebtBuffer rcvBuffer) {
        int cliIndex = getClientIndex(sockStream);
        messageHandler.commitTransaction(cliIndex,
                new JTmaxNCDServiceHandlerImpl(sockStream, this, rcvBuffer.getHeader()));

        TmaxClient tmaxClient = (TmaxClient) sockStream.getProperty(JTmaxNCDConnectionListenerImpl.JTMAX_N_CONNECTION_ID);
        tmaxClient.setTransacted(false);
    }

    private int getClientIndex(NIOSocketStream sockStream) {
        TmaxClient tmaxClient = (TmaxClient) sockStream.getProperty(JTmaxNCDConnectionListenerImpl.JTMAX_N_CONNECTION_ID);
        return tmaxClient.getCliIndex();
    }

    /**
     * Also called from serviceExecute when a service request carries the transaction-call flag, so
     * the transacted flag set here then applies to that same request.
     */
    private void beginTransaction(NIOSocketStream sockStream, WebtBuffer rcvBuffer) {
        int cliIndex = getClientIndex(sockStream);

        messageHandler.beginTransaction(cliIndex,
                new JTmaxNCDServiceHandlerImpl(sockStream, this, rcvBuffer
                        .getHeader()));

        TmaxClient tmaxClient = (TmaxClient) sockStream.getProperty(JTmaxNCDConnectionListenerImpl.JTMAX_N_CONNECTION_ID);
        tmaxClient.setTransacted(true);
    }

    /**
     * processTPSTART<br>
     *
     * @param sockStream
     * @param rcvBuffer
     */
    private void processTPSTART(NIOSocketStream sockStream, WebtBuffer rcvBuffer) {

        // On authentication failure the reply type is the request type + 2000 (2001 for TPSTART),
        // with etc set to 25. The client is not marked started, so the next message closes the
        // socket.
        if (checkSecurity(sockStream, rcvBuffer) == false) {
            // Authenticcation failure
            WebtControlBuffer errReply = new WebtControlBuffer(rcvBuffer.getHeader().getMessageType());
            setDefaultInfo(errReply, rcvBuffer);
            errReply.getHeader().setMessageType(rcvBuffer.getHeader().getMessageType() + 2000);
            errReply.getHeader().setEtc(25);
            returnToClient(sockStream, errReply);
            return;
        }

        /**
         *
         * following data is return.<br>
         *
         * 1) WebtCarrayBuffer<br>
         * 2) maxACall server use the max access of the client.
         * 3) 0 - maxconv server maxconv size
         * 4) TmaxConnectionId
         *
         */
        WebtCarrayBuffer returnBuffer = new WebtCarrayBuffer();

        // The reply body is three ints (1, 0, 0), a 16-byte node name, a 16-byte field whose first
        // byte is '0', the client's raw IP address, the listener port and -1; with IPv4 that is 12
        // + 16 + 16 + 4 + 4 + 4 = 56 bytes.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        try {
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(0);
        } catch (IOException e) {
            logger.info("fail write tpstart info 1", e);
        }

        // tmax connection id
        byte[] nodeName = new byte[JTmaxConnectionListenerImpl.NODE_NAME_SIZE];
        for (int i = 0; i < nodeName.length; i++) {
            nodeName[i] = 0;
        }
        byte[] lnid = new byte[JTmaxConnectionListenerImpl.NODE_NAME_SIZE];
        for (int i = 0; i < lnid.length; i++) {
            lnid[i] = 0;
        }

        // At most 15 bytes are copied, so the 16-byte field keeps at least one trailing zero; an
        // 8-byte node name fills bytes 0 to 7 and leaves 8 to 15 zero.
        System.arraycopy(this.nodeName.getBytes(), 0, nodeName, 0, this.nodeName
                .length() > 15
                ? 15
                : this.nodeName.length());

        lnid[0] = '0';

        // address
        InetAddress iaddr = sockStream.getSocket().getInetAddress();
        // getAddress gives 4 bytes for IPv4 and 16 for IPv6, so the body length depends on the
        // peer's address family.
        byte[] address = iaddr.getAddress();

        if (logger.isLoggable(-2147483647)) {
            logger.dev("address []" + address.length);
            for (int i = 0; i < address.length; i++) {
                logger.dev("address [" + i + "][" + address[i] + "]");
            }
        }

        try {
            out.write(nodeName); // 16
            out.write(lnid); // 16
            out.write(address);
            out.writeInt(this.port); // 4
            out.writeInt(-1); // 4
        } catch (IOException e) {
            logger.info("fail write tpstart info2", e);
        }

        returnBuffer.setBytes(bout.toByteArray());
        try {
            out.close();
            bout.close();
        } catch (IOException e) {
            logger.info("fail write tpstart info3", e);
        }

        setDefaultInfo(returnBuffer, rcvBuffer);

        // The header carries the listener's settings: maxacall in the return code and maxconv (0)
        // in svciCd, replacing the svciCd that setDefaultInfo copied from the request.
        returnBuffer.getHeader().setReturnCode(maxacall);
        returnBuffer.getHeader().setSvciCd(maxconv);
        returnBuffer.getHeader().setEtc2(0x02000301);
        // The started flag is set only after the reply is sent, so if returnToClient throws, the
        // client stays unstarted and its next message closes the socket.
        returnToClient(sockStream, returnBuffer);
        TmaxClient tmaxClient = (TmaxClient) sockStream.getProperty(JTmaxNCDConnectionListenerImpl.JTMAX_N_CONNECTION_ID);
        tmaxClient.setTpstarted(true);
    }

    /**
     * service user defined<br>
     * : JTmaxNCDMessageHandler<br>
     *
     * @param sockStream
     * @param rcvBuffer
     */
    private void serviceExecute(NIOSocketStream sockStream, WebtBuffer rcvBuffer) {
        WebtAttribute attr = new WebtAttribute(rcvBuffer.getHeader().getSvciFlags());

        boolean isTransacted = false;

        TmaxClient client = (TmaxClient) sockStream.getProperty(JTmaxNCDConnectionListenerImpl.JTMAX_N_CONNECTION_ID);
        int cliIndex = client.getCliIndex();

        // With TPBLOCK an acknowledgement of type 1028 carrying only the request's magic is sent
        // before the service runs.
        if (attr.isTPBLOCK()) {
            WebtControlBuffer returnBuffer = new WebtControlBuffer(
                    1028);
            returnBuffer.getHeader().setMagic(rcvBuffer.getHeader().getMagic());
            returnToClient(sockStream, returnBuffer);
        }

        // transaction call flag
        if (attr.isSet(0x04000000)) {
            beginTransaction(sockStream, rcvBuffer);
        }

        // TPNOTRAN turns off the transaction for this call only; the client's transacted flag is
        // left unchanged.
        isTransacted = client.getTransacted();

        if (attr.isTPNOTRAN())
            isTransacted = false;

        // A no-reply call gets no service handler, so nothing is sent back for it.
        if (attr.isTPNOREPLY()) {
            messageHandler.serviceExecute(cliIndex, rcvBuffer.getServiceName(), rcvBuffer);
            return;
        }

        // The handler keeps the request header so that its reply can copy the magic, sequence
        // number and other fields that match it to this request.
        messageHandler.serviceExecute(cliIndex,
                rcvBuffer.getServiceName(),
                rcvBuffer,
                new JTmaxNCDServiceHandlerImpl(sockStream,
                        this,
                        rcvBuffer.getHeader()),
                isTransacted);
    }

    /**
     * connectionConnected
     */
    public void connectionConnected(NIOSocketStream sockStream) throws SocketException {
        // Each connection gets its own index from the shared counter and is stored on the stream
        // under JTMAX_N_CONNECTION_ID, which every later lookup in this class depends on.
        TmaxClient client = new TmaxClient(cliIndex.increment());
        client.setCreationTime();
        client.setPort(sockStream.getSocket().getPort());
        client.setHostAddr(sockStream.getSocket().getInetAddress().getHostAddress());

        sockStream.setProperty(JTmaxNCDConnectionListenerImpl.JTMAX_N_CONNECTION_ID, client);

        // The open-session hook sees the new index before any TPSTART, whereas closeSession runs
        // only for started connections.
        if (openSession != null)
            openSession.openSession(client.getCliIndex());

        if (logger.isLoggable(500)) {
            logger.debug("connection connected > " + client.getCliIndex());
        }
    }

    public void connectionClosed(NIOSocketStream sockStream) {
        TmaxClient client = (TmaxClient) sockStream.getProperty(JTmaxNCDConnectionListenerImpl.JTMAX_N_CONNECTION_ID);

        if (logger.isLoggable(500)) {
            logger.debug("connection closed > " + client.getCliIndex());
        }

        // closeSession reaches the handler only when a TPSTART succeeded, so a connection that
        // never authenticated produces no close callback.
        if (client.isTpstarted()) {
            messageHandler.closeSession(client.getCliIndex());
        }

        client.setTpstarted(false);
    }

    public void receiveMessage(NIOSocketStream sockStream, Object msg, byte[] header) {
        if (logger.isLoggable(-2147483647))
            logger.dev("recive message");

        WebtBuffer rcvBuffer = getRcvBuffer(sockStream, msg, header);

        // A null buffer from getRcvBuffer leaves nothing to process, so the message is dropped.
        if (rcvBuffer == null)
            return;

        receiveMessage(sockStream, rcvBuffer);
    }

    public void receiveMessage(NIOSocketStream sockStream,
                               WebtBuffer buffer) {
        if (logger.isLoggable(-2147483647))
            logger.dev("recive message");

        if (logger.isLoggable(500)) {
            logger.debug("recive from client > "
                    + buffer.getHeader().toString());
        }

        TmaxClient client = (TmaxClient) sockStream
                .getProperty(JTmaxNCDConnectionListenerImpl.JTMAX_N_CONNECTION_ID);
        // The last-reply time is updated on every message before its type is checked, so even
        // messages rejected for a missing TPSTART count.
        client.setLastReplyTime();

        processMessage(sockStream, buffer);
    }

    /**
     * checkSecurity.<br>
     *
     * @param sockStream
     * @param rcvBuffer
     */
    private boolean checkSecurity(NIOSocketStream sockStream, WebtBuffer rcvBuffer) {
        // the check is skipped when domainpwd is not configured
        if (domainpwd.equals("") == false) {
            // The cast relies on the buffer being a TPSTART message; checkSecurity is called only
            // from processTPSTART.
            WebtStartBuffer startBuffer = (WebtStartBuffer) rcvBuffer;
            if (logger.isLoggable(-2147483647))
                logger.dev("security info > "
                        + startBuffer.getUserName().trim());
            // use the transaction domain information
            if (domainpwd.equals(startBuffer.getDomainPassword().trim()) == false) {
                // Only the domain password decides the result; the user name is just logged.
                return false;
            }
        }

        return true;
    }

    /**
     * setDefaultInfo.<br>
     *
     * @param dstBuffer
     * @param srcBuffer
     */
    private void setDefaultInfo(WebtBuffer dstBuffer, WebtBuffer srcBuffer) {
        // Example: a request of type 31 with sequence number 7 gives a reply of type 1031 with
        // sequence number 7 and the same magic, svciCd and thri.
        dstBuffer.getHeader().setMagic(srcBuffer.getHeader().getMagic());
        dstBuffer.getHeader().setMessageType(srcBuffer.getHeader().getMessageType() + 1000);
        dstBuffer.getHeader().setSequenceNumber(srcBuffer.getHeader().getSequenceNumber());
        dstBuffer.getHeader().setSvciCd(srcBuffer.getHeader().getSvciCd());
        dstBuffer.getHeader().setThri(srcBuffer.getHeader().getThri());
    }
}
