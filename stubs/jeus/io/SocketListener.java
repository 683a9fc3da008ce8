// Stand-in for the unavailable jeus.io.SocketListener library interface, written for this project.
package jeus.io;

import java.io.IOException;
import java.net.Socket;

/** Told by an Acceptor about accepted sockets and about the accept loop starting and ending. */
public interface SocketListener {

	void onSocket(Socket socket);

	void acceptStarted();

	/** The accept loop ended on an error; the server socket is already closed. */
	void acceptFailed(IOException e);

	void acceptStopped();
}
