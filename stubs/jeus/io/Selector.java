// Stand-in for the unavailable jeus.io.Selector library class, written for this project.
package jeus.io;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One daemon thread running a java.nio selector. Registrations are queued and done by that
 * thread; each ready key's attachment (a Runnable) is run on it.
 */
public class Selector implements Runnable {

	private final String name;
	private final java.nio.channels.Selector selector;
	private final Queue<Runnable> pendingRegistrations = new ConcurrentLinkedQueue<Runnable>();
	private volatile boolean running;
	private Thread thread;

	public Selector(String name) throws IOException {
		this.name = name;
		this.selector = java.nio.channels.Selector.open();
	}

	public synchronized void start() {
		running = true;
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops the thread, which closes the java.nio selector on its way out. */
	public synchronized void destroySelector() {
		running = false;
		if (thread == null) {
			try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			selector.wakeup();
		}
	}

	/**
	 * Registers the channel (non-blocking) on the selector thread; when it is ready, onReady runs
	 * there.
	 */
	public void register(final SelectableChannel channel, final int ops, final Runnable onReady) {
		pendingRegistrations.add(new Runnable() {
			public void run() {
				try {
					channel.register(selector, ops, onReady);
				} catch (ClosedChannelException e) {
					// closed before it got registered: nothing to watch
				}
			}
		});
		selector.wakeup();
	}

	/** Makes the selector thread go round its loop, e.g. to drop the keys of closed channels. */
	public void wakeup() {
		selector.wakeup();
	}

	public void run() {
		try {
			while (running) {
				Runnable registration;
				while ((registration = pendingRegistrations.poll()) != null) {
					registration.run();
				}
				selector.select();
				for (SelectionKey key : selector.selectedKeys()) {
					((Runnable) key.attachment()).run();
				}
				selector.selectedKeys().clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
