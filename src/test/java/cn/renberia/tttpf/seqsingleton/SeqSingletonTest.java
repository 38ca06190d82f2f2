/*
 * Tests SeqSingleton, a shared counter reached through getInstance, and SeqSingletonThread, which
 * prints numbered lines. The first test captures stdout while three threads run. It then requires
 * 10000 lines from each thread, keyed by a five-digit first field, and no second field seen twice.
 * The last test resets the static instance by reflection and races two threads on the first
 * getInstance call.
 */
package cn.renberia.tttpf.seqsingleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SeqSingletonTest {
	@Test
	public void threadsPrintTenThousandLinesEachWithNoNumberTwice() throws Exception {
		// Restored in finally so a failing join does not leave System.out redirected for the other
		// tests.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			SeqSingletonThread[] threads = new SeqSingletonThread[3];
			for (int i = 0; i < threads.length; i++) {
				threads[i] = new SeqSingletonThread();
				threads[i].start();
			}
			for (SeqSingletonThread thread : threads) {
				thread.join();
			}
		} finally {
			System.setOut(stdout);
		}
		Map<String, Integer> linesPerThread = new HashMap<>();
		Set<String> numbers = new HashSet<>();
		for (String line : out.toString().split("\\R")) {
			String[] fields = line.split(" ");
			assertTrue(line, fields[0].matches("\\d{5}"));
			linesPerThread.merge(fields[0], 1, Integer::sum);
			// Set.add returns false on a number already seen, so any number handed out twice fails
			// here.
			assertTrue(line, numbers.add(fields[1]));
		}
		assertEquals(3, linesPerThread.size());
		for (int lines : linesPerThread.values()) {
			assertEquals(10000, lines);
		}
	}

	@Test
	public void oneCounterCountsUpByOne() {
		SeqSingleton counter = SeqSingleton.getInstance();
		assertSame(counter, SeqSingleton.getInstance());
		int first = counter.getCounter();
		// This holds only while no other thread calls getCounter between the two reads.
		assertEquals(first + 1, SeqSingleton.getInstance().getCounter());
	}

	@Test
	public void threadsCallingFirstTogetherShareOneCounter() throws Exception {
		// obj is static, so it is set with a null target; clearing it makes the next getInstance
		// build a new instance.
		Field obj = SeqSingleton.class.getDeclaredField("obj");
		obj.setAccessible(true);
		for (int round = 0; round < 2000; round++) {
			obj.set(null, null);
			// One latch releases both threads together, to raise the chance that both see obj as
			// null. 2000 rounds are needed because the race only shows up now and then.
			CountDownLatch start = new CountDownLatch(1);
			SeqSingleton[] instances = new SeqSingleton[2];
			Thread[] threads = new Thread[2];
			for (int i = 0; i < threads.length; i++) {
				int k = i;
				threads[i] = new Thread(() -> {
					try {
						start.await();
					} catch (InterruptedException e) {
					}
					instances[k] = SeqSingleton.getInstance();
				});
				threads[i].start();
			}
			start.countDown();
			for (Thread thread : threads) {
				thread.join();
			}
			assertSame(instances[0], instances[1]);
		}
	}
}
