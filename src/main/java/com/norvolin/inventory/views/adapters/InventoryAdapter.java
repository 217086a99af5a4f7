/*
 * Binds a caller's list of counted products to list rows, reusing recycled rows and setting every
 * field on each one, so no value from an earlier item stays visible.
 */
package com.norvolin.inventory.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvolin.base.views.adapters.AbstractAdapter;
import com.norvolin.inventory.R;
import com.norvolin.inventory.models.InventoriedProduct;

import java.util.List;

/**
 * Rows of the counted list: name, amount with unit, barcode (hidden when it is "0", no barcode)
 * and a check icon for a sent item or a clock for one still waiting.
 */
public class InventoryAdapter extends AbstractAdapter {

    /**
     * Stored as given, not copied, so getCount and getItem read the caller's list directly.
     */
    private final List<InventoriedProduct> items;

    public InventoryAdapter(Context context, List<InventoriedProduct> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public InventoriedProduct getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow rows, not products, when the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView :
                inflater.inflate(R.layout.layout_inventoried_list_item, parent, false);
        // A null unit is printed as empty, so an amount of 5 with no unit shows as "5 " with a
        // trailing space.
        InventoriedProduct item = getItem(position);

        ((TextView) view.findViewById(R.id.inventoried_list_item_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.inventoried_list_item_amount)).setText(
                item.getAmount() + " " + (item.getUnit() == null ? "" : item.getUnit()));

        TextView barcode = view.findViewById(R.id.inventoried_list_item_barcode);
        barcode.setText(item.getBarcode());
        // The literal comes first in equals, so a null barcode stays visible and throws no
        // exception.
        barcode.setVisibility("0".equals(item.getBarcode()) ? View.GONE : View.VISIBLE);

        ((TextView) view.findViewById(R.id.inventoried_list_item_status)).setText(
                item.getStatus() == InventoriedProduct.STATUS_SENT ? "{fa-check}" : "{fa-clock-o}");

        return view;
    }
}
