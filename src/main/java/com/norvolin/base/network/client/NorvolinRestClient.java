/*
 * Builds a shared Retrofit client on OkHttp and keeps a server login session alive for every
 * request made through it. The constructor checks the base URL from NetworkSettingsHelper, chains
 * a cookie jar and three interceptors, and stores the Retrofit instance in a static field used by
 * createService. The session flags are static and are shared by all instances. The session
 * interceptor logs in on demand, fetching a CSRF token and then posting the credentials, while the
 * redirect interceptor clears the authenticated flag whenever a response shows a lost session, so
 * the next request logs in again.
 */
package com.norvolin.base.network.client;

import com.orhanobut.logger.Logger;
import com.norvolin.base.helpers.NetworkSettingsHelper;
import com.norvolin.base.network.LoggingInterceptor;
import com.norvolin.base.network.NorvolinCookieJar;
import com.norvolin.base.network.services.BaseService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NorvolinRestClient {

    /**
     * Needs http or https, then allowed URL characters; the last character may not be punctuation
     * such as "." or ",". Because String.matches checks the whole string, leading or trailing
     * spaces cause a rejection.
     */
    private static final String URL_VERIFICATION_PATTERN = "\\bhttps?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]";
    private final String HEADER_X_CSRF_TOKEN = "X-CSRF-TOKEN";
    /**
     * Given in milliseconds, so 60000 is 60 seconds; the connect timeout keeps OkHttp's default.
     */
    private static final int HTTP_SESSION_WRITE_TIMEOUT = 60000;
    private static final int HTTP_SESSION_READ_TIMEOUT = 60000;

    /**
     * Each constructor call replaces this client, so createService always uses the most recently
     * built instance.
     */
    protected static Retrofit client;

    /**
     * The redirect interceptor writes this flag outside the lock; volatile makes that write
     * visible to threads that check it inside the lock.
     */
    private static volatile boolean authenticated = false;
    private static boolean authenticating = false;
    private BaseService baseService;
    private NetworkSettingsHelper networkSettingsHelper;
    private String apiUrl;

    public NorvolinRestClient() {
        apiUrl = "https://localhost/";
        networkSettingsHelper = NetworkSettingsHelper.getInstance();

        // This must run before Retrofit is built. If the URL is rejected, apiUrl stays on this
        // device's own address, where every request fails until the setting is mended.
        changeApiUrl();

        // Application interceptors run in the order added, so the redirect check wraps the others
        // and sees the final response, and the session step sets headers before the logging step
        // sees the request.
        OkHttpClient httpClient =
                new OkHttpClient.Builder()
                        .cookieJar(new NorvolinCookieJar())
                        .addInterceptor(getRedirectInterceptor())
                        .addInterceptor(getSessionStateInterceptor())
                        .addInterceptor(new LoggingInterceptor())
                        .readTimeout(HTTP_SESSION_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                        .writeTimeout(HTTP_SESSION_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                        .build();

        // Retrofit rejects a base URL that it cannot parse or that lacks a trailing "/", which
        // changeApiUrl or the placeholder rules out here.
        client = new Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        baseService = createService(BaseService.class);
    }

    private void changeApiUrl(){
        String apiUrl = networkSettingsHelper.getBaseUrl();

        // Accepts http and https URLs that Retrofit can parse. A "/" is appended because Retrofit
        // requires a base URL ending in "/".
        if (verifyUrl(apiUrl) && HttpUrl.parse(apiUrl) != null) {
            setApiUrl(apiUrl.endsWith("/") ?
                    apiUrl :
                    apiUrl + "/"
            );
        } else {
            Logger.e("Invalid url: %s", apiUrl);
        }
    }

    /**
     * Depends on the static client, so at least one constructor must have run before this is
     * called.
     */
    protected static <S> S createService(Class<S> serviceClass) {
        return client.create(serviceClass);
    }

    /**
     * Runs synchronously on the calling thread, which inside the session interceptor is the thread
     * of the request that triggered the login.
     */
    private void getCsrfTokenFromServer() throws IOException {
        Call<ResponseBody> call = baseService.getCsrfToken();
        Response<ResponseBody> response = call.execute();

        networkSettingsHelper.parseCsrfToken(response);
    }

    private Interceptor getRedirectInterceptor() {
        return new Interceptor() {

            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request currentRequest = chain.request();

                okhttp3.Response response = chain.proceed(currentRequest);

                // OkHttp has already followed redirects here, so response.request() is the last
                // request in the chain. The response still goes back to the caller unchanged, and
                // only the next request logs in again.
                if (isRedirectingToLogin(currentRequest, response) || response.isRedirect() || response.code() == 403) {
                    authenticated = false;
                }

                return response;
            }
        };
    }

    private Interceptor getSessionStateInterceptor() {
        return new Interceptor() {

            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // The CSRF and login calls made by refreshSession pass through this same
                // interceptor on the same thread. The authenticating flag lets them through without
                // recursion and without the CSRF header; the lock holds other requests until the
                // login is done.
                synchronized (NorvolinRestClient.class) {
                    // Threads wait on the class lock while one thread logs in, so only one login
                    // runs at a time.
                    if (!authenticated && !authenticating) {
                        refreshSession();
                    }

                    if (authenticating) {
                        return chain.proceed(request);
                    }
                }

                // The token is read after any refresh, so the request carries the newest one. If
                // the login failed, the request still goes out and the next request tries to log
                // in again.
                Request.Builder builder = request.newBuilder()
                        .header(HEADER_X_CSRF_TOKEN, networkSettingsHelper.getCsrfToken())
                        .header("Connection", "keep-alive");

                return chain.proceed(builder.build());
            }
        };
    }

    private boolean isRedirectingToLogin(Request currentRequest, okhttp3.Response response) {
        // A final URL with the path segment "login" counts only if it differs from the URL that
        // was asked for, so a direct call to the login URL does not clear the session.
        boolean pathContainsLogin = response.request().url().pathSegments().contains("login");
        boolean currentRequestEqualsServerRequest = currentRequest.url().equals(response.request().url());

        return pathContainsLogin && !currentRequestEqualsServerRequest;
    }

    /**
     * Sends the current CSRF token and the stored credentials, then keeps the token from the
     * reply. The login counts as failed when the response's string form, which includes its URL,
     * contains "login?auth=".
     */
    private boolean loginToServer() throws IOException, NullPointerException {
        Call<ResponseBody> call = baseService.doLogin(
                networkSettingsHelper.getCsrfToken(),
                networkSettingsHelper.getUsername(),
                networkSettingsHelper.getPassword()
        );
        Response<ResponseBody> response = call.execute();

        networkSettingsHelper.parseCsrfToken(response);

        return !response.raw().toString().contains("login?auth=");
    }


    /**
     * Setting authenticating first lets the two nested calls skip session handling. An IOException
     * or NullPointerException is logged and leaves authenticated false, so the next request tries
     * again.
     */
    private void refreshSession() {
        authenticating = true;
        authenticated = false;

        try {
            getCsrfTokenFromServer();
            authenticated = loginToServer();
        } catch (IOException ioe) {
            Logger.e(ioe.toString());
        } catch (NullPointerException npe) {
            Logger.e("Missing security headers (possibly invalid base url): " + npe.toString());
        }

        authenticating = false;
    }

    public BaseService getBaseService() {
        return baseService;
    }

    private void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Accepts http and https only, as changeApiUrl does.
     */
    public static boolean verifyUrl(String url){
        return url.matches(URL_VERIFICATION_PATTERN);
    }
}
