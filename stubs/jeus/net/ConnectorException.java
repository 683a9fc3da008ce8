// Stand-in for the unavailable jeus.net.ConnectorException library class, written for this project.
package jeus.net;

public class ConnectorException extends Exception {

	public ConnectorException(String message) {
		super(message);
	}
}
