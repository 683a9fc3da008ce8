/*
 * Wraps one TCP connection as a webt call stream: outgoing calls, pings and control messages are
 * serialized by WebtUtil and written to the socket, and each incoming buffer enters through
 * received, which routes it by call descriptor. Each tpacall or xa_call takes a descriptor from
 * the static sequencer and, when given a handler, registers it on the endpoint under that
 * descriptor before writing, so that received can find it when the reply arrives. sendStartMessage
 * blocks on this object's monitor until setStarted is called or the timeout ends. lastReplyTime is
 * refreshed on every received buffer, whether or not a handler is found for it.
 */
package com.renmeno.nio.webt.impl;

import com.renmeno.nio.webt.WebtSocketStream;
import com.renmeno.webtn.tcp.impl.TCPSocketStreamImpl;

import java.net.Socket;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.Utility;

public class WebtSocketStreamImpl implements WebtSocketStream {
    /**
     * Static, so one counter is shared by every stream instance; every outgoing message, pings
     * included, takes its call descriptor from it.
     */
    public static final SynchronizedInt sequencer = new SynchronizedInt(0);
    /**
     * Property key under which the constructor stores this stream on the underlying TCP socket;
     * setProperty refuses to overwrite it.
     */
    public static final String TCPSOCKET_KEY = "com.renmeno.nio.tmax.impl.TMAXSocketStream.tcpSocket";
    public static final String SESSIONID_KEY = "com.renmeno.nio.tmax.impl.TMAXSoketStream.sessionID";
    /**
     * Service name put on the ping control buffer when the endpoint is set to use only tpacall.
     */
    public static final String PING_SERVICE = "dus$%@tjq";
    private TCPSocketStreamImpl tcpSocket;
    private WebtEndpointImpl tmaxEndpoint;
    /**
     * Set by setStarted and read by sendStartMessage, both while holding this object's monitor.
     */
    boolean isStarted;
    private boolean isMain;
    /**
     * Stays 0 until the first received buffer or a call to setLastReplyTime.
     */
    private long lastReplyTime;

    public WebtSocketStreamImpl(WebtEndpointImpl tmaxEndpoint, TCPSocketStreamImpl tcpSocket) {
        this.tcpSocket = tcpSocket;
        this.isStarted = false;
        this.tmaxEndpoint = tmaxEndpoint;
        // Stores a back-reference so that code holding only the TCP socket can reach this stream
        // through TCPSOCKET_KEY.
        tcpSocket.setProperty(TCPSOCKET_KEY, this);
    }

    @Override
    public void closeSocket() {
        // The end message is written before the socket is closed; if the write fails, the trace is
        // printed and the socket is still closed.
        byte[] req = WebtUtil.getEndMessage();
        try {
            tcpSocket.write(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tcpSocket.closeSocket();
    }

    @Override
    public Object getProperty(Object key) {
        return tcpSocket.getProperty(key);
    }

    @Override
    public Socket getSocket() {
        return tcpSocket.getSocket();
    }

    @Override
    public boolean isClosed() {
        return tcpSocket.isClosed();
    }

    @Override
    public boolean setProperty(Object key, Object content) {
        // Rejects only TCPSOCKET_KEY, returning false, so the constructor's back-reference can't
        // be replaced; any other key is passed to the TCP socket.
        if (key.equals(TCPSOCKET_KEY))
            return false;
        else
            tcpSocket.setProperty(key, content);
        return true;
    }

    public void received(WebtBuffer rx) {
        // 마지막시간 갱신
        lastReplyTime = System.currentTimeMillis();
        if (WebtLogger.getDefaultLogger().isLoggable(-2147483647))
            WebtLogger.getDefaultLogger().dev("recived : " + rx.getHeader());
        // call descriptor
        int cd = rx.getCallDescriptor();
        // find message handler
        if (WebtLogger.getDefaultLogger().isLoggable(500))
            WebtLogger.getDefaultLogger().debug("message recived > " + rx.getHeader());
        // A null result means no handler was registered for this descriptor (for example a call
        // made with a null handler), and the buffer is only logged.
        WebtEventHandler handler = (WebtEventHandler) tmaxEndpoint.getMessageHandler(cd);

        if (handler != null) {
            WebtHeader header = rx.getHeader();
            int msgtype = header.getMessageType();
            // Rounds the type down to its thousand by integer division, e.g. 1203 / 1000 = 1, then
            // * 1000 = 1000, which selects the event case; type 4 gives 0 and falls to the error
            // case.
            msgtype /= 1000;
            msgtype *= 1000;
            switch (msgtype) {
            case 1000: {
                if (WebtLogger.getDefaultLogger().isLoggable(-2147483647))
                    WebtLogger.getDefaultLogger().dev("received/handleEvent  " + rx + "handler > " + handler);
                // Passes only the part below 1000, so type 1203 arrives at the handler as 203.
                handler.handleEvent(header.getMessageType() % 1000,
                                    rx, header.getSvciLen(), header.getSvciFlags());
                if (WebtLogger.getDefaultLogger().isLoggable(-2147483647))
                    WebtLogger.getDefaultLogger().dev("handleEvent call finish");
                break;
            }
            default: {
                // In the error path the svci flags field carries the error code.
                int tperr = header.getSvciFlags();
                WebtException e;
                if (tperr != 0) {
                    switch (tperr) {
                    // Code 11 is reported as a WebtServiceFailException; every other nonzero code
                    // becomes a WebtServiceException carrying that code.
                    case 11:
                        e = new WebtServiceFailException("tpcall failed [" + tperr + ":"
                            + WebtException.getTPErrorMessage(tperr) + "]", rx);
                        break;
                    default:
                        e = new WebtServiceException(tperr, "tpcall failed [" + tperr + ":"
                            + WebtException.getTPErrorMessage(tperr) + "]", rx);
                    }
                } else {
                    // A zero code on exactly type 1003 throws out of received, and the handler is
                    // never told; any other type with a zero code is reported to the handler under
                    // code 12.
                    if (header.getMessageType() == 1003)
                        throw new RuntimeException("tperr is 0");
                    e = new WebtServiceException(12, "tpcall failed ["
                        + 12 + ":" + WebtException.getTPErrorMessage(12) + "]",
                                                 rx);
                }
                handler.handleError(e);
                break;
            }
            }
        } else {
            if (WebtLogger.getDefaultLogger().isLoggable(700))
                WebtLogger.getDefaultLogger().info("message discard " + rx);
        }
    }

    @Override
    public void tpacall(WebtBuffer tx,
                        String serviceName,
                        WebtAttribute attribute,
                        long readTimeout,
                        WebtEventHandler handler) throws WebtException {
        int cd = sequencer.increment();

        if (handler != null) {
            // Registered before the write, because a reply that arrives before registration would
            // find no handler in received and be discarded.
            tmaxEndpoint.putMessageHandler(cd, readTimeout, handler);

        }
        if (WebtLogger.getDefaultLogger().isLoggable(500))
            WebtLogger.getDefaultLogger().debug("call cd :" + cd + ", handler > " + handler);
        byte[] req = WebtUtil.getPayloadMessage(cd, tx, serviceName, attribute, handler);
        try {
            tcpSocket.write(req);
        } catch (Exception e) {
            e.printStackTrace();
            // The write failure is printed and then rethrown as a WebtException.
            throw new WebtException("Connection is abnormally closed!!");
        }
    }

    public synchronized void setStarted() {
        isStarted = true;
        // Wakes a thread blocked in sendStartMessage.
        notifyAll();
    }

    public boolean sendStartMessage(String userName, String userPassword,
                                    String domainName, String domainPassword, long timeout) {
        byte[] req = WebtUtil.getStartMessage(userName, userPassword, domainName, domainPassword);
        try {
            tcpSocket.write(req);
            synchronized (this) {
                // Checked under the lock before waiting, so a setStarted that ran before this
                // block is not missed.
                if (isStarted)
                    return true;
                else {
                    // A timeout of zero or less waits with no time limit.
                    if (timeout <= 0)
                        wait();
                    else {
                        wait(timeout);
                    }

                    // Still false after a timeout or a wakeup without setStarted, so control falls
                    // through to close the socket.
                    if (isStarted)
                        return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Restores the interrupt flag that wait() cleared when it threw.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
        }
        // Reached on every failure (write error, interrupt, timeout), so a stream that did not
        // start is always closed.
        tcpSocket.closeSocket();
        return false;
    }

    //ASYNC Call (response event listener 를 사용)
    @Override
    public void xa_call(WebtBuffer tx, WebtEventHandler handler) {
        int cd = sequencer.increment();
        if (handler != null) {
            // This overload registers the handler without a read timeout; the next one passes one.
            tmaxEndpoint.putMessageHandler(cd, handler);
        }
        byte[] req = WebtUtil.getPayloadMessage(cd, tx, handler);
        try {
            tcpSocket.write(req);
        } catch (Exception e) {
            e.printStackTrace();
            throw new WebtException("Connection is abnormally closed!!");
        }
    }

    @Override
    public void xa_call(WebtBuffer tx, WebtEventHandler handler,
                        long readTimeout) {
        int cd = sequencer.increment();
        if (handler != null) {
            tmaxEndpoint.putMessageHandler(cd, readTimeout, handler);
        }
        byte[] req = WebtUtil.getPayloadMessage(cd, tx, handler);
        try {
            tcpSocket.write(req);
        } catch (Exception e) {
            e.printStackTrace();
            throw new WebtException("Connection is abnormally closed!!");
        }
    }

    @Override
    public void setBackup() {
        isMain = false;
    }

    @Override
    public void setMain() {
        isMain = true;
    }

    /**
     * Role flag set by setMain and setBackup; it starts false.
     */
    public boolean isMain() {
        return isMain;
    }
    
    public long getLastReplyTime() {
        return lastReplyTime;
    }

    public void setLastReplyTime()
    {
        lastReplyTime = System.currentTimeMillis();
    }

    public void nping() {
        int cd = sequencer.increment();
        WebtBuffer tx;
        // Picks the ping form by endpoint setting: a type-3 control buffer addressed to
        // PING_SERVICE, or otherwise a type-203 control buffer.
        if (tmaxEndpoint.isUseOnlyTpacall()) {
            tx = new WebtControlBuffer(3);
            tx.getHeader().setSvciName(PING_SERVICE);
        } else {
            tx = new WebtControlBuffer(203);
        }
        if (WebtLogger.getDefaultLogger().isLoggable(500))
            WebtLogger.getDefaultLogger().debug("send to rgw nping request" + tx.getHeader());
        byte[] req = WebtUtil.getPayloadPingMessage(cd, tx);
        try {
            tcpSocket.write(req);
        } catch (Exception e) {
            WebtLogger.getDefaultLogger().info("nping request fail", e);
            // Write failures are logged at info level and rethrown as a WebtException with code
            // 28.
            throw new WebtException(28, "nping request fail!!", e);
        }
    }

    public void pingReply(WebtBuffer rcvBuffer) {
        // Reuses the incoming ping buffer as the reply, setting type 1203 on it.
        rcvBuffer.getHeader().setMessageType(1203);
        if (WebtLogger.getDefaultLogger().isLoggable(500))
            WebtLogger.getDefaultLogger().debug("send to rgw " + rcvBuffer.getHeader().toString());
        // Keeps the incoming buffer's call descriptor instead of taking a new one, so the reply
        // carries the same descriptor as the request.
        byte[] req = WebtUtil.getPayloadPingMessage(rcvBuffer.getCallDescriptor(), rcvBuffer);
        try {
            tcpSocket.write(req);
        } catch (Exception e) {
            WebtLogger.getDefaultLogger().info("nping request fail", e);
            throw new WebtException(28, "nping request fail!!", e);
        }
    }

    public void directSend(WebtBuffer sndBuf) {
        // Each send takes a fresh descriptor, and the ping builder writes it over the buffer's
        // sequence number and svci cd.
        int cd = sequencer.increment();
        byte[] req = WebtUtil.getPayloadPingMessage(cd, sndBuf);
        if (WebtLogger.getDefaultLogger().isLoggable(-2147483647))
        {
            int type = sndBuf.getHeader().getMessageType();
            // With dev logging on, every sent buffer is dumped except ping replies (1203).
            if (type != 1203)
                WebtLogger.getDefaultLogger().dev("send dump" + Utility.getDump(req));
        }
        try {
            tcpSocket.write(req);
        } catch (Exception e) {
            WebtLogger.getDefaultLogger().info("direct send msg fail", e);
            throw new WebtException(28, "direct send msg fail!!", e);
        }
    }
}
