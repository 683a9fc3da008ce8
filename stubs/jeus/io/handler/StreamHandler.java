// Stand-in for the unavailable jeus.io.handler.StreamHandler library interface, written for this project.
package jeus.io.handler;

import java.io.IOException;
import java.net.Socket;

/** One connection: writes go out on its socket, what is read goes to its receiver. */
public interface StreamHandler {

	Socket getSocket();

	boolean isClosed();

	void close(Object reason);

	void write(byte[] bytes) throws IOException;

	void write(byte[] bytes, int offset, int length) throws IOException;
}
