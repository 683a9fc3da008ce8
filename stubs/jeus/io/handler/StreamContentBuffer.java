// Stand-in for the unavailable jeus.io.handler.StreamContentBuffer library type, written for this project.
package jeus.io.handler;

public interface StreamContentBuffer {
}
