/*
 * Orders inventoried products newest first: comparing ip2's date to ip1's reverses the natural
 * order, so a later ip1 sorts first.
 */
package com.norvolin.inventory.utils;

import com.norvolin.inventory.models.InventoriedProduct;

import java.util.Comparator;

public class DateTimeComparator implements Comparator<InventoriedProduct> {
	
	@Override
	public int compare(InventoriedProduct ip1, InventoriedProduct ip2) {
        return ip2.getInventoriedDate().compareTo(ip1.getInventoriedDate());
    }
}
