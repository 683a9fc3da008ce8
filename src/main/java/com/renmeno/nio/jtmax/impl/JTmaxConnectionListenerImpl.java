/*
 * Provides the shared base for the JTmaxN server's connection listeners. It reads the node name
 * and port from the server and keeps a client-index counter for subclasses. It turns a reply
 * WebtBuffer into bytes and writes them to the socket, and it rebuilds an incoming three-part byte
 * message into a WebtBuffer. The NIO callbacks here do nothing, so a subclass overrides them and
 * uses returnToClient and getRcvBuffer, and it reads the hook given to setOpenSession when a
 * connection opens.
 */
package com.renmeno.nio.jtmax.impl;

import com.renmeno.nio.common.WebtAsyncProperties;
import com.renmeno.nio.jtmax.JTmaxConnectionListener;
import com.renmeno.nio.jtmax.JTmaxNServer;
import com.renmeno.nio.jtmax.JTmaxOpenSession;
import com.renmeno.webtn.nio.NIOConnectionListener;
import com.renmeno.webtn.nio.NIOSocketStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;

import javax.transaction.xa.Xid;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.Utility;
import tmax.webt.util.WebtConnectionID;

/**
 * <p/>
 * JTmaxConnectionListenerImpl is the base connection listener of the JTmaxN server.
 * It serializes reply buffers to the client and rebuilds received messages into buffers.
 */
public class JTmaxConnectionListenerImpl implements JTmaxConnectionListener,
        NIOConnectionListener {

    /**
     * Key under which subclasses store each connection's TmaxClient as a socket-stream property;
     * every lookup must use this same key.
     */
    public static final String JTMAX_N_CONNECTION_ID = "com.renmeno.nio.jtmax.impl.TmaxClient";
    protected static final int NODE_NAME_SIZE = 16;
    protected Journal logger;
    protected String nodeName;
    protected int port;
    /**
     * Counter shared by all connections on this listener, started at 0 in init; subclasses take
     * the next value for each new client.
     */
    protected SynchronizedInt cliIndex;
    /**
     * Optional hook; stays null until setOpenSession is called.
     */
    protected JTmaxOpenSession openSession;

    /**
     * JTmaxConnection constructor comment.<br>
     *
     * @param server
     */
    public JTmaxConnectionListenerImpl(JTmaxNServer server) {
        super();
        init(server);
    }

    /**
     * Reads the server information and resets the client index.<br>
     *
     * @param server
     */
    private void init(JTmaxNServer server) {
        logger = WebtLogger.getDefaultLogger();

        nodeName = server.getNodeName();
        port = server.getPort();
        cliIndex = new SynchronizedInt(0);
    }

    @Override
    public void connectionConnected(NIOSocketStream sockStream) throws SocketException {
    }

    @Override
    public void connectionClosed(NIOSocketStream sockStream) {
    }

    @Override
    public void directRecover(NIOSocketStream sockStream, Xid[] xids) {
        // Only logs; this listener performs no recovery here.
        WebtLogger.getDefaultLogger().info("Wrong method call");
    }

    @Override
    public void receiveMessage(NIOSocketStream sockStream,
                               WebtBuffer buffer) {
    }

    @Override
    public void receiveMessage(NIOSocketStream sockStream,
                               Object msg,
                               byte[] header) {
    }

    @Override
    public void returnToClient(NIOSocketStream sockStream, WebtBuffer returnBuffer) {

        // Serializing into memory first means a serialization failure is reported before any byte
        // reaches the socket, so the peer never receives a partial reply.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        try {
            returnBuffer.serialize(out);
        } catch (IOException e) {
            logger.info("fail send to client - 1 ", e);
            throw new WebtIOException(12,
                    "serialization fail", e);
        }

        byte[] result = bout.toByteArray();
        try {
            if (logger.isLoggable(500))
                logger.debug("return to client start > "
                        + returnBuffer.getHeader().toString());

            // The dump starts at headerSize in the serialized bytes, so it shows the service data
            // after the header, limited to the length WebtAsyncProperties derives from svciLen.
            if (WebtAsyncProperties.isDump()) {
                int headerSize = returnBuffer.getHeader().getHeaderLength();
                int svciLen = returnBuffer.getHeader()
                        .getSvciLen();
                int dumpLen = WebtAsyncProperties.getDumpLength(svciLen);

                WebtLogger.getDefaultLogger().directLog("SEND-DATADUMP > ["
                        + returnBuffer.getBufferTypeString() + "] msgtype["
                        + returnBuffer.getHeader().getMessageType() + "] length["
                        + dumpLen + "/" + svciLen + "]"
                        + WebtLogger.ls
                        + Utility.getDump(result, headerSize, dumpLen));
            }

            // On a write failure the socket is closed and a WebtIOException is thrown, so callers
            // learn the reply was not delivered; each caller decides whether to catch it.
            sockStream.write(result);
        } catch (IOException e) {
            logger.info("fail send to client - 2", e);
            try {
                sockStream.closeSocket();
            } catch (Throwable t) {
            }
            sockStream.closeSocket();
            throw new WebtIOException(28, "conn", e);
        }

        if (logger.isLoggable(-2147483647))
            logger.dev("return to client end > "
                    + returnBuffer.getHeader().toString());
    }

    /**
     * <p/>
     * returns the rcvBuffer rebuilt from the received message parts<br>
     *
     * @param sockStream
     * @param msg
     * @param header
     * @return
     */
    protected WebtBuffer getRcvBuffer(NIOSocketStream sockStream, Object msg,
                                      byte[] header) {
        // msg must be a byte[][] with at least three parts; only the first three are joined, in
        // order, so parts of 10, 20 and 30 bytes give a 60-byte message with the second part at
        // offset 10 and the third at offset 30.
        byte[][] msgs = (byte[][]) msg;
        byte[] orgMsg = new byte[msgs[0].length + msgs[1].length
                + msgs[2].length];
        System.arraycopy(msgs[0], 0, orgMsg, 0, msgs[0].length);
        System.arraycopy(msgs[1], 0, orgMsg, msgs[0].length, msgs[1].length);
        System.arraycopy(msgs[2], 0, orgMsg, msgs[0].length + msgs[1].length,
                msgs[2].length);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                orgMsg));
        // A new WebtConnectionID is used for each parse, so no parsing state carries over between
        // messages.
        WebtInputStream input = new WebtInputStream(new WebtConnectionID(), in);
        return input.readBuffer();
    }

    /**
     * Subclasses read this field when a connection opens, so setting it late misses clients that
     * connected earlier.
     */
    public void setOpenSession(JTmaxOpenSession openSession) {
        this.openSession = openSession;
    }
}
