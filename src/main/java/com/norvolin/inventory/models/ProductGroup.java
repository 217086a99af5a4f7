/*
 * Adds nothing to AbstractProduct; fetched lists of it are saved through GroupDAO.
 */
package com.norvolin.inventory.models;

public class ProductGroup extends AbstractProduct {
}
