/*
 * Inventoried product copied from an AbstractProduct that also stores the source's id a second
 * time in its own field; lists of it are posted to the Kaukeva items endpoint.
 */
package com.norvolin.inventory.models.inventoried;

import com.norvolin.inventory.models.AbstractProduct;
import com.norvolin.inventory.models.InventoriedProduct;

public class KaukevaItem extends InventoriedProduct {

    private int antellKaukevaProduct;

    public KaukevaItem(AbstractProduct product) {
        super(product);
        antellKaukevaProduct = product.getId();
    }

}
