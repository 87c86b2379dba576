/*
 * Exposes a MultiByteArray as an InputStream by passing each read, skip, available, mark and reset
 * to the queue's own cursor, so reads here move the same position that other users of that queue
 * see.
 */
package allone.util.io;

import java.io.IOException;
import java.io.InputStream;

public class MultiByteArrayInputStream extends InputStream {
	/**
	 * the byte array queue
	 */
	protected MultiByteArray multiByteArray;

	/**
	 * 包装当前队列为输入流
	 * 
	 * @param mba
	 *            数据源数据
	 */
	public MultiByteArrayInputStream(MultiByteArray mba) {
		multiByteArray = mba;
	}

	public synchronized int read() {
		return multiByteArray.read();
	}

	public synchronized int read(byte[] b, int off, int len) {
		return multiByteArray.read(b, off, len);
	}

	public synchronized long skip(long n) {
		return multiByteArray.skip(n);
	}

	public synchronized int available() {
		return multiByteArray.available();
	}

	public boolean markSupported() {
		return true;
	}

	/**
	 * readAheadLimit is ignored; the queue keeps bytes until it is cleared or trimmed.
	 */
	public void mark(int readAheadLimit) {
		multiByteArray.mark();
	}

	public synchronized void reset() {
		multiByteArray.reset();
	}

	/**
	 * Closing does nothing, so the queue stays readable.
	 */
	public void close() throws IOException {
	}
}
