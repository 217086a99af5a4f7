/*
 * Inventoried product with nothing added; lists of it are posted to the location items endpoint.
 */
package com.norvolin.inventory.models.inventoried;

import com.norvolin.inventory.models.InventoriedProduct;

public class LocationItem extends InventoriedProduct {
}
