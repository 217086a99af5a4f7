/*
 * Base for classes that build RestRequest objects and keep them in a persistent queue through
 * RequestQueueDAO. buildPost turns any object into a pending POST whose body is the object's Gson
 * JSON, and the protected helpers save, find, update or delete queued requests. saveDeviceInfo
 * shows the required order: build the request, give it the fixed id, delete the old entry with
 * that id, then save.
 */
package com.norvolin.base.network;

import android.content.Context;

import com.google.gson.Gson;
import com.norvolin.base.helpers.NetworkSettingsHelper;
import com.norvolin.base.models.Device;
import com.norvolin.base.utils.database.RequestQueueDAO;

public abstract class RequestBuilder {

    protected Gson gson;
    protected RequestQueueDAO requestQueueDAO;
    protected NetworkSettingsHelper networkSettingsHelper;

    public RequestBuilder(Context context) {
        this.gson = new Gson();
        this.requestQueueDAO = new RequestQueueDAO(context);
        this.networkSettingsHelper = NetworkSettingsHelper.getInstance();
    }

    protected void addRequestToQueue(RestRequest restRequest){
        requestQueueDAO.saveRequest(restRequest);
    }

    /**
     * The record keeps the object's simple class name beside its JSON, and the new request already
     * has its own random id and timestamps from the RestRequest constructor.
     */
    protected RestRequest buildPost(Object object, String baseUrl, String endpoint) {
        RestRequest newRequest = new RestRequest();
        newRequest.setClassName(object.getClass().getSimpleName());
        newRequest.setBody(gson.toJson(object));
        newRequest.setBaseUrl(baseUrl);
        newRequest.setEndpoint(endpoint);
        newRequest.setType(RestRequest.POST);
        newRequest.setStatus(RestRequest.STATUS_PENDING);

        return newRequest;
    }

    /**
     * Clears the whole queue and returns the count reported by deleteAllRows.
     */
    public int deleteAllRequests(){
        return requestQueueDAO.deleteAllRows();
    }

    protected RestRequest findRequestByGuid(String guid){
        return requestQueueDAO.findById(guid);
    }

    /**
     * The base URL is read from NetworkSettingsHelper at the time of the call, so a later URL
     * change does not affect a request that is already queued.
     */
    public void saveDeviceInfo(Device device, String endpoint){
        RestRequest restRequest = buildPost(device, networkSettingsHelper.getBaseUrl(), endpoint);
        restRequest.setId(Device.REQUEST_ID);
        requestQueueDAO.deleteById(Device.REQUEST_ID);
        addRequestToQueue(restRequest);
    }

    protected void updateRequest(RestRequest restRequest){
        requestQueueDAO.updateRequest(restRequest);
    }
}
