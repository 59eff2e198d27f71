/*
 * Retrofit interface for three POST endpoints; each sends a Gson JsonObject as the request body
 * and gets the raw JSON object back, with no typed models.
 */
package com.jaldetor.milanbazar.Utility;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface APPApi {
    @POST("apiadminbankdetails")
    Call<JsonObject> apiadminbankdetails(@Body JsonObject body);

    @POST("apilastfundrequestdetail")
    Call<JsonObject> apilastfundrequestdetail(@Body JsonObject body);

    @POST("apiaddmoneyviaupi")
    Call<JsonObject> apiaddmoneyviaupi(@Body JsonObject body);
}
