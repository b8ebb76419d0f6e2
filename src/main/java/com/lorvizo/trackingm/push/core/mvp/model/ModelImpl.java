/*
 * Implements the push calls by sending credentials and token parameters through the PushApiModule
 * API and turning each JSON reply into an Rx stream. Every call subscribes on the io scheduler and
 * adds no observeOn, so results reach subscribers on that background thread unless the caller
 * switches threads. Server errors become RuntimeExceptions thrown inside flatMap, which RxJava
 * delivers to onError.
 */
package com.lorvizo.trackingm.push.core.mvp.model;

import com.lorvizo.trackingm.push.core.mvp.model.api.PushApiModule;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryListPushPapams;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryTokenPapams;
import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ModelImpl implements Model {

    private PushApiModule apiModule;

    public ModelImpl() {
        // The module comes from PushApiModule.getInstance(), the same accessor listPush uses to
        // get its Gson.
        apiModule = PushApiModule.getInstance();
    }

    @Override
    public Observable<Void> addPush(String login, String password, String token, String app) {
        // The literal "android" is sent together with the caller's app in the token parameters.
        return apiModule.getApi().addPush(login, password, new QueryTokenPapams(token, login, app, "android"))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(JsonObject jsonObject) {
                        // Only the presence of an "error" key counts, not its value: for example
                        // {"error": 7, "data_error": "expired"} fails the stream with the message
                        // "expired".
                        if (jsonObject.get("error") != null) {
                            throw new RuntimeException(jsonObject.get("data_error").getAsString());
                        }
                        // Success emits one null item and completes, since a Void stream has no
                        // other value to carry.
                        return Observable.just(null);
                    }
                });
    }

    @Override
    public Observable<Void> delPush(String login, String password, String token, String app) {
        return apiModule.getApi().delPush(login, password, new QueryTokenPapams(token, login, app, "android"))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonObject, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(JsonObject jsonObject) {
                        // Same rule as addPush: any "error" key turns the reply into an error that
                        // carries data_error.
                        if (jsonObject.get("error") != null) {
                            throw new RuntimeException(jsonObject.get("data_error").getAsString());
                        }
                        return Observable.just(null);
                    }
                });
    }

    @Override
    public Observable<Notification[]> listPush(String login, String password, String token, String app, long from, long to) {
        // Unlike add and delete, login is not put into the list query parameters.
        return apiModule.getApi().listPush(login, password, new QueryListPushPapams(token, app, from, to))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JsonElement, Observable<Notification[]>>() {
                    @Override
                    public Observable<Notification[]> call(JsonElement jsonElement) {
                        // A list reply must be a JSON array; anything else is read as an error
                        // object, and its data_error becomes the exception message.
                        if (!jsonElement.isJsonArray()) {
                            throw new RuntimeException(jsonElement.getAsJsonObject().get("data_error").getAsString());
                        }
                        // Gson maps the array straight to Notification[], so an empty array emits
                        // a zero-length array rather than an error.
                        return Observable.just(PushApiModule.getInstance().getGson().fromJson(jsonElement.getAsJsonArray(), Notification[].class));
                    }
                });
    }
}
