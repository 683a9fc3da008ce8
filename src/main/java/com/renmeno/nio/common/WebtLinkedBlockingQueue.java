/*
 * Provides a LinkedBlockingQueue whose offer succeeds only while a permit flag is set. The owner
 * can clear the flag to make a ThreadPoolExecutor refuse to queue a task.
 */
package com.renmeno.nio.common;

import java.util.concurrent.LinkedBlockingQueue;

public class WebtLinkedBlockingQueue<E> extends LinkedBlockingQueue<E> {
	
	private boolean isPermitOffer = false;

	public boolean isPermitOffer() {
		return isPermitOffer;
	}

	public void setPermitOffer(boolean isPermitOffer) {
		this.isPermitOffer = isPermitOffer;
	}
	
	public WebtLinkedBlockingQueue() {
		super();
	}
	public WebtLinkedBlockingQueue(int workQSize) {
		super(workQSize);
	}


	@Override
	public boolean offer(E e) {
		// While the flag is false, which is its initial value, offer returns false even when
		// capacity is free.
		if (!isPermitOffer())
			return false;
		return super.offer(e);
	}

	public static void main(String[] args) {

	}
	
}
