/*
 * A product counted during inventory: on top of AbstractProduct's fields it carries a quantity, a
 * change comment, a guid, a timestamp string, a send status and a season number, with Gson JSON
 * names for some of them. Both constructors start the record as pending with a fresh random UUID
 * as guid. The copying constructor also takes over the source's id, barcode, name, group, unit,
 * created and updated values and price.
 */
package com.norvolin.inventory.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class InventoriedProduct extends AbstractProduct {

    /**
     * Only these two status values are defined here; new records start at STATUS_PENDING.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SENT = 1;

    @SerializedName("quantity")
    private double amount;

    @SerializedName("changeComment")
    private String comment;

    private String guid;

    @SerializedName("timestamp")
    private String inventoriedDate = null;

    private int status;

    /**
     * Stays 0 until setInventorySeason runs; neither constructor sets it.
     */
    private int inventorySeason;

    public InventoriedProduct() {
        super();
        status = STATUS_PENDING;
        guid = UUID.randomUUID().toString();
    }

    public InventoriedProduct(AbstractProduct product) {
        super();
        status = STATUS_PENDING;
        id = product.getId();
        // The source's barcode becomes this record's code.
        code = product.getBarcode();
        name = product.getName();
        productGroupId = product.getProductGroupId();
        unit = product.getUnit();
        created = product.getCreated();
        updated = product.getUpdated();
        guid = UUID.randomUUID().toString();
        price = product.getPrice();
    }

    public double getAmount() {
        return amount;
    }

    @Override
    public String getComment() {
        return comment;
    }

    public String getGuid() {
        return guid;
    }

    public String getInventoriedDate() {
        return inventoriedDate;
    }

    public int getInventorySeason() {
        return inventorySeason;
    }

    public int getStatus() {
        return status;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setInventoriedDate(String inventoriedDate) {
        this.inventoriedDate = inventoriedDate;
    }

    public void setInventorySeason(int inventorySeason) {
        this.inventorySeason = inventorySeason;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
