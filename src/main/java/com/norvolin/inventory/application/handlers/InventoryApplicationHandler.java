/*
 * Holds session state shared across the app in one lazily created instance: the signed-in user,
 * the product being worked on, an inventoried product open for editing, the selected season, and
 * an awaiting-items flag that the fetch service's season-status check writes. Callers read and
 * replace these through plain getters and setters, with no validation or persistence. It also
 * formats the current time as a UTC timestamp and decides, at most once per instance, whether to
 * show a hardware-button notice for the device's manufacturer.
 */
package com.norvolin.inventory.application.handlers;

import android.os.Build;

import com.norvolin.base.models.User;
import com.norvolin.inventory.models.InventoriedProduct;
import com.norvolin.inventory.models.Product;
import com.norvolin.inventory.models.Season;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InventoryApplicationHandler {
    private static InventoryApplicationHandler instance = null;
    private User currentUser;
    private Product currentProduct = null;
    private InventoriedProduct editableInventoriedProduct = null;
    private Season currentSeason = null;
    private boolean emdkHardwareButtonNotificationShown = false;
    private boolean awaitingItemsSeasonOpen = false;

    /**
     * The pattern prints a literal Z rather than a zone offset, so the string is correct UTC only
     * because the constructor sets the formatter's zone to UTC.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private InventoryApplicationHandler() {
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The outer null check skips the lock once the instance exists; the inner one stops two
     * threads that both saw null from each building their own.
     */
    public static InventoryApplicationHandler getInstance() {
        if (instance == null) {
            synchronized (InventoryApplicationHandler.class) {
                if (instance == null) {
                    instance = new InventoryApplicationHandler();
                }
            }
        }

        return instance;
    }

    public boolean getAwaitingItemsSeasonOpen() {
        return awaitingItemsSeasonOpen;
    }

    public Product getCurrentProduct() {
        return currentProduct;
    }

    public Season getCurrentSeason() {
        return currentSeason;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public InventoriedProduct getEditableInventoriedProduct() {
        return editableInventoriedProduct;
    }

    /**
     * Formats the moment of the call; at 14:05:09 UTC the result ends in T14:05:09Z, whatever zone
     * the device itself uses.
     */
    public String getTimeStamp() throws ParseException {
        return simpleDateFormat.format(new Date());
    }

    public void resetCurrentProduct() {
        currentProduct = null;
    }

    public void setAwaitingItemsSeasonOpen(boolean open) {
        awaitingItemsSeasonOpen = open;
    }

    public void setCurrentProduct(Product product) {
        currentProduct = product;
    }

    public void setCurrentSeason(Season season) {
        currentSeason = season;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    public void setEditableInventoriedProduct(InventoriedProduct product) {
        editableInventoriedProduct = product;
    }

    public void setEmdkHardwareButtonNotificationShown(boolean emdkHardwareButtonNotificationShown) {
        this.emdkHardwareButtonNotificationShown = emdkHardwareButtonNotificationShown;
    }

    /**
     * The first call sets the flag and returns whether Build.MANUFACTURER contains either of the
     * two names; later calls return false until the flag is cleared through its setter, so a
     * non-matching device also uses up its one chance.
     */
    public boolean showEMDKHardwareButtonNotification() {
        if (!emdkHardwareButtonNotificationShown) {
            emdkHardwareButtonNotificationShown = true;
            return Build.MANUFACTURER.contains("Zebra Technologies") || Build.MANUFACTURER.contains("Motorola Solutions");
        }
        return false;
    }
}
