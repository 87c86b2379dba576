package allone.util.io;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 字节流队列，实现FIFO与随机读取,用于流式数据的接收、顺序访问与随机访问，同时也起到防止一般同步缓冲导致的发送端阻塞。
 * 
 * <p>Title: MultiByteArray</p>
 * <p>Description: 实现FIFO与随机读取,避免非阻塞互斥的复杂性，本类的方法都是同步的
 * </p>
 * 
 */
public class MultiByteArray implements Serializable {
	/**
	 * Every buffer but the last is full, so byte i is at buffer i / preferBufferSize, offset i %
	 * preferBufferSize.
	 */
	static final long serialVersionUID = 1190947197671L;

	/**
	 * 要求分配的（预期）缓冲区大小
	 */
	protected int preferBufferSize = 2 * 1024;

	/**
	 * 缓冲区数组
	 */
	protected ArrayList byteArrays = new ArrayList();

	/**
	 * 下一次读取或跳过的位置
	 */
	protected int pos;

	/**
	 * 最后的标记位置
	 */
	protected int mark = 0;

	/**
	 * 缓冲区里总字节数
	 */
	protected int count;

	/**
	 * 构造函数
	 */
	public MultiByteArray() {

	}

	/**
	 * 构造函数
	 * 
	 * @param preferSize
	 *            要求分配的（预期）缓冲区大小，如果小于64，自动设置为64
	 */
	public MultiByteArray(int preferSize) {
		// Sizes below 64 are raised to 64. The size is fixed for the life of the queue, because
		// every index is worked out from it.
		preferBufferSize = Math.max(preferSize, 64);
	}

	/**
	 * 获取队列尾部缓冲区中，有效数据后剩余的预期大小
	 * 
	 * @return 缓冲区中，有效(byte)数据后剩余的预期大小<BR>
	 *         =0 缓冲区满或没有缓冲区
	 */
	protected synchronized int getTailFreeSize() {
		// Free room left in the last buffer. It is 0 when there are no buffers or the last one is
		// full, e.g. 2 buffers of 2048 holding 3000 bytes give 1096.
		return byteArrays.size() * preferBufferSize - count;
	}

	/**
	 * 获取缓冲区中有效字节数
	 * 
	 * @return 缓冲区中有效字节数
	 */
	public synchronized int size() {
		return count;
	}

	/**
	 * 添加一个字节
	 * 
	 * @param b
	 *            所要添加的字节（整数的最低字节）
	 */
	public synchronized void add(int b) {

		int tailFreeSize = getTailFreeSize();
		if (tailFreeSize == 0) {// full
			// add one new buffer
			byte[] newbuf = new byte[preferBufferSize];
			newbuf[0] = (byte) b;
			byteArrays.add(newbuf);
		} else {// not full
			((byte[]) byteArrays.get(byteArrays.size() - 1))[preferBufferSize
					- tailFreeSize] = (byte) b;
		}

		count++;
	}

	/**
	 * 添加一组字节
	 * 
	 * @param b
	 *            所要添加的字节数组
	 */
	public synchronized void add(final byte b[]) {
		add(b, 0, b.length);
	}

	/**
	 * 添加一组字节
	 * 
	 * @param b
	 *            所要添加的字节数组
	 * @param off
	 *            添加数据源的偏移
	 * @param len
	 *            准备添加的字节数
	 * @exception java.lang.NullPointerException (byte[] b)
	 * @exception java.lang.IndexOutOfBoundsException off,len,off+len
	 */
	public synchronized void add(final byte b[], int off, int len) {
		// The sum checks catch off + len overflowing int.
		if ((off < 0) || (off > b.length) || (len < 0) || (off + len > b.length)
				|| (off + len < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			// nothing to do
			return;
		}

		int freeSize = 0;
		int despos = 0;
		int copysize = 0;
		byte[] tempbuf = null;
		// Each pass fills the last buffer or starts a new one. For example, 5000 bytes into an
		// empty queue of 2048 make three buffers holding 2048, 2048 and 904 bytes.
		while (len > 0) {
			freeSize = getTailFreeSize();
			if (freeSize == 0) {
				// allocate a new buffer
				tempbuf = new byte[preferBufferSize];
				byteArrays.add(tempbuf);

				freeSize = preferBufferSize;
			} else {// use the last buffer
				tempbuf = (byte[]) byteArrays.get(byteArrays.size() - 1);
			}
			// transfer
			despos = preferBufferSize - freeSize;
			copysize = Math.min(len, freeSize);
			System.arraycopy(b, off, tempbuf, despos, copysize);

			// next
			off += copysize;
			len -= copysize;

			count += copysize;
		}

	}

	/**
	 * 获取指定位置的字节（不移动游标）
	 * 
	 * @param index
	 *            字节位置
	 * @exception java.lang.IndexOutOfBoundsException
	 * @return 字节值
	 */
	public synchronized int get(int index) {
		// The index is absolute from the head of the queue. It ignores pos and moves after trim.
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException("index=" + index + " count="
					+ count);
		}

		byte[] tempbuf = (byte[]) byteArrays.get(index / preferBufferSize);
		return tempbuf[index % preferBufferSize] & 0xff;
	}


	/**
	 * 从队列开头将字节复制到所给数组，不移动游标
	 * 
	 * @param b
	 *            目标数组
	 * @return 复制的字节数，-1表示没有可读数据<BR>
	 */
	public synchronized int get(final byte b[]) {
		return get(b, 0, b.length, 0);
	}

	/**
	 * 从指定位置将字节复制到所给数组，不移动游标
	 * 
	 * @param b
	 *            目标数组
	 * @param off
	 *            添加数据放置在数组的偏移位置
	 * @param len
	 *            准备复制字节数
	 * @param from
	 *            读取位置偏移
	 * @exception java.lang.NullPointerException
	 *                (b)
	 * @exception java.lang.IndexOutOfBoundsException
	 *                (off,len)
	 * @exception java.lang.IndexOutOfBoundsException
	 *                ((off+len),b.length)
	 * @return 复制的字节数，-1表示没有可读数据<BR>
	 */
	public synchronized int get(final byte b[], int off, int len, int from) {
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0)
				|| (off + len > b.length) || (off + len < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (from >= count) {
			return -1; // end of file
		} else if (from + len >= count) {
			len = count - from; // max position to copy
		}

		// len may be 0 here, which returns 0, not -1.
		if (len <= 0) {
			return 0;
		}

		int lenleft = len;
		byte[] tempbuf = null;
		int temppos = 0;
		int templen = 0;
		while (lenleft > 0) {
			tempbuf = (byte[]) byteArrays.get(from / preferBufferSize);
			temppos = from % preferBufferSize;
			// A copy never crosses a buffer edge, so long reads take one pass per buffer touched.
			templen = Math.min(lenleft, preferBufferSize - temppos);

			System.arraycopy(tempbuf, temppos, b, off, templen);

			// next target
			off += templen;
			// next source
			from += templen;

			lenleft -= templen;
		}

		return len;

	}

	/**
	 * 移动游标，并读取位置指定的字节
	 * 
	 * @return 字节<BR>
	 *         -1 表明没有可读数据
	 */
	public synchronized int read() {
		// Returns 0 to 255 for a byte, or -1 when all data has been read.
		if (pos < count) {
			byte[] tempbuf = (byte[]) byteArrays.get(pos / preferBufferSize);
			return tempbuf[(pos++) % preferBufferSize] & 0xff;
		} else {
			return -1;// end of file
		}
	}

	/**
	 * 从游标处读取字节到所给数组，并移动游标
	 * 
	 * @param b
	 *            目标数组
	 * @return 复制的字节数，-1表示没有可读数据<BR>
	 */
	public synchronized int read(final byte b[]) {
		return read(b, 0, b.length);
	}

	/**
	 * 从游标处读取字节到所给数组，并移动游标
	 * 
	 * @param b
	 *            目标数组
	 * @param off
	 *            添加数据放置在数组的偏移位置
	 * @param len
	 *            准备复制字节数
	 * @exception java.lang.NullPointerException
	 *                (b)
	 * @exception java.lang.IndexOutOfBoundsException
	 *                (off,len)
	 * @exception java.lang.IndexOutOfBoundsException
	 *                ((off+len),b.length)
	 * @return 复制的字节数，-1表示没有可读数据<BR>
	 */
	public synchronized int read(final byte b[], int off, int len) {
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0)
				|| (off + len > b.length) || (off + len < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (pos >= count) {
			return -1; // end of file
		} else if (pos + len >= count) {
			len = count - pos; // max position to copy
		}

		if (len <= 0) {
			return 0;
		}

		int lenleft = len;
		byte[] tempbuf = null;
		int temppos = 0;
		int templen = 0;
		while (lenleft > 0) {
			tempbuf = (byte[]) byteArrays.get(pos / preferBufferSize);
			temppos = pos % preferBufferSize;
			templen = Math.min(lenleft, preferBufferSize - temppos);

			System.arraycopy(tempbuf, temppos, b, off, templen);

			// next target
			off += templen;
			// next source
			pos += templen;

			lenleft -= templen;
		}

		return len;
	}

	/**
	 * 移动游标 ,跳跃经过指定元素字节数
	 * 
	 * @param n
	 *            跳跃数
	 * @return 跳跃的字节数
	 */
	public synchronized long skip(long n) {
		// Skipping past the end stops at count. A negative n moves nothing and returns 0.
		if (pos + n > count) {
			n = count - pos;
		}
		if (n < 0) {
			return 0;
		}
		pos += n;
		return n;
	}

	/**
	 * 获取尚未读取的字节数
	 * 
	 * @return 游标之后的有效字节数
	 */
	public synchronized int available() {
		return count - pos;
	}

	/**
	 * 标记队头
	 */
	public synchronized void mark() {
		mark = pos;
	}

	/**
	 * 重置队头到标记的位置
	 */
	public synchronized void reset() {
		pos = mark;
	}

	/**
	 * 清空数据,pos,count,mark均置为0
	 */
	public synchronized void clear() {
		pos = 0;
		mark = 0;
		count = 0;
		byteArrays.clear();
	}

	/**
	 * FIFO机制，移除队列头部已读取且不在标记之后的缓冲区。
	 * <p>在不影响随机或者顺序读取准确性的前提下，释放已读取过的buffer<br>
	 */
	public synchronized void trim() {
		// head cursor
		int minpos = Math.min(mark, pos);
		// Only whole buffers before both mark and pos are dropped, so reset and reading still
		// work. With buffers of 2048, mark 5000 and pos 6000, two buffers go and mark, pos and
		// count each drop by 4096.
		int uselessseednum = minpos / preferBufferSize;
		if (uselessseednum > 0) {
			for (int i = 0; i < uselessseednum; i++) {
				byteArrays.remove(0);

				// Every kept index shifts down by one buffer. Offsets from get taken before trim
				// no longer point at the same byte.
				mark -= preferBufferSize;
				pos -= preferBufferSize;
				count -= preferBufferSize;
			}
		}
	}
}
