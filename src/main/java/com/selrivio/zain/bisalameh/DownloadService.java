/*
 * Downloads a report from the server into the public Downloads folder as a background
 * IntentService, showing toasts and a progress notification. onHandleIntent copies the request
 * extras and the stored credentials into fields. startLoadingRetrofit then builds one request and
 * passes it through three transformers that turn network failures, HTTP errors and short JSON
 * error bodies into LoadException, logging in again and retrying on error code 4. Saver streams
 * the body to disk. The chain runs blocking, so one download finishes before the next intent is
 * handled, and the fields are shared state that the deferred request builders read and the
 * re-login rewrites.
 */
package com.selrivio.zain.bisalameh;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryExecReportPapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryLoginPapams;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.selrivio.trackingm.engine.MainPrefs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.MalformedJsonException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class DownloadService extends IntentService {
    /**
     * Callers pass the report parameters as extras under these public names; KEY_FROM and KEY_TO
     * are read as longs, and KEY_IS_UNIT is a boolean that picks the single or group report call.
     */
    public static String KEY_ID = "id";
    public static String KEY_NAME = "name";
    public static String KEY_FORMAT = "format";
    public static String KEY_IS_UNIT = "isUnit";
    public static String KEY_FROM = "from";
    public static String KEY_TO = "to";
    public static String KEY_TEMPLATE_ID = "t_id";
    public static String KEY_RESOURCE_ID = "res_id";
    /**
     * Read from the intent as the current session id; after a re-login,
     * RestoreSessionErrorTransformer writes the new id back under this key.
     */
    private static String KEY_SESSION_ID = "sid";
    private static final Logger logger = LoggerFactory.getLogger(DownloadService.class);

    Handler mHandler;

    String mId;
    String mName;
    String mTemplateId;
    String mResourseId;
    long mFrom;
    long mTo;
    boolean isForUnit;
    String mFormat;
    String mLogin;
    String mPass;
    String mDns;
    String mServerType;
    /**
     * getReport and getReportsGroup read this each time they build their request, and a successful
     * re-login replaces it.
     */
    String mSessionId;
    Intent mIntent;

    public DownloadService(String name) {
        super(name);
    }

    /**
     * The system creates the service through this no-argument constructor; the name labels the
     * IntentService worker thread.
     */
    public DownloadService() {
        super("DownloadReport");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so on the main thread. Toasts from the service's worker thread are
        // posted through this handler.
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        mIntent = intent;
        mId = intent.getStringExtra(KEY_ID);
        mName = intent.getStringExtra(KEY_NAME);
        mTemplateId = intent.getStringExtra(KEY_TEMPLATE_ID);
        mResourseId = intent.getStringExtra(KEY_RESOURCE_ID);
        mFrom = intent.getLongExtra(KEY_FROM, 0);
        mTo = intent.getLongExtra(KEY_TO, 0);
        // A missing KEY_IS_UNIT means a single-unit report, and a missing KEY_FROM or KEY_TO
        // becomes 0.
        isForUnit = intent.getBooleanExtra(KEY_IS_UNIT, true);
        mFormat = intent.getStringExtra(KEY_FORMAT);
        mLogin = MainPrefs.INSTANCE.getLogin();
        mPass = MainPrefs.INSTANCE.getPassword();
        mDns = MainPrefs.INSTANCE.getServerDns();
        mServerType = MainPrefs.INSTANCE.getServerType();
        mSessionId = intent.getStringExtra(KEY_SESSION_ID);
        // Falls back to the default title, which every notification for this download uses as its
        // content title.
        mName = mName != null ? mName : getString(R.string.report_default_name);

        logger.debug("intent received: " + mId + "; " + mTemplateId + "; " + mFrom + "; " + mTo);
        // The request runs on Rx schedulers, but onHandleIntent waits until the download ends, so
        // the next intent cannot overwrite the fields this download still reads.
        startLoadingRetrofit();
    }


    private void startLoadingRetrofit() {
        // The millisecond clock, truncated to int, is both part of the file name and the
        // notification id, so each notification for this download replaces the previous one.
        int reportTimestamp = (int) System.currentTimeMillis();

        showMessage(R.string.report_start_loading);

        // Example: format pdf gives Downloads/report_<timestamp>.pdf; mFormat also selects the
        // MIME type when the download completes.
        final String reportPath = new StringBuilder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()).append("/report_").append(reportTimestamp).append(".").append(mFormat).toString();

        showStartLoadingNotification(reportTimestamp);

        Observable<Response<ResponseBody>> requestObservable;

        if (isForUnit) {
            requestObservable = getReport();
        } else {
            requestObservable = getReportsGroup();
        }

        // Order matters: connection errors and non-2xx responses become LoadException first, then
        // short bodies are checked for a JSON error, and only after that does the retry see the
        // codes, so a server error 4 reaches the re-login.
        requestObservable = requestObservable
                .compose(new ConnectionErrorTransformer<Response<ResponseBody>>())
                .compose(new ResponseErrorTransformer())
                .compose(new RestoreSessionErrorTransformer());

        // flatMap hands the open body stream to Saver, which writes it and emits percent values.
        // throttleFirst passes at most one value per 700 ms window, so notifications are not
        // flooded. toBlocking holds this worker thread until completion or error.
        requestObservable
                .flatMap(new Func1<Response<ResponseBody>, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Response<ResponseBody> response) {
                        InputStream input = response.body().byteStream();

                        long length = response.body().contentLength();

                        return Observable.create(new Saver(reportPath, input, length));
                    }
                })
                .throttleFirst(700, TimeUnit.MILLISECONDS)
                .toBlocking()
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onCompleted() {
                        logger.debug("completed" + mId);
                        showMessage(R.string.report_completed);

                        // The authority must match a FileProvider declared for the app whose paths
                        // cover the Downloads file, or getUriForFile throws.
                        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.selrivio.zain.bisalameh.provider", new File(reportPath));

                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        // Example: format pdf gives application/pdf, while an unknown extension
                        // gives a null type.
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mFormat);
                        newIntent.setDataAndType(fileUri, mimeType);
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        showCompleteLoadingNotification(reportTimestamp, newIntent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(new StringBuilder(e.getMessage()).append(" id:").append(mId).toString());
                        String errorMessage;

                        // Only LoadException carries a code; other errors, such as the
                        // RuntimeException Saver throws for a short body, show their message
                        // unchanged.
                        if(e instanceof LoadException){
                            errorMessage = errorMessage(((LoadException)e).getErrorCode(),e.getMessage());
                        }else{
                            errorMessage = e.getMessage();
                        }

                        showMessage(errorMessage);
                        showErrorLoadingNotification(reportTimestamp,errorMessage);
                    }

                    @Override
                    public void onNext(Integer progress) {
                        logger.debug(new StringBuilder(String.valueOf(progress)).append("%; id:").append(mId).toString());

                        showLoadingNotification(reportTimestamp, progress);
                    }
                });
    }

    private void showMessage(int messageRes) {
        showMessage(getString(messageRes));
    }

    private void showMessage(String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows an indeterminate bar while connecting; the progress, error and done notifications
     * later replace it under the same id.
     */
    private void showStartLoadingNotification(int notificationId) {
        Notification nf = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(mName)
                .setContentText(getString(R.string.report_connecting))
                .setProgress(100,0,true)
                .build();
        NotificationManager nfm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nfm.notify(notificationId,nf);
    }

    /**
     * Uses a determinate bar with a maximum of 100, matching the percent values that Saver emits.
     */
    private void showLoadingNotification(int notificationId, int progress) {
        Notification nf = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(mName)
                .setContentText(getString(R.string.report_progress))
                .setProgress(100, progress, false)
                .build();
        NotificationManager nfm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nfm.notify(notificationId, nf);
    }

    /**
     * A zero maximum removes the bar, and auto-cancel clears the notification when it is tapped.
     */
    private void showErrorLoadingNotification(int notificationId, String message) {
        Notification nf = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(mName)
                .setContentText(message)
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.red))
                .build();
        NotificationManager nfm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nfm.notify(notificationId, nf);
    }

    private void showCompleteLoadingNotification(int notificationId, Intent intent) {
        // Tapping the notification launches the ACTION_VIEW intent built in onCompleted, which
        // opens the saved file.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        Notification nf = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(mName)
                .setContentText(getString(R.string.report_downloaded))
                .setProgress(0, 0, false)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager nfm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nfm.notify(notificationId, nf);
    }

    /**
     * Emits the parsed Session, and any reply with an error field becomes a RuntimeException
     * carrying data_error. The time zone offset is sent in seconds: UTC+3 is 10800000 ms, so
     * 10800.
     */
    public Observable<Session> login(String dns, String serverType, String login, String password) {
        return ApiModule.getInstance().getApi()
                .login(dns, serverType, Locale.getDefault().getLanguage(),
                        new QueryLoginPapams(login, password, Calendar.getInstance().getTimeZone().getRawOffset() / 1000L))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<Session>>() {
                    @Override
                    public Observable<Session> call(JsonObject jsonObject) {
                        if (jsonObject.get("error") != null)
                            throw new RuntimeException(jsonObject.get("data_error").getAsString());
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(jsonObject, Session.class));
                    }
                });
    }

    public Observable<Response<ResponseBody>> getReport() {
        // defer builds the parameters at each subscription, so when the retry resubscribes after a
        // re-login the request carries the updated mSessionId.
        return Observable.defer(new Func0<Observable<Response<ResponseBody>>>() {
            @Override
            public Observable<Response<ResponseBody>> call() {
                QueryExecReportPapams params = new QueryExecReportPapams(mId, mFrom, mTo,
                        mTemplateId, mResourseId, mFormat, Locale.getDefault().getLanguage(),
                        Calendar.getInstance().getTimeZone().getRawOffset() / 1000L);

                return ApiModule.getInstance().getApi().execReport(mDns, mServerType, mSessionId, params);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation());
    }

    /**
     * Same as getReport but calls the group endpoint; it is chosen when KEY_IS_UNIT is false.
     */
    public Observable<Response<ResponseBody>> getReportsGroup() {
        return Observable.defer(new Func0<Observable<Response<ResponseBody>>>() {
            @Override
            public Observable<Response<ResponseBody>> call() {
                QueryExecReportPapams params = new QueryExecReportPapams(mId, mFrom, mTo,
                        mTemplateId, mResourseId, mFormat, Locale.getDefault().getLanguage(),
                        Calendar.getInstance().getTimeZone().getRawOffset() / 1000L);

                return ApiModule.getInstance().getApi().execReportGroup(mDns, mServerType, mSessionId, params);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation());
    }

    /**
     * Resubscribes to the whole request chain when the error is LoadException code 4, after first
     * running a blocking login with the stored credentials.
     */
    public class RestoreSessionErrorTransformer implements Observable.Transformer<Response<ResponseBody>, Response<ResponseBody>> {

        @Override
        public Observable<Response<ResponseBody>> call(Observable<Response<ResponseBody>> responseObservable) {

            return responseObservable
                    .retry(new Func2<Integer, Throwable, Boolean>() {
                        @Override
                        public Boolean call(Integer attempt, Throwable throwable) {
                            // Attempts start at 1, so at most two retries follow the first
                            // failure; every other error passes on to the subscriber.
                            if (attempt > 2)
                                return false;
                            if (throwable instanceof LoadException && ((LoadException) throwable).getErrorCode() == 4) {
                                login(mDns, mServerType, mLogin, mPass)
                                        .subscribeOn(Schedulers.io())
                                        .toBlocking()
                                        .subscribe(new Observer<Session>() {
                                            @Override
                                            public void onCompleted() {

                                            }

                                            // A failed login is ignored here, and the retry still
                                            // runs with the previous session id.
                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onNext(Session session) {
                                                // Stores the new id both in the field the deferred
                                                // request reads and in the intent under
                                                // KEY_SESSION_ID.
                                                mSessionId = session.getSid();
                                                mIntent.putExtra(KEY_SESSION_ID,session.getSid());
                                            }
                                        });
                                return true;
                            }
                            return false;
                        }
                    });
        }
    }

    /**
     * Inspects only bodies of known length up to 51 bytes as a possible JSON error reply; an
     * unknown length (-1) or a longer body passes unchanged.
     */
    public class ResponseErrorTransformer implements Observable.Transformer<Response<ResponseBody>, Response<ResponseBody>> {

        @Override
        public Observable<Response<ResponseBody>> call(Observable<Response<ResponseBody>> responseObservable) {
            return responseObservable
                    .doOnNext(new Action1<Response<ResponseBody>>() {
                        @Override
                        public void call(Response<ResponseBody> response) {

                            long totalCount = response.body().contentLength();
                            if (totalCount < 0 || totalCount > 51) return;
                            if (totalCount == 0) throw new LoadException(700, "Empty response");

                            try {
                                byte[] respByte = response.body().bytes();
                                String respString = new String(respByte, "UTF-8").trim();
                                JsonElement jelement = new JsonParser().parse(respString);
                                JsonObject jobject = jelement.getAsJsonObject();

                                // Example: a body like {"error":4,"data_error":"..."} becomes
                                // LoadException code 4, which the retry answers with a re-login.
                                if (jobject.has("error")) {
                                    logger.error("error:" + jobject.get("data_error"));
                                    throw new LoadException(jobject.get("error").getAsInt(), jobject.get("data_error").getAsString());
                                }
                            } catch (LoadException ex) {
                                throw ex;
                            } catch (Exception ex) {
                                throw new LoadException(1, "Unknown server response");
                            }
                        }
                    });
        }
    }

    /**
     * Maps transport failures to LoadException codes (800 for host or socket, 801 for timeout, 805
     * for malformed JSON) and wraps anything else in RuntimeException, then rejects non-2xx
     * responses.
     */
    public class ConnectionErrorTransformer<T extends Response> implements Observable.Transformer<T, T> {

        public Observable<T> call(Observable<T> responseObservable) {
            return responseObservable
                    .onErrorResumeNext(new Func1<Throwable, Observable<? extends T>>() {
                        public Observable<? extends T> call(Throwable throwable) {
                            if (throwable instanceof UnknownHostException) {
                                logger.error("error: connection");
                                throw new LoadException(800, "Connection fail. Check internet.");
                            }
                            if (throwable instanceof SocketTimeoutException) {
                                logger.error("error: timeout");
                                throw new LoadException(801, "Timeout error. Connection fail. Check internet.");
                            }
                            if (throwable instanceof SocketException) {
                                logger.error("error: connection failed");
                                throw new LoadException(800, "Connection fail. Check internet.");
                            }
                            if (throwable instanceof MalformedJsonException) {
                                logger.error("error: not json in response");
                                throw new LoadException(805, "Not json in response.");
                            }

                            throw new RuntimeException(throwable);
                        }
                    })
                    .map(new Func1<T, T>() {
                        @Override
                        public T call(T response) {
                            if (!response.isSuccessful()) {
                                logger.error("error code:" + response.code());
                                logger.error("error:" + response.errorBody());
                                int internalCode = 13; //other
                                switch (response.code()) {
                                    case 401:
                                        internalCode = 2; //no auth
                                        break;
                                    case 403:
                                        internalCode = 5; //no access
                                        break;
                                    case 400:
                                    case 404:
                                    case 405:
                                        internalCode = 1; //illegal params
                                        break;
                                }
                                String msg = "unknown error";
                                // If the error body cannot be read, the message stays "unknown
                                // error".
                                try {
                                    msg = response.errorBody().string();
                                } catch (IOException ex) {
                                }

                                throw new LoadException(internalCode, msg);
                            }
                            return response;
                        }
                    });
        }
    }

    /**
     * An inner class carrying a numeric code; the one-argument constructor leaves the code at -1.
     */
    public class LoadException extends RuntimeException {
        protected int errorCode = -1;

        public LoadException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public LoadException(String message) {
            super(message);
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private String errorMessage(int code, String defMsg){
        int resId = -1;
        return resId != -1 ? getApplicationContext().getString(resId) : defMsg;
    }

    /**
     * Writes the response stream to reportPath, emitting a percent after each read of up to 1024
     * bytes when the length is known, and completes only after both streams are closed.
     */
    class Saver implements Observable.OnSubscribe<Integer> {
        String reportPath;
        InputStream inputStream;
        long length;

        public Saver(String path, InputStream input, long _length) {
            reportPath = path;
            inputStream = input;
            length = _length;
        }

        @Override
        public void call(Subscriber<? super Integer> subscriber) {
            final int BUFFER_SIZE = 1024;

            OutputStream out = null;
            BufferedInputStream in = null;

            try {
                // The input is wrapped first, so finally closes the response even if the file
                // cannot be opened.
                in = new BufferedInputStream(inputStream);
                out = new BufferedOutputStream(new FileOutputStream(reportPath));
                byte data[] = new byte[BUFFER_SIZE];
                long totalCount = 0;
                int count = 0;
                while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);

                    totalCount += count;
                    // Multiplies before dividing so the percent is not truncated to 0. Example:
                    // 512 of 2048 bytes gives 25. An unknown length (-1) gives no progress.
                    if (length > 0) subscriber.onNext((int) ((totalCount * 100) / length));
                }

                // a very short body is an error message from the server, not a report
                if (totalCount <= 51) {
                    if (totalCount == 0) throw new LoadException(700, "Empty report");
                    throw new RuntimeException(new String(data, "UTF-8").trim());
                }

                out.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                // Each stream closes in its own try, so one failing close does not skip the other;
                // if the file never opened, out is null and that failure is caught and printed.
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached only when nothing was thrown, so an empty, short or failed body never
            // completes.
            subscriber.onCompleted();
        }
    }
}
