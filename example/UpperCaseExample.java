/*
 * Runs a server and a client in one process over loopback. UpperCaseHandler answers each replying
 * call, and main starts the server on a free port and points a client endpoint at it. main then
 * sends "hello, world" to the service TOUPPER and prints the answer. Both sides are stopped in the
 * finally block even when the call throws.
 */
import java.net.ServerSocket;

import com.renmeno.nio.jtmax.JTmaxNCDMessageHandler;
import com.renmeno.nio.jtmax.JTmaxNServiceHandler;
import com.renmeno.nio.jtmax.impl.JTmaxNServerImpl;
import com.renmeno.nio.webt.impl.WebtEndpointImpl;
import com.renmeno.nio.webt.impl.WebtNServiceImpl;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtCarrayBuffer;

/**
 * Starts a CD server whose service upper-cases the request, connects a client endpoint to it,
 * makes one blocking call and prints the answer.
 */
public class UpperCaseExample {

	/**
	 * Only the replying serviceExecute does any work; the other callbacks are empty, so one-way
	 * calls, session closes and transaction commands are accepted and ignored.
	 */
	static class UpperCaseHandler implements JTmaxNCDMessageHandler {
		public void serviceExecute(int cliIndex, String svcName, WebtBuffer buffer,
				JTmaxNServiceHandler handler, boolean transacted) {
			WebtCarrayBuffer reply = new WebtCarrayBuffer();
			// The bytes are decoded and re-encoded with the platform default charset, so "hello,
			// world" comes back as "HELLO, WORLD"; the reply goes out through serviceFinished with
			// success and user code 0.
			reply.setBytes(new String(buffer.getBytes()).toUpperCase().getBytes());
			handler.serviceFinished(JTmaxNServiceHandler.TPSUCCESS, 0, reply);
		}
		public void serviceExecute(int cliIndex, String svcName, WebtBuffer buffer) { }
		public void closeSession(int cliIndex) { }
		public void beginTransaction(int cliIndex, JTmaxNServiceHandler handler) { }
		public void commitTransaction(int cliIndex, JTmaxNServiceHandler handler) { }
		public void rollbackTransaction(int cliIndex, JTmaxNServiceHandler handler) { }
	}

	public static void main(String[] args) throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port, whose number is kept after this socket
		// closes so that the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		JTmaxNServerImpl server = new JTmaxNServerImpl("example", port, 10, new UpperCaseHandler());
		server.setLoacalBindAddress("127.0.0.1");
		server.startServer();

		WebtEndpointImpl endpoint = new WebtEndpointImpl();
		endpoint.setMainServerInfo("127.0.0.1", port);
		endpoint.startClientManager("example-client", 2, 1);
		try {
			WebtCarrayBuffer request = new WebtCarrayBuffer();
			request.setBytes("hello, world".getBytes());
			WebtBuffer answer = new WebtNServiceImpl(endpoint).tpcall(request, "TOUPPER", new WebtAttribute(), 5000);
			System.out.println("answer: " + new String(answer.getBytes()));
		} finally {
			// The client manager is stopped before the server.
			endpoint.stopClientManager();
			server.stopServer();
		}
	}
}
