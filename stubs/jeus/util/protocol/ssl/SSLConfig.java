// Stand-in for the unavailable jeus.util.protocol.ssl.SSLConfig library class, written for this project.
package jeus.util.protocol.ssl;

import java.util.HashMap;

/** SSL settings by name; the stand-in Connector makes client-mode TLS connections and reads none of them. */
public class SSLConfig extends HashMap<String, Object> {
}
