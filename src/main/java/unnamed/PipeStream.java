/*
 * An InputStream fed by another thread through a 1024-byte circular buffer, with every method
 * synchronized on the instance. The writer calls writeByte or writeBytes, which block while the
 * buffer is full. The reader calls read, which blocks while it is empty and returns -1 once the
 * writer has closed and the buffer has drained. Both sides wake each other with notifyAll and also
 * recheck every second. The caller must set connected to true first, because nothing here sets it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

// PipeStream.java - one-byte-at-a-time blocking pipe
// note: this does minimal error checking. one-byte-at-a-time with no range checking.

public class PipeStream extends InputStream {
	// this is basically a circular buffer. writePos < 0 means the buffer is empty; writePos == readPos means it is full,
	// in which case the writer waits in wait().
	
	public boolean writerClosed, readerClosed, connected;
	/**
	 * Last threads seen on each side; writeByte refuses to write once the recorded reader has
	 * died.
	 */
	public Thread readerThread, writerThread;	
	public byte[] buffer;
	/**
	 * writePos is the next slot to write and readPos the next to read; -1 and equality mark empty
	 * and full.
	 */
	public int writePos, readPos;

	public PipeStream() {
		this.writerClosed = false;
		this.readerClosed = false;
		this.connected = false;
		this.buffer = new byte[1024];
		this.writePos = -1;
		this.readPos = 0;
	}
	
	public synchronized void writeByte(int b) throws IOException {
		if (!connected) throw new IOException("Pipe not connected");
		if (writerClosed || readerClosed) throw new IOException("Pipe closed");
		if ((readerThread != null) && !readerThread.isAlive()) throw new IOException("Read end dead");
		this.writerThread = Thread.currentThread();
		// wait releases the lock so the reader can drain; the one-second timeout rechecks even
		// without a notify.
		while (writePos == readPos) { // full
		   notifyAll();
		   try {
		      wait(1000);
		   } catch (InterruptedException e) {
		      throw new InterruptedIOException();
		   }
		}
		// When the buffer is empty, both indexes restart at 0.
		if (writePos < 0) writePos = readPos = 0;
		buffer[writePos++] = (byte)(b & 0xFF);
		if (writePos >= buffer.length) writePos = 0;
	}

	public synchronized void writeBytes(byte[] b, int off, int len) throws IOException {
	   // Goes byte by byte through writeByte, so it can block midway; the monitor is reentrant.
	   for (; --len >= 0; ) {
	      writeByte(b[off++]);
	   }
	}
	
	public synchronized void closeWriter() {
		this.writerClosed = true;
		notifyAll();		
	}
	
	public synchronized int read() throws IOException {
		if (!connected) throw new IOException("Pipe not connected");
		if (readerClosed) throw new IOException("Pipe closed");
		this.readerThread = Thread.currentThread();
		while (writePos < 0) { // empty
			// Checked only while the buffer is empty, so bytes already buffered are still
			// delivered after closeWriter.
			if (writerClosed) return -1; // end of stream
			notifyAll(); // wake up writer if asleep
			try {
			   wait(1000);
			} catch (InterruptedException e) {
			   throw new InterruptedIOException();
			}
		}
		int bout = ((int)buffer[readPos++] & 0xFF);
		if (readPos >= buffer.length) readPos = 0;
		// Reading the last byte marks the buffer empty: with writePos 5 and readPos 4, readPos
		// becomes 5 and writePos becomes -1.
		if (writePos == readPos) writePos = -1;
		return bout;
	}
	
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null) throw new NullPointerException();
		if ((off < 0) || (off > b.length) || (len < 0) ||
				((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) return 0;

		// Only the first byte may block; up to len-1 more are copied while data remains, and i
		// counts them all.
		int c = read();
		if (c < 0) return -1;
		b[off] = (byte)c;
		
		int i = 1;
		for (; (writePos >= 0) && (--len > 0); i++) {
			b[off + i] = buffer[readPos++];
			if (readPos >= buffer.length) readPos = 0;
			if (writePos == readPos) writePos = -1;
		}
		return i;
	}
	
   /**
    * Wrapped case: writePos 3 and readPos 1020 give 3+1024-1020 = 7.
    */
   public synchronized int available() throws IOException {
	   if (writePos < 0) return 0;
	   else if (writePos == readPos) return buffer.length;
	   else if (writePos > readPos) return writePos - readPos;
	   else return writePos + buffer.length - readPos;
   }
	
	/**
	 * Discards buffered bytes; later reads and writes throw.
	 */
	public synchronized void close() throws IOException {
	   this.writePos = -1;
		this.readerClosed = true;
		notifyAll();
	}
}
