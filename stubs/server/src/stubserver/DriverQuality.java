// Stand-in for the vendor's tracking platform server: the driver quality result of a unit,
// computed from its messages in a time range. Each pair of consecutive messages (a, b) counts:
//  - acc:   a sharp acceleration or braking, |speed change| / time >= 2.5 m/s^2;
//  - crit:  a dangerous manoeuvre, a course change >= 45 degrees within 10 s with both messages
//           at 30 km/h or more;
//  - speed: one entry per run of consecutive messages above 120 km/h.
// night_percent and city_speed_percent are shares of the moving time (the time up to each message
// with speed > 0): local time 22:00-06:00 (tz offset of the session) and speed <= 60 km/h.
// count is the number of events, count_on_distance the events per 100 km, quality_all
// 100 - 5 * count_on_distance (at least 0), quality_drivers 1 good (>= 80), 2 medium (>= 50), 3 bad.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

class DriverQuality {

    static JsonObject compute(List<State.Msg> msgs, long tzOffset) {
        JsonArray acc = new JsonArray();
        JsonArray crit = new JsonArray();
        JsonArray speed = new JsonArray();
        double km = 0;
        long moving = 0, night = 0, city = 0;
        JsonObject speeding = null;
        for (int i = 0; i < msgs.size(); i++) {
            State.Msg b = msgs.get(i);
            if (b.speed > 120) {
                if (speeding == null) {
                    speeding = event(b.time, b.speed);
                    speed.add(speeding);
                } else if (b.speed > speeding.get("value").getAsInt())
                    speeding.addProperty("value", b.speed);
            } else
                speeding = null;

            if (i == 0)
                continue;
            State.Msg a = msgs.get(i - 1);
            long dt = b.time - a.time;
            if (dt <= 0)
                continue;
            km += State.distanceKm(a, b);
            if (b.speed > 0) {
                moving += dt;
                long hour = Math.floorMod(b.time + tzOffset, 86400L) / 3600;
                if (hour >= 22 || hour < 6)
                    night += dt;
                if (b.speed <= 60)
                    city += dt;
            }
            double accel = (b.speed - a.speed) / 3.6 / dt;
            if (Math.abs(accel) >= 2.5)
                acc.add(event(b.time, Math.round(accel * 10) / 10.0));
            int turn = Math.abs(b.course - a.course) % 360;
            if (turn > 180)
                turn = 360 - turn;
            if (turn >= 45 && dt <= 10 && a.speed >= 30 && b.speed >= 30)
                crit.add(event(b.time, turn));
        }

        int count = acc.size() + crit.size() + speed.size();
        int countOnDistance = km > 0 ? (int) Math.round(count * 100 / km) : 0;
        int qualityAll = Math.max(0, 100 - 5 * countOnDistance);
        JsonObject result = new JsonObject();
        result.add("acc", acc);
        result.add("crit", crit);
        result.add("speed", speed);
        result.addProperty("quality_all", qualityAll);
        result.addProperty("count", count);
        result.addProperty("count_on_distance", countOnDistance);
        result.addProperty("quality_drivers", qualityAll >= 80 ? 1 : qualityAll >= 50 ? 2 : 3);
        result.addProperty("night_percent", moving > 0 ? Math.round(100.0 * night / moving) : 0);
        result.addProperty("city_speed_percent", moving > 0 ? Math.round(100.0 * city / moving) : 0);
        return result;
    }

    private static JsonObject event(long time, Number value) {
        JsonObject event = new JsonObject();
        event.addProperty("time", time);
        event.addProperty("value", value);
        return event;
    }
}
