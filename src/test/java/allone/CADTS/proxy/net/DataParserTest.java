/*
 * Round-trips a short and a long byte array through both DataParser packers, to a MultiByteArray
 * and to a byte array, with and without gzip. It also checks that gzip shrinks the long, patterned
 * array to under a tenth of its size.
 */
package allone.CADTS.proxy.net;

import allone.util.io.MultiByteArray;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class DataParserTest {

	private static final byte[] SMALL = "small".getBytes();
	private static final byte[] LARGE = new byte[100000];
	static {
		for (int i = 0; i < LARGE.length; i++) {
			// Truncated to a byte, i*31/7 gives 0, 4, 8, 13, 17, 22, 26 for i from 0 to 6, a
			// slowly climbing pattern that gzip compresses well.
			LARGE[i] = (byte) (i * 31 / 7);
		}
	}

	@Test
	public void packToMultiByteArrayRoundTrips() throws Exception {
		for (boolean gzip : new boolean[] { false, true }) {
			for (byte[] data : new byte[][] { SMALL, LARGE }) {
				MultiByteArray mba = DataParser.packToMultiByteArray(data, gzip);
				// The unpack methods return Object and must be given the same gzip flag used for
				// packing.
				assertArrayEquals((byte[]) DataParser.unpackFromMultiByteArray(mba, gzip), data);
			}
		}
		// gzip packs the large repetitive array well under its size
		assertTrue(DataParser.packToMultiByteArray(LARGE, true).size() < LARGE.length / 10);
	}

	@Test
	public void packToBytesRoundTrips() throws Exception {
		for (boolean gzip : new boolean[] { false, true }) {
			for (byte[] data : new byte[][] { SMALL, LARGE }) {
				assertArrayEquals((byte[]) DataParser.unpackFromBytes(DataParser.packToBytes(data, gzip), gzip), data);
			}
		}
	}
}
