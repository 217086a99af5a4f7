/*
 * Plain data holder that toJsonString serializes whole. Its fields are protected, so subclasses
 * use them directly, and most have a getter and setter pair.
 */
package com.norvolin.inventory.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Fields shared by catalog products, product groups and counted items. Gson writes code as
 * "barcode", the name of its database column.
 */
public abstract class AbstractProduct {

    /**
     * The int fields and price have no null state, so they always appear in the JSON, as 0 when
     * never set.
     */
    protected int id;

    @SerializedName("barcode")
    protected String code;

    protected String name;
    protected String unit;
    protected int productGroupId;
    protected String comment;
    protected double price;
    /**
     * userId has a setter but no getter. It still reaches the JSON, because Gson reads fields
     * rather than getters.
     */
    protected int userId;
    /**
     * created and updated are stored as the strings given; nothing here parses or checks them.
     */
    protected String created;
    protected String updated;

    public String getBarcode() {
        return code;
    }

    public String getComment() {
        return comment;
    }

    public String getCreated() {
        return created;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public int getProductGroupId() {
        return productGroupId;
    }

    public String getUnit() {
        return unit;
    }

    public String getUpdated() {
        return updated;
    }

    public void setBarcode(String barcode) {
        this.code = barcode;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setProductGroupId(int productGroupId) {
        this.productGroupId = productGroupId;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * A new Gson is built on each call. It serializes the runtime class, so a subclass's own
     * fields come along with these. By Gson's default, null strings are left out.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
