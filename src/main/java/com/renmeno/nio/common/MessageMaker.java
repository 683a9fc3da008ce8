/*
 * Reassembles framed messages from a TCP stream as a three-phase state machine. The caller asks
 * getWantedDataLength how many bytes to read next, then hands them to putWantedData. The phases
 * read a 4-byte magic, then the rest of a header whose size depends on that magic, then a body
 * whose length comes from the header. Body chunks accumulate until the full length arrives. An
 * unknown magic or a negative body length closes the socket and yields -1.
 */
package com.renmeno.nio.common;

import com.renmeno.webtn.nio.tcp.TCPMessageMaker;

import java.net.Socket;

import jeus.util.ByteUtil;

public class MessageMaker implements TCPMessageMaker {
	static final int MAGIC_STATE = 0;
	static final int LENGTH_STATE = 1;
	static final int DATA_STATE = 2;
	int count;

	@Override
	public void setSocket(Socket socket) {
		  this.socket = socket;
	}

	int state = MAGIC_STATE;
	int length;
	int magic;

	byte[] magicBytes;
    byte[] header;
	
	byte[] orgData;
	byte[] resultData;

	Socket socket;
    
	private static final int MAGIC_LENGTH = 4; // int
    private static final int V4_OFFSET_LENGTH = 96;
    private static final int DEFAULT_OFFSET_LENGTH = 80;
    

	@Override
	public void reset() {
		state = MAGIC_STATE;
	}

	@Override
	public int getWantedDataLength() {
		int len = 0;
		switch (state) {
		case MAGIC_STATE:
			return MAGIC_LENGTH;
		case LENGTH_STATE:
			// total header length (including magic) depends on the protocol magic
			switch(this.magic) {
			// The total header size includes the magic, so the request is 4 fewer bytes: magic
			// 0x90352082 asks for 132 more bytes and magic 9999 asks for 92.
			case 0x90352082:
				len = 136;
				break;
			case 9999:
				len = 96;
				break;
			default:
                 try {
					this.socket.close();
                    return -1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return len-MAGIC_LENGTH;
		case DATA_STATE:
			if (length < 0) {
				try {
					this.socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return -1;
			}
			return length;
		}
		return 0;
	}


	/**
	 * b[0] MAGIC
	 * b[1] header
	 * b[2] data
	 * b[3] check length */
	@Override
	public Object[] putWantedData(byte[] data) {
		switch (state) {
		case MAGIC_STATE:
			magicBytes = data;
			magic = ByteUtil.convertToInt(data);
			state = LENGTH_STATE;
			// Clears the body buffer at each new magic so the bytes of consecutive messages are
			// not concatenated.
			resultData = new byte[0];
			break;
		case LENGTH_STATE:
			header = data;
			int offset = DEFAULT_OFFSET_LENGTH;
			if(magic == 0x90352082) {
				offset = V4_OFFSET_LENGTH;
			}
			// The offset indexes the header array, which excludes the magic: byte 96 for magic
			// 0x90352082, otherwise byte 80.
			length = ByteUtil.convertToInt(data, offset);
			state = DATA_STATE;
			break;
		case DATA_STATE:
			if (data == null) {
				data = new byte[0];
			}
			state = MessageMaker.MAGIC_STATE;
			boolean check = (data.length == length);
			byte[] checking = new byte[1];
			checking[0] = (byte) (check ? 1 : 0);
			// On a short chunk, the remaining length shrinks and the state stays DATA, so the next
			// request asks only for the rest. For example, length 100 with a 60-byte chunk gives
			// flag 0 and leaves 40; a following 40-byte chunk gives flag 1 and returns to MAGIC.
			if(!check) {
				length -= data.length;
				state = MessageMaker.DATA_STATE;
			}else {
				state = MessageMaker.MAGIC_STATE;
			}
			byte[] tmps = new byte[resultData.length+data.length];
			if(resultData.length != 0) {
				System.arraycopy(resultData, 0, tmps, 0, resultData.length);
			}
			System.arraycopy(data, 0, tmps, resultData.length, data.length);
			resultData = tmps;
			// Every DATA chunk returns the body accumulated so far, and the header also goes out
			// as the second element.
			return new Object[] {new byte[][]{magicBytes, header, resultData, checking}, header};
		}
		return null;
	}

}
