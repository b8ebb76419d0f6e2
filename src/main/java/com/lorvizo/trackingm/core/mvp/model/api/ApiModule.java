/*
 * Builds the Gson and one Retrofit instance once per process, and creates both call interfaces
 * from that instance. They therefore share the base URL, the RxJava adapter and the JSON
 * converter. getInstance creates the module on first use, and the Query params classes also call
 * it from toString to render themselves.
 */
package com.lorvizo.trackingm.core.mvp.model.api;

import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.deserializer.GeoItemDeserializer;
import com.lorvizo.trackingm.core.mvp.model.data.deserializer.SensorValueDeserializer;
import com.lorvizo.trackingm.core.mvp.model.data.lorvizo.SensorValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the Gson and the two Retrofit interfaces of the tracking server. The base URL is the Java
 * system property "api.url", read once when the instance is made.
 */
public class ApiModule {

    private static ApiModule instance;

    private Gson gson;
    private ApiInterface api;
    private LorvizoApiInterface lorvizoApi;

    private ApiModule() {
        // The two deserializers are registered before create(). The same Gson parses replies and
        // renders every params object.
        gson = new GsonBuilder()
                .registerTypeAdapter(GeoItem.class, new GeoItemDeserializer())
                .registerTypeAdapter(SensorValue.class, new SensorValueDeserializer())
                .create();

        // Retrofit rejects a base URL that does not end in '/', so an api.url without it makes the
        // first getInstance throw.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("api.url", "https://admin.server.example/"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        api = retrofit.create(ApiInterface.class);
        lorvizoApi = retrofit.create(LorvizoApiInterface.class);
    }

    /**
     * synchronized, so two first callers cannot build two instances.
     */
    public static synchronized ApiModule getInstance() {
        if (instance == null)
            instance = new ApiModule();
        return instance;
    }

    public ApiInterface getApi() {
        return api;
    }

    public LorvizoApiInterface getLorvizoApi() {
        return lorvizoApi;
    }

    public Gson getGson() {
        return gson;
    }
}
