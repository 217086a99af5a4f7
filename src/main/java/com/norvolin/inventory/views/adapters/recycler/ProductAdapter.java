package com.norvolin.inventory.views.adapters.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvolin.inventory.R;
import com.norvolin.inventory.models.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Product rows of the product list. The adapter keeps its own copy of the list, so animateTo can
 * change it step by step while the caller's lists stay as they are.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    private final List<Product> products;

    public ProductAdapter(List<Product> products) {
        this.products = new ArrayList<>(products);
    }

    /**
     * Turns the shown list into the given one: removes the rows not in it, adds the missing ones
     * and moves the rest into its order, notifying each change so the list animates it.
     */
    public void animateTo(List<Product> newProducts) {
        for (int i = products.size() - 1; i >= 0; i--) {
            if (!newProducts.contains(products.get(i))) {
                products.remove(i);
                notifyItemRemoved(i);
            }
        }
        for (int i = 0; i < newProducts.size(); i++) {
            Product product = newProducts.get(i);
            if (!products.contains(product)) {
                products.add(i, product);
                notifyItemInserted(i);
            }
        }
        for (int to = newProducts.size() - 1; to >= 0; to--) {
            int from = products.indexOf(newProducts.get(to));
            if (from != to) {
                products.add(to, products.remove(from));
                notifyItemMoved(from, to);
            }
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Product product = products.get(position);
        holder.name.setText(product.getName());
        holder.barcode.setText(product.getBarcode());
        holder.unit.setText(product.getUnit());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_product_list_item, parent, false);
        return new ViewHolder(view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView barcode;
        final TextView unit;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.product_list_item_name);
            barcode = view.findViewById(R.id.product_list_item_barcode);
            unit = view.findViewById(R.id.product_list_item_unit);
        }
    }
}
