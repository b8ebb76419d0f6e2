package com.lorvizo.trackingm.core.helpers;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.lorvizo.trackingm.core.mvp.model.data.Message;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The stop and trip rules the track map rests on (parking markers, trip time). */
public class HelpersTest {

    /** One message a minute from time 0 with the given speeds. */
    private static List<Message> speeds(int... speeds) {
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < speeds.length; i++)
            messages.add(new Gson().fromJson("{\"time\":" + i * 60 + ",\"speed\":" + speeds[i] + "}", Message.class));
        return messages;
    }

    @Test
    public void stopsAreRunsOfZeroSpeed() {
        // a stationary start opens a stop at 0; a move at the last message ends the stop there
        StopsHelper helper = new StopsHelper(speeds(0, 0, 30, 30, 0, 0, 30, 0, 0, 30));
        helper.calculate();
        assertEquals("[Trip{beginStopIndex=0, endStopIndex=2, beginStopTime=0, endStopTime=120},"
                + " Trip{beginStopIndex=4, endStopIndex=6, beginStopTime=240, endStopTime=360},"
                + " Trip{beginStopIndex=7, endStopIndex=9, beginStopTime=420, endStopTime=540}]", helper.getStops().toString());
        // a stop still open after the scan ends at the last message
        helper = new StopsHelper(speeds(30, 0, 0));
        helper.calculate();
        assertEquals("[Trip{beginStopIndex=1, endStopIndex=2, beginStopTime=60, endStopTime=120}]", helper.getStops().toString());
    }

    @Test
    public void tripsJoinAcrossShortParkingsAndShortTripsAreDropped() {
        // runs 0-120 and 180-240 are 60 s apart: one trip; 420-540 lasts exactly 120 s: dropped;
        // the last run ends at the last message (1020)
        List<TripsHelper.Trip> trips = new TripsHelper(
                speeds(30, 30, 0, 30, 0, 0, 0, 30, 30, 0, 0, 0, 0, 30, 30, 30, 30, 0)).getTrips();
        assertEquals("[Trip{startMovIndex=0, indx=4, startMovTime=0, time=240},"
                + " Trip{startMovIndex=13, indx=17, startMovTime=780, time=1020}]", trips.toString());
        // a run still moving when the scan ends closes at the last message
        assertEquals("[Trip{startMovIndex=1, indx=4, startMovTime=60, time=240}]",
                new TripsHelper(speeds(0, 30, 30, 30, 30)).getTrips().toString());
    }
}
