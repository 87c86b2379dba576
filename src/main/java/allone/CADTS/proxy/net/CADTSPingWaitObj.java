/*
 * Lets one thread block until a ping reply arrives or a timeout expires, and returns the
 * milliseconds elapsed since construction; another thread wakes it through pingReturn.
 */
package allone.CADTS.proxy.net;

/**
 *
 * Ping wait obj.
 */
public class CADTSPingWaitObj {
    private String pingID;
    /**
     * Timing starts at construction, not at the wait, so the result includes any time spent before
     * waitForPingBack.
     */
    private long startTime = System.currentTimeMillis();
    private boolean isNotified = false;
    private boolean isTimedout = false;


    public CADTSPingWaitObj(String pingID) {
        isNotified = false;
        this.pingID = pingID;
    }

    /**
     *
     * @param time long
     * @return long The user time = end - start on ms. return -1 when timeout or exception.
     */
    public synchronized long waitForPingBack(long time) {
        try {
            if (!isNotified) {
                // Assumed timed out until callNotify clears it; if the wait ends without a notify,
                // it stays true and -1 is returned.
                isTimedout = true;
                if (time <= 0) {
                    wait();
                } else {
                    wait(time);
                }
            }
        } catch (Exception ex) {
            return -1;
        }
        if (isTimedout) {
            return -1;
        }
        return System.currentTimeMillis() - startTime;

    }

    public synchronized void pingReturn() {
        callNotify();
    }

    private synchronized void callNotify() {
        isNotified = true;
        isTimedout = false;
        notifyAll();
    }

    public String getPingID() {
        return pingID;
    }
}
