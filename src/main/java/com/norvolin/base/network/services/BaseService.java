/*
 * Declares the Retrofit endpoints of the backend, with paths relative to the client's base URL.
 * Every method returns an unexecuted Call that the caller must execute or enqueue. The login POST
 * sends username and password as form fields plus a CSRF token header, and the other calls map
 * their responses to a raw body, a User list or a String.
 */
package com.norvolin.base.network.services;

import com.norvolin.base.models.Device;
import com.norvolin.base.models.User;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Specifies the API endpoints that are needed by this Android application.
 */

public interface BaseService {
    String LOGIN = "login";
    String GET_USERS = "rest/v1/mobile/users";
    String POST_DEVICE = "rest/v2/mobile/devices";

    /* Add API endpoint definitions after this comment. */
    @GET(LOGIN)
    Call<ResponseBody> getCsrfToken();

    /**
     * The CSRF header value is supplied by the caller on each request.
     */
    @FormUrlEncoded
    @Headers({"Content-Type:application/x-www-form-urlencoded", "Connection: keep-alive"})
    @POST("loginprocess")
    Call<ResponseBody> doLogin(@Header("X-CSRF-TOKEN") String csrfToken, @Field("username") String username,
                               @Field("password") String password);

    @GET(GET_USERS)
    Call<List<User>> getUsers();

    @POST(POST_DEVICE)
    Call<String> postDevice(@Body Device device);
}
