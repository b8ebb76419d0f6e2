// Stand-in for the vendor's tracking platform server: the server's state (users, sessions, push
// tokens, groups, units with their messages, geozones, report templates, notifications), loaded
// from the data file. Callers lock this object while they read or change it.
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class State {

    static class Server { String name, type, dns; }
    static class Token { String token, app, os; }
    static class User {
        int id;
        String login, password, accessToken, banner;
        List<String> groups;
        List<Token> tokens = new ArrayList<>();
    }
    static class Group { String id, name; List<Integer> units; }
    static class Driver { String name, phone; }
    static class Command { int id; String type, text, name; }
    static class Sensor { String name, param, units; List<String> texts; }
    static class Point { double lat, lon; }
    static class Leg { double heading; int speed, seconds; }
    static class Track { Point start; int days, interval, park, offlineMinutes; List<Leg> legs; }
    static class Unit {
        int id;
        String name, uid, phone;
        Driver driver;
        int alt, sats;
        double odometer;
        List<Command> commands;
        List<Sensor> sensors;
        Track track;
        transient List<Msg> msgs = new ArrayList<>();
    }
    static class Place { String name; double lat, lon; }
    static class GeoItem { String user, name, type; double lat, lon; int radius; List<Point> points; }
    static class Template { String id, name, resourceId, kind; }
    static class Notice { int id; String user, type, message; int minutesAgo; transient long time; }
    static class Session { String login; long tzOffset; }

    /** One position of a unit; time in unix seconds, speed in km/h, odometer in km. */
    public static class Msg {
        public long time;
        public double lat, lon;
        public int speed, course, alt, sats;
        public double odometer;
    }

    List<Server> servers;
    List<User> users;
    List<Group> groups;
    List<Unit> units;
    List<Place> places;
    List<GeoItem> geoitems;
    List<Template> unitReports, groupReports;
    List<Notice> notifications;
    transient Map<String, Session> sessions = new HashMap<>();
    private transient final SecureRandom random = new SecureRandom();

    public static State load(Path dataFile) throws IOException {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        State state;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            state = gson.fromJson(reader, State.class);
        }
        long now = System.currentTimeMillis() / 1000;
        for (Unit unit : state.units)
            unit.msgs = unit.track == null ? new ArrayList<>() : replay(unit, now);
        for (Notice notice : state.notifications)
            notice.time = now - notice.minutesAgo * 60L;
        return state;
    }

    /** Builds a unit's messages from its track description (see the data file's comment). */
    static List<Msg> replay(Unit unit, long now) {
        Track track = unit.track;
        List<Leg> cycle = new ArrayList<>(track.legs);
        Leg park = new Leg();
        park.seconds = track.park;
        cycle.add(park);
        for (int i = track.legs.size() - 1; i >= 0; i--) {
            Leg back = new Leg();
            back.heading = track.legs.get(i).heading + 180;
            back.speed = track.legs.get(i).speed;
            back.seconds = track.legs.get(i).seconds;
            cycle.add(back);
        }
        cycle.add(park);

        List<Msg> msgs = new ArrayList<>();
        long end = now - track.offlineMinutes * 60L;
        Msg msg = new Msg();
        msg.time = now - track.days * 86400L;
        msg.lat = track.start.lat;
        msg.lon = track.start.lon;
        msg.alt = unit.alt;
        msg.sats = unit.sats;
        msg.odometer = unit.odometer;
        msgs.add(msg);
        while (true) {
            for (Leg leg : cycle) {
                for (int done = 0; done < leg.seconds; ) {
                    int step = Math.min(track.interval, leg.seconds - done);
                    done += step;
                    if (msg.time + step > end)
                        return msgs;
                    Msg next = new Msg();
                    next.time = msg.time + step;
                    double km = leg.speed * step / 3600.0;
                    double heading = Math.toRadians(leg.speed > 0 ? leg.heading : msg.course);
                    next.lat = msg.lat + km * Math.cos(heading) / 111.32;
                    next.lon = msg.lon + km * Math.sin(heading) / (111.32 * Math.cos(Math.toRadians(msg.lat)));
                    next.speed = leg.speed;
                    next.course = leg.speed > 0 ? (int) Math.round(leg.heading) % 360 : msg.course;
                    next.alt = unit.alt;
                    next.sats = unit.sats;
                    next.odometer = msg.odometer + distanceKm(msg, next);
                    msgs.add(next);
                    msg = next;
                }
            }
        }
    }

    static double distanceKm(Msg a, Msg b) {
        return distanceKm(a.lat, a.lon, b.lat, b.lon);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    // ---- users and sessions

    /** Login with a password, or with login "token" and an OAuth access token as the password. */
    User checkLogin(String login, String password) {
        for (User user : users) {
            if ("token".equals(login) ? password != null && password.equals(user.accessToken)
                    : user.login.equals(login) && user.password.equals(password))
                return user;
        }
        return null;
    }

    /** The push calls send the user's stored login and password. */
    User checkPassword(String login, String password) {
        for (User user : users)
            if (user.login.equals(login) && user.password.equals(password))
                return user;
        return null;
    }

    /** Opens a session; its id is "login:key". */
    String openSession(User user, long tzOffset) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes)
            key.append(String.format("%02x", b));
        Session session = new Session();
        session.login = user.login;
        session.tzOffset = tzOffset;
        sessions.put(key.toString(), session);
        return user.login + ":" + key;
    }

    /** The live session of a "login:key" id, or null. */
    Session session(String sid) {
        if (sid == null || sid.indexOf(':') < 0)
            return null;
        String login = sid.substring(0, sid.indexOf(':'));
        Session session = sessions.get(sid.substring(sid.indexOf(':') + 1));
        return session != null && session.login.equals(login) ? session : null;
    }

    void closeSession(String sid) {
        sessions.remove(sid.substring(sid.indexOf(':') + 1));
    }

    User user(String login) {
        for (User user : users)
            if (user.login.equals(login))
                return user;
        return null;
    }

    // ---- groups and units

    List<Group> groups(User user) {
        List<Group> result = new ArrayList<>();
        for (Group group : groups)
            if (user.groups.contains(group.id))
                result.add(group);
        return result;
    }

    Group group(User user, String groupId) {
        for (Group group : groups(user))
            if (group.id.equals(groupId))
                return group;
        return null;
    }

    Unit unit(int id) {
        for (Unit unit : units)
            if (unit.id == id)
                return unit;
        return null;
    }

    /** A unit of one of the user's groups, or null. */
    Unit unit(User user, String unitId) {
        for (Group group : groups(user))
            for (int id : group.units)
                if (String.valueOf(id).equals(unitId))
                    return unit(id);
        return null;
    }

    List<Unit> units(Group group) {
        List<Unit> result = new ArrayList<>();
        for (int id : group.units)
            result.add(unit(id));
        return result;
    }

    Unit unitByUid(String uid) {
        for (Unit unit : units)
            if (unit.uid.equals(uid))
                return unit;
        return null;
    }

    /** The unit's messages with from <= time <= to, oldest first. */
    static List<Msg> messages(Unit unit, long from, long to) {
        List<Msg> result = new ArrayList<>();
        for (Msg msg : unit.msgs)
            if (msg.time >= from && msg.time <= to)
                result.add(msg);
        return result;
    }

    /** All messages of a unit (for tests), oldest first. */
    public synchronized List<Msg> messages(String unitId) {
        Unit unit = unit(Integer.parseInt(unitId));
        return unit == null ? new ArrayList<>() : new ArrayList<>(unit.msgs);
    }

    static Msg last(Unit unit) {
        return unit.msgs.isEmpty() ? null : unit.msgs.get(unit.msgs.size() - 1);
    }

    /** Adds a received position in time order; its odometer continues from the message before it. */
    void addMessage(Unit unit, Msg msg) {
        int i = unit.msgs.size();
        while (i > 0 && unit.msgs.get(i - 1).time > msg.time)
            i--;
        Msg before = i > 0 ? unit.msgs.get(i - 1) : null;
        msg.odometer = before != null ? before.odometer + distanceKm(before, msg) : unit.odometer;
        unit.msgs.add(i, msg);
    }

    /** Parameters the server keeps per message: alt, sats, odometer and ign (1 while moving). */
    static Map<String, String> params(Msg msg) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("alt", String.valueOf(msg.alt));
        params.put("sats", String.valueOf(msg.sats));
        params.put("odometer", String.format(Locale.ROOT, "%.1f", msg.odometer));
        params.put("ign", msg.speed > 0 ? "1" : "0");
        return params;
    }

    static String paramsText(Msg msg) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : params(msg).entrySet())
            text.append(text.length() > 0 ? ";" : "").append(e.getKey()).append("=").append(e.getValue());
        return text.toString();
    }

    /** A sensor reads its parameter; "texts" names the values 0, 1, ..., else the units follow. */
    static String sensorText(Sensor sensor, String value) {
        if (sensor.texts != null) {
            int index = (int) Double.parseDouble(value);
            if (index >= 0 && index < sensor.texts.size())
                return sensor.texts.get(index);
        }
        return sensor.units != null ? value + " " + sensor.units : value;
    }

    /** The address is the nearest named place of the data file. */
    String address(Msg msg) {
        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Place place : places) {
            double km = distanceKm(msg.lat, msg.lon, place.lat, place.lon);
            if (km < best) {
                best = km;
                nearest = place;
            }
        }
        if (nearest == null)
            return "";
        return best < 0.5 ? "Near " + nearest.name : String.format(Locale.ROOT, "%.1f km from %s", best, nearest.name);
    }

    // ---- geozones, report templates, push

    List<GeoItem> geoItems(String login) {
        List<GeoItem> result = new ArrayList<>();
        for (GeoItem item : geoitems)
            if (item.user.equals(login))
                result.add(item);
        return result;
    }

    void addZone(String login, String name, List<Point> points) {
        GeoItem zone = new GeoItem();
        zone.user = login;
        zone.name = name;
        zone.type = "zone";
        zone.points = points;
        geoitems.add(zone);
    }

    static Template template(List<Template> templates, String id, String resourceId) {
        for (Template template : templates)
            if (template.id.equals(id) && (resourceId == null || resourceId.equals(template.resourceId)))
                return template;
        return null;
    }

    void addToken(User user, Token token) {
        removeToken(user, token.token);
        user.tokens.add(token);
    }

    /** The push tokens registered for a login (for tests). */
    public synchronized List<String> tokens(String login) {
        List<String> result = new ArrayList<>();
        for (Token token : user(login).tokens)
            result.add(token.token);
        return result;
    }

    void removeToken(User user, String token) {
        user.tokens.removeIf(t -> t.token.equals(token));
    }

    /** The login's notifications with from <= time <= to, oldest first. */
    List<Notice> notifications(String login, long from, long to) {
        List<Notice> result = new ArrayList<>();
        for (Notice notice : notifications)
            if (notice.user.equals(login) && notice.time >= from && notice.time <= to)
                result.add(notice);
        result.sort((a, b) -> Long.compare(a.time, b.time));
        return result;
    }
}
