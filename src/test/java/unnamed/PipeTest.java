/*
 * Checks PipeStream together with PipeOutputStream: a writer thread sleeps 200 ms, writes 5000
 * bytes and closes, while the test thread reads one byte, which must block for the writer, and
 * then 300-byte chunks until -1. All bytes must arrive complete and in order, and read must keep
 * returning -1 after the end of the stream.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The pipe that carries the tunnel's bytes: blocking read, a full buffer, end of stream after the writer closes. */
public class PipeTest {
    @Test
    public void bytesPassThroughAFullBufferInOrderThenEndOfStream() throws Exception {
        PipeStream pipe = new PipeStream();
        PipeOutputStream out = new PipeOutputStream(pipe);
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // Multiplying by 7 before the byte cast gives a varied pattern, so lost or reordered
            // chunks show up; for example i = 37 gives 259, which wraps to 3.
            data[i] = (byte) (i * 7);
        }
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(200);
                out.write(data, 0, data.length);
                out.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        long start = System.currentTimeMillis();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        int first = pipe.read();
        // The 150 ms bound leaves 50 ms slack under the writer's 200 ms sleep.
        assertTrue("read waits for the writer", System.currentTimeMillis() - start >= 150);
        got.write(first);
        byte[] buffer = new byte[300];
        for (int n; (n = pipe.read(buffer, 0, buffer.length)) != -1; ) {
            got.write(buffer, 0, n);
        }
        assertArrayEquals(data, got.toByteArray());
        assertEquals(-1, pipe.read());
        writer.join();
    }
}
