/*
 * A season record with customer, location and own ids, plus start and end dates held as strings.
 * isActive hands both strings to TimeHelper to test whether today falls between them, and
 * toJsonString writes every field through a default Gson.
 */
package com.norvolin.inventory.models;

import com.google.gson.Gson;
import com.norvolin.base.helpers.TimeHelper;

public class Season {
    /**
     * Key under which the fetch service persists its map of seasons keyed by id.
     */
    public static final String KEY = "seasons";

    private int customerId;
    private int id;
    private int locationId;
    private String seasonEndDate;
    private String seasonStartDate;

    public int getCustomerId() {
        return customerId;
    }

    public int getId() {
        return id;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getSeasonEndDate() {
        return seasonEndDate;
    }

    public String getSeasonStartDate() {
        return seasonStartDate;
    }

    public boolean isActive() {
        return TimeHelper.isTodayBetweenDates(getSeasonStartDate(), getSeasonEndDate());
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setSeasonEndDate(String seasonEndDate) {
        this.seasonEndDate = seasonEndDate;
    }

    public void setSeasonStartDate(String seasonStartDate) {
        this.seasonStartDate = seasonStartDate;
    }

    public String toJsonString() {
        // A new Gson is built on each call; field names such as seasonStartDate become the JSON
        // keys.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
