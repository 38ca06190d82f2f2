/*
 * Hands out increasing numbers from 1 through one shared instance; getInstance creates it lazily
 * under a lock.
 */
package cn.renberia.tttpf.seqsingleton;

import java.util.concurrent.atomic.AtomicInteger;

public class SeqSingleton {
	private AtomicInteger atomicInteger;

	private SeqSingleton(int initialValue) {
		atomicInteger = new AtomicInteger(initialValue);
	}

	private static SeqSingleton obj = null;

	public static synchronized SeqSingleton getInstance() {
		if (obj == null) {
			obj = new SeqSingleton(1);
		}
		return obj;
	}

	public int getCounter() {
		// Atomically returns the current value and then adds one, so concurrent callers get
		// distinct numbers.
		return atomicInteger.getAndIncrement();
	}
	
	
}
