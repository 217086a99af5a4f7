/*
 * Backs a RecyclerView list of probe items in which at most one position is tracked as selected,
 * and that row's icon is tinted by one shared connection status. addItem inserts rows and keeps
 * the selected index on the same item, and clear resets selection, status and items. Outside code
 * changes the status or selection, then calls refreshSelectedItem or refreshAdapter to redraw. Row
 * clicks travel from each ViewHolder to the Listener as an adapter position; the adapter never
 * changes the selection on a click.
 */
package com.norvolin.base.views.adapters.recycler;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.norvolin.base.R;

import java.util.ArrayList;
import java.util.List;

public class ProbeListAdapter extends RecyclerView.Adapter<ProbeListAdapter.ViewHolder>{

    /**
     * Value of selectedItemPosition when no row is selected; it can never match a bound position.
     */
    public static final int NONE_SELECTED = -1;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_INITIALIZING = 2;
    public static final int STATUS_CONNECTING = 3;
    public static final int STATUS_DISCONNECTED = 4;
    public static final int STATUS_DISCONNECTING = 5;
    public static final int STATUS_FAILED = 6;

    private int selectedItemPosition = NONE_SELECTED;
    private int connectionStatus = STATUS_DISCONNECTED;
    /**
     * Turned on once an item is added as selected; until then inserts never shift
     * selectedItemPosition.
     */
    private boolean hasPreselection = false;
    private List<ProbeListItem> mItems = new ArrayList<>();
    private Listener listener;
    private Context context;

    public ProbeListAdapter (Context context, Listener listener) {
        this.listener = listener;
        this.context = context;
    }

    private void setSelectedItemColor(IconTextView itemIcon) {
        // STATUS_DISCONNECTED, STATUS_FAILED and any unknown value fall to the default gray, the
        // same color as unselected rows.
        switch (connectionStatus) {
            case STATUS_CONNECTING:
                itemIcon.setTextColor(ContextCompat.getColor(context, R.color.yellow));
                break;
            case STATUS_CONNECTED:
                itemIcon.setTextColor(ContextCompat.getColor(context, R.color.green));
                break;
            case STATUS_DISCONNECTING:
                itemIcon.setTextColor(ContextCompat.getColor(context, R.color.yellow));
                break;
            case STATUS_INITIALIZING:
                itemIcon.setTextColor(ContextCompat.getColor(context, R.color.blue));
                break;
            default:
                itemIcon.setTextColor(ContextCompat.getColor(context, R.color.gray));
        }
    }

    /**
     * Redraws only the selected row, for example after setConnectionStatus, so its icon picks up
     * the new color; does nothing when none is selected.
     */
    public void refreshSelectedItem () {
        if (selectedItemPosition != NONE_SELECTED) {
            notifyItemChanged(selectedItemPosition);
        }
    }

    public void refreshChangedItem(int position) {
        notifyItemChanged(position);
    }

    public void refreshAdapter() {
        notifyDataSetChanged();
    }

    /**
     * A selected insert makes position the selection and sets status to CONNECTED or CONNECTING
     * from flagConnected; position must lie from 0 to the current size, or List.add throws
     * IndexOutOfBoundsException.
     */
    public void addItem(int position, ProbeListItem item, boolean flagSelected, boolean flagConnected) {

        if (flagSelected) {
            hasPreselection = true;
            selectedItemPosition = position;
            if (!flagConnected) {
                connectionStatus = STATUS_CONNECTING;
            } else {
                connectionStatus = STATUS_CONNECTED;
            }
        } else {
            // Only unselected items inserted at or before the selected one move it. For example,
            // selected at 0, inserting at 0 moves the selection to 1.
            if (hasPreselection && position <= selectedItemPosition) {
                selectedItemPosition++;
            }
        }
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Does not notify the RecyclerView, so callers follow it with refreshAdapter, or the view
     * keeps showing the removed rows.
     */
    public void clear() {
        selectedItemPosition = NONE_SELECTED;
        hasPreselection = false;
        connectionStatus = STATUS_DISCONNECTED;
        mItems.clear();
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(int status) {
        connectionStatus = status;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns the backing list itself, so changes made through it skip both the notifications and
     * the selection shifting done by addItem.
     */
    public List<ProbeListItem> getItems() {
        return mItems;
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    /**
     * Only stores the index; the old and new rows keep their colors until refreshChangedItem or
     * refreshAdapter rebinds them.
     */
    public void setSelectedItemPosition(int position) {
        selectedItemPosition = position;
    }

    @Override
    public void onBindViewHolder(ProbeListAdapter.ViewHolder viewHolder, int i) {
        ProbeListItem item = mItems.get(i);
        viewHolder.item = item;
        // Every other row is set back to gray because a recycled holder may still carry the status
        // color of an earlier bind.
        if (i == selectedItemPosition) {
            setSelectedItemColor(viewHolder.itemIcon);
        } else {
            viewHolder.itemIcon.setTextColor(ContextCompat.getColor(context, R.color.gray));
        }
        viewHolder.title.setText(item.getTitle());
        viewHolder.subTitle.setText(item.getSubTitle());
    }

    @Override
    public ProbeListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_icon_list_item, viewGroup, false);
        return new ProbeListAdapter.ViewHolder(v, listener);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Listener mListener;
        IconTextView itemIcon;
        public TextView title;
        TextView subTitle;

        public ProbeListItem item;

        ViewHolder(View v, Listener listener) {
            super(v);
            mListener = listener;
            itemIcon = (IconTextView) v.findViewById(R.id.item_icon);
            title = (TextView) v.findViewById(R.id.item_title);
            subTitle = (TextView) v.findViewById(R.id.item_subtitle);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder is being
            // removed or not yet laid out, so the listener must expect -1.
            mListener.onItemSelected(getAdapterPosition());
        }
    }

    public interface Listener {
        void onItemSelected(int position);
    }

}
