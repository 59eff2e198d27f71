package com.jaldetor.milanbazar.Utility;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    // The API server's address: the setting api.url, by default the API stand-in on this machine.
    public static APPApi getClient() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("api.url", "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(APPApi.class);
    }
}
