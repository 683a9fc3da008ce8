// Stand-in for the unavailable jeus.io.handler.StreamContentReader library interface, written for this project.
package jeus.io.handler;

import java.io.IOException;

import jeus.io.buffer.Buffer;

/**
 * Turns the bytes read from a connection into messages. parseMessage gets the read buffer in
 * write mode and returns a message, or null when it needs more bytes.
 */
public interface StreamContentReader {

	void close();

	boolean hasOwnBuffer();

	Object parseMessage(Buffer buffer) throws Throwable;

	Object getPiggybackData(byte[] data) throws IOException;
}
