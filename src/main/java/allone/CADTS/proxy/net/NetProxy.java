/*
 * Keeps one TCP connection to a CADTS server for a ProxyManager. init connects and performs a
 * handshake, and on success starts three threads: one reads, one writes queued objects and one
 * sends periodic Echo heartbeats. Each message is a Java-serialized object with its own stream
 * header, so the sender and the reader both build a new object stream per message. Thread failures
 * are reported to the manager. destroy sets the shared isDestroy flag that ends all three loops,
 * closes the socket and interrupts the threads. stateLock orders init against destroy, while lock
 * guards the send queue.
 */
package allone.CADTS.proxy.net;

import allone.CADTS.comm.ConnectRequest;
import allone.CADTS.comm.Echo;
import allone.CADTS.comm.IDataCollection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.LinkedList;

/**
 * 网络处理类的公用抽象方法
 * 
 * 
 */
public abstract class NetProxy {

	/**
	 * 代理管理器引用
	 */
	protected ProxyManager proxyManager = null;

	/**
	 * 代理是否已销毁
	 */
	protected boolean isDestroy = true;

	/**
	 * 网络socket连接
	 */
	protected Socket socket = null;

	/**
	 * 网络输入流
	 */
	protected InputStream is = null;

	/**
	 * 网络输出流
	 */
	protected OutputStream os = null;

	/**
	 * 要发送的数据列表
	 */
	protected LinkedList bufferList = new LinkedList();

	/**
	 * 同步锁
	 */
	protected Object lock = new Object();

	/**
	 * Held by init and destroy so a connection attempt and a teardown never overlap; the send
	 * queue uses lock instead.
	 */
	protected Object stateLock = new Object();

	/**
	 * Set at init and after every object written by sendObject.
	 */
	protected long lastSendTime;

	/**
	 * The three worker threads exist only after a successful handshake; the try blocks in destroy
	 * cover the case where they are still null.
	 */
	protected Thread readThread = null;

	protected Thread writeThread = null;

	protected Thread echoThread = null;

	/**
	 * 创建用户代理处理
	 * 
	 * @param proxyManager
	 */
	public NetProxy(ProxyManager proxyManager) {
		super();
		this.proxyManager = proxyManager;
		// Settings are copied once, so later changes on the manager do not reach this proxy; with
		// a null manager the strings stay empty and port stays 0.
		if (proxyManager != null) {
			this.proxyName = proxyManager.proxyName;
			this.proxyType = proxyManager.proxyType;
			this.serverName = proxyManager.getServName();
			this.ip = proxyManager.getIp();
			this.port = proxyManager.getPort();
		}
	}

	/**
	 * Field initializers run before the constructor body, so the values copied above are not
	 * overwritten although these fields are declared below it.
	 */
	private String proxyName = "";

	private String proxyType = "";

	private String ip = "";

	private int port;

	private String serverName;

	/**
	 * 初始化连接
	 * 
	 * @return 0 成功，1校验错误，2服务名与部件名不匹配，3网络错误，其他为未知错误
	 */
	public int init() {
		// Tears down any previous socket and pending data first, so init can be repeated on the
		// same object.
		synchronized (stateLock) {
			try {
				clearNet();
				clearData();

				lastSendTime = System.currentTimeMillis();
				if (!initNet()) {
					return IDataCollection.CONN_RESULT_NETERR;
				}
				// Only a successful handshake starts the threads; any other code is returned to
				// the caller unchanged.
				int r = doCheck();
				if (r == IDataCollection.CONN_RESULT_SUCCEED) {
					// Cleared before the threads start, because each of their loops exits at once
					// while this flag is true.
					isDestroy = false;
					readThread = new Thread(new _ReadRunnable(this),
							"Read_4_NetProxy_" + proxyType);
					writeThread = new Thread(new _WriteRunnable(this),
							"Write_4_NetProxy_" + proxyType);
					echoThread = new Thread(new _EchoRunnable(this),
							"Echo_4_NetProxy_" + proxyType);
					readThread.start();
					writeThread.start();
					echoThread.start();
				} else {
					clearNet();
					clearData();
					// isDestroy is still true here, so destroy only drops the manager reference.
					this.destroy();
				}
				return r;
			} catch (Exception e) {
				e.printStackTrace();
				return IDataCollection.CONN_RESULT_NETERR;
			}

		}
	}

	/**
	 * 销毁socket
	 */
	public void destroy() {
		synchronized (stateLock) {
			// Dropped even on a repeated call, which turns catchReadErr, catchSendErr and
			// dealWithRecObj into no-ops from here on, including for the objects clearData
			// discards below.
			proxyManager = null;
			if (isDestroy) {
				return;
			}
			this.isDestroy = true;
			clearNet();
			clearData();
			try {
				readThread.interrupt();
			} catch (Exception e) {
			}
			try {
				writeThread.interrupt();
			} catch (Exception e) {
			}
			try {
				echoThread.interrupt();
			} catch (Exception e) {
			}
			System.out.println("[CADTS] Proxy for " + proxyName + "("
					+ proxyType + ") closed!");
		}
	}

	/**
	 * 添加要发送的对象(不序列化)
	 * 
	 * @param obj
	 */
	public boolean addDataToSend(Object obj) {
		// Returns false before a successful init and after destroy.
		if (isDestroy) {
			return false;
		}
		synchronized (lock) {
			// Added at the head and taken from the tail by the writer, so objects leave in the
			// order they were added; notifyAll wakes a writer waiting on lock.
			bufferList.addFirst(obj);
			lock.notifyAll();
		}
		return true;
	}

	protected boolean initNet() {
		this.clearNet();
		try {
			// NO_PROXY forces a direct connection, ignoring system proxy settings.
			socket = new Socket(Proxy.NO_PROXY);
			InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
			socket.connect(socketAddress);
			socket.setTcpNoDelay(true);
			// With linger on, close waits up to this linger time, which the socket API counts in
			// seconds, for unsent data.
			socket.setSoLinger(true, 1000);
			if (proxyManager != null) {
				// A read that waits longer than the manager's timeout throws, which _runRead
				// treats as a read error and which ends that thread.
				socket.setSoTimeout(proxyManager.getTimeout());
				socket.setSendBufferSize(proxyManager.getBufferSize());
				socket.setReceiveBufferSize(proxyManager.getBufferSize());
			}
			is = new BufferedInputStream(socket.getInputStream());
			os = new BufferedOutputStream(socket.getOutputStream());

			return true;
		} catch (Exception e) {

			System.out.println("Connect to CADTS failed!" + ip + ":" + port);
			e.printStackTrace();
			this.clearNet();
			return false;
		}
	}

	protected abstract String getPartName();

	protected int doCheck() {
		// Handshake: writes the fixed check bytes, then a serialized ConnectRequest, and returns
		// the single byte the server answers; end of stream yields -1, and an exception yields the
		// network-error code.
		int r = IDataCollection.CONN_RESULT_NETERR;
		try {
			os.write(IDataCollection.CONN_CHECK_BUFFER);
			os.flush();
			ConnectRequest cr = new ConnectRequest();
			cr.setCADTSServName(serverName);
			cr.setServiceName(proxyName);
			cr.setPartName(this.getPartName());
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(cr);
			oos.flush();
			r = is.read();
		} catch (Exception e) {
			r = IDataCollection.CONN_RESULT_NETERR;
		}
		return r;
	}

	protected void clearNet() {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
			}
			is = null;
		}
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
			}
			os = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
			socket = null;
		}
	}

	protected void clearData() {
		synchronized (lock) {
			// Each queued object, oldest first, goes to catchSendErr so the manager sees data that
			// was never sent.
			while (!bufferList.isEmpty()) {
				this.catchSendErr(bufferList.removeLast());
			}
		}
	}

	/**
	 * 由_ReadRunnable调用
	 */
	void _runRead() {
		BufferedInputStream bis = new BufferedInputStream(is);
		while (!isDestroy) {
			try {
				// A new ObjectInputStream per message is needed because sendObject writes a fresh
				// stream header before every object.
				ObjectInputStream ois = new ObjectInputStream(bis) {
					/**
					 * Only the protocol's objects (the comm classes and their fields) are read.
					 */
					protected Class resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						String name = desc.getName();
						// Any class outside this list makes readObject throw, which ends the read
						// loop as a read error.
						if (!name.startsWith("allone.CADTS.comm.")
								&& !name.equals("allone.util.io.MultiByteArray")
								&& !name.equals("java.util.ArrayList")
								&& !name.equals("[B")
								&& !name.equals("[Ljava.lang.String;")) {
							throw new InvalidClassException(name, "not a CADTS message");
						}
						return super.resolveClass(desc);
					}
				};
				Object obj = ois.readObject();
				// Echo heartbeats are consumed here and never reach the manager.
				if (!(obj instanceof Echo)) {
					this.dealWithRecObj(obj);
				}
			} catch (Exception e) {
				// Closing the socket in destroy also makes a blocked read throw, so errors are
				// reported only while the proxy is live.
				if (!isDestroy) {
					this.catchReadErr();
					e.printStackTrace();
				}
				return;
			}
		}
	}

	/**
	 * 由_WriteRunnable调用
	 */
	void _runWrite() {
		// The writer and the echo thread each buffer the same socket stream; both flush after
		// every object, so neither leaves bytes behind in its own buffer.
		BufferedOutputStream bos = new BufferedOutputStream(os);
		Object o;
		while (!isDestroy) {
			o = null;
			synchronized (lock) {
				if (!bufferList.isEmpty()) {
					o = bufferList.removeLast();
				}
			}
			if (o != null) {
				try {
					sendObject(o, bos);
				} catch (Exception e) {
					if (!isDestroy) {
						e.printStackTrace();
						this.catchSendErr(o);
					}
					return;
				}
			} else {
				synchronized (lock) {
					try {
						// Bounded wait so the loop rechecks isDestroy even without a notify.
						lock.wait(5000);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 由_EchoRunnable调用
	 */
	void _runEcho() {
		BufferedOutputStream bos = new BufferedOutputStream(os);
		while (!isDestroy) {
			Object o = new Echo();
			try {
				sendObject(o, bos);
			} catch (Exception e) {
				if (!isDestroy) {
					e.printStackTrace();
					this.catchSendErr(o);
				}
				return;
			}
			try {
				// Once destroy has cleared the manager the heartbeat loop stops; an interrupted
				// sleep just rechecks isDestroy.
				if (proxyManager != null) {
					Thread.sleep(proxyManager.getEchoGap());
				} else {
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Synchronized on the proxy so the write and echo threads cannot mix the bytes of two objects
	 * on the socket.
	 */
	private synchronized void sendObject(Object obj, OutputStream o) throws Exception {
		ObjectOutputStream oos = new ObjectOutputStream(o);
		oos.writeObject(obj);
		oos.flush();
		this.lastSendTime = System.currentTimeMillis();
	}

	protected void catchReadErr() {
		if (proxyManager != null) {
			proxyManager.catchReadErr();
		}
	}

	protected void catchSendErr(Object data) {
		if (proxyManager != null) {
			proxyManager.catchSendErr(data);
		}
	}

	protected void dealWithRecObj(Object msg) {
		if (proxyManager != null) {
			proxyManager.dealWithRecObj(msg);
		}
	}

}
