/*
 * Holds the ordered list of scanned strings and the flash and pause toggles, and drives the View.
 * Each insert or removal is followed by the matching notify call, so the adapter stays in step
 * with the list. Codes from the camera callback and from EMDK both go through addItem at index 0,
 * so the newest code appears first, and a duplicate is ignored without triggering itemAdded.
 */
package com.norvolin.base.barcodescanner;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScanPresenter implements BarcodeScanContract.Presenter {

    /**
     * True while scanning is paused, despite the name: the first pause click sees false and
     * pauses.
     */
    private boolean scanning = false;
    private boolean flashOn = false;
    private List<String> items = new ArrayList<>();
    private BarcodeScanContract.View view;

    public BarcodeScanPresenter(BarcodeScanContract.View view) {
        this.view = view;
    }

    @Override
    public boolean addItem(int position, String item) {
        // The duplicate check compares with equals across the whole list, so each string is kept
        // only once. position must lie between 0 and size, or List.add throws.
        if (items.contains(item)) {
            return false;
        }
        items.add(position, item);
        view.notifyItemInserted(position);
        return true;
    }

    @Override
    public boolean addItem(String item) {
        return addItem(0, item);
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public List<String> getItems() {
        return items;
    }

    @Override
    public void onBarcodeScanResult(String data) {
        if (addItem(data)) {
            view.itemAdded();
        }
    }

    @Override
    public void onBindBarcodeScanRowViewAtPosition(int position, BarcodeScanContract.BarcodeScanViewRow viewHolder) {
        viewHolder.setText(items.get(position));
    }

    @Override
    public void onEMDKScannerResponse(String data) {
        if (addItem(data)) {
            view.itemAdded();
        }
    }

    @Override
    public void onFlashButtonClicked() {
        if (flashOn) {
            view.flashOff();
        }
        else {
            view.flashOn();
        }
        // Flipped after the view call, so the view acts on the old state. For example, false calls
        // flashOn() and then becomes true.
        flashOn = !flashOn;
    }

    @Override
    public void onItemRemove(int position) {
        String removedItem = removeItem(position);
        view.confirmRemove(removedItem, position);
    }

    @Override
    public void onPauseButtonClicked() {
        if (scanning) {
            view.resumeScanning();
            // Pausing disabled the flash button, so resuming re-enables it and restores the torch
            // to its remembered state.
            view.enableFlash();
            if (flashOn) {
                view.flashOn();
            }
            else {
                view.flashOff();
            }
        }
        else {
            view.pauseScanning();
            view.disableFlash();
        }
        scanning = !scanning;
    }

    @Override
    public String removeItem(int position) {
        // Returns the removed string so onItemRemove can pass it to confirmRemove for undo.
        String removedItem = items.remove(position);
        view.notifyItemRemoved(position);
        return removedItem;
    }
}
