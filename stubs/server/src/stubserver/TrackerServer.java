// Stand-in for the vendor's tracking platform server: its tracker port, speaking Wialon IPS over
// TCP (lines ending in CRLF). "#L#uid;password" -> "#AL#1" for a unit of the data file with that
// uid, else "#AL#0"; "#D#record" -> "#AD#1" ("#AD#-1" if not logged in or the record is bad);
// "#B#record|record|...|" -> "#AB#<records taken>". A record is
// date(DDMMYY);time(HHMMSS, UTC);lat(DDMM.MMMM);N|S;lon(DDDMM.MMMM);E|W;speed(km/h);course;alt;sats;...
// and becomes a message of the logged-in unit.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

class TrackerServer {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("ddMMyyHHmmss");

    private final State state;
    private final ServerSocket serverSocket;

    TrackerServer(State state, int port) throws IOException {
        this.state = state;
        this.serverSocket = new ServerSocket(port);
    }

    void start() {
        Thread thread = new Thread(this::accept, "tracker-accept");
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread thread = new Thread(() -> serve(client), "tracker-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            State.Unit unit = null;
            String line;
            while ((line = in.readLine()) != null) {
                String answer;
                if (line.startsWith("#L#")) {
                    synchronized (state) {
                        unit = state.unitByUid(line.substring(3).split(";", -1)[0]);
                    }
                    answer = "#AL#" + (unit != null ? 1 : 0);
                } else if (line.startsWith("#D#")) {
                    answer = "#AD#" + (unit != null && take(unit, line.substring(3)) ? "1" : "-1");
                } else if (line.startsWith("#B#")) {
                    int count = 0;
                    for (String record : line.substring(3).split("\\|"))
                        if (unit != null && !record.isEmpty() && take(unit, record))
                            count++;
                    answer = "#AB#" + count;
                } else
                    continue;
                out.write(answer + "\r\n");
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    /** Parses one record and adds it to the unit's messages; false if the record is bad. */
    private boolean take(State.Unit unit, String record) {
        String[] f = record.split(";", -1);
        try {
            State.Msg msg = new State.Msg();
            msg.time = LocalDateTime.parse(f[0] + f[1], DATE_TIME).toEpochSecond(ZoneOffset.UTC);
            msg.lat = coordinate(f[2], f[3], "S");
            msg.lon = coordinate(f[4], f[5], "W");
            msg.speed = number(f[6]);
            msg.course = number(f[7]);
            msg.alt = number(f[8]);
            msg.sats = f.length > 9 ? number(f[9]) : 0;
            synchronized (state) {
                state.addMessage(unit, msg);
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** "DDMM.MMMM" (or "DDDMM.MMMM") and a hemisphere letter to signed degrees. */
    private static double coordinate(String value, String hemisphere, String negative) {
        double raw = Double.parseDouble(value);
        double degrees = Math.floor(raw / 100);
        double result = degrees + (raw - degrees * 100) / 60;
        return hemisphere.equals(negative) ? -result : result;
    }

    /** A whole number field; "NA" or empty counts as 0. */
    private static int number(String value) {
        return value.isEmpty() || value.equals("NA") ? 0 : (int) Math.round(Double.parseDouble(value));
    }
}
