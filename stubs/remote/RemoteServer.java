/*
 * Stand-in for the remote server that the client endpoint (com.renmeno.nio.webt) connects to.
 * That server is a host program that can't be had here; this plain blocking-socket version
 * answers the messages the client sends, computing every answer from the request, so the
 * client's jobs can run on this machine. It binds 127.0.0.1 only, and speaks TLS when it is given
 * an SSLContext.
 */
package remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInputStream;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.util.WebtConnectionID;

public class RemoteServer {

	private static final int XAER_NOTA = -4;

	private final int port;
	private final SSLContext sslContext;
	private ServerSocket serverSocket;
	private final List<Socket> clients = new ArrayList<Socket>();
	// in-doubt xids (prepared, not yet committed or rolled back), kept across connections
	private final Map<String, TmaxXid> inDoubt = new LinkedHashMap<String, TmaxXid>();

	public RemoteServer(int port) {
		this(port, null);
	}

	public RemoteServer(int port, SSLContext sslContext) {
		this.port = port;
		this.sslContext = sslContext;
	}

	public static void main(String[] args) throws IOException {
		RemoteServer server = new RemoteServer(Integer.parseInt(args[0]));
		server.start();
		System.out.println("remote server stand-in listening on 127.0.0.1:" + server.port);
	}

	public synchronized void start() throws IOException {
		serverSocket = sslContext == null ? new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
				: sslContext.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "remote-server-accept");
		t.start();
	}

	public synchronized void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		for (Socket s : clients) {
			close(s);
		}
		clients.clear();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			synchronized (this) {
				clients.add(socket);
			}
			new Thread(new Runnable() {
				public void run() {
					serve(socket);
				}
			}, "remote-server-" + socket.getPort()).start();
		}
	}

	private void serve(Socket socket) {
		try {
			WebtInputStream in = new WebtInputStream(new WebtConnectionID(), new DataInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			while (true) {
				WebtBuffer request = in.readBuffer();
				if (request.getHeader().getMessageType() == 2) {
					break;
				}
				List<WebtBuffer> answers = answer(request);
				for (WebtBuffer reply : answers) {
					copyIds(reply.getHeader(), request.getHeader());
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					reply.serialize(new DataOutputStream(bout));
					synchronized (out) {
						out.write(bout.toByteArray());
						out.flush();
					}
				}
			}
		} catch (Exception e) {
			// end of stream or a broken connection ends this client
		} finally {
			close(socket);
			synchronized (this) {
				clients.remove(socket);
			}
		}
	}

	private List<WebtBuffer> answer(WebtBuffer request) throws IOException {
		WebtHeader header = request.getHeader();
		int type = header.getMessageType();
		List<WebtBuffer> answers = new ArrayList<WebtBuffer>();
		switch (type) {
		case 1: // TPSTART
		case 203: // ping
			answers.add(new WebtControlBuffer(type + 1000));
			break;
		case 3:
		case 4: // service call: the echo service
			if (new WebtAttribute(header.getSvciFlags()).isTPNOREPLY()) {
				break;
			}
			WebtCarrayBuffer reply = new WebtCarrayBuffer();
			reply.getHeader().setMessageType(type + 1000);
			reply.getHeader().setSvciName(header.getSvciNameString());
			reply.setBytes(request.getBytes());
			answers.add(reply);
			break;
		case 112: // prepare
			synchronized (inDoubt) {
				TmaxXid xid = xidOf(header);
				inDoubt.put(key(xid), xid);
			}
			answers.add(xaReply(header, type + 1000, 0));
			break;
		case 113: // commit
		case 114: // rollback
			boolean known;
			synchronized (inDoubt) {
				known = inDoubt.remove(key(xidOf(header))) != null;
			}
			answers.add(known ? xaReply(header, type + 1000, 0) : xaReply(header, type + 2000, XAER_NOTA));
			break;
		case 174: // pending transactions
			WebtBuffer pending = pendingList();
			if (pending != null) {
				answers.add(pending);
			}
			break;
		case 1173: // recovery decisions
			applyDecisions(request.getBytes());
			break;
		default:
			System.out.println("remote server stand-in: message type " + type + " not served");
		}
		return answers;
	}

	private WebtBuffer pendingList() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		int count;
		synchronized (inDoubt) {
			count = inDoubt.size();
			for (TmaxXid xid : inDoubt.values()) {
				out.writeInt(0);
				xid.serialize(out);
				out.writeInt(0);
			}
		}
		if (count == 0) {
			return null;
		}
		WebtControlBuffer list = new WebtControlBuffer(173);
		list.getHeader().setReturnCode(count);
		list.setBytes(bout.toByteArray());
		return list;
	}

	private void applyDecisions(byte[] records) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(records));
		while (in.available() >= 4) {
			int decision = in.readInt();
			TmaxXid xid = new TmaxXid(0, 0, 0);
			xid.deserialize(in);
			in.readInt();
			String outcome = (decision == 113 || decision == 116) ? "committed"
					: (decision == 114 || decision == 115) ? "rolled back" : null;
			if (outcome == null) {
				continue;
			}
			synchronized (inDoubt) {
				if (inDoubt.remove(key(xid)) != null) {
					System.out.println("remote server stand-in: " + xid + " " + outcome + " by recovery");
				}
			}
		}
	}

	private static WebtBuffer xaReply(WebtHeader request, int type, int returnCode) {
		WebtControlBuffer reply = new WebtControlBuffer(type);
		reply.getHeader().setReturnCode(returnCode);
		reply.getHeader().setXidNclhno(request.getXidNclhno());
		reply.getHeader().setXidSeqno(request.getXidSeqno());
		reply.getHeader().setXidBqualno(request.getXidBqualno());
		return reply;
	}

	private static void copyIds(WebtHeader reply, WebtHeader request) {
		reply.setMagic(request.getMagic());
		reply.setSequenceNumber(request.getSequenceNumber());
		reply.setSvciCd(request.getSvciCd());
	}

	private static TmaxXid xidOf(WebtHeader header) {
		return new TmaxXid(header.getXidNclhno(), header.getXidSeqno(), header.getXidBqualno());
	}

	private static String key(TmaxXid xid) {
		return xid.getFormatId() + "/" + xid.getGTIDValue() + "/" + xid.getBQIDValue();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
