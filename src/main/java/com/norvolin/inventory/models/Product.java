/*
 * Product record with an inventory season id that stays 0 until set; the fetch service hands lists
 * of these to ProductDAO.
 */
package com.norvolin.inventory.models;

public class Product extends AbstractProduct {
    private int inventorySeasonId;

    public Product() {
        inventorySeasonId = 0;
    }

    public int getInventorySeasonId() {
        return inventorySeasonId;
    }

    public void setInventorySeasonId(int inventorySeasonId) {
        this.inventorySeasonId = inventorySeasonId;
    }
}
