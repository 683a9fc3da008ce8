// Stand-in for the unavailable jeus.io.handler.StreamContentWriter library interface, written for this project.
package jeus.io.handler;

/** Turns bytes to be sent into the buffers written to the channel. */
public interface StreamContentWriter {

	Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header);
}
