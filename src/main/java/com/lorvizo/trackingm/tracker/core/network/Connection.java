package com.lorvizo.trackingm.tracker.core.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP client. write() puts bytes into a pipe, one thread copies the pipe to the socket, and
 * another thread reads lines from the socket.
 */
public class Connection implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(Connection.class);

    private Socket socket;

    private ExecutorService service = Executors.newFixedThreadPool(2);
    private WriteStreamThread writeStreamThread;
	private ReadStreamThread readStreamThread;


    /**
     * The pipe separates callers from the socket. Piped streams have a fixed buffer, and a write
     * blocks while that buffer is full until the writer thread drains it.
     */
    PipedInputStream pis;
    PipedOutputStream pos;

	String mHost;
	int mPort;
    OnStreamListener mOnStreamListener;
    private Thread startThread;

    public Connection() {
        logger.debug("Init connection");
    }

    public void connect(String host, int port, OnStreamListener onStreamListener) {
        logger.debug("CALL connect");

        // isConnected() stays false until the background connect succeeds. Until then a second
        // call creates a fresh pipe, socket and thread.
        if (socket == null || !socket.isConnected()) {

            this.mHost = host;
            this.mPort = port;
            this.mOnStreamListener = onStreamListener;

            try {
                pos = new PipedOutputStream();
                pis = new PipedInputStream(pos);

            } catch (IOException e) {
                e.printStackTrace();
            }

            logger.debug("# connect");
            // Only the socket object is created here. The blocking connect runs on startThread, so
            // the caller does not wait on the network.
            socket = new Socket();
            startThread = new Thread(this, "SocketConnection");
            startThread.start();
            logger.debug("## connect");
        }
    }

    /**
     * Acts on any socket that connect made, also one still connecting or one that failed, so that
     * a reconnect waiting after a failure ends too. It interrupts the threads, closes the socket
     * and pipe, and nulls them so that the next connect builds new ones.
     */
    public void disconnect() {
        logger.debug("CALL disconnect");
        if (socket != null) {
            startThread.interrupt();

            if (readStreamThread != null) {
                readStreamThread.interrupt();
            }

            if (writeStreamThread != null) {
                writeStreamThread.interrupt();
            }

            if (service != null && !service.isShutdown()) {
                service.shutdown();
            }

            service = null;

			try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                pos.close();
                pis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            pos = null;
            pis = null;
            socket = null;
        }
    }

	/**
	 * Each message is terminated by CRLF and encoded with the platform default charset. Exceptions
	 * are printed and dropped, including the one from a write after disconnect has nulled the
	 * pipe.
	 */
	public void write(String message) {
        logger.debug("write: " + message);

        try {
            pos.write((message + "\r\n").getBytes());
            pos.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The header line and the raw bytes go into the pipe before a single flush.
     */
    public void writeStringAndBytes(String message, byte[] value) {
        logger.debug("write: " + value	);

        try {
            pos.write((message + "\r\n").getBytes());
            pos.write(value);
            pos.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public void run() {
        logger.debug("!!!!Run thread");
        try {
            logger.debug("# Run thread");
            socket.connect(new InetSocketAddress(mHost, mPort));
            readStreamThread = new ReadStreamThread(socket);
            readStreamThread.start();
            writeStreamThread = new WriteStreamThread(socket);
            writeStreamThread.start();
            mOnStreamListener.onConnected();

        } catch (Exception e) {
            mOnStreamListener.onError(e);
        }

    }

    /**
     * Blocks in readLine. disconnect interrupts the thread and then closes the socket, so the read
     * throws, the interrupt is noticed in sleep, and the resulting InterruptedException ends the
     * loop with onDisconnected. Other IOExceptions are logged and retried after a second, except
     * a broken socket, which ends the loop with onError.
     */
    private class ReadStreamThread extends Thread {

        private Socket socket;

        public ReadStreamThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            BufferedReader readStream = null;

            try {
                readStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                while (true) {
                    try {
                        String packet = readStream.readLine();

                        logger.debug("#READ PACKET =>" + packet);

                        // readLine returns null at end of stream. The getBytes call then
                        // throws, the outer catch handles it, and onError is reported.
                        mOnStreamListener.onReadMessage(new String(packet.getBytes("UTF8")));

                    } catch (IOException e) {
                        logger.warn(Log.getStackTraceString(e));
                        TimeUnit.SECONDS.sleep(1);
                        if (e instanceof SocketException) throw e;
                    }
                }

            } catch (InterruptedException e) {
                logger.debug("Interrupted, closing");
                mOnStreamListener.onDisconnected();

            } catch (Exception e) {
                mOnStreamListener.onError(e);

            } finally {
                try {
                    readStream.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Copies bytes from the pipe to the socket through a 1 MB buffer, flushing after every chunk
     * so that each message is sent without waiting for more data. A pipe error is retried after a
     * second; a broken socket ends the thread with onError.
     */
    private class WriteStreamThread extends Thread {

        private Socket socket;
        // the pipe of this session: connect puts a new one in the field for the next session
        private final PipedInputStream pis = Connection.this.pis;

        public WriteStreamThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            final int BUFFER_SIZE = 1024 * 1024;
            byte[] data = new byte[BUFFER_SIZE];

            int count;

            DataOutputStream writeStream = null;

            try {
                writeStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

                while (true) {
                    try {
                        // Each outer pass wraps the same pipe again. The inner loop ends when read
                        // returns -1.
                        BufferedInputStream in = new BufferedInputStream(pis);

                        // read blocks until the pipe has data. An interrupt there ends the thread
                        // as it ends the reader.
                        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                            logger.debug("Read: " + count + " data: ");
                            writeStream.write(data, 0, count);
                            writeStream.flush();
                        }

                    } catch (InterruptedIOException e) {
                        throw new InterruptedException();
                    } catch (IOException e) {
                        logger.warn(Log.getStackTraceString(e));
                        TimeUnit.SECONDS.sleep(1);
                        if (e instanceof SocketException) throw e;
                    }
                }

            } catch (InterruptedException e) {
                logger.debug("Interrupted, closing");
                mOnStreamListener.onDisconnected();

            } catch (Exception e) {
                mOnStreamListener.onError(e);

            } finally {
                try {
                    writeStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public interface OnStreamListener {
        void onConnected();

        void onDisconnected();

        void onOpenSession();

        void onReadMessage(String message);

        void onError(Throwable throwable);
    }
}
