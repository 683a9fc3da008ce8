/*
 * Serializes webt buffers into the byte arrays that the socket stream writes. Every builder puts
 * headerVersion into the header's magic field, and the payload and ping builders also put the call
 * descriptor into both the sequence number and the svci cd and zero the etc field. Each then
 * serializes through a DataOutputStream into a ByteArrayOutputStream. If serialization throws, the
 * trace is printed and the method returns null instead of bytes.
 */
package com.renmeno.nio.webt.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.io.WebtStartBuffer;

public class WebtUtil {
    /**
     * Written as the magic value of every header built here; it is static and not final, so a
     * change affects every message built afterwards.
     */
    public static int headerVersion = 0x90352082;

    public static byte[] getStartMessage(String userName, String userPassword,
                                         String domainName, String domainPassword) {
        byte[] res = null;
        // Passes the four credentials straight into the start buffer, with 0 as its last argument.
        WebtStartBuffer start = new WebtStartBuffer(userName, userPassword, domainName, domainPassword, 0);
        start.getHeader().setMagic(headerVersion);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            start.serialize(new DataOutputStream(baos));
            res = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static byte[] getEndMessage() {
        byte[] res = null;
        // Control buffer type 2 is the message that closeSocket writes before closing.
        WebtControlBuffer control = new WebtControlBuffer(2);
        control.getHeader().setMagic(headerVersion);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            control.serialize(new DataOutputStream(baos));
            res = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static byte[] getPayloadMessage(int cd, WebtBuffer tx,
                                           String serviceName, WebtAttribute attribute,
                                           WebtEventHandler handler) {
        byte[] res = null;
        WebtHeader txHeader = tx.getHeader();
        txHeader.setMagic(headerVersion);
        txHeader.setSequenceNumber(cd);
        txHeader.setSvciCd(cd);
        // Sets the message type to 4 for the tpacall path; the other builders leave the caller's
        // type as it is.
        txHeader.setMessageType(4);
        // ORs the attribute into the flags already on the buffer rather than replacing them, e.g.
        // existing flags 2 with attribute value 1 give 3; a null attribute throws a
        // NullPointerException here.
        txHeader.setSvciFlags(attribute.value() | txHeader.getSvciFlags());
        txHeader.setSvciName(serviceName);
        txHeader.setEtc(0);
        if (WebtLogger.getDefaultLogger().isLoggable(-2147483647)) {
            // Recomputes the OR after the flags were set, which yields the same value because
            // OR-ing the same bits again changes nothing.
            WebtLogger.getDefaultLogger().dev("input svci flag (" + (attribute.value() | txHeader.getSvciFlags()) + ")");
            WebtLogger.getDefaultLogger().dev(txHeader.toString() + ":svciflag(" + txHeader.getSvciFlags() + ")");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            tx.serialize(new DataOutputStream(baos));
            res = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Sets no message type or service name, so the type set by the caller (3, 203 or 1203) is the
     * one sent.
     */
    public static byte[] getPayloadPingMessage(int cd, WebtBuffer tx) {
        byte[] res = null;
        WebtHeader txHeader = tx.getHeader();
        txHeader.setMagic(headerVersion);
        txHeader.setSequenceNumber(cd);
        txHeader.setSvciCd(cd);
        txHeader.setEtc(0);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            tx.serialize(new DataOutputStream(baos));
            res = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static byte[] getPayloadMessage(int cd, WebtBuffer tx,
                                           WebtEventHandler handler) {
        byte[] res = null;
        WebtHeader txHeader = tx.getHeader();
        txHeader.setMagic(headerVersion);
        txHeader.setSequenceNumber(cd);
        txHeader.setSvciCd(cd);
        txHeader.setEtc(0);
        // Unlike the tpacall builder, this log call is not guarded by isLoggable, so the header
        // string is built on every call.
        WebtLogger.getDefaultLogger().dev(txHeader.toString() + ":svciflag(" + txHeader.getSvciFlags() + ")");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            tx.serialize(new DataOutputStream(baos));
            res = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
