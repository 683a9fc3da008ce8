// Stand-in for the unavailable jeus.util.protocol.ssl.SSLConfig library class, written for this project.
package jeus.util.protocol.ssl;

import java.util.HashMap;

/** SSL settings by name; SSL is not used here, so nothing reads them. */
public class SSLConfig extends HashMap<String, Object> {
}
