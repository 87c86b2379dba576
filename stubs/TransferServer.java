/*
 * Stands in for the CADTS transfer server, which can't be had here. A small working replacement,
 * written from what the client code sends and expects (NetProxy, ProxyManager, CMDManager,
 * DATAManager and the comm classes): it serves one app ID on a CMD port and a DATA port of
 * 127.0.0.1, takes the handshake of NetProxy.doCheck and routes what each joined service sends.
 *
 * Start it (after mvn package): java -cp target/classes stubs/TransferServer.java CADTS 20201 20202
 */
package stubs;

import allone.CADTS.comm.BroadcastData;
import allone.CADTS.comm.CADTSErr;
import allone.CADTS.comm.CADTSPing;
import allone.CADTS.comm.CADTSTradeIPData;
import allone.CADTS.comm.CADTSTradeOPData;
import allone.CADTS.comm.ConnectRequest;
import allone.CADTS.comm.Echo;
import allone.CADTS.comm.ErrCodeTable;
import allone.CADTS.comm.IDataCollection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TransferServer {

	private final String appId;
	private final ServerSocket cmdServer;
	private final ServerSocket dataServer;
	private final Thread cmdAcceptor;
	private final Thread dataAcceptor;

	/**
	 * joined services, service name to the output of its connection, one map a part
	 */
	private final Map<String, OutputStream> cmd = new ConcurrentHashMap<String, OutputStream>();
	private final Map<String, OutputStream> data = new ConcurrentHashMap<String, OutputStream>();

	private final Set<Socket> sockets = ConcurrentHashMap.<Socket> newKeySet();
	private volatile boolean stopped = false;

	/**
	 * @param args app ID, CMD port, DATA port
	 */
	public static void main(String[] args) throws IOException {
		TransferServer server = new TransferServer(args[0], Integer.parseInt(args[1]),
				Integer.parseInt(args[2]));
		System.out.println("CADTS stand-in transfer server for " + args[0] + " on 127.0.0.1, CMD port "
				+ server.getCmdPort() + ", DATA port " + server.getDataPort());
	}

	/**
	 * Listens on 127.0.0.1; a port of 0 takes a free one.
	 */
	public TransferServer(String appId, int cmdPort, int dataPort) throws IOException {
		this.appId = appId;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		cmdServer = new ServerSocket(cmdPort, 50, loopback);
		dataServer = new ServerSocket(dataPort, 50, loopback);
		cmdAcceptor = accept(cmdServer, IDataCollection.PARTNAME_CMD, cmd);
		dataAcceptor = accept(dataServer, IDataCollection.PARTNAME_DATA, data);
	}

	public int getCmdPort() {
		return cmdServer.getLocalPort();
	}

	public int getDataPort() {
		return dataServer.getLocalPort();
	}

	/**
	 * Closes both ports and every connection; the ports are free again when it returns.
	 */
	public void stop() throws InterruptedException {
		stopped = true;
		close(cmdServer);
		close(dataServer);
		for (Socket s : sockets) {
			close(s);
		}
		// a port closed while its acceptor waits is let go when the acceptor ends
		cmdAcceptor.join();
		dataAcceptor.join();
	}

	private Thread accept(final ServerSocket server, final String part,
			final Map<String, OutputStream> joined) {
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!stopped) {
					try {
						final Socket s = server.accept();
						sockets.add(s);
						new Thread(new Runnable() {
							public void run() {
								serve(s, part, joined);
							}
						}, "TransferServer_" + part).start();
					} catch (IOException e) {
						return; // closed by stop
					}
				}
			}
		}, "TransferServer_accept_" + part);
		acceptor.start();
		return acceptor;
	}

	private void serve(Socket s, String part, Map<String, OutputStream> joined) {
		String name = null;
		OutputStream out = null;
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			out = new BufferedOutputStream(s.getOutputStream());
			byte[] check = new byte[IDataCollection.CONN_CHECK_BUFFER.length];
			new DataInputStream(in).readFully(check);
			if (!Arrays.equals(check, IDataCollection.CONN_CHECK_BUFFER)) {
				refuse(s, in, out, IDataCollection.CONN_RESULT_CHECKERR);
				return;
			}
			ConnectRequest request = (ConnectRequest) new ObjectInputStream(in).readObject();
			if (!appId.equals(request.getCADTSServName()) || !part.equals(request.getPartName())) {
				refuse(s, in, out, IDataCollection.CONN_RESULT_DONTMATCH);
				return;
			}
			synchronized (out) {
				// a service that joins again replaces its old connection
				name = request.getServiceName();
				joined.put(name, out);
				out.write(IDataCollection.CONN_RESULT_SUCCEED);
				out.flush();
			}
			while (!stopped) {
				route(out, new ObjectInputStream(in).readObject());
			}
		} catch (Exception e) {
			// the service left, or stop closed it
		} finally {
			if (name != null) {
				joined.remove(name, out);
			}
			sockets.remove(s);
			close(s);
		}
	}

	/**
	 * Answers the refusal, then waits for the client to close, so that it reads the answer.
	 */
	private void refuse(Socket s, InputStream in, OutputStream out, int result) throws IOException {
		out.write(result);
		out.flush();
		s.shutdownOutput();
		s.setSoTimeout(1000);
		while (in.read() >= 0) {
		}
	}

	private void route(OutputStream from, Object obj) throws IOException {
		if (obj instanceof Echo || obj instanceof CADTSPing) {
			send(from, obj);
		} else if (obj instanceof CADTSTradeIPData) {
			CADTSTradeIPData ip = (CADTSTradeIPData) obj;
			if (!sendTo(cmd, ip.getToServ(), ip)) {
				CADTSErr err = ip.createErrData();
				err.setErrCode(ErrCodeTable.ERR_SERVNOTFIND);
				send(from, err);
			}
		} else if (obj instanceof CADTSTradeOPData) {
			sendTo(cmd, ((CADTSTradeOPData) obj).getToServ(), obj);
		} else if (obj instanceof CADTSErr) {
			sendTo(cmd, ((CADTSErr) obj).getIPFromServ(), obj);
		} else if (obj instanceof BroadcastData) {
			for (String service : ((BroadcastData) obj).getToServices()) {
				sendTo(data, service, obj);
			}
		}
	}

	/**
	 * @return false when no service of that name has joined the part
	 */
	private boolean sendTo(Map<String, OutputStream> joined, String service, Object obj) {
		OutputStream to = joined.get(service);
		if (to == null) {
			return false;
		}
		try {
			send(to, obj);
		} catch (IOException e) {
			// the receiver's own connection notices that it is gone
		}
		return true;
	}

	/**
	 * One object a stream, as NetProxy writes and reads them; one writer at a time.
	 */
	private static void send(OutputStream out, Object obj) throws IOException {
		synchronized (out) {
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(obj);
			oos.flush();
		}
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

}
