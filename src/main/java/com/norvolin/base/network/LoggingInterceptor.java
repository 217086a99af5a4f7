/*
 * Adds a pass-through step to an OkHttp chain: intercept takes the request, records a start time,
 * calls logRequest, forwards the request unchanged, then calls logResponse with the response and
 * that time, and returns the response as received.
 */
package com.norvolin.base.network;

import okio.Buffer;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {

    private final String TAG = getClass().getSimpleName();

    /**
     * Rebuilds the request, writes its body into an okio Buffer and reads it back as UTF-8; an
     * IOException gives a fixed message instead.
     */
    private String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    private void logRequest(Request request) {
    }

    private void logResponse(Response response, long tNanos) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Taken before proceed, so the value passed to logResponse as tNanos spans the whole
        // downstream call.
        long startNanos = System.nanoTime();

        logRequest(request);

        Response response = chain.proceed(request);

        logResponse(response, startNanos);

        return response;
    }
}
