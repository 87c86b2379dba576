/*
 * Collects written bytes in a MultiByteArray, which grows by adding fixed-size chunks rather than
 * copying into a larger array. getMutilByteArray hands out the live queue, so another party can
 * read what was written, for example through MultiByteArrayInputStream.
 */
package allone.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 该类实现了一个字节输出流。数据被写入一个MultiByteArray。
 * 
 * 
 */
public class MultiByteArrayOutputStream extends OutputStream {

	/**
	 * the byte array queue
	 */
	protected MultiByteArray multiByteArray;

	/**
	 * 创建一个新的 MultiByteArrayOutputStream
	 */
	public MultiByteArrayOutputStream() {
		multiByteArray = new MultiByteArray();
	}

	/**
	 * 创建一个新的 MultiByteArrayOutputStream
	 */
	public MultiByteArrayOutputStream(int size) {
		// Only negative sizes are rejected; MultiByteArray raises any size below 64 to 64.
		if (size < 0) {
			throw new IllegalArgumentException(
					"Negative initial size: " + size);
		}
		multiByteArray = new MultiByteArray(size);
	}

	public synchronized void write(int b) {
		multiByteArray.add(b);
	}

	public synchronized void write(byte[] b, int off, int len) {
		multiByteArray.add(b, off, len);
	}

	/**
	 * 清空缓冲区。
	 */
	public synchronized void reset() {
		// Clearing drops every chunk and resets the cursor and mark, which also affects any reader
		// holding this queue.
		multiByteArray.clear();
	}

	/**
	 * 获得队列(所写入的数据)
	 * 
	 * @return
	 */
	public synchronized MultiByteArray getMutilByteArray() {
		return this.multiByteArray;
	}

	/**
	 * 返回缓冲区中的字节数。
	 * 
	 * @return 缓冲区中的字节数。
	 */
	public int size() {
		return multiByteArray.size();
	}

	/**
	 * 返回所用队列对象的字符串表示。
	 * 
	 * @return 队列对象的字符串表示。
	 */
	public String toString() {
		// MultiByteArray does not override toString, so this returns Object's default
		// class-and-hash text, not the bytes.
		return multiByteArray.toString();
	}

	public void close() throws IOException {
	}
}
