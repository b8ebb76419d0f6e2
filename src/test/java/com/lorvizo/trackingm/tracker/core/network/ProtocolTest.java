/*
 * Checks the tracker protocol both ways: positions and a login are turned into text lines, and
 * server answers are split into a type and body pair or rejected.
 */
package com.lorvizo.trackingm.tracker.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.util.Pair;

import com.lorvizo.trackingm.tracker.core.model.Position;

import org.junit.Test;

import java.util.Arrays;

/** The Wialon IPS lines the tracker writes and the answers it reads. */
public class ProtocolTest {

    private static Position position(long time, double lat, double lon, float speed, float bearing, double altitude) {
        Position p = new Position();
        p.setTime(time);
        p.setLatitude(lat);
        p.setLongitude(lon);
        p.setSpeed(speed);
        p.setBearing(bearing);
        p.setAltitude(altitude);
        return p;
    }

    @Test
    public void recordsCarryUtcTimeDegreesAndMinutesHemispheresAndKilometresPerHour() {
        // 1700000000 s is 14 Nov 2023 22:13:20 UTC
        Position north = position(1_700_000_000_000L, 31.96, 35.92, 10f, 90.7f, 800.9);
        Position south = position(0L, -12.5, -7.25, 0.5f, 359f, -3.2);
        // 31.96° is 31° 57.6′, written "3157.60000", and 35.92° gets a three-digit degree field,
        // "03555.20000". Speed 10 × 3.6 gives 36, and bearing 90.7 and altitude 800.9 are cut to
        // 90 and 800.
        assertEquals("#D#141123;221320;3157.60000;N;03555.20000;E;36;90;800;NA;NA;NA;NA;;NA;NA",
                Protocol.createPositionMessage(north));
        // Each record in a black box is followed by "|", the last one included. South and west
        // give S and W with unsigned minutes, time 0 gives the epoch, and speed 0.5 × 3.6 = 1.8 is
        // cut to 1.
        assertEquals("#B#141123;221320;3157.60000;N;03555.20000;E;36;90;800;NA;NA;NA;NA;;NA;NA|"
                        + "010170;000000;1230.00000;S;00715.00000;W;1;359;-3;NA;NA;NA;NA;;NA;NA|",
                Protocol.createBlackBox(Arrays.asList(north, south)));
        assertEquals("#L#860000000000101;NA", Protocol.createLoginMessage("860000000000101", null));
    }

    @Test
    public void answersSplitIntoTypeAndBodyAndAnythingElseIsIgnored() {
        Pair<String, String> login = Protocol.parseAnswer("#AL#1");
        Pair<String, String> batch = Protocol.parseAnswer("#AB#20");
        assertEquals(Arrays.asList("AL", "1", "AB", "20"), Arrays.asList(login.first, login.second, batch.first, batch.second));
        // Without the leading "#", or with a four-letter type, the answer gives null.
        assertNull(Protocol.parseAnswer("AD#1"));
        assertNull(Protocol.parseAnswer("#ABCD#1"));
    }
}
