package allone.CADTS.proxy.net;

import org.junit.Test;
import stubs.TransferServer;

import static org.junit.Assert.assertEquals;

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
			assertEquals(2, new CMDProxy(manager("OTHER", server.getCmdPort())).init());
			assertEquals(2, new CMDProxy(manager("CADTS", server.getDataPort())).init());
			NetProxy joined = new CMDProxy(manager("CADTS", server.getCmdPort()));
			assertEquals(0, joined.init());
			joined.destroy();
		} finally {
			server.stop();
		}
		assertEquals(3, new CMDProxy(manager("CADTS", server.getCmdPort())).init());
	}
}
