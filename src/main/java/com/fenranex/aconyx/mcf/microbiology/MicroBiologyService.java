/*
 * Declares one Retrofit POST to a URL the caller supplies, sending a prebuilt body and returning
 * the raw response.
 */
package com.fenranex.aconyx.mcf.microbiology;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface MicroBiologyService {

    @POST
    Call<ResponseBody> getMicroBiology(@Url String url, @Body RequestBody requestBody);
}
