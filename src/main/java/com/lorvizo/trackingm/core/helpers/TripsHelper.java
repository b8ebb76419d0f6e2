/*
 * Finds trips, which are spans of positive speed, in a time-ordered message list and returns them
 * as a new list on each call. getTrips scans an inclusive index range with a two-state stay/move
 * scheme and then runs correctTrips twice. The first pass merges trips separated by a pause
 * shorter than MIN_PARKING_TIME, and the second drops trips no longer than that limit. Merging
 * runs first so that short pieces joined into one trip can pass the length filter.
 */
package com.lorvizo.trackingm.core.helpers;

import com.lorvizo.trackingm.core.mvp.model.data.Message;

import java.util.ArrayList;
import java.util.List;

public class TripsHelper {

    private List<Message> messages;

    private static final long MIN_PARKING_TIME = 120;

    public enum Status {
        stay, move
    }

    public TripsHelper(List<Message> messages) {
        this.messages = messages;
    }

    public ArrayList<Trip> getTrips() {
        // For an empty list the range is 0 to -1, so the loop breaks at once and no trips are
        // returned.
        return getTrips(0, messages.size() - 1);
    }

    public ArrayList<Trip> getTrips(int indexFrom, int indexTo) {
        ArrayList<Trip> trips = new ArrayList<>();

        Status status = Status.stay;
        int startMovIndex = 0;
        long startMovTime = 0;
        Message message = null;
        int indx = 0;
        for (; indx < messages.size(); indx++) {
            // Both bounds are inclusive, and when the loop breaks past indexTo, indx - 1 below
            // equals indexTo.
            if (indx < indexFrom) continue;
            if (indx > indexTo) break;

            message = messages.get(indx);
            float currSpeed = message.getSpeed();

            if (currSpeed > 0 && status == Status.stay) {
                status = Status.move;
                startMovIndex = indx;
                startMovTime = message.getTime();
            } else if (currSpeed == 0 && status == Status.move) {
                status = Status.stay;
                // A trip ends on the first zero-speed message, whose index and time become the
                // trip's end.
                trips.add(new Trip(startMovIndex, indx, startMovTime, message.getTime()));
                startMovIndex = 0;
                startMovTime = 0;
            }
        }
        // A trip still moving when the scan ends is closed with the last message read, which is
        // the one before indx.
        if (status == Status.move) {
            trips.add(new Trip(startMovIndex, indx - 1, startMovTime, message.getTime()));
        }

        //Combine close trips to one on Status.stay
        trips = correctTrips(trips, TripsHelper.Status.stay);

        //Remove short trips on Status.move
        trips = correctTrips(trips, TripsHelper.Status.move);

        return trips;
    }

    private ArrayList<Trip> correctTrips(ArrayList<Trip> trips, TripsHelper.Status type) {
        ArrayList<Trip> newTrips = new ArrayList<>();
        if (type == TripsHelper.Status.stay) {
            Trip lastTrip = null;
            for (Trip trip : trips) {
                if (lastTrip != null) {
                    // The gap runs from the previous trip's end time to this trip's start time.
                    // With an end at 100 and a start at 150 the gap is 50, below 120, so the two
                    // become one trip ending at the later trip's end.
                    if ((trip.startMovTime - lastTrip.time) < MIN_PARKING_TIME) {
                        //Extend current trip to endTrip value
                        lastTrip = new Trip(lastTrip.startMovIndex, trip.indx, lastTrip.startMovTime, trip.time);
                    } else {
                        newTrips.add(lastTrip);
                        lastTrip = trip;
                    }
                } else
                    lastTrip = trip;
            }
            if (lastTrip != null)
                newTrips.add(lastTrip);
        } else {
            for (Trip trip : trips) {
                // The test is strictly greater, so a trip lasting exactly 120 is dropped.
                if (trip.time - trip.startMovTime > MIN_PARKING_TIME) {
                    newTrips.add(trip);
                }
            }
        }
        return newTrips;
    }

    public class Trip {

        public Trip(int startMovIndex, int indx, long startMovTime, long time) {
            this.startMovIndex = startMovIndex;
            this.indx = indx;
            this.startMovTime = startMovTime;
            this.time = time;
        }

        public int startMovIndex;
        /**
         * indx and time hold the trip's end index and end time.
         */
        public int indx;
        public long startMovTime;
        public long time;

        @Override
        public String toString() {
            return "Trip{" +
                    "startMovIndex=" + startMovIndex +
                    ", indx=" + indx +
                    ", startMovTime=" + startMovTime +
                    ", time=" + time +
                    '}';
        }
    }
}
