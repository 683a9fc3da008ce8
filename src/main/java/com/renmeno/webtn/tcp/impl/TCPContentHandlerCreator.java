/*
 * Builds per-connection readers, writers and buffers for the JEUS stream handler. Reads get a
 * TCPContentReader fed by a new TCPMessageMaker from the factory set through
 * setMessageMakerFactory, which must be called first or reader creation fails. Write types get a
 * TCPNIOContentWriter, and buffers are direct with an 8-byte reserve at the front.
 */
package com.renmeno.webtn.tcp.impl;

import com.renmeno.webtn.nio.tcp.TCPMessageMaker;
import com.renmeno.webtn.nio.tcp.TCPMessageMakerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;

public class TCPContentHandlerCreator implements StreamContentHandlerCreator {

	/**
	 * classloader.
	 */
	protected ClassLoader classloader;

	private TCPMessageMakerFactory makerFactory;
	
	public TCPContentHandlerCreator() {
		classloader = TCPContentHandlerCreator.class.getClassLoader();
	}
	
	public TCPContentHandlerCreator(ClassLoader loader) {
		classloader = loader;
	}
	
	public void setMessageMakerFactory(TCPMessageMakerFactory makerFactory) {
		this.makerFactory = makerFactory;
	}
	
	/*
	 * @see ContentHandlerCreator#createContentReader(StreamHandler, int)
	 */
	public final StreamContentReader createContentReader(StreamHandler endpoint, int selectorType) throws IOException	{
		try {
			TCPContentReader reader = null;
			switch (selectorType) {
			case SelectionKey.OP_READ: 
				TCPMessageMaker maker = makerFactory.createTCPMessageMaker(endpoint.getSocket());
				// No buffer of its own is given; data arrives through parseMessage.
				reader = new TCPContentReader(endpoint, null, maker);
				break;
			default:
				throw new RuntimeException("no");
			}
			return reader;
		} catch (Exception e) {
			// Any failure, including an unsupported selector type or a missing factory, is
			// rethrown as an IOException carrying the original cause.
			IOException ie = new IOException();
			ie.initCause(e);
			throw ie;
		}
	}

	/*
	 * @see ContentHandlerCreator#createContentWriter(int, StreamHandler)
	 */
	public final StreamContentWriter createContentWriter(int selectorType, StreamHandler endpoint) {
		return createContentWriterInternal(selectorType, endpoint);
	}

	protected StreamContentWriter createContentWriterInternal(int selectorType, StreamHandler endpoint) {
		switch (selectorType) {
		// 1 is the value of SelectionKey.OP_READ, so read and write types both get a writer.
		case 1:
		case SelectionKey.OP_WRITE: // nio used
			return new TCPNIOContentWriter(classloader);
		default:
			throw new RuntimeException("no");
		}
	}
	
	/*
	 * @see ContentHandlerCreator#createByteBuffer()
	 */
	public ByteBuffer createByteBuffer(int size) {
		// reserve an 8-byte offset at the front
		ByteBuffer buffer = ByteBuffer.allocateDirect(size+8);
		// Writes start after the reserve: size 1024 allocates 1032 bytes with position 8, leaving
		// 1024 usable.
		buffer.position(8);
		return buffer;
	}

	/*
	 * @see StreamContentHandlerCreator#createTimeoutAction()
	 */
	public TimeoutAction createTimeoutAction() {
		return null;
	}

	/*
	 * @see ContentHandlerCreator#getUniqueSequence()
	 */
	public int getUniqueSequence() {
		// Every connection gets sequence 0.
		return 0;
	}

	public Buffer createBuffer(int size) {
		// reserve an 8-byte offset at the front
		Buffer buffer = Buffer.allocateDirect(size+8);
		buffer.position(8);
		return buffer;
	}

	public StreamContentWriter createContentWriter(StreamHandler endpoint,
			int selectorType) {
		// Same call with the arguments in the other order.
		return createContentWriter(selectorType, endpoint);
	}
}
