package com.lorvizo.trackingm.push.core.mvp.model.api;

import com.google.gson.Gson;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the Gson and the Retrofit interface of the push server. The base URL is the Java system
 * property "api.url", read once when the instance is made.
 */
public class PushApiModule {

    private static PushApiModule instance;

    private Gson gson;
    private ApiInterface api;

    private PushApiModule() {
        gson = new Gson();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("api.url", "https://admin.server.example/"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        api = retrofit.create(ApiInterface.class);
    }

    public static synchronized PushApiModule getInstance() {
        if (instance == null)
            instance = new PushApiModule();
        return instance;
    }

    public ApiInterface getApi() {
        return api;
    }

    public Gson getGson() {
        return gson;
    }
}
