/*
 * Wraps each remote call of ApiModule in an RxJava Observable that turns the JSON reply into the
 * app's data objects, with most calls moved onto the io scheduler. Calls through getApi() take
 * domain, protocol and a session id, while calls through getLorvizoApi() take an access token that
 * is split at ':' into two parts. Most replies share one shape: an 'error' key ends the stream
 * with a RuntimeException carrying the 'data_error' text, and otherwise a named array or the whole
 * object is parsed with the shared Gson. Report exports copy the response body into a new file in
 * the public Downloads folder and emit its Uri. createTrack turns raw messages into a filtered
 * track plus its summed distance and is the only method that delivers on the Android main thread.
 */
package com.lorvizo.trackingm.core.mvp.model;

import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.Pair;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryCommandPapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryCreateGeozonePapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryDriverQualityPapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryExecuteReportGroupParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryExecuteReportParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryLoginPapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryMessagesPapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryUnitInfoParams;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.lorvizo.SensorValue;
import com.lorvizo.trackingm.core.mvp.model.data.result.CommandResult;
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Holds no state besides the ApiModule reference, so one instance can serve any number of calls;
 * each method builds a new Observable, and the Retrofit request itself runs only when that
 * Observable is subscribed.
 */
public class ModelImpl implements Model {

    /**
     * Set once in the constructor from ApiModule.getInstance(); both backends are reached through
     * it, while the mapping code fetches Gson from ApiModule.getInstance() directly.
     */
    ApiModule apiModule;

    public ModelImpl() {
        apiModule = ApiModule.getInstance();
    }

    /**
     * Needs no session: the 'servers' array of the reply is parsed into Server objects.
     */
    @Override
    public Observable<Server[]> getServers() {
        return apiModule.getApi().getServers()
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<Server[]>>() {
                    @Override
                    public Observable<Server[]> call(JsonObject json) {
                        // An exception thrown inside flatMap's function does not escape to the
                        // caller; RxJava catches it and delivers it as onError, which is how the
                        // API errors in this class reach subscribers.
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        // A reply without a 'servers' key makes get return null, so getAsJsonArray
                        // throws and the stream also ends with an error.
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json.get("servers").getAsJsonArray(), Server[].class));
                    }
                });
    }

    /**
     * Sends the device language and the zone's offset with the credentials, and parses the whole
     * reply object, not a sub-key, into a Session.
     */
    @Override
    public Observable<Session> login(String domain, String protocol, String login, String password) {
        // getRawOffset is in milliseconds and leaves out daylight saving, so dividing by 1000L
        // gives seconds: a zone at UTC+3 gives 10800000 / 1000 = 10800, and one at UTC-5 gives
        // -18000.
        return apiModule.getApi().login(domain, protocol, Locale.getDefault().getLanguage(),
                new QueryLoginPapams(login, password, Calendar.getInstance().getTimeZone().getRawOffset() / 1000L))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<Session>>() {
                    @Override
                    public Observable<Session> call(JsonObject json) {
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json, Session.class));
                    }
                });
    }

    @Override
    public Observable<Group[]> getGroups(String domain, String protocol, String sid) {
        // Here the language travels inside a JSON params object instead of as its own argument;
        // getLanguage yields a code such as "en" for an English default locale.
        JsonObject params = new JsonObject();
        params.addProperty("lang", Locale.getDefault().getLanguage());
        return apiModule.getApi().getGroups(domain, protocol, params, sid)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<Group[]>>() {
                    @Override
                    public Observable<Group[]> call(JsonObject json) {
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json.get("groups").getAsJsonArray(), Group[].class));
                    }
                });
    }

    @Override
    public Observable<GeoItem[]> getGeoItems(String domain, String protocol, String sid) {
        return apiModule.getApi().getGeoItems(domain, protocol, sid)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<GeoItem[]>>() {
                    @Override
                    public Observable<GeoItem[]> call(JsonObject json) {
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json.get("geoitems").getAsJsonArray(), GeoItem[].class));
                    }
                });
    }

    @Override
    public Observable<Void> createGeoItem(String domain, String protocol, String sid, String title, List<Point> points) {
        // Returns the API Observable as it is, with no scheduler and no check for an 'error' key,
        // so the caller picks the threads and receives whatever the API layer emits.
        return apiModule.getApi().createGeoItem(domain, protocol, sid, new QueryCreateGeozonePapams(title, points));
    }

    @Override
    public Observable<Report[]> getReports(String domain, String protocol, String accessToken) {
        // split runs when the method is called, before any subscription: a token "a:b" gives
        // account[0] "a" and account[1] "b", while a token with no ':' throws
        // ArrayIndexOutOfBoundsException straight to the caller instead of through the stream.
        String[] account = accessToken.split(":");
        return apiModule.getLorvizoApi().getReportsList(account[0], account[1])
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<Report[]>>() {
                    @Override
                    public Observable<Report[]> call(JsonObject json) {
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json.get("reports").getAsJsonArray(), Report[].class));
                    }
                });
    }

    @Override
    public Observable<ReportGroup[]> getReportsGroup(String domain, String protocol, String sid) {
        // Follows the same steps as getReports, but goes through getApi() with the session id and
        // parses the 'reports' array as ReportGroup.
        return apiModule.getApi().getReportsGroup(domain, protocol, sid)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<ReportGroup[]>>() {
                    @Override
                    public Observable<ReportGroup[]> call(JsonObject json) {
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json.get("reports").getAsJsonArray(), ReportGroup[].class));
                    }
                });
    }

    /**
     * Fetches one unit from the Lorvizo API and flattens the nested Lorvizo Unit into the app's
     * Unit: the last-message fields, the driver, a sensor summary string and a JSON list of
     * command names.
     */
    @Override
    public Observable<Unit> getUnitInfo(String domain, String protocol, String accessToken, String unitId) {
        // Uses the same token split as getReports, so a token without ':' throws here at call
        // time.
        String[] account = accessToken.split(":");
        return apiModule.getLorvizoApi().getUnitInfo(account[0], account[1], Locale.getDefault().getLanguage(),
                new QueryUnitInfoParams(unitId))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<Unit>>() {
                    @Override
                    public Observable<Unit> call(JsonObject json) {
                        // Logs the raw reply at debug level before the error check, so failed
                        // replies are logged too.
                        android.util.Log.d("ModelImpl", "get unit info" + json);
                        // This check sits outside the try, so its exception takes flatMap's error
                        // path instead of the catch below; both end the stream with onError.
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        try {
                            com.lorvizo.trackingm.core.mvp.model.data.lorvizo.Unit unitLorvizo = ApiModule.getInstance()
                                    .getGson().fromJson(json, com.lorvizo.trackingm.core.mvp.model.data.lorvizo.Unit.class);
                            android.util.Log.d("ModelImpl", "parse unitInfo" + unitLorvizo);
                            Unit unit = new Unit();
                            // The Lorvizo id goes through String.valueOf, so a numeric id 42
                            // becomes "42".
                            unit.setId(String.valueOf(unitLorvizo.getId()));
                            unit.setName(unitLorvizo.getName());
                            // Position, speed, course, satellites, address and params are copied
                            // only when a last message exists; with none, this code leaves those
                            // Unit fields unset.
                            if (unitLorvizo.getLmsg() != null) {
                                unit.setTime(unitLorvizo.getLmsg().getTime());
                                // Coordinates arrive as strings, and Double.parseDouble turns
                                // "55.75" into 55.75; a null or non-numeric value throws, and the
                                // catch below turns that into a stream error.
                                unit.setLon(Double.parseDouble(unitLorvizo.getLmsg().getLon()));
                                unit.setLat(Double.parseDouble(unitLorvizo.getLmsg().getLat()));
                                unit.setSpeed(unitLorvizo.getLmsg().getSpeed());
                                unit.setCourse(unitLorvizo.getLmsg().getCourse());
                                unit.setSats(unitLorvizo.getLmsg().getSats());
                                unit.setAddress(unitLorvizo.getLmsg().getAddress());
                                unit.setParams(unitLorvizo.getLmsg().getParams());
                            }
                            unit.setPhone(unitLorvizo.getPhone());
                            // With no driver, name and phone become empty strings rather than
                            // null, so readers of the Unit see "" for no driver.
                            if (unitLorvizo.getDriver() != null) {
                                unit.setDriverName(unitLorvizo.getDriver().getName());
                                unit.setDriverPhone(unitLorvizo.getDriver().getPhone());
                            } else {
                                unit.setDriverName("");
                                unit.setDriverPhone("");
                            }
                            // Builds name:value; pairs in list order, so sensors A with text 12
                            // and B with text on give "A:12;B:on;". The result is "" when there is
                            // no last message, no sensor list or an empty one.
                            if (unitLorvizo.getLmsg() != null && unitLorvizo.getLmsg().getSensors() != null) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (SensorValue sensor : unitLorvizo.getLmsg().getSensors()) {
                                    stringBuilder.append(sensor.getName());
                                    stringBuilder.append(":");
                                    stringBuilder.append(sensor.getTextValue());
                                    stringBuilder.append(";");
                                }
                                unit.setSensors(stringBuilder.toString());
                            } else {
                                unit.setSensors("");
                            }

                            // Command names are stored as a JSON array string, so names x and y
                            // give ["x","y"]; with no template list the value is "[]", so the
                            // field is never null after this step.
                            if (unitLorvizo.getTemplateCmd() != null) {
                                String[] cmds = new String[unitLorvizo.getTemplateCmd().size()];
                                for (int i = 0; i < unitLorvizo.getTemplateCmd().size(); i++) {
                                    cmds[i] = unitLorvizo.getTemplateCmd().get(i).getNameCmd();
                                }

                                unit.setCmd(ApiModule.getInstance().getGson().toJson(cmds, String[].class));
                            } else {
                                unit.setCmd(ApiModule.getInstance().getGson().toJson(new String[]{}, String[].class));
                            }
                            return Observable.just(unit);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while mapping fails the stream with it.
                            return Observable.error(e);
                        }
                    }
                });
    }

    /**
     * Sends unit id, command and parameter in one body, and after the error check parses the whole
     * reply into a CommandResult.
     */
    @Override
    public Observable<CommandResult> execCommand(String domain, String protocol, String sid, String unitId, String cmd, String param) {
        return apiModule.getApi().execCommand(domain, protocol, sid, new QueryCommandPapams(unitId, cmd, param))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<CommandResult>>() {
                    @Override
                    public Observable<CommandResult> call(JsonObject json) {
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json, CommandResult.class));
                    }
                });
    }

    /**
     * Parses the whole reply into a DriverQualityResult for the unit over the range timeFrom to
     * timeTo.
     */
    @Override
    public Observable<DriverQualityResult> execDriverQuality(String domain, String protocol, String sid, String unitId, long timeFrom, long timeTo) {
        return apiModule.getApi().execDriverQuality(domain, protocol, sid, new QueryDriverQualityPapams(unitId, timeFrom, timeTo, 0))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<DriverQualityResult>>() {
                    @Override
                    public Observable<DriverQualityResult> call(JsonObject json) {
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json, DriverQualityResult.class));
                    }
                });
    }

    /**
     * Parses the 'msgs' array of the reply; createTrack sends the same request but adds its own
     * checks and filters.
     */
    @Override
    public Observable<Message[]> getMessages(String domain, String protocol, String sid, String unitId, long timeFrom, long timeTo) {
        return apiModule.getApi().getMessages(domain, protocol, sid, new QueryMessagesPapams(unitId, timeFrom, timeTo, 0))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<Message[]>>() {
                    @Override
                    public Observable<Message[]> call(JsonObject json) {
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(json.get("msgs").getAsJsonArray(), Message[].class));
                    }
                });
    }

    /**
     * Asks the Lorvizo API to export a unit report and saves the raw body to a new file in the
     * public Downloads folder, emitting the file's Uri. A status other than 200, an empty body or
     * a body of 128 bytes or less fails the stream instead.
     */
    @Override
    public Observable<Uri> execReport(String domain, String protocol, String accessToken, String unitId, long from, long to, String reportType, String exportType, String language) {
        String[] account = accessToken.split(":");

        return apiModule.getLorvizoApi().exportReport(account[0], account[1], new QueryExecuteReportParams(unitId, from, to, reportType, exportType, language))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<Response<ResponseBody>, Observable<Uri>>() {
                    @Override
                    public Observable<Uri> call(Response<ResponseBody> response) {
                        // Only status 200 is accepted; any other code, other 2xx codes included,
                        // falls to the "Empty report" error in the else branch.
                        if (response.code() == 200) {
                            // The name is made unique by the current time in milliseconds and
                            // takes exportType as its extension, so a time of 1234 and exportType
                            // pdf give <Downloads>/report_1234.pdf.
                            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                                    + "/report_" + System.currentTimeMillis() + "." + exportType;

                            // download
                            BufferedInputStream inputStream = null;
                            OutputStream outputStream = null;
                            try {
                                // FileOutputStream creates the file or truncates an existing one;
                                // if the file cannot be opened it throws FileNotFoundException, an
                                // IOException that the catch below rethrows.
                                outputStream = new BufferedOutputStream(new FileOutputStream(path));
                                inputStream = new BufferedInputStream(response.body().byteStream());

                                // Copies in chunks of up to 1 MiB (1024 * 1024 bytes), and total,
                                // a long, counts every byte written.
                                byte data[] = new byte[1024 * 1024];
                                long total = 0;
                                int count;
                                while ((count = inputStream.read(data, 0, data.length)) != -1) {
                                    outputStream.write(data, 0, count);
                                    total += count;
                                }

                                // A body of 128 bytes or less counts as an error reply, not a
                                // report: 0 bytes gives "Empty report", and any other size decodes
                                // the buffer as UTF-8 for the message. trim also strips the zero
                                // bytes in the unfilled rest of the buffer, since it removes every
                                // character up to U+0020.
                                if (total <= 128) {
                                    if (total == 0)
                                        throw new RuntimeException("Empty report");
                                    else
                                        throw new RuntimeException(new String(data, "UTF-8").trim());
                                }
                                return Observable.just(Uri.fromFile(new File(path)));
                            } catch (IOException e) {
                                // The new exception's message is the full stack trace text of the
                                // IOException, so subscribers can see where the copy failed.
                                throw new RuntimeException(Log.getStackTraceString(e));
                            } finally {
                                // Each stream is closed in its own try, so a failure closing the
                                // input does not skip closing the output;
                                // BufferedOutputStream.close flushes any buffered bytes to the
                                // file.
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    outputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } else
                            throw new RuntimeException("Empty report");
                    }
                });
    }

    /**
     * Performs the same download as execReport for a group id via exportReportGroup; the
     * report_group_ prefix keeps these files apart from single-unit reports made in the same
     * millisecond.
     */
    @Override
    public Observable<Uri> execReportGroup(String domain, String protocol, String accessToken, String groupId, long from, long to, String reportType, String exportType, String language) {
        String[] account = accessToken.split(":");

        return apiModule.getLorvizoApi().exportReportGroup(account[0], account[1], new QueryExecuteReportGroupParams(groupId, from, to, reportType, exportType, language))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<Response<ResponseBody>, Observable<Uri>>() {
                    @Override
                    public Observable<Uri> call(Response<ResponseBody> response) {
                        // Same status rule as execReport: any code but 200 gives "Empty report".
                        if (response.code() == 200) {
                            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                                    + "/report_group_" + System.currentTimeMillis() + "." + exportType;

                            // download
                            BufferedInputStream inputStream = null;
                            OutputStream outputStream = null;
                            try {
                                outputStream = new BufferedOutputStream(new FileOutputStream(path));
                                inputStream = new BufferedInputStream(response.body().byteStream());

                                byte data[] = new byte[1024 * 1024];
                                long total = 0;
                                int count;
                                while ((count = inputStream.read(data, 0, data.length)) != -1) {
                                    outputStream.write(data, 0, count);
                                    total += count;
                                }

                                // Same 128-byte threshold as execReport: 0 bytes gives "Empty
                                // report", and 1 to 128 bytes become the trimmed UTF-8 text used
                                // as the error message.
                                if (total <= 128) {
                                    if (total == 0)
                                        throw new RuntimeException("Empty report");
                                    else
                                        throw new RuntimeException(new String(data, "UTF-8").trim());
                                }
                                return Observable.just(Uri.fromFile(new File(path)));
                            } catch (IOException e) {
                                throw new RuntimeException(Log.getStackTraceString(e));
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    outputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } else
                            throw new RuntimeException("Empty report");
                    }
                });
    }

    /**
     * Builds a track in four stages: reject error replies or fewer than two messages, drop points
     * whose coordinates both floor to 0, drop speed spikes, then thin the list while summing hop
     * distances. It emits the summed distance together with the kept messages.
     */
    @Override
    public Observable<Pair<Double, List<Message>>> createTrack(String domain, String protocol, String sid, String unitId, long timeFrom, long timeTo) {
        // No subscribeOn here: the one at the end of the chain moves the request and all mapping
        // onto the io scheduler, and observeOn delivers the Pair on the Android main thread.
        return apiModule.getApi().getMessages(domain, protocol, sid, new QueryMessagesPapams(unitId, timeFrom, timeTo, 0))
                .flatMap(new Func1<JsonObject, Observable<Message[]>>() {
                    @Override
                    public Observable<Message[]> call(JsonObject jsonObject) {
                        if (jsonObject.get("error") == null) {
                            Message[] messages = ApiModule.getInstance().getGson().fromJson(jsonObject.get("msgs").getAsJsonArray(), Message[].class);

                            // A reply with 0 or 1 messages, or a null array from Gson, fails with
                            // the "No messages" error.
                            if (messages != null && messages.length > 1)
                                return Observable.just(messages);
                            else
                                return Observable.error(new RuntimeException("No messages for the specified time period"));
                        } else return Observable.error(new RuntimeException(jsonObject.get("data_error").getAsString()));
                    }
                }).map(new Func1<Message[], List<Message>>() {
                    @Override
                    public List<Message> call(Message[] messages) {
                        List<Message> messagesRes = new ArrayList<>();

                        for (int i = 0; i < messages.length; i++) {
                            Message msg = messages[i];
                            // A message is dropped only when the floors of both latitude and
                            // longitude are 0, that is, both lie in [0, 1). Lat 0.4 with lon 0.7
                            // is dropped, lat 0.4 with lon 37.6 is kept, and lat -0.4 is kept
                            // because its floor is -1.
                            if (Math.floor(msg.getLat()) != 0.0 || Math.floor(msg.getLon()) != 0.0)
                                messagesRes.add(msg);
                        }

                        return messagesRes;
                    }
                }).map(new Func1<List<Message>, List<Message>>() {
                    @Override
                    public List<Message> call(List<Message> messages) {
                        // high speed tracks
                        List<Message> messagesRes = new ArrayList<>();

                        // A one-element array that distanceBetween fills with the distance in
                        // metres at index 0; it is reused for every pair.
                        float[] distanceCalc = new float[1];
                        // Needs at least one message left after the coordinate filter; an empty
                        // list ends the stream with the "No messages" error. The first message is
                        // always kept.
                        if (messages.isEmpty())
                            throw new RuntimeException("No messages for the specified time period");
                        Message curMsg = messages.get(0);
                        messagesRes.add(curMsg);
                        for (int i = 1; i < messages.size(); i++) {
                            Message msg = messages.get(i);
                            Location.distanceBetween(curMsg.getLat(), curMsg.getLon(), msg.getLat(), msg.getLon(), distanceCalc);
                            long timeDelta = msg.getTime() - curMsg.getTime();
                            // Float division of metres by the time gap: 600 m over a gap of 10
                            // gives 60, which is over 50, so msg is dropped, while 300 m over 10
                            // gives 30 and it is kept.
                            float speedCalc = distanceCalc[0] / timeDelta;
                            // The reference advances only when msg is kept, so each message is
                            // compared with the last kept one, not with a dropped spike.
                            if (!(speedCalc > 50)) {
                                // With a time gap of 0, any movement gives Infinity and is
                                // dropped, while no movement gives NaN; since !(NaN > 50) is true,
                                // a repeated point with the same time is kept.
                                messagesRes.add(msg);
                                curMsg = msg;
                            }
                        }

                        return messagesRes;
                    }
                }).map(new Func1<List<Message>, Pair<Double, List<Message>>>() {
                    @Override
                    public Pair<Double, List<Message>> call(List<Message> messages) {
                        double distance = 0.0;

                        List<Message> messagesRes = new ArrayList<>();
                        // For each message, later messages are scanned for the first one reachable
                        // at a rounded speed of 55 or less. If one is found, the message is kept
                        // and the distance to that successor is added. The next pass starts at the
                        // successor found, so the summed hops do not overlap; the last message is
                        // always kept.
                        for (int i = 0; i < messages.size(); i++) {
                            // Every message but the last looks ahead; the else branch adds the
                            // final message without any test.
                            if (i + 1 < messages.size()) {
                                boolean isValid = false;

                                float[] distanceCalc = new float[1];
                                int ii;
                                // The inner loop stops at the first successor that passes; if none
                                // passes, ii ends at size and isValid stays false.
                                for (ii = i + 1; ii < messages.size(); ii++) {
                                    Location.distanceBetween(messages.get(i).getLat(), messages.get(i).getLon(), messages.get(ii).getLat(), messages.get(ii).getLon(), distanceCalc);
                                    long timeDelta = messages.get(ii).getTime() - messages.get(i).getTime();
                                    int speed = messages.get(ii).getSpeed();
                                    float speedAverage = (messages.get(i).getSpeed() + speed) / 2;
                                    // This is the same float measure of metres per unit of message
                                    // time as in the spike filter, but the test below rounds it
                                    // first: 55.4 rounds to 55 and passes, while 55.5 rounds to 56
                                    // and fails.
                                    float speedCalc = distanceCalc[0] / timeDelta;
                                    float len = speedAverage * 1000 / 3600 * timeDelta;

                                    if (Math.round(speedCalc) <= 55) {
                                        isValid = true;
                                        break;
                                    }
                                }

                                // distanceCalc still holds the distance to the successor that
                                // passed, because the loop broke right after filling it; a message
                                // whose look-ahead found nothing is dropped, and the outer loop
                                // moves on to i + 1.
                                if (isValid) {
                                    distance += distanceCalc[0];
                                    messagesRes.add(messages.get(i));
                                    // The outer loop's i++ then makes i equal ii. With A, B, C
                                    // where A to B fails but A to C passes, A is kept, AC is added
                                    // and i jumps to C, which is added as the last message, so B
                                    // is skipped and the distance is AC.
                                    i = ii - 1;
                                }
                            } else
                                messagesRes.add(messages.get(messages.size() - 1));
                        }

                        // Holds the summed metres first and the thinned list second; a single
                        // remaining message gives 0.0 with a one-element list.
                        return Pair.create(distance, messagesRes);
                    }
                }).doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Logs the full stack trace under the ModelImpl tag; doOnError passes the
                        // error on unchanged to the subscriber.
                        android.util.Log.e("ModelImpl", Log.getStackTraceString(throwable));
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Void> logout(String domain, String protocol, String sid) {
        return apiModule.getApi().logout(domain, protocol, sid)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(JsonObject json) {
                        if (json.get("error") != null)
                            throw new RuntimeException(json.get("data_error").getAsString());
                        // After the error check the stream emits one null, the only value a Void
                        // can hold, and then completes, which tells the subscriber the logout
                        // succeeded.
                        return Observable.just(null);
                    }
                });
    }
}
