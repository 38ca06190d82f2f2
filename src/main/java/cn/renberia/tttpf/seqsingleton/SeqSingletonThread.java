/*
 * Exercises the shared counter: main starts 500 threads, and each prints its five-digit thread
 * number beside a counter value 10000 times.
 */
package cn.renberia.tttpf.seqsingleton;

public class SeqSingletonThread extends Thread {
	private static int threadCount = 0;
	/**
	 * Assigned during construction, which main runs on a single thread, so the numbers run from 1
	 * to 500.
	 */
	private int threadNum = ++threadCount;
	private int i =10000;

	@Override
	public void run() {
		do {
			System.out.println(String.format("%05d %s", threadNum, SeqSingleton.getInstance().getCounter()));
		} while (--i != 0) ;
	}

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < 500; i++) {
			SeqSingletonThread ct = new SeqSingletonThread();
			ct.start();
		}
	}

}
