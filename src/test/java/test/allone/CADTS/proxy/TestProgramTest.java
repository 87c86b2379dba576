package test.allone.CADTS.proxy;

import org.junit.Test;
import stubs.TransferServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ping monitor program, started as a user starts it, pointed at 127.0.0.1.
 */
public class TestProgramTest {

	@Test
	public void printsTimeoutAndPingOnceASecond() throws Exception {
		// Fixed ports, because the child process is given only the host through cadts.host.
		TransferServer server = new TransferServer("CADTS", 20201, 20202);
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dcadts.host=127.0.0.1", "-cp", System.getProperty("java.class.path"),
				"test.allone.CADTS.proxy.Test").redirectErrorStream(true).start();
		List<String> pings = new ArrayList<String>();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while (pings.size() < 3 && (line = out.readLine()) != null) {
				// The flag and the number are separated by three spaces, so substring(8) below
				// skips "false   ", which is 5 + 3 characters.
				if (line.matches("(true|false)   -?\\d+")) {
					pings.add(line);
				}
			}
		} finally {
			// The child JVM is killed in finally so that it never outlives the test, even when a
			// read fails.
			p.destroy();
			server.stop();
		}
		assertEquals(3, pings.size());
		assertEquals("false   5000", pings.get(0));
		long ms = Long.parseLong(pings.get(1).substring(8));
		assertTrue(pings.get(1), pings.get(1).startsWith("false   ") && ms < 1000);
	}
}
