/*
 * Runs Runnable jobs on a pool of worker threads that grows on demand up to maxNum and is trimmed
 * back toward beginNum. Busy workers sit in runningThreadMap, keyed by each thread's guid, and
 * idle ones sit in waitingThreadList. addJob reuses an idle worker or starts a new one, and
 * __reStandBy moves a worker from the map back to the list. __RunTrim periodically retires workers
 * idle longer than maxInactiveGap, and destroy sets the flag and calls suicide on every tracked
 * worker. Both collections are only touched under lock, except for the size reads in __log.
 */
package allone.CADTS.proxy.net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * Thread pool for add job.加强的线程池,根据可配置时间定时进行线程压缩
 */
public class CADTSThreadPool {
    private int beginNum;
    private int maxNum;
    private int maxInactiveGap;//unit:ms
    private int checkGap;//unit:ms

    /**
     * Once destroy sets it, __RunTrim exits and any worker returning through __reStandBy is
     * retired at once.
     */
    private boolean isDestroy = false;

    private Object lock = new Object();

    /**
     * Busy workers keyed by guid; its size plus the idle list's size is what addJob checks against
     * maxNum.
     */
    private HashMap runningThreadMap = new HashMap();
    /**
     * Returning workers go on the head and addJob reuses from the tail, so the longest-idle worker
     * is reused first.
     */
    private LinkedList waitingThreadList = new LinkedList();

    private __CADTSThreadPoolTrimer trimer;

    //===========================Ready To Open==========================

    /**
     *
     * @param beginNum int 初始启动时建立的线程数
     * @param maxNum int 最大同时并发任务数
     * @param maxInactiveGap int 多长时间无执行定义为magic sleep 时间,单位ms,建议60秒(60000)
     * @param checkGap int 多长时间对整个线程池进行检查,删除超过maxInactiveGap的线程,单位ms
     */
    public CADTSThreadPool(int beginNum, int maxNum, int maxInactiveGap, int checkGap) {
        this.beginNum = beginNum;
        this.maxNum = maxNum;
        this.maxInactiveGap = maxInactiveGap;
        this.checkGap = checkGap;

        trimer = new __CADTSThreadPoolTrimer(this);

        for (int i = 0; i < beginNum; i++) {
            __CADTSThread thread = new __CADTSThread(this);
            thread.start();
        }
    }

    //===========================Destroy==========================
    public boolean isDestroy() {
        return isDestroy;
    }

    public void destroy() {
        isDestroy = true;
        // Any exception from interrupting the trimmer is ignored so destroy still goes on to
        // retire the workers.
        try { trimer.interrupt(); } catch (Exception ex1) {}

        synchronized (lock) {
            Iterator it = waitingThreadList.iterator();
            while (it.hasNext()) {
                __CADTSThread thread = (__CADTSThread) it.next();
                thread.suicide();//set to done status
            }
            it = runningThreadMap.values().iterator();
            while (it.hasNext()) {
                __CADTSThread thread = (__CADTSThread) it.next();
                thread.suicide();//set to done status
            }

            waitingThreadList.clear();
            runningThreadMap.clear();
        }
    }

    //===========================Add Job==========================

    /**
     *
     * @param job Runnable
     * @throws Exception 如果最大线程数超过,添加失败会抛异常Thread pool is full!
     */
    public void addJob(Runnable job) throws Exception {
        synchronized (lock) {
            __CADTSThread thread = null;
            // A new worker is created only when none is idle, and only while busy plus idle stays
            // under maxNum; since the idle list is empty here, 600 busy with maxNum 600 throws.
            if (waitingThreadList.isEmpty()) {
                if (runningThreadMap.size() + waitingThreadList.size() >= maxNum) {
                    throw new Exception("Thread pool is full!");
                }
                thread = new __CADTSThread(this);
                runningThreadMap.put(thread.getGuid(), thread);
                thread.setJob(job);
                thread.start();
            } else {
                // Takes the oldest idle worker from the tail and hands it the job through setJob,
                // without starting a new thread.
                thread = (__CADTSThread) waitingThreadList.removeLast();
                runningThreadMap.put(thread.getGuid(), thread);
                thread.setJob(job);
            }
        }
    }

    void __reStandBy(__CADTSThread thread) {
        synchronized (lock) {
            runningThreadMap.remove(thread.getGuid());
            waitingThreadList.addFirst(thread);
            if (isDestroy) {
                thread.suicide();//destroy has passed: do not wait
            }
        }
    }

    /**
     * Loops every checkGap ms until destroy, removing idle workers whose sleep gap exceeds
     * maxInactiveGap but never taking the total below beginNum.
     */
    void __RunTrim() {
        while (!isDestroy) {
            try {
                Thread.sleep(checkGap);
            } catch (Exception ex) {
            }
            if (isDestroy) {
                return;
            }
            synchronized (lock) {
                // Only the surplus above beginNum may go; e.g. 3 busy + 12 idle with beginNum 10
                // allows at most 5 removals, and a zero or negative surplus removes none.
                int toRemoveNum = runningThreadMap.size() + waitingThreadList.size() -
                                  beginNum;
                Iterator it = waitingThreadList.iterator();
                while (it.hasNext() && toRemoveNum > 0) {
                    __CADTSThread thread = (__CADTSThread) it.next();
                    if (thread.__getSleepGap() > maxInactiveGap) {
                        thread.suicide();
                        it.remove();
                        toRemoveNum--;
                    }
                }
            }
        }
    }

    /**
     * Prints the counts to standard output; 'Dead size' counts idle workers already past
     * maxInactiveGap that the next trim may retire.
     */
    void __log() {
        int waitSize = waitingThreadList.size();
        int activeSize = runningThreadMap.size();
        int deadNum = 0;
        synchronized (lock) {
            Iterator it = waitingThreadList.iterator();
            while (it.hasNext()) {
                __CADTSThread thread = (__CADTSThread) it.next();
                if (thread.__getSleepGap() > maxInactiveGap) {
                    deadNum++;
                }
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("\r\n-------------------\r\n");
        sb.append("CADTS Proxy Thread Pool Info:\r\n");
        sb.append("Totle thread num:" + (waitSize + activeSize));
        sb.append("\r\n");
        sb.append("Active size:" + activeSize);
        sb.append("\r\n");
        sb.append("Waiting size:" + waitSize);
        sb.append("\r\n");
        sb.append("Dead size:" + deadNum);
        sb.append("\r\n");
        sb.append("-------------------\r\n");
        System.out.println(sb);
    }

}
