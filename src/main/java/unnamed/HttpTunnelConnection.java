/*
 * Presents a byte-stream connection that is carried over HTTP requests to a tunnel URL. The app
 * writes into one pipe, and a cli2ser thread reads it in chunks of up to 512 bytes and POSTs each
 * chunk. The first successful POST carries host, port and credential headers. A ser2cli thread
 * waits until that POST succeeds or a failure occurs, then repeatedly GETs with the same session
 * id and writes any returned bytes into a second pipe that the app reads. The two threads
 * coordinate only through the metaSent and failed flags.
 */
package unnamed;

import alnomex.AlnoMexMobile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public class HttpTunnelConnection implements StreamConnection {
    private String host;
    private int port;
    /**
     * Set true after any POST succeeds and cleared on every error, so the next POST resends the
     * connection headers. ser2cli also waits on this flag before its first GET.
     */
    private boolean metaSent = false;
    /**
     * The current time in milliseconds as a decimal string, sent as the "id" header on every GET
     * and POST so the server can pair them.
     */
    private String sessionId;
    public static String URL = "http://tunnel.example:8080/httptunnel";
    /**
     * Once true, ser2cli's polling loop exits. Nothing in this class sets it back to false.
     */
    private boolean failed = false;
    /**
     * Milliseconds. It is sent as the "timeout" header on each GET, and in mode 0 it is also the
     * pause after an empty poll.
     */
    public long pollTimeout = 60000;
    // 1 polls again at once after an empty poll, 0 waits pollTimeout first
    private int mode = 0;
    // pipes to app and from app
    private PipeOutputStream toAppWriter;
    /**
     * ser2cli writes received bytes through toAppWriter into toAppBuffer, which openInputStream
     * hands to the app.
     */
    private PipeStream toAppBuffer;
    private PipeOutputStream fromAppWriter;
    /**
     * The app writes through fromAppWriter, and cli2ser reads fromAppBuffer to build POST bodies.
     */
    private PipeStream fromAppBuffer;
    // threads
    public Thread cli2serThread;
    public Thread ser2cliThread;
    /**
     * Read from the application's properties and sent only as headers of the meta-carrying POST.
     */
    private String user = AlnoMexMobile.instance.getAppProperty("Tunnel-User");
    private String password = AlnoMexMobile.instance.getAppProperty("Tunnel-Password");

    private static final Object lock = new Object();

    /**
     * Pipes are built before start() so both threads find them ready. No request is made here: the
     * first POST waits until the app writes data.
     */
    public HttpTunnelConnection(String host, int port)
        throws IOException {

        toAppBuffer = new PipeStream();
        toAppWriter = new PipeOutputStream(toAppBuffer);

        fromAppBuffer = new PipeStream();
        fromAppWriter = new PipeOutputStream(fromAppBuffer);

        this.host = host;
        this.port = port;

        sessionId = System.currentTimeMillis() + "";
        start();
    }

    // address is "socket://host:port"
    public HttpTunnelConnection(String address) throws IOException {
        this(address.substring(9, address.lastIndexOf(':')), Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * ser2cli starts first but only sleeps until cli2ser's first POST succeeds.
     */
    private void start() throws IOException {
        startSer2Cli();
        startCli2Ser();
    }

    private void startCli2Ser() {
        cli2serThread = new Thread(
            new Runnable() {
                public void run() {
                    System.out.println("cli2ser.name=" + Thread.currentThread().toString());

                    try {
                        try {
                            byte[] b = new byte[512];
                            int readSize = 0;

                            while (true) {
                                // A return of -1 means the pipe has ended, which stops this
                                // thread. Any other count becomes a separate POST.
                                readSize = fromAppBuffer.read(
                                    b, 0, b.length
                                );

                                if (readSize == -1) {
                                    break;
                                }

                                // post throws IOException on any failure, which lands in the catch
                                // below and marks the tunnel failed.
                                postData(b, 0, readSize);
                            }

                            System.out.println("shutdown cli2ser!!!");
                        } catch (Throwable thr) {
                            System.err.println("Exception in cli2ser");
                            // Setting failed releases ser2cli from its wait loop, and failed also
                            // stops its poll loop.
                            metaSent = false;
                            thr.printStackTrace();
                            failed = true;
                        }
                    } finally {
                        System.out.println("FINALLY: cli2ser");

                        try {
                            // Runs on both normal and error exits, so the app-side output pipe is
                            // always closed when this thread stops.
                            fromAppBuffer.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        );

        cli2serThread.start();
    }

    private void startSer2Cli() {
        ser2cliThread = new Thread(
            new Runnable() {
                public void run() {
                    System.out.println("ser2cli.name=" + Thread.currentThread().toString());

                    try {
                        try {
                            // Polling before a successful POST would ask for a session the server
                            // has not opened, so this checks once per second.
                            while (!metaSent && !failed) {
                                // waiting while meta is sent and connection was established
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ie) {
                                    Thread.yield();
                                }
                            }

                            // One result object is reused across polls, and pollDownstream
                            // overwrites its code on every call.
                            HttpResult result = new HttpResult();

                            while (!failed) {
                                byte[] b = pollDownstream(result);

                                if (result.code == -1) {
                                    // Error
                                    failed = true;
                                    System.out.println("disconnecting");
                                    toAppWriter.flush();
                                    toAppWriter.close();
                                    // Jumps back to the loop test, which now sees failed and
                                    // exits.
                                    continue;
                                }

                                if (result.code == -10) {
                                    // No data (Timeout)
                                    if (mode == 0) try {
                                        Thread.sleep(pollTimeout);
                                    } catch (InterruptedException ie) {
                                    }
                                } else if (result.code <= 0 || b == null) {
                                    // Unknown error
                                    throw new IOException(
                                        "Unknown error: code=" + result.code
                                    );
                                } else {
                                    // Forwarded data to client
                                    toAppWriter.write(b, 0, result.code);
                                    toAppWriter.flush();
                                }
                            }
                        } catch (Throwable thr) {
                            System.err.println("Exception in ser2cli");
                            metaSent = false;
                            thr.printStackTrace();
                            failed = true;
                        }
                    } finally {
                        try {
                            // Closes the app-side read pipe on every exit path of this thread.
                            toAppWriter.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        );

        ser2cliThread.start();
    }

    /**
     * Performs one GET and maps the outcome onto result.code. HTTP 503 gives -1 (session closed),
     * 204 gives -10, any status other than 200 gives -1 via the IOException path, a Content-length
     * of 0 gives -10, and a read timeout gives -10. Otherwise the code is the body's byte count,
     * with the body as the return value.
     */
    private byte[] pollDownstream(HttpResult result) {
        HttpConnection conn = null;
        InputStream in = null;

        try {
            conn = (HttpConnection) Connector.open(
                URL, Connector.READ, true
            );

            conn.setRequestMethod("GET");
            conn.setRequestProperty("id", sessionId);
            conn.setRequestProperty("timeout", pollTimeout + "");

            System.out.println("[GET]: connect");

            int code = conn.getResponseCode();

            System.out.println("[GET]: got response with code=" + code);

            if (code == HttpConnection.HTTP_UNAVAILABLE) {
                // "Session closed"

                result.code = -1;
                return null;
            }

            if ((code != HttpConnection.HTTP_NO_CONTENT) &&
                (code != HttpConnection.HTTP_OK)) {

                throw new IOException("ERROR: HTTP code=" + code);
            }

            if (code == HttpConnection.HTTP_NO_CONTENT) {
                // "Session timeout"

                result.code = -10;
                return null;
            }

            int len = -1;

            try {
                // A missing or non-numeric header leaves len at -1, so the body is read until end
                // of stream into a growable buffer.
                len = Integer.parseInt(conn.getHeaderField("Content-length"));
            } catch (Throwable thr) {
                System.err.println("No Content-length in header.");
            }

            if (len == 0) {
                result.code = -10;
                return null;
            }

            // A known length presizes the buffer, for example 1200 bytes for "Content-length:
            // 1200".
            ByteArrayOutputStream bos = len != -1 ? new ByteArrayOutputStream(len) : new ByteArrayOutputStream();

            in = conn.openInputStream();

            byte[] b = new byte[512];
            int readSize = 0;

            while (true) {
                readSize = in.read(b, 0, b.length);

                if (readSize == -1) {
                    break;
                }

                bos.write(b, 0, readSize);
                bos.flush();
            }

            in.close();
            conn.close();
            bos.close();

            // For example, a 1200-byte body sets code 1200, which ser2cli then writes in full.
            result.code = bos.size();
            return bos.toByteArray();
        } catch (InterruptedIOException iioe) {
            result.code = -10;
            return null;
        } catch (IOException ioe) {
            result.code = -1;

            System.err.println("Error in GET(): ");

            if (ioe.getMessage() != null) {
                // Keeps the last error message in the app's settings; a null message leaves the
                // previous one in place.
                AlnoMexMobile.instance.settings.lastHttpError = ioe.getMessage();
            }

            ioe.printStackTrace();

            // Marking the tunnel failed makes ser2cli stop after this call returns null with code
            // -1.
            failed = true;
            metaSent = false;
        } finally {
            try {
                // The stream and connection are closed again here to cover early returns and
                // errors, and any exceptions from closing are ignored.
                if (in != null) in.close();
                if (conn != null) conn.close();
            } catch (IOException ioe) {
            }
        }

        return null;
    }

    private void postData(byte[] b, int off, int len) throws IOException {
        // Connection headers are attached until some POST succeeds, and again after any error
        // clears metaSent.
        post(b, off, len, (!metaSent));
    }

    private void post(byte[] b, int off, int len, boolean sendMeta) throws IOException {
        if (b == null || b.length < 1) {
            throw new IOException(
                "Shouldn't send POST with empty body (will got HTTP 411 code)."
            );
        }

        HttpConnection conn = null;

        try {
            conn = (HttpConnection) Connector.open(
                URL, Connector.READ_WRITE, true
            );

            conn.setRequestMethod("POST");

            // Only the meta POST tells the tunnel server which host and port to connect to and
            // which credentials to use.
            if (sendMeta) {
                System.out.println("[POST] Sending meta info.");

                conn.setRequestProperty("x-host", host);
                conn.setRequestProperty("x-port", port + "");
                conn.setRequestProperty("x-user", user);
                conn.setRequestProperty("x-passwd", password);
            }

            conn.setRequestProperty("id", sessionId);

            if (b != null && b.length > 0) {
                System.out.println("[POST] Sending data.");
                OutputStream os = conn.openOutputStream();
                os.write(b, off, len);
                os.close();
            }

            System.out.println("[POST] Connecting.");

            int code;

            // Both 202 and 200 count as success, and any other status is turned into an exception.
            if ((code = conn.getResponseCode()) != HttpConnection.HTTP_ACCEPTED
                && code != HttpConnection.HTTP_OK) {
                throw new IOException("ERROR: HTTP code=" + code);
            }

            System.out.println("[POST] Got good response (" + code + ")");
            // This is the point that releases ser2cli from its startup wait.
            metaSent = true;
            return;
        } catch (Throwable thr) {
            System.err.println("Error in POST(): " + thr.getMessage());

            metaSent = false;
            close();

            throw new IOException(thr.getMessage());
        } finally {
            // Runs after both success and failure, closing the HTTP connection, and is the only
            // close of it in this method.
            if (conn != null) conn.close();
        }
    }

    /**
     * Every call returns the same shared pipe, so multiple readers would consume the same bytes.
     */
    public InputStream openInputStream() throws IOException {
        return toAppBuffer;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(toAppBuffer);
    }

    /**
     * Writes made here reach cli2ser and are posted in chunks of up to 512 bytes.
     */
    public OutputStream openOutputStream() throws IOException {
        return fromAppWriter;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(fromAppWriter);
    }

    /**
     * Closes both pipe pairs. post also calls this on failure, so it can run more than once.
     */
    public void close() throws IOException {
        System.out.println("socket.close()");

        toAppWriter.close();
        toAppBuffer.close();

        fromAppWriter.close();
        fromAppBuffer.close();
    }
}
