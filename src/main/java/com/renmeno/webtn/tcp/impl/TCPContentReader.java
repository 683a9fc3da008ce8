package com.renmeno.webtn.tcp.impl;

import com.renmeno.webtn.nio.tcp.TCPMessageMaker;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentBuffer;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.protocol.message.MessageConstant;
import jeus.util.logging.JeusLogger;

/**
 * It sequentially reads data from buffer and configures message. 
 */
public class TCPContentReader implements StreamContentReader, MessageConstant {		

	/**
	 * a socket connectin which is assigned to this reader. 
	 */
	private StreamHandler streamHandler;		

	// build-up design flag of state-machine
	private int readState = 0;
	// the wanted length, kept with readState for the next call
	private int msgLen = 0;
	
	long startTime = 0;
	private StreamContentBuffer buffer;
	private TCPMessageMaker maker;

	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.io");
	
	public TCPContentReader(StreamHandler streamHandlerChannel, StreamContentBuffer buffer, TCPMessageMaker maker) {
		this.streamHandler = streamHandlerChannel;
		this.buffer = buffer;
		this.maker = maker;
		// The maker starts from its initial state for this connection.
		maker.reset();
		readState = 0;
	}
	
	@Override
	public void close() {
	}
	
	@Override
	public boolean hasOwnBuffer() {
		return false; // use parseMessage ( Buffer buffer) :: buffer now !
	}

	/**
	 * When read from channel, need to use this to read from JEUS Buffer
	 * 
	 * @param readBuffer
	 * @param length
	 * @return at most length bytes read from readBuffer
	 * @exception IOException
	 *                If an I/O error has occurred.
	 */
	private byte[] readBytesFromBuffer(Buffer readBuffer, int length) throws IOException {
		int remaining = readBuffer.remaining();
		
		// Returns fewer than length bytes when the buffer holds less; state 1 allows that only
		// when msgLen exceeds the buffer capacity.
		int temp = Math.min(length, remaining);
		
		byte[] result = new byte[temp];
		readBuffer.get(result, 0, temp);
		
		return result;
	}
	
	
	@Override
	public Object parseMessage(Buffer buffer) throws Throwable {
		buffer.flip();	// READ MODE 변환 
		try {
			boolean motor = true;
			try {				
				// The loop also ends once the handler is closed, returning null.
				while (motor && !streamHandler.isClosed()) {
					// 0 asks the maker for a length, 1 waits for enough bytes, 2 hands them over;
					// 0 and 1 fall through on purpose so one pass can go 0 to 1 to 2.
					switch (readState) {
					case 0:
							try {
								msgLen = maker.getWantedDataLength();
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							}
							if (msgLen > 0) {
								readState = 1;
							} else if (msgLen == 0) {
								Object[] ret;
								try {
									ret = maker.putWantedData(null); 
								} catch (Exception e) {
									e.printStackTrace();
									throw e;
								}
								if (ret != null) {
									readState = 0;
									return ret;
								} else {
									readState = 0;
									break;
								}
							} else {
								throw new Exception("Wrong wanted data length : "+ msgLen);
							}
						
					case 1:
						// all the wanted data, or a full buffer when more is wanted than it holds
						motor = (buffer.remaining() >= Math.min(msgLen, buffer.capacity()));
						if (!motor) {
							// readState stays 1 and the call returns null; the next call resumes
							// here with more bytes.
							break;
						} else {
							readState = 2;
						}
					case 2:
						byte[] message = readBytesFromBuffer(buffer, msgLen);
						Object[] ret;
						try {
							ret = maker.putWantedData(message);
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
						if (ret == null) {
							readState = 0;
							break;		
						} else {
							readState = 0;
							return ret;
						}						
					default:
						break;
					} // switch end		
				} // while end					
				return null;
			} catch (Exception ex) {
				// After a failure the next call restarts at state 0; the maker itself is not
				// reset.
				readState = 0;
				throw ex;
			}
		} finally {
			((NIOStreamHandler)streamHandler).getChannel().compactReadBuffer(); // DECREASE LEFT CNT(as leaving compacted buffer)
		}
  	} // parseMessage end

	@Override
	public Object getPiggybackData(byte[] data) throws IOException {
		return null;
	}

}
