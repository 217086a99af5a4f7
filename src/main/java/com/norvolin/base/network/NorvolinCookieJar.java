package com.norvolin.base.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * In-memory cookie store per host that keeps the session cookie. A cookie replaces an earlier one
 * of the same name, and an expired one removes it. NorvolinRestClient gives its one OkHttpClient one
 * jar, so the store belongs to the instance.
 */
public class NorvolinCookieJar implements CookieJar {

    private final Map<String, Map<String, Cookie>> cookieStore = new HashMap<>();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        synchronized (cookieStore) {
            Map<String, Cookie> hostCookies = cookieStore.get(url.host());
            if (hostCookies == null) {
                hostCookies = new LinkedHashMap<>();
                cookieStore.put(url.host(), hostCookies);
            }
            for (Cookie cookie : cookies) {
                if (cookie.expiresAt() < System.currentTimeMillis()) {
                    hostCookies.remove(cookie.name());
                } else {
                    hostCookies.put(cookie.name(), cookie);
                }
            }
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        synchronized (cookieStore) {
            Map<String, Cookie> hostCookies = cookieStore.get(url.host());
            return hostCookies == null ? new ArrayList<Cookie>() : new ArrayList<>(hostCookies.values());
        }
    }
}
