/*
 * Builds the tracker's outgoing text messages and splits the server's answers. Each outgoing
 * message starts with a type tag between hashes: #L# for login, #D# for one position, #B# for a
 * batch and #I# for a photo header. positionToString supplies the record format shared by #D# and
 * #B#. parseAnswer turns an answer such as #AD#1 into the pair of its tag and the rest of the
 * line.
 */
package com.lorvizo.trackingm.tracker.core.network;

import android.support.v4.util.Pair;

import com.lorvizo.trackingm.tracker.core.model.Position;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Protocol {
    //
    // [B][L][I][D] - send
    // [AL][AD][AB] - recv
    //

    public static final Logger logger = LoggerFactory.getLogger(Protocol.class);
    /**
     * matches() must cover the whole string: one to three letters between two hashes, then any
     * text, which may be empty.
     */
    public final static Pattern pattern = Pattern.compile("#([A-Za-z]{1,3})#(.*)");

    public static String createLoginMessage(String uniqueId, String password) {
        // A null password is sent as NA, so uniqueId abc gives #L#abc;NA.
        return String.format(Locale.ENGLISH, "#L#%s;%s",
                uniqueId, password != null ? password : "NA");
    }

    public static String createPositionMessage(Position pos) {
        return String.format(Locale.ENGLISH, "#D#%s", positionToString(pos));
    }

    public static String createBlackBox(List<Position> positions) {
        String result;

        StringBuilder builder = new StringBuilder();

        // Each record is followed by a bar, so two positions give #B#rec1|rec2| and an empty list
        // gives #B#.
        for (int i = 0, size = positions.size(); i < size; i++) {
            String buffer = positionToString(positions.get(i));
            builder.append(buffer);
            if (i < size)
                builder.append("|");
        }

        result = String.format(Locale.ENGLISH, "#B#%s", builder.toString());

        return result;
    }

    private static String positionToString(Position pos) {

        Date date = new Date(pos.getTime());

        // A new formatter per call renders the time in UTC as date;time, so time 0 gives
        // 010170;000000.
        SimpleDateFormat timeFormat = new SimpleDateFormat("ddMMyy;HHmmss", java.util.Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        double _lat = pos.getLatitude();
        double _lon = pos.getLongitude();

        // degrees followed by decimal minutes and hemisphere
        String latitude = String.format(Locale.ENGLISH, "%02d%08.5f;%c", (int)Math.abs(_lat), (Math.abs(_lat) % 1.0) * 60.0, (_lat < 0)? 'S' : 'N');

        // Same layout as latitude but with three degree digits: -73.5 gives 073 and 30.00000
        // minutes, written 07330.00000;W.
        String longitude = String.format(Locale.ENGLISH, "%03d%08.5f;%c", (int)Math.abs(_lon), (Math.abs(_lon) % 1.0) * 60.0, (_lon < 0)? 'W' : 'E');

        // Speed goes from m/s to km/h and is cut to an integer, so 10 m/s becomes 36; bearing and
        // altitude are also truncated, and the trailing fields are fixed NA placeholders.
        String datapacket = String.format(Locale.ENGLISH,
                        "%s;" +
                        "%s;" +
                        "%s;" +
                        "%d;" +
                        "%d;" +
                        "%d;" +
                        "NA;NA;NA;NA;" +
                        ";" +
                        "NA;NA",

                timeFormat.format(date), // выбираем формат
                latitude,
                longitude,
                (int) (pos.getSpeed() * 3600.0 / (1000.0)), //meters per sec -> km(m)/h
                (int) pos.getBearing(),
                (int) pos.getAltitude()
        );

        return datapacket;
    }

    // #I#size;index;count;date;time;name
    public static String createPhotoHeader(int size, int index, long count, long timestamp, String name) {
        Date date = new Date(timestamp);

        SimpleDateFormat timeFormat = new SimpleDateFormat("ddMMyy;HHmmss", java.util.Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String result = String.format(Locale.ENGLISH, "%d;%d;%d;%s;%s", size, index, count, timeFormat.format(date), name);
        logger.debug("createPhotoHeader: " + result);

        result =  String.format(Locale.ENGLISH, "#I#%s", result);

        return result;
    }

    public static Pair<String, String> parseAnswer(String message) {
        Matcher parser = pattern.matcher(message);
        if (!parser.matches()) {
            return null;
        }

        return new Pair<String, String>(parser.group(1), parser.group(2));
    }
}
