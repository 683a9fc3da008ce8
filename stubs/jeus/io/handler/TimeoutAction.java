// Stand-in for the unavailable jeus.io.handler.TimeoutAction library type, written for this project.
package jeus.io.handler;

public interface TimeoutAction {
}
