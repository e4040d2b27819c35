package unnamed;

import java.io.IOException;
import java.io.OutputStream;

// Class to create an output stream connected to a PipeStream.
// The PipeOutputStream is the write-side representation.

public final class PipeOutputStream extends OutputStream
{
	private PipeStream pipe;

	// If a buffer is supplied, it is immediately attached (connected).
	// Otherwise the stream stays unconnected.

	public PipeOutputStream( PipeStream buffer ) throws IOException
	{
		connect( buffer );
	}

	public PipeOutputStream()
	{
	}

	// Connect stream to pipe if not already connected.
	// This method is thread safe.

	private synchronized void connect( PipeStream buffer ) throws IOException
	{
		if ( buffer == null ) throw new NullPointerException();
		// A buffer can have only one writer; connecting resets its indices and marks it connected.
		if ( pipe != null || buffer.connected ) throw new IOException( "Already connected" );
		this.pipe = buffer;
		pipe.writePos = -1;
		pipe.readPos = 0;
		pipe.connected = true;
	}

	// Write a single byte to the pipe.

	public final void write( int b ) throws IOException
	{
		if ( pipe == null ) throw new IOException( "Pipe not connected" );
		pipe.writeByte( b ); // may throw IOException
	}

	// Write multiple bytes to the pipe from position off.

	public final void write( byte[] b, int off, int len ) throws IOException
	{
		if ( pipe == null ) throw new IOException( "Pipe not connected" );
		if ( b == null ) throw new NullPointerException();
		// The off + len < 0 test catches int overflow, e.g. off 1 and len Integer.MAX_VALUE.
		if ( off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0 ) throw new IndexOutOfBoundsException();
		if ( len == 0 ) return;
		pipe.writeBytes( b, off, len );
	}

	// Wakes any thread waiting on the pipe.

	public synchronized final void flush() throws IOException
	{
		if ( pipe == null ) return;
		// notifyAll must be called while holding the pipe's own monitor, or it throws
		// IllegalMonitorStateException.
		synchronized ( pipe )
		{
			pipe.notifyAll();
		}
	}

	// Closes the pipe.

	public final void close() throws IOException
	{
		if ( pipe != null ) pipe.closeWriter();
	}
}
