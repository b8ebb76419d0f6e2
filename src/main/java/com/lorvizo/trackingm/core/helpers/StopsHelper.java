/*
 * Splits a time-ordered list of messages into stops, which are spans where the speed is zero,
 * using a two-state scan. calculate walks the messages once. It opens a stop at each switch from
 * moving to still and closes it at the next positive speed, then replaces the list that getStops
 * returns. The scan reads messages.get(0) first, so the list must hold at least one message, and
 * getStops gives null until calculate has run.
 */
package com.lorvizo.trackingm.core.helpers;

import com.lorvizo.trackingm.core.mvp.model.data.Message;

import java.util.ArrayList;
import java.util.List;

public class StopsHelper {

    private ArrayList<Stop> stops;
    private List<Message> messages;

    private static final long MIN_STOP_TIME = 120;

    public enum Status {
        stay, move
    }

    public StopsHelper(List<Message> messages) {
        this.messages = messages;
    }

    public void calculate() {

        stops = new ArrayList<>();

        int beginStopIndex = 0;
        long beginStopTime = 0;
        Status status;

        Message msg = messages.get(0);
        // A first speed of zero or below starts the scan in the stay state, so a track that begins
        // still opens a stop at index 0.
        if (msg.getSpeed() > 0) {
            status = Status.move;
        } else {
            status = Status.stay;
        }

        if(status == Status.stay) {
            beginStopIndex = 0;
            beginStopTime = msg.getTime();
        }

        //Looking for stop points and stops
        int i;
        for (i = 1; i < messages.size(); i++) {
            msg = messages.get(i);

            float currSpeed = msg.getSpeed();
            // Only an exact zero or a positive speed switches the state, so a negative speed
            // leaves the current state unchanged.
            if (currSpeed == 0 && status == Status.move) {
                status = Status.stay;
                beginStopIndex = i;
                beginStopTime = msg.getTime();
            } else if (currSpeed > 0 && status == Status.stay) {
                status = Status.move;
                // The stop ends at the first moving message, so speeds 5, 0, 0, 3 give a stop from
                // index 1 to index 3.
                stops.add(new Stop(beginStopIndex, i, beginStopTime, msg.getTime()));
                beginStopIndex = 0;
                beginStopTime =0;
            }
        }
        // A stop still open when the loop ends is closed with the last message read, which is
        // the one before i.
        if (status == Status.stay) {
            stops.add(new Stop(beginStopIndex, i - 1, beginStopTime, msg.getTime()));
        }
    }

    public ArrayList<Stop> getStops() {
        return stops;
    }

 public class Stop {

        public Stop(int beginStopIndex, int endStopIndex, long beginStopTime, long endStopTime) {
            this.beginStopIndex = beginStopIndex;
            this.endStopIndex = endStopIndex;
            this.beginStopTime = beginStopTime;
            this.endStopTime = endStopTime;
        }
     public int beginStopIndex;
     public int endStopIndex;
     public long beginStopTime;
     public long endStopTime;

     @Override
     public String toString() {
         return "Trip{" +
                 "beginStopIndex=" + beginStopIndex +
                 ", endStopIndex=" + endStopIndex +
                 ", beginStopTime=" + beginStopTime +
                 ", endStopTime=" + endStopTime +
                 '}';
     }
 }
}
