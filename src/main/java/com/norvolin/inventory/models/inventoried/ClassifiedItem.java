/*
 * Inventoried product with no fields of its own, built only by copying an AbstractProduct; lists
 * of it are posted to the classifieds endpoint.
 */
package com.norvolin.inventory.models.inventoried;

import com.norvolin.inventory.models.AbstractProduct;
import com.norvolin.inventory.models.InventoriedProduct;

public class ClassifiedItem extends InventoriedProduct {

    public ClassifiedItem(AbstractProduct product) {
        super(product);
    }

}
