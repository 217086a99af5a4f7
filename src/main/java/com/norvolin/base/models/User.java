package com.norvolin.base.models;

import com.google.gson.Gson;

/**
 * User as returned by the server. Users are stored in the "users" map keyed by their pin.
 */
public class User {

    private int id;
    private String name;
    private String pin;
    private int locationId;

    public int getId() {
        return id;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        return pin;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
