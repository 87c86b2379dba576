/*
 * A background thread that measures link delay through captain.checkCADTSSpeed(timeout) and
 * averages the latest few measurements. run calls checkPing, then sleeps interval ms, and repeats
 * until destroy sets the flag. checkPing and getPingResult share resultList and lock on it, so the
 * job thread and callers never see it half-updated.
 */
package allone.CADTS.proxy.ping;

import allone.CADTS.proxy.Captain;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>
 * Title: PingJob
 * </p>
 * 
 */
public class PingJob extends Thread {

	private boolean isDestroy = false;

	private long interval;

	private Captain captain;

	private int recordTimes = 3;

	private long timeout = 10000l;

	private LinkedList<PingResult> resultList = new LinkedList<PingResult>();

	PingJob(long interval, int recordTimes, long timeout, Captain captain) {
		this.captain = captain;
		this.interval = interval;
		this.recordTimes = recordTimes;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		while (!isDestroy) {
			if (!isDestroy)
				checkPing();
			try {
				Thread.sleep(interval);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void destroy() {
		isDestroy = true;
		// Interrupting wakes the thread from its sleep (the exception is swallowed), so the loop
		// rechecks the flag at once instead of after a full interval.
		this.interrupt();
	}

	private void checkPing() {
		long ping = captain.checkCADTSSpeed(timeout);
		PingResult result = new PingResult();
		// A negative delay counts as a timeout and is stored as the full timeout value, so it
		// pulls the average up.
		if (ping < 0) {
			result.setPing(timeout);
			result.setTimeout(true);
		} else {
			result.setPing(ping);
			result.setTimeout(false);
		}

		synchronized (resultList) {
			// Newest results sit at the head, and old ones drop from the tail, so at most
			// recordTimes entries are kept.
			while (resultList.size() >= recordTimes)
				resultList.removeLast();
			resultList.addFirst(result);
		}
	}

	public PingResult getPingResult() {
		synchronized (resultList) {
			if (resultList.isEmpty()) {
				PingResult pr = new PingResult();
				pr.setTimeout(false);
				// Before the first check finishes, callers get a non-timeout guess of half the
				// timeout, for example 5000 for 10000.
				pr.setPing(timeout / 2);
				return pr;
			}else{
				long ping=0;
				boolean isTimeout=true;
				int times=0;
				Iterator<PingResult> it=resultList.iterator();
				PingResult pr;
				while(it.hasNext()){
					pr=it.next();
					// Each entry's flag is ANDed in, so the result is a timeout only when every
					// kept check timed out. For example, 100, 200 and a timed-out 10000 give
					// 10300/3 = 3433, not a timeout.
					isTimeout&=pr.isTimeout();
					ping+=pr.getPing();
					times++;
				}
				pr=new PingResult();
				if(times==0)
					pr.setPing(0);
				else
					pr.setPing(ping/times);
				pr.setTimeout(isTimeout);
				return pr;
			}

		}
	}
}
