/*
 * Tests the report flow: the report form, opened from the menu or from unit info, starts a
 * LOAD_REPORT service intent, and DownloadService fetches the report from the test server, saves
 * it in the public Downloads folder and posts notifications whose last one, flagged auto-cancel,
 * opens the file through a FileProvider. RecordedNotifications keeps every notification posted, so
 * the order of progress texts can be checked. setUp sets Downloads' parent folder as external
 * storage and empties FileProvider's static cache of roots before each test. The last test drives
 * the service's two error transformers and its Saver directly, with hand-made Responses and
 * streams, to check error codes, messages and the rule that a short body counts as a message.
 */
package com.selrivio.zain.bisalameh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.stream.MalformedJsonException;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.selrivio.trackingm.engine.MainPrefs;
import com.selrivio.trackingm.engine.ui.activity.UnitInfoActivity;
import com.selrivio.zain.bisalameh.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;
import rx.Observable;

/** Report form → LOAD_REPORT → DownloadService saves the stand-in's file in Downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportsTest.RecordedNotifications.class)
public class ReportsTest {

    /** Keeps every notification posted, not only the latest of each id. */
    @Implements(NotificationManager.class)
    public static class RecordedNotifications extends ShadowNotificationManager {
        /**
         * Static and copy-on-write because the service posts from its own thread while the test
         * thread reads the list in waitFor; being static, it is cleared in setUp and before each
         * download.
         */
        static final List<Notification> posted = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            posted.add(notification);
            // Calling the parent keeps the usual ShadowNotificationManager records as well.
            super.notify(tag, id, notification);
        }
    }

    /**
     * The action that resolves to DownloadService; two tests build it by hand to skip the form.
     */
    private static final String LOAD_REPORT = "com.selrivio.zain.bisalameh.LOAD_REPORT";
    private Session session;
    private File downloads;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.start();
        TestSupport.grantPermissions();
        RecordedNotifications.posted.clear();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // the FileProvider's external-path root (Robolectric leaves it unset)
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // FileProvider keeps the roots it read first (an earlier test's folder) in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Reaches FileProvider's private static sCache by reflection; setUp throws
        // ReflectiveOperationException if the field is not there.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Logs in once through the model, so every test starts with a valid sid.
        session = new ModelImpl().login(MainPrefs.INSTANCE.getServerDns(), MainPrefs.INSTANCE.getServerType(),
                TestSupport.LOGIN, TestSupport.PASSWORD).toBlocking().first();
    }

    private static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        // Reads each item by rendering its adapter view, so every item view must be a TextView;
        // while the adapter is null the list is empty and waitFor keeps polling.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
            names.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        return names;
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs DownloadService on the intent until it posts its closing (auto-cancel) notification. */
    private static Notification download(Intent intent) {
        RecordedNotifications.posted.clear();
        DownloadService service = Robolectric.buildIntentService(DownloadService.class, intent).create().get();
        // onHandleIntent is called on the test thread; the wait ends on the first auto-cancel
        // notification, which is the closing one, and idling the main looper lets the toasts it
        // posted show.
        service.onHandleIntent(intent);
        List<Notification> posted = RecordedNotifications.posted;
        TestSupport.waitFor("the download", () -> !posted.isEmpty()
                && (posted.get(posted.size() - 1).flags & Notification.FLAG_AUTO_CANCEL) != 0);
        ShadowLooper.idleMainLooper();
        return posted.get(posted.size() - 1);
    }

    @Test
    public void groupReportIsSavedInDownloadsAndOpensThroughTheProvider() throws IOException {
        Activity menu = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("session", session)).setup().get();
        ((GridView) menu.findViewById(R.id.gv_menu)).performItemClick(null, 7, 7);
        Activity form = TestSupport.follow(menu);
        Spinner objects = form.findViewById(R.id.sp_objects);
        ((Spinner) form.findViewById(R.id.report_type)).setSelection(1);
        TestSupport.waitFor("the groups", () -> names(objects).equals(Arrays.asList("Delivery vans", "Service cars")));
        ((Spinner) form.findViewById(R.id.report_format)).setSelection(2);
        form.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
        // The form only starts the service; resolveService shows that the intent resolves to
        // DownloadService, and the test then runs the download itself.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(load, 0).serviceInfo.name);

        Notification done = download(load);
        List<String> texts = new ArrayList<>();
        // Progress notifications repeat their text, so each text is kept once, in the order it was
        // first posted.
        for (Notification n : RecordedNotifications.posted)
            if (!texts.contains(text(n))) texts.add(text(n));
        assertEquals(Arrays.asList("Connecting…", "Downloading…", "Download complete, tap to open"), texts);
        assertEquals("Delivery vans", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/html", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Uri uri = open.getData();
        assertEquals("com.selrivio.zain.bisalameh.provider", uri.getAuthority());
        // The URI's last path segment is the name of the file in Downloads.
        assertTrue(uri.getPath().startsWith("/download/report_"));
        String html = new String(Files.readAllBytes(new File(downloads, uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<h1>Group messages: Delivery vans</h1>"));
        assertTrue(ShadowToast.showedToast("Report download started") && ShadowToast.showedToast("Report downloaded"));
    }

    @Test
    public void reportTypeSwitchesTemplatesAndObjects() {
        Unit van2 = new Unit();
        van2.setId("102");
        van2.setName("Van 2");
        Activity info = Robolectric.buildActivity(UnitInfoActivity.class,
                new Intent().putExtra("session", session).putExtra("unit", van2)).setup().get();
        info.findViewById(R.id.create_report).performClick();
        Activity form = TestSupport.follow(info);
        Spinner type = form.findViewById(R.id.report_type), templates = form.findViewById(R.id.report_template),
                objects = form.findViewById(R.id.sp_objects);
        TestSupport.waitFor("the units", () -> names(objects).equals(Arrays.asList("Service car", "Van 1", "Van 2")));
        assertEquals(Arrays.asList("Messages", "Trip summary"), names(templates));
        // One second of the main looper gives the form time to apply the unit passed from unit
        // info to the objects spinner.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Van 2", ((Unit) objects.getSelectedItem()).getName());

        type.setSelection(1);
        TestSupport.waitFor("the groups", () -> names(objects).equals(Arrays.asList("Delivery vans", "Service cars")));
        assertEquals(Arrays.asList("Group messages", "Group summary"), names(templates));
        type.setSelection(0);
        TestSupport.waitFor("the units again", () -> names(objects).size() == 3);
        assertEquals(Arrays.asList("Messages", "Trip summary"), names(templates));
    }

    @Test
    public void expiredSessionLogsInAgainAndAServerErrorIsShown() throws IOException {
        // The from and to extras are epoch seconds; 86400 s puts the start one day before now.
        long now = System.currentTimeMillis() / 1000;
        Intent intent = new Intent(LOAD_REPORT).putExtra("id", "101").putExtra("name", "Van 1").putExtra("t_id", "2")
                .putExtra("res_id", "500").putExtra("from", now - 86400).putExtra("to", now).putExtra("isUnit", true)
                .putExtra("format", "pdf").putExtra("sid", "demo_user:expired");
        Notification done = download(intent);
        assertEquals("Download complete, tap to open", text(done));
        // The service replaces the expired sid in the intent it was given with one from a new
        // log-in.
        assertNotEquals("demo_user:expired", intent.getStringExtra("sid"));
        Uri uri = shadowOf(done.contentIntent).getSavedIntent().getData();
        // ISO-8859-1 maps every byte to a character, so the binary PDF can be checked by its
        // "%PDF" header.
        assertTrue(new String(Files.readAllBytes(new File(downloads, uri.getLastPathSegment()).toPath()),
                StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // Reuses the intent, now holding the fresh sid, with template id 99; the server's error
        // text becomes both the notification text and the toast.
        Notification failed = download(intent.putExtra("t_id", "99"));
        assertEquals("Unknown template", text(failed));
        assertEquals("Unknown template", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondRequestLeavesTheFirstDownloadItsOwnReport() throws IOException {
        long now = System.currentTimeMillis() / 1000;
        Intent van1 = new Intent(LOAD_REPORT).putExtra("id", "101").putExtra("name", "Van 1").putExtra("t_id", "2")
                .putExtra("res_id", "500").putExtra("from", now - 86400).putExtra("to", now).putExtra("isUnit", true)
                .putExtra("format", "pdf").putExtra("sid", session.getSid());
        // A copy of the first request for the other van, in HTML.
        Intent van2 = new Intent(van1).putExtra("id", "102").putExtra("name", "Van 2").putExtra("format", "html");
        RecordedNotifications.posted.clear();
        DownloadService service = Robolectric.buildIntentService(DownloadService.class, van1).create().get();
        // the service's thread hands it the intents one after the other
        service.onHandleIntent(van1);
        service.onHandleIntent(van2);
        List<Notification> done = new ArrayList<>();
        TestSupport.waitFor("both downloads", () -> {
            done.clear();
            for (Notification n : RecordedNotifications.posted)
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) done.add(n);
            return done.size() == 2;
        });
        // Each row gives the notification title, the MIME type and a piece of the saved file.
        String[][] expected = {{"Van 1", "application/pdf", "Trip summary: Van 1"}, {"Van 2", "text/html", "<h1>Trip summary: Van 2</h1>"}};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], done.get(i).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            Intent open = shadowOf(done.get(i).contentIntent).getSavedIntent();
            assertEquals(expected[i][1], open.getType());
            assertTrue(new String(Files.readAllBytes(new File(downloads, open.getData().getLastPathSegment()).toPath()),
                    StandardCharsets.ISO_8859_1).contains(expected[i][2]));
        }
    }

    private static Response<ResponseBody> body(String text) {
        return Response.success(ResponseBody.create(MediaType.parse("application/json"), text));
    }

    private static RuntimeException failure(Observable<?> observable) {
        try {
            // Returns the error that the blocking single() rethrows, and fails with AssertionError
            // if the observable completes.
            observable.toBlocking().single();
        } catch (RuntimeException e) {
            return e;
        }
        throw new AssertionError("no error");
    }

    private static int code(Observable<?> observable) {
        // Casting to LoadException means an error of any other type fails the test with
        // ClassCastException.
        return ((DownloadService.LoadException) failure(observable)).getErrorCode();
    }

    @Test
    public void errorsMapToCodesAndShortBodiesAreServerMessages() throws IOException {
        DownloadService service = Robolectric.buildIntentService(DownloadService.class).create().get();
        DownloadService.ConnectionErrorTransformer<Response<ResponseBody>> connection = service.new ConnectionErrorTransformer<>();
        // Unknown host and refused connection give 800, a timeout 801 and malformed JSON 805; a
        // plain IOException is passed on without becoming a LoadException.
        Object[][] thrown = {{new UnknownHostException(), 800}, {new SocketTimeoutException(), 801},
                {new ConnectException(), 800}, {new MalformedJsonException("x"), 805}};
        for (Object[] t : thrown)
            assertEquals(t[1], code(Observable.<Response<ResponseBody>>error((Throwable) t[0]).compose(connection)));
        assertFalse(failure(Observable.<Response<ResponseBody>>error(new IOException()).compose(connection))
                instanceof DownloadService.LoadException);
        // HTTP 401 gives code 2, 403 gives 5, 500 gives 13, and the other 4xx statuses give 1; in
        // every case the error body "denied" becomes the message.
        int[][] http = {{401, 2}, {403, 5}, {400, 1}, {404, 1}, {405, 1}, {500, 13}};
        for (int[] h : http) {
            RuntimeException e = failure(Observable.just(Response.<ResponseBody>error(h[0],
                    ResponseBody.create(MediaType.parse("text/plain"), "denied"))).compose(connection));
            assertEquals(h[1], ((DownloadService.LoadException) e).getErrorCode());
            assertEquals("denied", e.getMessage());
        }

        DownloadService.ResponseErrorTransformer response = service.new ResponseErrorTransformer();
        // A JSON body with an error field becomes a LoadException carrying that code and the
        // data_error text.
        RuntimeException e = failure(Observable.just(body("{\"error\":4,\"data_error\":\"Invalid session\"}")).compose(response));
        assertEquals(4, ((DownloadService.LoadException) e).getErrorCode());
        assertEquals("Invalid session", e.getMessage());
        assertEquals(700, code(Observable.just(body("")).compose(response)));
        // A short body that is not JSON gives code 1 and a fixed message, while an empty body
        // gives 700.
        e = failure(Observable.just(body("<html>busy</html>")).compose(response));
        assertEquals(1, ((DownloadService.LoadException) e).getErrorCode());
        assertEquals("Unknown server response", e.getMessage());
        String report = "<html><body>a report long enough not to be read as a message</body></html>";
        Response<ResponseBody> long_ = body(report);
        // A body long enough to be a report passes through as the same Response object.
        assertEquals(long_, Observable.just(long_).compose(response).toBlocking().single());

        // the saver: 51 bytes or less is the server's message, not a report
        File path = new File(downloads, "saved.html");
        assertEquals("Report not ready", failure(save(service, path, "Report not ready")).getMessage());
        assertEquals(700, code(save(service, path, "")));
        // toList collects every progress value; the last one must be 100 and the file must hold
        // the exact bytes.
        List<Integer> progress = save(service, path, report).toList().toBlocking().single();
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(report, new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8));
    }

    private static Observable<Integer> save(DownloadService service, File path, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length passed is the UTF-8 byte count, not the character count, and a Saver is an
        // OnSubscribe that writes the stream to the path.
        return Observable.create(service.new Saver(path.getPath(), new ByteArrayInputStream(bytes), bytes.length));
    }
}
