// Stand-in for the unavailable jeus.io.handler.StreamContentReceiver library interface, written for this project.
package jeus.io.handler;

/** Gets what happens on a StreamHandler: messages, the end of the connection, finished writes. */
public interface StreamContentReceiver {

	void receiveException(Exception exception, StreamHandler handler);

	void receiveContent(Object content, StreamHandler handler, byte[] header);

	void writeDone();

	boolean requireSequentialProcess();
}
