/*
 * Tests MultiByteArray and its stream wrappers with data of 0, 1, 2… laid across several internal
 * buffers. It checks indexed get without moving the read position, read and skip from the current
 * position, behaviour at the end, and mark, reset, trim and clear. The last test writes through
 * MultiByteArrayOutputStream and reads back through MultiByteArrayInputStream.
 */
package allone.util.io;

import org.junit.Test;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MultiByteArrayTest {

	/**
	 * 0, 1, 2 ... n-1 as bytes, in buffers of 64.
	 */
	private static MultiByteArray filled(int n) {
		MultiByteArray mba = new MultiByteArray(10);
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) i;
		}
		// The data goes in as two pieces, 100 bytes and then the rest, so the contents cross
		// buffer edges at uneven points.
		mba.add(b, 0, 100);
		mba.add(b, 100, n - 100);
		return mba;
	}

	@Test
	public void addGetAndReadAcrossBufferEdges() {
		MultiByteArray mba = filled(200);
		// Appends one byte. get returns bytes as 0 to 255, so this byte reads back as 200 rather
		// than -56.
		mba.add(200);
		assertEquals(201, mba.size());
		assertEquals(63, mba.get(63));
		assertEquals(64, mba.get(64));
		assertEquals(200, mba.get(200));
		byte[] b = new byte[130];
		// Copies 130 bytes starting at index 60 without moving the read position: b[0] is 60 and
		// b[129] is 189. read() still returns byte 0 next.
		assertEquals(130, mba.get(b, 0, 130, 60));
		assertEquals(60, b[0]);
		assertEquals((byte) 189, b[129]);
		assertEquals(0, mba.read());
		// read(b) continues at 1 and ends at 130, leaving 201 - 131 = 70 available.
		assertEquals(130, mba.read(b));
		assertEquals(1, b[0]);
		assertEquals((byte) 130, b[129]);
		assertEquals(70, mba.available());
	}

	@Test
	public void getReadAndSkipStopAtTheEnd() {
		MultiByteArray mba = filled(150);
		byte[] b = new byte[100];
		// From index 100 only 50 of the 150 bytes remain; from index 150 nothing is left, so the
		// result is -1.
		assertEquals(50, mba.get(b, 0, 100, 100));
		assertEquals(-1, mba.get(b, 0, 10, 150));
		try {
			mba.get(150);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
		assertEquals(140, mba.skip(140));
		// Only 10 bytes remain after skipping 140, and a negative skip moves nothing.
		assertEquals(10, mba.skip(100));
		assertEquals(0, mba.skip(-5));
		assertEquals(-1, mba.read());
		assertEquals(-1, mba.read(b));
		assertEquals(0, mba.available());
	}

	@Test
	public void markResetAndTrimKeepWhatIsStillToBeRead() {
		MultiByteArray mba = filled(300);
		mba.skip(130);
		mba.mark();
		mba.skip(70);
		// The mark sits at 130, so trim keeps the buffer that holds it and drops the two 64-byte
		// buffers before it. Size falls to 172, index 0 now holds 128, and reading goes on at 200.
		mba.trim(); // the two whole buffers before the mark go
		assertEquals(300 - 128, mba.size());
		assertEquals(128, mba.get(0));
		assertEquals(200, mba.read());
		mba.reset();
		// reset goes back to the mark at 130. After that read, 300 - 131 = 169 bytes remain.
		assertEquals(130, mba.read());
		assertEquals(300 - 131, mba.available());
		mba.clear();
		assertEquals(0, mba.size());
		assertEquals(-1, mba.read());
	}

	@Test
	public void streamsWriteAndReadTheQueue() throws Exception {
		MultiByteArrayOutputStream out = new MultiByteArrayOutputStream(64);
		byte[] data = new byte[1000];
		data[999] = 7;
		out.write(data, 0, 1000);
		out.write(8);
		// The input stream reads the same byte queue the output stream wrote to: 1000 bytes ending
		// in 7, then 8.
		InputStream in = new MultiByteArrayInputStream(out.getMutilByteArray());
		in.mark(0);
		assertEquals(500, in.skip(500));
		in.reset();
		byte[] back = new byte[1000];
		assertEquals(1000, in.read(back, 0, 1000));
		assertArrayEquals(data, back);
		assertEquals(8, in.read());
		assertEquals(-1, in.read());
	}
}
