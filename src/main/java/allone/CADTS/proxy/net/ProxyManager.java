/*
 * Owns the CADTS connection for one service and user. init stores the address, then builds a CMD
 * or DATA NetProxy and retries until its handshake succeeds, then starts a monitor thread. Read
 * and send errors from the proxy call createProxy again, which destroys the old proxy and
 * reconnects; received objects go to the subclass through dealWithRecObj. The monitor reports the
 * connection state to an optional CADTSMonitorable every 5 s. isDestroy stops both the reconnect
 * loop and the monitor, while proxyLock guards replacing the proxy.
 */
package allone.CADTS.proxy.net;

import allone.CADTS.comm.IDataCollection;
import allone.CADTS.proxy.CADTSMonitorable;

/**
 * 代理的统一协调器
 * 
 * 
 * 
 */
public abstract class ProxyManager {

	/**
	 * 命令方式类型
	 */
	protected final String PROXYTYPE_CMD = "CMD";

	/**
	 * 数据报方式类型
	 */
	protected final String PROXYTYPE_DATA = "DATA";

	/**
	 * 用户代理方式 数据报，请求/响应代理
	 */
	protected String proxyType;

	/**
	 * 服务名
	 */
	protected String servName;

	/**
	 * 用户名
	 */
	protected String proxyName;

	/**
	 * IP地址
	 */
	protected String ip;

	/**
	 * 端口号
	 */
	protected int port;

	/**
	 * 是否已销毁
	 */
	protected boolean isDestroy = false;

	/**
	 * 代理处理层
	 */
	protected NetProxy proxy = null;

	/**
	 * 读超时的时间(ms)
	 */
	protected int timeout = 5000;

	/**
	 * Proxy Echo gap
	 */
	protected int echoGap = 2000;

	/**
	 * buffer size
	 */
	protected int bufferSize = 1024 * 64;

	/**
	 * proxy init state
	 */
	protected boolean isProxyInited = false;

	/**
	 * 代理处理线程锁
	 */
	protected Object proxyLock = new Object();

	/**
	 * Consecutive failed connection attempts, reset to 0 on success; createProxy uses it to pick
	 * the retry delay.
	 */
	protected int proxyInitErrTimes = 0;

	/**
	 * 网络状态回调函数
	 */
	private CADTSMonitorable monitorable = null;

	/**
	 * 监控线程
	 */
	private Thread monitorThread = null;

	/**
	 * 构造函数
	 * 
	 * @param servName
	 *            服务名
	 * @param proxyName
	 *            用户名
	 */
	public ProxyManager(String servName, String proxyName) {
		super();
		this.servName = servName;
		this.proxyName = proxyName;
	}

	/**
	 * 初始化
	 * 
	 * @param ip
	 * @param port
	 */
	protected void init(String ip, int port) {
		this.ip = ip;
		this.port = port;
		isDestroy = false;
		// Blocks until a connection succeeds or destroy is called, so the monitor starts only
		// afterwards.
		createProxy();
		monitorThread = new Thread(new ProxyManagerMonitorRunnable(this),
				"Monitor_4_ProxyManager");
		monitorThread.start();
	}

	/**
	 * 销毁
	 */
	public void destroy() {
		// Set first so a createProxy loop on another thread stops at its next check.
		this.isDestroy = true;
		try {
			if (monitorThread != null) {
				monitorThread.interrupt();
				monitorThread = null;
			}
		} catch (Exception e) {
		}
		clearProxy();
	}

	/**
	 * 创建代理
	 */
	protected boolean createProxy() {
		System.out.println("CADTS proxy start to create!" + servName + ":"
				+ proxyName + ":" + proxyType);
		while (!isDestroy) {
			this.clearProxy();
			synchronized (proxyLock) {
				// CMD in any letter case gives a CMDProxy; every other value gives a DATAProxy.
				if (proxyType.equalsIgnoreCase(PROXYTYPE_CMD)) {
					proxy = new CMDProxy(this);
				} else {
					proxy = new DATAProxy(this);
				}
				// The handshake runs while proxyLock is held, so clearProxy on another thread
				// waits for the attempt to finish.
				int res = proxy.init();
				if (this.dealWithProxyConnectInfo(res)) {
					isProxyInited = true;
					return true;
				}
			}
			// The counter is raised before this check, so failures 1 to 9 wait 50 ms and from the
			// 10th consecutive failure each retry waits 500 ms.
			if (proxyInitErrTimes < 10) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			} else {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
		}
		isProxyInited = false;
		return false;
	}

	/**
	 * 关闭代理
	 */
	protected void clearProxy() {
		synchronized (proxyLock) {
			isProxyInited = false;
			if (proxy != null) {
				proxy.destroy();
				proxy = null;
			}
		}
	}

	/**
	 * Returns true only for the success code; every other value, including -1 from a closed
	 * stream, counts as a failure and is logged by kind.
	 */
	protected boolean dealWithProxyConnectInfo(int res) {
		if (res == IDataCollection.CONN_RESULT_SUCCEED) {
			proxyInitErrTimes = 0;
			System.out.println("CADTS proxy init succeed (ServName="
					+ servName + ",ProxyName=" + proxyName + "):" + proxyType);
			return true;
		} else {
			proxyInitErrTimes++;
			switch (res) {
			case IDataCollection.CONN_RESULT_CHECKERR:
				System.out
						.println("CADTS proxy init failed ! Check Err (ServName="
								+ servName
								+ ",ProxyName="
								+ proxyName
								+ "):"
								+ proxyType);
				break;
			case IDataCollection.CONN_RESULT_DONTMATCH:
				System.out
						.println("CADTS proxy init failed ! ServName,partName don't match! (ServName="
								+ servName
								+ ",ProxyName="
								+ proxyName
								+ "):"
								+ proxyType);
				break;
			case IDataCollection.CONN_RESULT_NETERR:
				System.out
						.println("CADTS proxy init failed ! Net Err (ServName="
								+ servName
								+ ",ProxyName="
								+ proxyName
								+ "):"
								+ proxyType);
				break;
			default:
				System.out
						.println("CADTS proxy init failed ! Unknown (ServName="
								+ servName
								+ ",ProxyName="
								+ proxyName
								+ "):"
								+ proxyType);
				break;
			}
		}
		return false;
	}

	protected void catchReadErr() {
		// Reconnection runs on the calling thread and blocks it until a new proxy is up or the
		// manager is destroyed.
		this.createProxy();
	}

	protected void catchSendErr(Object data) {
		// The undelivered object is not resent; only a new connection is made.
		this.createProxy();
	}

	/**
	 * 处理返回的对象
	 * 
	 * @param obj
	 */
	protected abstract void dealWithRecObj(Object obj);

	/**
	 * @return servName
	 */
	public String getServName() {
		return servName;
	}

	/**
	 * @return proxyName
	 */
	public String getProxyName() {
		return proxyName;
	}

	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout
	 *            the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return the echoGap
	 */
	public int getEchoGap() {
		return echoGap;
	}

	/**
	 * @param echoGap
	 *            the echoGap to set
	 */
	public void setEchoGap(int echoGap) {
		this.echoGap = echoGap;
	}

	/**
	 * @return the bufferSize
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * @param bufferSize
	 *            the bufferSize to set
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * @return the isProxyInited
	 */
	public boolean isProxyInited() {
		if (proxy == null) {
			return false;
		}
		return isProxyInited;
	}

	/**
	 * @return the monitorable
	 */
	public CADTSMonitorable getMonitorable() {
		return monitorable;
	}

	/**
	 * @param monitorable
	 *            the monitorable to set
	 */
	public void setMonitorable(CADTSMonitorable monitorable) {
		this.monitorable = monitorable;
	}

	/**
	 * @return the proxyType
	 */
	public String getProxyType() {
		return proxyType;
	}

	void _runMonitor() {
		while (!isDestroy) {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
			if (isDestroy) {
				return;
			}
			if (this.getMonitorable() != null) {
				try {
					// Reports false when there is no proxy or it is not initialized, otherwise the
					// current state; callback exceptions are logged and the loop goes on.
					if (proxy == null || !isProxyInited()) {
						this.getMonitorable().onNetStateChanged(
								this.getProxyType(), false);
					} else {
						this.getMonitorable().onNetStateChanged(
								this.getProxyType(), isProxyInited());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
