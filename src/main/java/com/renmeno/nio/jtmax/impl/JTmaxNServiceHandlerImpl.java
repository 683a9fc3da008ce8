/*
 * Keeps the header fields of one incoming request together with the socket stream and listener it
 * arrived on. The fields are protected, so subclasses can read them when they handle the service
 * result.
 */
package com.renmeno.nio.jtmax.impl;

import com.renmeno.nio.jtmax.JTmaxConnectionListener;
import com.renmeno.nio.jtmax.JTmaxNServiceHandler;
import com.renmeno.webtn.nio.NIOSocketStream;

import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtHeader;

public class JTmaxNServiceHandlerImpl implements JTmaxNServiceHandler {

	protected NIOSocketStream sockStream;
	protected JTmaxConnectionListener listener;
	protected int msgType;
	protected int magic;
	protected int cd;
	protected int thri;
	protected int seqNo;
	protected int xidNclhno;
	protected int xidBqualno;
	protected int xidSeqno;
	protected int reserved;
	protected int reserved1;
	protected int reserved2;
	protected int reserved3;
	protected int txclii;
	
	

	/**
	 * Every header value is copied into a field here, so later code reads these fields rather than
	 * reqHeader.
	 */
	public JTmaxNServiceHandlerImpl(NIOSocketStream sockStream, JTmaxConnectionListener listener, WebtHeader reqHeader) {
		this.sockStream = sockStream;
		this.listener = listener;
		this.msgType = reqHeader.getMessageType();
		this.magic = reqHeader.getMagic();
		this.cd = reqHeader.getSvciCd();
		this.thri = reqHeader.getThri();
		this.seqNo = reqHeader.getSequenceNumber();
		this.xidNclhno = reqHeader.getXidNclhno();
		this.xidSeqno = reqHeader.getXidSeqno();
		this.xidBqualno = reqHeader.getXidBqualno();
		this.reserved = reqHeader.getReserved();
		this.reserved1 = reqHeader.getReserved1();
		this.reserved2 = reqHeader.getReserved2();
		this.reserved3 = reqHeader.getReserved3();
		this.txclii = reqHeader.getTxClii();
	}

	/**
	 * Both serviceFinished overloads are empty here; calling them on this class sends no reply.
	 */
	@Override
	public void serviceFinished(int rval, int rcode, WebtBuffer rBuffer) {
	}

	@Override
	public void serviceFinished(int rval, int rcode, int errorCode, WebtBuffer rBuffer) {
	}
	
}
