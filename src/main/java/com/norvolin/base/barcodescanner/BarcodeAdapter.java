/*
 * Shows the presenter's barcode strings as RecyclerView rows, asking the presenter for both the
 * row count and each row's text so the list has a single source of data. Each row holder inflates
 * the list item layout, sends delete-button clicks to the presenter with the row's adapter
 * position, and gets its text through setText when the presenter binds it.
 */
package com.norvolin.base.barcodescanner;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.norvolin.base.R;

public class BarcodeAdapter extends RecyclerView.Adapter<BarcodeAdapter.BarcodeScanViewHolder> {

    private BarcodeScanContract.Presenter presenter;

    public BarcodeAdapter(BarcodeScanContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public int getItemCount() {
        // This must equal the presenter's list size at each notify call, because RecyclerView
        // checks notified positions against this count.
        return presenter.getItemCount();
    }

    @Override
    public void onBindViewHolder(final BarcodeScanViewHolder holder, int position) {
        // The presenter looks up the string at position and passes it back through the holder's
        // setText.
        presenter.onBindBarcodeScanRowViewAtPosition(position, holder);
    }

    @Override
    public BarcodeScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_barcode_list_item, parent, false);
        return new BarcodeScanViewHolder(view);
    }

    class BarcodeScanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, BarcodeScanContract.BarcodeScanViewRow  {

        private TextView title;
        private IconButton deleteButton;

        BarcodeScanViewHolder(View itemView) {
            super(itemView);
            this.deleteButton = (IconButton) itemView.findViewById(R.id.code_delete);
            // The holder is the listener itself, and only the delete button registers it, so the
            // id check in onClick filters for that one view.
            this.deleteButton.setOnClickListener(this);
            this.title = (TextView) itemView.findViewById(R.id.code_title);
        }

        @Override
        public void onClick(View view) {
            if (this.deleteButton.getId() == view.getId()) {
                int position = getAdapterPosition();
                // Ignore clicks on a row that is already being removed
                if (position != RecyclerView.NO_POSITION) {
                    presenter.onItemRemove(position);
                }
            }
        }

        @Override
        public void setText(String text) {
            title.setText(text);
        }
    }
}
