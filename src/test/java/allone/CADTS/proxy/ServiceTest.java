/*
 * Runs the proxy library end to end. Before each test a TransferServer starts on free loopback
 * ports, and the test joins Service or Captain proxies to its CMD and DATA ports to check trades,
 * broadcasts, speed checks, pings, monitors, timeouts, reconnection and shutdown. join and captain
 * record every proxy they create, so that stopAll can destroy them all before it stops the server.
 * stopAll also puts System.out back after capture has redirected it. Some checks count the
 * proxies' own "init succeed" log lines in the captured output, so capture must come before the
 * joins it is meant to count.
 */
package allone.CADTS.proxy;

import allone.CADTS.comm.ErrCodeTable;
import allone.CADTS.proxy.exception.CADTSException;
import allone.CADTS.proxy.ping.PingCaptain;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.TransferServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs of the library, through services joined to the stand-in transfer server as a user joins them.
 */
public class ServiceTest {

	static final String HOST = "127.0.0.1";
	/**
	 * The app ID is given both to the server and to every proxy; the server refuses a
	 * ConnectRequest that names a different server.
	 */
	static final String APP = "CADTS";

	/**
	 * A service: "echo" returns its arguments, "slow" sleeps data ms first, "fail" throws.
	 */
	static class Service extends SimpleCADTSProxy {
		/**
		 * Filled by receiveData on the proxy's receiving side and polled by the tests with a
		 * timeout, because delivery of a broadcast is asynchronous.
		 */
		final BlockingQueue<List<Object>> received = new LinkedBlockingQueue<List<Object>>();

		/**
		 * The answer joins the four arguments with slashes, so a trade from "a" of echo, "name",
		 * 42 comes back as "a/echo/name/42". "fail" throws, which the caller sees as
		 * ERR_REMOTEERR.
		 */
		public Object receiveCMD(String fromServ, String funcName, String dataName, Object data)
				throws Exception {
			if (funcName.equals("fail")) {
				throw new Exception("receiver failed");
			} else if (funcName.equals("slow")) {
				// For "slow" the data is cast to Long, so callers must pass a long literal such as
				// 2000L; an Integer would throw ClassCastException here.
				Thread.sleep((Long) data);
			}
			return fromServ + "/" + funcName + "/" + dataName + "/" + data;
		}

		public void receiveData(String fromServ, String funcName, String dataName, Object data) {
			received.add(Arrays.asList(fromServ, funcName, dataName, data));
		}
	}

	/**
	 * Reassigned by the tests that stop the server and start a new one on the same ports.
	 */
	private TransferServer server;
	private final List<SimpleCADTSProxy> services = new ArrayList<SimpleCADTSProxy>();
	private final List<Captain> captains = new ArrayList<Captain>();
	/**
	 * Kept so that stopAll can restore it after capture has replaced System.out.
	 */
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		// Ports of 0 make the server take free ones; tests read them back through getCmdPort and
		// getDataPort.
		server = new TransferServer(APP, 0, 0);
	}

	@After
	public void stopAll() throws Exception {
		// Proxies are destroyed first and the server after them. A test that has already destroyed
		// its services gets destroy called on them a second time here.
		for (SimpleCADTSProxy s : services) {
			s.destroy();
		}
		for (Captain c : captains) {
			c.destroy();
		}
		server.stop();
		System.setOut(stdout);
	}

	private Service join(String name) {
		Service s = new Service();
		services.add(s);
		// init blocks until the service has joined, as joinRetriesUntilTheServerListens shows.
		s.init(HOST, server.getCmdPort(), server.getDataPort(), APP, name);
		return s;
	}

	private Captain captain(String name) {
		Captain c = new Captain(APP, name);
		captains.add(c);
		return c;
	}

	/**
	 * How often the proxy of that name has joined on that part, as its log tells after capture().
	 */
	private int joins(String name, String part) {
		String log = captured.toString();
		String line = "init succeed (ServName=" + APP + ",ProxyName=" + name + "):" + part;
		// Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces. A
		// log holding the line twice splits into 3 pieces and yields 2. Pattern.quote makes the
		// parentheses and other characters in the line match literally.
		return log.split(Pattern.quote(line), -1).length - 1;
	}

	private void capture() {
		// Autoflush is on, so each println reaches captured at once and joins sees it.
		System.setOut(new PrintStream(captured, true));
	}

	private static void assertErr(String errCode, Callable<?> call) throws Exception {
		try {
			call.call();
			// fail throws an AssertionError, not a CADTSException, so it passes through the catch
			// and the test fails.
			fail("expected " + errCode);
		} catch (CADTSException e) {
			assertEquals(e.getMessage(), errCode, e.getErrCode());
		}
	}

	@Test
	public void joinRetriesUntilTheServerListens() throws Exception {
		// The ports are saved before the stop so that the new server can listen on the same ones.
		final int cmdPort = server.getCmdPort();
		final int dataPort = server.getDataPort();
		server.stop();
		final Service a = new Service();
		services.add(a);
		// init runs on its own thread because it does not return until the service has joined.
		Thread init = new Thread(new Runnable() {
			public void run() {
				a.init(HOST, cmdPort, dataPort, APP, "a");
			}
		});
		init.start();
		Thread.sleep(300);
		// Nothing listens during these 300 ms, so a live thread shows that init is still retrying.
		assertTrue("init returns only once joined", init.isAlive());
		server = new TransferServer(APP, cmdPort, dataPort);
		init.join(5000);
		assertFalse(init.isAlive());
		// A result of at least 0 shows a joined channel; checkCADTSSpeed gives -1 before init.
		assertTrue(a.checkCADTSSpeed(2000) >= 0);
	}

	@Test
	public void tradeReturnsWhatTheOtherServiceReturned() throws Exception {
		Service a = join("a");
		join("b");
		assertEquals("a/echo/name/42", a.trade("b", "echo", "name", 42));
		// The longer Captain.trade takes a flag and a timeout in ms as its last argument.
		assertEquals("a/echo/n/x", a.getCaptain().trade("b", "echo", "n", "x", false, 5000));
	}

	@Test
	public void captainServesTradesOnItsThreadPool() throws Exception {
		final List<Object> seen = new ArrayList<Object>();
		// This captain joins only the CMD part. Its receiver records the thread name to check that
		// trades run on the "__CADTSThread" pool threads.
		captain("srv").initCMD(HOST, server.getCmdPort(), new ICmdReceiver() {
			public Object receiveCMD(String fromServName, String funcName, String dataName, Object data) {
				seen.addAll(Arrays.asList(fromServName, funcName, dataName, data,
						Thread.currentThread().getName().startsWith("__CADTSThread")));
				return (Integer) data * 2;
			}
		});
		// 21 is doubled by the receiver to 42, and fromServName is "a".
		assertEquals(42, join("a").trade("srv", "double", "n", 21));
		assertEquals(Arrays.<Object> asList("a", "double", "n", 21, true), seen);
	}

	@Test
	public void broadcastReachesEveryNamedService() throws Exception {
		Service a = join("a");
		Service b = join("b");
		Service c = join("c");
		// Only b and c are named, so a gets nothing, as checked below.
		a.sendData(new String[] { "b", "c" }, "f", "d", "hi");
		assertEquals(Arrays.<Object> asList("a", "f", "d", "hi"), b.received.poll(5, TimeUnit.SECONDS));
		assertEquals(Arrays.<Object> asList("a", "f", "d", "hi"), c.received.poll(5, TimeUnit.SECONDS));
		a.getCaptain().sendBroadcast(new String[] { "b" }, "g", "e", 7, false);
		assertEquals(Arrays.<Object> asList("a", "g", "e", 7), b.received.poll(5, TimeUnit.SECONDS));
		// Checked only after b's delivery has arrived, so a stray copy to a or c would very likely
		// be queued by then.
		assertTrue(a.received.isEmpty() && c.received.isEmpty());
	}

	@Test
	public void captainReceivesBroadcastsToItsService() throws Exception {
		final BlockingQueue<Object[]> got = new LinkedBlockingQueue<Object[]>();
		captain("r").initData(HOST, server.getDataPort(), new IDataReceiver() {
			public void receiveData(String fromServ, String funcName, String dataName, Object data) {
				got.add(new Object[] { fromServ, funcName, dataName, data });
			}
		});
		// A 20000-byte array whose last byte is 9, so a copy that was cut short or shifted shows
		// up in the final element.
		byte[] large = new byte[20000];
		large[19999] = 9;
		join("a").sendData(new String[] { "r" }, "f", "d", large);
		Object[] r = got.poll(5, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("a", "f", "d"), Arrays.asList(r).subList(0, 3));
		assertArrayEquals(large, (byte[]) r[3]);
	}

	@Test
	public void checkSpeedRoundTripsOnlyOnceJoined() throws Exception {
		// Neither proxy has been initialised, so both speed checks return -1.
		assertEquals(-1, new Service().checkCADTSSpeed(1000));
		assertEquals(-1, new Captain(APP, "x").checkCADTSCMDSpeed(1000));
		long ms = join("a").checkCADTSSpeed(2000);
		// The measured round trip must come in under the 2000 ms timeout.
		assertTrue(String.valueOf(ms), ms >= 0 && ms < 2000);
	}

	@Test
	public void pingCaptainReportsTheAverageUntilDestroyed() throws Exception {
		PingCaptain pc = join("a").getPingCaptain();
		// There is no result before initCmd.
		assertNull(pc.getPingResult());
		pc.initCmd(20, 3, 2000);
		long end = System.currentTimeMillis() + 3000;
		// Waits while the result still shows 1000, the starting value of half the 2000 timeout, as
		// the 500 for a 1000 timeout in PingJobTest shows.
		while (pc.getPingResult().getPing() == 1000 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse(pc.getPingResult().isTimeout());
		assertTrue(pc.getPingResult().getPing() < 1000);
		pc.destroy();
		// destroy clears the result back to null.
		assertNull(pc.getPingResult());
	}

	@Test
	public void monitorSetBeforeInitHearsBothChannels() throws Exception {
		final Set<String> states = new HashSet<String>();
		Service a = new Service();
		services.add(a);
		// The monitor is set before init, so it must hear both channels come online.
		a.setCADTSMonitor(new CADTSMonitorable() {
			public synchronized void onNetStateChanged(String type, boolean online) {
				states.add(type + " " + online);
			}
		});
		a.init(HOST, server.getCmdPort(), server.getDataPort(), APP, "a");
		// After a fixed wait the set must hold exactly the two online states.
		Thread.sleep(5500);
		assertEquals(new HashSet<String>(Arrays.asList("CMD true", "DATA true")), states);
	}

	@Test
	public void channelSettingsApplyToLaterConnectionsAndCalls() throws Exception {
		join("b");
		Captain slow = captain("short");
		// A default trade timeout of 200 ms applies to the later four-argument trade, and "slow"
		// sleeps 2000 ms, so that trade fails with ERR_TIMEOUT.
		slow.setDefaultTradeTimeOut(200);
		slow.initCMD(HOST, server.getCmdPort(), null);
		assertErr(ErrCodeTable.ERR_TIMEOUT, () -> slow.trade("b", "slow", "n", 2000L));

		// no Echo within the read timeout: each channel drops and joins again
		capture();
		Captain quiet = captain("quiet");
		// A read timeout of 300 ms with an echo gap of 60000 ms means no Echo is sent before the
		// read times out. Each channel drops and joins again, so within 1500 ms each part logs at
		// least two joins.
		quiet.preSetTimeout_CMD(300);
		quiet.preSetEchoGap_CMD(60000);
		quiet.preSetTimeout_DATA(300);
		quiet.preSetEchoGap_DATA(60000);
		quiet.initCMD(HOST, server.getCmdPort(), null);
		quiet.initData(HOST, server.getDataPort(), null);
		Thread.sleep(1500);
		assertTrue(joins("quiet", "CMD") >= 2);
		assertTrue(joins("quiet", "DATA") >= 2);
	}

	@Test
	public void echoKeepsTheLinkAndItReconnectsAfterTheServerRestarts() throws Exception {
		capture();
		join("b");
		Captain c = captain("c");
		c.preSetTimeout_CMD(400);
		// Here the echo gap of 100 ms stays under the 400 ms read timeout, so the link holds and
		// only one CMD join is logged in 1200 ms.
		c.preSetEchoGap_CMD(100);
		c.initCMD(HOST, server.getCmdPort(), null);
		Thread.sleep(1200);
		assertEquals(1, joins("c", "CMD"));

		int cmdPort = server.getCmdPort();
		server.stop();
		// getDataPort still gives the port of the closed server socket, so the new server takes
		// both old ports.
		server = new TransferServer(APP, cmdPort, server.getDataPort());
		Object back = null;
		long end = System.currentTimeMillis() + 10000;
		// Trades with a 500 ms timeout are retried for up to 10 s, until the rejoined CMD channel
		// carries one through.
		while (back == null && System.currentTimeMillis() < end) {
			try {
				back = c.trade("b", "echo", "n", 1, false, 500);
			} catch (CADTSException e) {
				Thread.sleep(100);
			}
		}
		assertEquals("c/echo/n/1", back);
	}

	@Test
	public void destroyFailsPendingTradesAndEndsThreads() throws Exception {
		// A snapshot of the threads present before the proxies start, used to find threads they
		// leave behind.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		final Service a = join("a");
		join("b");
		final Object[] result = new Object[1];
		Thread trade = new Thread(new Runnable() {
			public void run() {
				try {
					// "slow" with 5000 ms is still running when destroy is called 300 ms later.
					result[0] = a.trade("b", "slow", "n", 5000L);
				} catch (CADTSException e) {
					result[0] = e.getErrCode();
				}
			}
		});
		trade.start();
		Thread.sleep(300);
		for (SimpleCADTSProxy s : services) {
			s.destroy();
		}
		trade.join(2000);
		// The pending trade ends with ERR_OTHER rather than waiting for its answer.
		assertEquals(ErrCodeTable.ERR_OTHER, result[0]);

		Set<Thread> left = new HashSet<Thread>();
		long end = System.currentTimeMillis() + 3000;
		do {
			Thread.sleep(50);
			left.clear();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// The server's threads, named "TransferServer…", are excluded because the server
				// runs until stopAll.
				if (!before.contains(t) && !t.getName().startsWith("TransferServer")) {
					left.add(t);
				}
			}
		} while (!left.isEmpty() && System.currentTimeMillis() < end);
		assertEquals(new HashSet<Thread>(), left);
	}

	@Test
	public void tradeFailuresCarryTheirErrorCodes() throws Exception {
		final Service a = join("a");
		join("b");
		// A captain that was never initialised fails with ERR_OTHER.
		assertErr(ErrCodeTable.ERR_OTHER, () -> new Captain(APP, "x").trade("b", "echo", "n", 1));
		// A timeout of 100 ms is shorter than the 1000 ms sleep, so the trade fails with
		// ERR_TIMEOUT.
		assertErr(ErrCodeTable.ERR_TIMEOUT, () -> a.getCaptain().trade("b", "slow", "n", 1000L, true, 100));
		// No service named "nobody" has joined, so the server answers ERR_SERVNOTFIND.
		assertErr(ErrCodeTable.ERR_SERVNOTFIND, () -> a.trade("nobody", "echo", "n", 1));
		assertErr(ErrCodeTable.ERR_REMOTEERR, () -> a.trade("b", "fail", "n", 1));
		// A plain Object is not Serializable, so the trade fails with ERR_FORMATERR.
		assertErr(ErrCodeTable.ERR_FORMATERR, () -> a.trade("b", "echo", "n", new Object()));
	}

	@Test
	public void broadcastBeforeInitOrWithoutAListIsRefused() throws Exception {
		Captain c = new Captain(APP, "x");
		try {
			// A null service list throws NullPointerException, not a CADTSException.
			c.sendBroadcast(null, "f", "d", 1);
			fail();
		} catch (NullPointerException e) {
		}
		// With a list but no init, the broadcast is refused with ERR_OTHER.
		assertErr(ErrCodeTable.ERR_OTHER, () -> {
			c.sendBroadcast(new String[] { "b" }, "f", "d", 1);
			return null;
		});
	}
}
