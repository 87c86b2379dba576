/*
 * Drives CMDProxy.init directly against a TransferServer, and against a hand-written peer on a
 * ServerSocket, to check the handshake result codes and what the read loop passes on. manager
 * fills in ip and port itself in place of a full proxy init. In the second test the peer reads the
 * check bytes and the ConnectRequest, answers success, and then sends one protocol object and one
 * foreign object. The overridden manager hooks collect what reaches them.
 */
package allone.CADTS.proxy.net;

import allone.CADTS.comm.CADTSPing;
import allone.CADTS.comm.IDataCollection;
import org.junit.Test;
import stubs.TransferServer;

import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NetProxyTest {

	private static CMDManager manager(String app, int port) {
		CMDManager m = new CMDManager(app, "svc");
		m.ip = "127.0.0.1";
		m.port = port;
		return m;
	}

	@Test
	public void initReturnsTheServersHandshakeResult() throws Exception {
		TransferServer server = new TransferServer("CADTS", 0, 0);
		try {
			// A wrong app ID is refused by the server and comes back as 2.
			assertEquals(2, new CMDProxy(manager("OTHER", server.getCmdPort())).init());
			// The CMD part sent to the DATA port is also a mismatch, and also gives 2.
			assertEquals(2, new CMDProxy(manager("CADTS", server.getDataPort())).init());
			NetProxy joined = new CMDProxy(manager("CADTS", server.getCmdPort()));
			assertEquals(0, joined.init());
			joined.destroy();
		} finally {
			server.stop();
		}
		// With nothing listening on the port any more, init gives 3.
		assertEquals(3, new CMDProxy(manager("CADTS", server.getCmdPort())).init());
	}

	@Test
	public void readPassesTheProtocolsObjectsAndRefusesOtherClasses() throws Exception {
		final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final BlockingQueue<Object> read = new LinkedBlockingQueue<Object>();
		// Overrides the two hooks so that objects read, and read failures, land in a queue that
		// the test can poll.
		CMDManager m = new CMDManager("CADTS", "svc") {
			protected void dealWithRecObj(Object obj) {
				read.add(obj);
			}

			protected void catchReadErr() {
				read.add("read error");
			}
		};
		m.ip = "127.0.0.1";
		m.port = listener.getLocalPort();
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket s = listener.accept();
					new DataInputStream(s.getInputStream()).readFully(new byte[IDataCollection.CONN_CHECK_BUFFER.length]);
					new ObjectInputStream(s.getInputStream()).readObject();
					OutputStream os = s.getOutputStream();
					// A single byte 0 answers the handshake as a success.
					os.write(0);
					// Each object goes out in its own ObjectOutputStream, the framing the proxy
					// reads. The CADTSPing reaches dealWithRecObj, and the Date is refused and
					// ends in catchReadErr.
					for (Object o : new Object[] { new CADTSPing(), new Date() }) {
						ObjectOutputStream oos = new ObjectOutputStream(os);
						oos.writeObject(o);
						oos.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		peer.start();
		NetProxy proxy = new CMDProxy(m);
		try {
			assertEquals(0, proxy.init());
			assertTrue(read.poll(5, TimeUnit.SECONDS) instanceof CADTSPing);
			assertEquals("read error", read.poll(5, TimeUnit.SECONDS));
		} finally {
			proxy.destroy();
			listener.close();
		}
	}
}
