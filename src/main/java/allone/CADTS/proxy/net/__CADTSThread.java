/*
 * Reusable worker for CADTSThreadPool: it runs the job given through setJob and records when it
 * finished. It then hands itself back with __reStandBy and waits on its lock for the next job.
 * suicide or pool destruction ends the loop, and the pool can read __getSleepGap for idle time.
 */
package allone.CADTS.proxy.net;

/**
 * 线程池中的原始线程
 *
 */
class __CADTSThread extends Thread {

	/**
	 * GUID
	 */
	private String guid;

	/**
	 * 线程池
	 */
	private CADTSThreadPool pool;

	/**
	 * 线程同步锁
	 */
	private Object lock = new Object();

	/**
	 * 将要执行的任务
	 */
	private Runnable job = null;

	/**
	 * 上次活动时间
	 */
	private long lastActiveTime;

	/**
	 * 是否死亡
	 */
	private boolean isDead = false;

	/**
	 * 构造函数
	 * 
	 * @param pool
	 */
	public __CADTSThread(CADTSThreadPool pool) {
		super();
		this.pool = pool;
		this.guid = System.currentTimeMillis() + "_" + Math.random() + "_" + this.hashCode();
		this.setName("__CADTSThread:" + guid);
	}

	/**
	 * 执行run函数
	 */
	public void run() {
		while (!pool.isDestroy() && !isDead) {
			if (job != null) {
				try {
					job.run();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					this.lastActiveTime = System.currentTimeMillis();
					job = null;
				}
			}
			if (pool.isDestroy() || isDead) {
				return;
			}
			this.__jobFinished();
		}
	}

	/**
	 * 当通道分配到任务时调用
	 * 
	 * @param job
	 */
	public void setJob(Runnable job) {
		synchronized (lock) {
			this.job = job;
			lock.notifyAll();
		}
	}

	/**
	 * 任务执行完毕后让出通道
	 */
	private void __jobFinished() {
		synchronized (lock) {
			if (isDead) {
				return;
			}
			// Called while lock is held, and wait releases it, so a setJob sent right after the
			// handback blocks until wait starts and its notify is not lost.
			pool.__reStandBy(this);
			try {
				lock.wait();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 自杀接口
	 */
	public void suicide() {
		this.isDead = true;
		job = null;
		try {
			this.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the guid
	 */
	public String getGuid() {
		return guid;
	}

	/**
	 * 获取休眠间隔时间
	 * 
	 * @return
	 */
	long __getSleepGap() {
		// lastActiveTime is 0 until a first job ends, so the gap then equals the current time in
		// ms.
		return System.currentTimeMillis() - this.lastActiveTime;
	}

}
