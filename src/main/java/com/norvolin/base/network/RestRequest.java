/*
 * Describes one queued HTTP call: a method code, a delivery status, a base URL and an endpoint, a
 * JSON body string, headers, a send counter, and creation and update stamps. The constructor gives
 * each request a random UUID id, the pending status, both stamps set to the current time and an
 * empty header object. getAbsoluteUrl and getApiUrl put the fixed version segment "v1" between the
 * base URL and the endpoint, and toJsonString serializes the whole record with Gson.
 */
package com.norvolin.base.network;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RestRequest {

    private static final String API_VERSION = "v1";

    /**
     * Because POST is 0, a request whose type was never set reads as POST.
     */
    public static final int GET = 1;
    public static final int POST = 0;
    public static final int PUT = 2;
    public static final int DELETE = 3;

    /**
     * Delivery states; only the constructor and setStatus change status, and the constructor
     * starts it at pending.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_SENT = 2;

    private JSONObject headers;
    private String baseUrl;
    private String id;
    private String className;
    private String endpoint;
    private String body;
    private int type;
    private int status;
    /**
     * Starts at 0 and changes only through increaseSendCounter or setSendCounter.
     */
    private int sendCounter;
    /**
     * The stamps are stored as text, not as dates; because the pattern runs from year to second
     * with zero padding, comparing two stamps as strings orders them by time.
     */
    private String created;
    private String updated;

    public RestRequest(){
        // The pattern has no zone, so the stamps are in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        this.id = UUID.randomUUID().toString();
        this.status = STATUS_PENDING;
        this.created = dateFormat.format(new Date());
        this.updated = dateFormat.format(new Date());
        this.headers = new JSONObject();
    }

    /**
     * A second value under the same name replaces the first; a JSONException from JSONObject.put
     * is passed on to the caller.
     */
    public void addHeader(String name, String value) throws JSONException {
        headers.put(name, value);
    }

    public String getAPIversion() {
        return API_VERSION;
    }

    public String getAbsoluteUrl() {
        return baseUrl + "/" + API_VERSION + "/" + endpoint;
    }

    public String getApiUrl(){
        return baseUrl + "/" +  API_VERSION;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBody() {
        return body;
    }

    public String getClassName() {
        return className;
    }

    public String getCreated() {
        return created;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public JSONObject getHeaders() {
        return headers;
    }

    public String getId() {
        return id;
    }

    public int getSendCounter() {
        return sendCounter;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getUpdated() {
        return updated;
    }

    public void increaseSendCounter(){
        sendCounter++;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setHeaders(JSONObject headers) {
        this.headers = headers;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSendCounter(int sendCounter) {
        this.sendCounter = sendCounter;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    /**
     * Setters do not touch the update stamp, so callers must call this themselves to refresh it.
     */
    public void updated(){
        this.updated = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
    }
}
