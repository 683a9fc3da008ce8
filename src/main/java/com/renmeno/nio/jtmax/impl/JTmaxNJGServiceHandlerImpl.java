package com.renmeno.nio.jtmax.impl;

import com.renmeno.nio.jtmax.JTmaxConnectionListener;
import com.renmeno.webtn.nio.NIOSocketStream;

import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;

/**
 * Class <code> JTmaxNJGServiceHandlerImpl </code> is for jg gateway.
 */

public class JTmaxNJGServiceHandlerImpl extends JTmaxNServiceHandlerImpl {

	public JTmaxNJGServiceHandlerImpl(NIOSocketStream sockStream,
			JTmaxConnectionListener listener, WebtHeader webtHeader) {

		super(sockStream, listener, webtHeader);
	}

	/**
	 * This method is called when service is finished. For example, when tpreturn in
	 * service code, tmax called this method.
	 * 
	 * @param rval -
	 *            return value
	 * @param rcode -
	 *            result code
	 */
	@Override
	public void serviceFinished(int rval, int rcode, WebtBuffer rBuffer) {
		// Uses error code 11 when the caller gives none.
		this.serviceFinished(rval, rcode, 11, rBuffer);
	}

	/**
	 * This method is called when service is finished. For example, when tpreturn in
	 * service code, tmax called this method.
	 * 
	 * @param rval -
	 *            return value
	 * @param rcode -
	 *            result code
	 * @param errorCode -
	 *            error code sent when the service did not succeed.
	 */
	@Override
	public void serviceFinished(int rval, int rcode, int errorCode,
			WebtBuffer rBuffer) {
		// With no reply buffer, an empty control buffer is built. Its constructor takes the magic
		// value as an argument.
		if (rBuffer == null)
			rBuffer = new WebtControlBuffer(magic);

		rBuffer.getHeader().setSvciFlags(0);

		// rval TPSUCCESS gives reply type msgType+1000 and clears the flags. Any other rval
		// gives msgType+2000 and carries errorCode in the svci flags.
		if (rval == TPSUCCESS) {
			rBuffer.getHeader().setMessageType(
					msgType + 1000);
			rBuffer.getHeader().setSvciFlags(0);
			rBuffer.getHeader().setReturnCode(rcode);
		} else {
			rBuffer.getHeader().setMessageType(
					msgType + 2000);
			rBuffer.getHeader().setSvciFlags(errorCode);
			rBuffer.getHeader().setReturnCode(rcode);
		}

		// Every request header field is copied back so the peer can match the reply to its request
		// and transaction.
		rBuffer.getHeader().setMagic(magic);
		rBuffer.getHeader().setSequenceNumber(seqNo);
		rBuffer.getHeader().setThri(thri);
		rBuffer.getHeader().setSvciCd(cd);
		rBuffer.getHeader().setXidNclhno(xidNclhno);
		rBuffer.getHeader().setXidSeqno(xidSeqno);
		rBuffer.getHeader().setXidBqualno(xidBqualno);
		rBuffer.getHeader().setReserved(reserved);
		rBuffer.getHeader().setReserved1(reserved1);
		rBuffer.getHeader().setReserved2(reserved2);
		rBuffer.getHeader().setReserved3(reserved3);
		rBuffer.getHeader().setTxClii(txclii);

		listener.returnToClient(sockStream, rBuffer);
	}
}
