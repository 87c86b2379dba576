/*
 * Checks how PingJob averages its newest records. A Captain subclass replaces checkCADTSSpeed with
 * a fixed list of pings, and once the list runs out it counts down done and sleeps, so the result
 * stops changing. resultAfter then reads the result and destroys the job. The job starts at half
 * its timeout, 500 for 1000 ms.
 */
package allone.CADTS.proxy.ping;

import allone.CADTS.proxy.Captain;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PingJobTest {

	/**
	 * Runs a job of 3 records and 1000 ms timeout over the given pings (-1 for a timeout).
	 */
	private static PingResult resultAfter(final long... pings) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Captain captain = new Captain("CADTS", "ping") {
			private int next = 0;

			public long checkCADTSSpeed(long pingtimeout) {
				// Once every given ping has been used, the job is parked in a long sleep so the
				// result cannot change while the test reads it.
				if (next == pings.length) {
					done.countDown();
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}
					return -1;
				}
				return pings[next++];
			}
		};
		// Records 3 pings with a 1000 ms timeout.
		PingJob job = new PingJob(1, 3, 1000, captain);
		assertEquals(500, job.getPingResult().getPing());
		job.start();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		PingResult result = job.getPingResult();
		job.destroy();
		return result;
	}

	@Test
	public void averagesTheNewestAndTimesOutOnlyWhenAllDid() throws Exception {
		// The newest three records are -1, 100 and 200. A timeout counts as 1000 ms, so the
		// average is 1300/3 = 433, and isTimeout stays false because only one of the three timed
		// out.
		PingResult mixed = resultAfter(300, -1, 100, 200);
		assertEquals(false, mixed.isTimeout());
		assertEquals((1000 + 100 + 200) / 3, mixed.getPing());

		// The newest three are all timeouts, so isTimeout is true and the ping is 1000.
		PingResult lost = resultAfter(100, -1, -1, -1);
		assertEquals(true, lost.isTimeout());
		assertEquals(1000, lost.getPing());
	}
}
