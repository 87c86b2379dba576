/*
 * Thread that runs the pool's trim routine, starting itself as soon as it is constructed.
 */
package allone.CADTS.proxy.net;

/**
 * 线程池裁剪周期线程
 *
 */
class __CADTSThreadPoolTrimer extends Thread {

	/**
	 * 线程池
	 */
	CADTSThreadPool pool;

	/**
	 * 构造函数
	 * 
	 * @param pool
	 */
	public __CADTSThreadPoolTrimer(CADTSThreadPool pool) {
		super();
		this.pool = pool;
		// Must follow the pool assignment, because run reads pool on the new thread.
		this.start();
	}

	/**
	 * 运行线程
	 */
	public void run() {
		pool.__RunTrim();
	}

}
