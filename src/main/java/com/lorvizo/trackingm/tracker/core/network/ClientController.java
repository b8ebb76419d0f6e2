package com.lorvizo.trackingm.tracker.core.network;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.Log;

import com.lorvizo.trackingm.tracker.core.model.Position;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one server session open and sends single positions and black-box batches. It matches
 * server acknowledgements to sent items in first-in, first-out order.
 */
public class ClientController {
    private final Logger logger = LoggerFactory.getLogger(ClientController.class);

    private final Connection connection = new Connection();
    /**
     * Items wait here until the server answers them. Each "AD" answer removes the oldest
     * position and each "AB" answer removes the oldest batch. poll() returns null when nothing is
     * waiting; that null reaches the listener on an "AD" answer.
     */
    private BlockingQueue<Position> positionsQ = new LinkedBlockingDeque<>();
    private BlockingQueue<Position[]> positionsListQ = new LinkedBlockingDeque<>();
    private Position position;
    private String uniqueId;
    private Context context;
    private OnEventListener mListener;

    private String address;
    private int port;
    // cleared by stop, so a connection that fails after it is not opened again
    private volatile boolean started;

    public ClientController(Context context, OnEventListener listener, String address, int port, String uniqueId, Position position) {
        this.context = context;
        this.mListener = listener;
        this.address = address;
        this.port = port;
        this.uniqueId = uniqueId;
        this.position = position;
    }

    public void start() {
        started = true;
        if (!connection.isConnected()) {
            logger.debug("start()");
            connection.connect(address, port, ioHandler);
        }
    }

    /**
     * Also ends a connect in progress and a reconnect that waits after a failure.
     */
    public void stop() {
        started = false;
        logger.debug("stop()");
        connection.disconnect();
    }

    /**
     * A position is queued and written only while connected. Otherwise it is dropped, and the
     * caller is not told.
     */
    public void sendPosition(Position position) {
        if (connection.isConnected()) {
            positionsQ.add(position);
            connection.write(Protocol.createPositionMessage(position));
        }
    }

    public void sendBBox(Position[] positions) {
        if (connection.isConnected()) {
            positionsListQ.add(positions);
            connection.write(Protocol.createBlackBox(Arrays.asList(positions)));
        }
    }

    public boolean isConnected()
    {
        return connection.isConnected();
    }

    private Connection.OnStreamListener ioHandler = new Connection.OnStreamListener() {

        @Override
        public void onConnected() {
            logger.debug("onConnected");
            logger.debug("send login packet");
            connection.write(Protocol.createLoginMessage(uniqueId, null));
            mListener.onOpenSession();
        }

        @Override
        public void onDisconnected() {
            logger.debug("sessionClosed");
            mListener.onCloseSession();
        }

        @Override
        public void onOpenSession() {
            logger.debug("sessionOpened");
            logger.debug("send login packet");
            connection.write(Protocol.createLoginMessage(uniqueId, null));
            mListener.onOpenSession();
        }

        @Override
        public void onReadMessage(String message) {
            try {
                logger.debug("messageReceived => " + message);
                Pair<String, String> answer = Protocol.parseAnswer(message);
                if (answer != null) {
                    logger.debug("messageReceived => " + answer.toString());

                    switch (answer.first) {
                        case "AL":
                            logger.debug("LOGIN: " + answer);
                            // Anything other than 1 ends the session. A non-numeric reply throws
                            // NumberFormatException, which the catch below logs.
                            int loginResult = Integer.parseInt(answer.second);
                            if (loginResult != 1) {
                                connection.disconnect();
                            }
                            break;
                        case "AD":
                            // Only "1" means the record was taken; a refused one stays unsent.
                            Position answered = positionsQ.poll();
                            if ("1".equals(answer.second)) mListener.onAnswerPosition(answered);
                            break;
                        case "AB":
                            // The answer counts the records taken; a batch counts as sent only
                            // when all of it was taken.
                            Position[] batch = positionsListQ.poll();
                            if (Integer.parseInt(answer.second) == batch.length) mListener.onAnswerBBox(batch);
                            break;
                    }
                }
            } catch (Exception e) {
                logger.warn(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // The listener hears the close before the reconnect starts. The reconnect waits a
            // second, so a server that cannot be reached is not called again at once; after stop
            // no reconnect follows.
            logger.warn("onError =>" + Log.getStackTraceString(throwable));
            mListener.onCloseSession();
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
            if (started) reconnect();
        }
    };

    /**
     * Pending acknowledgements from the failed session are discarded so that replies in the new
     * session are not matched to old items. disconnect comes first because connect does nothing
     * while the socket still reports connected.
     */
    private void reconnect() {
        positionsQ.clear();
        positionsListQ.clear();
        connection.disconnect();
        connection.connect(address, port, ioHandler);
    }

    public interface OnEventListener {
        void onOpenSession();

        void onCloseSession();

        void onAnswerPosition(Position position);

        void onAnswerBBox(Position[] positions);
    }
}
