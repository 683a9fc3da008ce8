// Stand-in for the unavailable jeus.net.SocketID library interface, written for this project.
package jeus.net;

/** Address of a remote node. */
public interface SocketID {

	String getHost();

	int getBasePort();
}
