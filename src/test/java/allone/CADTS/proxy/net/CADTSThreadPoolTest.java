/*
 * Tests CADTSThreadPool with jobs that record the thread they ran on and then block on a latch.
 * This lets a test hold pool threads busy, count them, and release them all at once. The tests
 * check how the pool grows up to its maximum, reuses idle threads, refuses work when full, trims
 * idle threads back to the start count, and ends every thread on destroy, including a destroy that
 * comes right after a job finishes.
 */
package allone.CADTS.proxy.net;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CADTSThreadPoolTest {

	/**
	 * Written by jobs on several pool threads at once, so every access synchronises on it.
	 */
	private final Set<Thread> used = new HashSet<Thread>();

	private Runnable job(final CountDownLatch release, final CountDownLatch started) {
		return new Runnable() {
			public void run() {
				synchronized (used) {
					used.add(Thread.currentThread());
				}
				// Counting down only after recording the thread means that once started.await
				// returns, used holds every thread that started.
				started.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		};
	}

	/**
	 * How many of the threads are alive, once that is the expected count or 3 s have passed.
	 */
	private static int alive(Set<Thread> threads, int expected) throws Exception {
		int n;
		long end = System.currentTimeMillis() + 3000;
		do {
			Thread.sleep(20);
			n = 0;
			for (Thread t : threads) {
				n += t.isAlive() ? 1 : 0;
			}
		} while (n != expected && System.currentTimeMillis() < end);
		return n;
	}

	@Test
	public void addJobUsesIdleThreadsThenNewOnesUpToTheMaximum() throws Exception {
		// The pool starts with 1 thread and allows at most 2.
		CADTSThreadPool pool = new CADTSThreadPool(1, 2, 60000, 60000);
		try {
			Thread.sleep(200); // the start thread stands by
			CountDownLatch release = new CountDownLatch(1);
			CountDownLatch started = new CountDownLatch(2);
			pool.addJob(job(release, started));
			pool.addJob(job(release, started));
			assertTrue(started.await(2, TimeUnit.SECONDS));
			try {
				// Both threads are still blocked on release, so a third job is refused with
				// "Thread pool is full!".
				pool.addJob(job(release, started));
				fail();
			} catch (Exception e) {
				assertEquals("Thread pool is full!", e.getMessage());
			}
			release.countDown();
			Thread.sleep(200);
			Set<Thread> two = new HashSet<Thread>(used);
			CountDownLatch again = new CountDownLatch(2);
			pool.addJob(job(release, again));
			pool.addJob(job(release, again));
			assertTrue(again.await(2, TimeUnit.SECONDS));
			// The two new jobs ran on the same two threads, so used did not grow.
			assertEquals(two, used);
		} finally {
			pool.destroy();
		}
	}

	@Test
	public void idleThreadsPastTheStartCountAreTrimmedAndDestroyEndsTheRest() throws Exception {
		// At most 3 threads. Once the jobs end, idle threads beyond the start count of 1 are
		// trimmed, so alive drops to 1 and then to 0 after destroy.
		CADTSThreadPool pool = new CADTSThreadPool(1, 3, 100, 50);
		Thread.sleep(200);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch started = new CountDownLatch(3);
		for (int i = 0; i < 3; i++) {
			pool.addJob(job(release, started));
		}
		assertTrue(started.await(2, TimeUnit.SECONDS));
		release.countDown();
		assertEquals(1, alive(used, 1));
		pool.destroy();
		assertEquals(0, alive(used, 0));
	}

	@Test
	public void destroyRightAfterAJobEndsReturnsAndEndsEveryThread() throws Exception {
		final Exception[] failed = new Exception[1];
		// getAllStackTraces returns a new map, so this key set is a snapshot of the threads that
		// exist before the rounds start.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Thread rounds = new Thread() {
			public void run() {
				try {
					// 500 rounds, each destroying the pool just as its only job ends; a hang in
					// any round keeps this thread alive past the 10 s join.
					for (int i = 0; i < 500; i++) {
						CADTSThreadPool pool = new CADTSThreadPool(1, 4, 60000, 30000);
						CountDownLatch done = new CountDownLatch(1);
						// A latch of count 0 lets the job return as soon as it has counted down
						// done.
						pool.addJob(job(new CountDownLatch(0), done));
						done.await();
						pool.destroy();
					}
				} catch (Exception e) {
					failed[0] = e;
				}
			}
		};
		// A daemon thread, so a hung round does not stop the JVM from exiting.
		rounds.setDaemon(true);
		rounds.start();
		rounds.join(10000);
		assertTrue("destroy deadlocked", !rounds.isAlive());
		assertEquals(null, failed[0]);
		Set<Thread> left = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		left.removeAll(before);
		assertEquals("pool threads left after destroy", 0, alive(left, 0));
	}
}
