// Stand-in for the unavailable jeus.io.handler.StreamContentHandlerCreator library interface, written for this project.
package jeus.io.handler;

import java.io.IOException;

/** Makes the reader and the writer of a StreamHandler. */
public interface StreamContentHandlerCreator {

	StreamContentReader createContentReader(StreamHandler handler, int selectorType) throws IOException;

	StreamContentWriter createContentWriter(int selectorType, StreamHandler handler);
}
