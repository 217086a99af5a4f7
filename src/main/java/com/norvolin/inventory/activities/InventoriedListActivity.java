/*
 * Lists queued inventory requests and lets the user edit, send or delete them. On each resume, a
 * DataFetcher task reads every queued request and deserializes its body into the class the request
 * names. It then sorts the results with DateTimeComparator and rebuilds the adapter, after which
 * awaitingItems records whether the first item is pending. Sending needs a network connection and
 * a pending first item. A fetch service checks that item's season, and its finish callback either
 * offers to push through InventoryPushService or shows a closed-season notice. Tapping a pending
 * item hands it to EditInventoryActivity through the application handler.
 */
package com.norvolin.inventory.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.orhanobut.logger.Logger;
import com.google.gson.Gson;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.base.network.RestRequest;
import com.norvolin.base.services.receivers.ProgressDialogReceiver;
import com.norvolin.base.utils.NetworkUtils;
import com.norvolin.base.utils.database.RequestQueueDAO;
import com.norvolin.base.views.widgets.NorvolinDialog;
import com.norvolin.inventory.R;
import com.norvolin.inventory.models.InventoriedProduct;
import com.norvolin.inventory.models.inventoried.ClassifiedItem;
import com.norvolin.inventory.models.inventoried.KaukevaItem;
import com.norvolin.inventory.models.inventoried.LocationItem;
import com.norvolin.inventory.services.InventoryFetchService;
import com.norvolin.inventory.services.InventoryPushService;
import com.norvolin.inventory.utils.DateTimeComparator;
import com.norvolin.inventory.views.adapters.InventoryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InventoriedListActivity extends AbstractInventoryActivity {

    /**
     * EditInventoryActivity loads the product from the application handler only when this extra is
     * present.
     */
    public static final String EXTRA_EDIT_INVENTORIED = "InventoriedListActivity.edit.inventoried";

    @BindView(R.id.listView) ListView listView;

    private InventoryAdapter adapter;
    private DataFetcher dataFetcher;
    private List<InventoriedProduct> inventoriedProductsList = new ArrayList<>();
    private RequestQueueDAO requestQueueDAO;
    private Gson gson;

    /**
     * True only when the first item after sorting is pending. It is reset in onResume and
     * recomputed when the reload finishes.
     */
    private boolean awaitingItems = false;

    /**
     * Set by the season check's onFailure or onError callback and never reset in this class. Once
     * set, the closed-season notice stays off for the rest of this activity instance.
     */
    private boolean seasonCheckFailure = false;

    /**
     * Returns at once for an empty list or a non-pending first item. Otherwise it asks
     * InventoryFetchService about the first item's season only and reacts in the receiver
     * callbacks.
     */
    private void checkSeasonStatus() {

        // only unsent items need a season check
        if (inventoriedProductsList.size() > 0) {
            if (inventoriedProductsList.get(0).getStatus() != InventoriedProduct.STATUS_PENDING) return;
        } else return;

        // The Handler is created on the main thread here, so the service's callbacks run there and
        // can show dialogs.
        ProgressDialogReceiver progressDialogReceiver = new ProgressDialogReceiver(new Handler(), this);

        progressDialogReceiver.setListener(new ProgressDialogReceiver.Listener() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                seasonCheckFailure = true;
            }

            @Override
            public void onError() {
                seasonCheckFailure = true;
            }

            @Override
            public void onUpdate() {
            }

            @Override
            public void onStart() {
            }

            // The handler's flag chooses between the send prompt and the closed-season notice. If
            // a failure or error came first, seasonCheckFailure keeps the notice from showing, but
            // it does not stop the send prompt.
            @Override
            public void onFinish() {
                if (appHandler.getAwaitingItemsSeasonOpen()) {
                    promptSendingInventoried();
                } else {
                    promptClosedSeason();
                }
            }
        });

        Intent checkSeasonIntent = new Intent(this, InventoryFetchService.class);

        // The fetch service reads the "receiver" and "seasonId" keys, and the GET_SEASON_STATUS
        // flag selects the status check.
        checkSeasonIntent.putExtra("receiver", progressDialogReceiver);
        checkSeasonIntent.putExtra("seasonId", inventoriedProductsList.get(0).getInventorySeason());
        checkSeasonIntent.putExtra(InventoryFetchService.GET_SEASON_STATUS, true);
        startService(checkSeasonIntent);

    }

    /**
     * A new adapter is built on each reload, always wrapping the same list object that
     * onPostExecute refills.
     */
    private void initAdapter() {
        adapter = new InventoryAdapter(this, inventoriedProductsList);
        listView.setAdapter(adapter);
    }

    private void promptClosedSeason() {

        if (seasonCheckFailure) return;

        infoDialog = new NorvolinDialog(this, getString(R.string.inventory_list_closed_season_title),
                getString(R.string.inventory_list_closed_season_instruction));

        // The notice offers only a Continue button; both callbacks are empty, so closing the
        // dialog is its only effect.
        infoDialog.setButtonPositiveText(getString(R.string.common_continue));
        infoDialog.build(new NorvolinDialog.DialogListener() {
            @Override
            public void onPositiveButtonClicked() {

            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });

        infoDialog.hideNegativeButton();
        infoDialog.show();

    }

    private void promptRemovingInventoried() {

        infoDialog = new NorvolinDialog(this, getString(R.string.common_are_you_sure),
                getString(R.string.activity_inventory_list_remove_inventoried));
        // Only the positive button deletes; the negative button just closes the dialog.
        infoDialog.build(new NorvolinDialog.DialogListener() {
            @Override
            public void onPositiveButtonClicked() {
                removeInventoried();
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });

        infoDialog.show();

    }

    private void promptSendingInventoried() {
        infoDialog = new NorvolinDialog(this, getString(R.string.activity_inventory_list_sending_data),
                getString(R.string.activity_inventory_list_send_inventoried));
        infoDialog.build(new NorvolinDialog.DialogListener() {
            @Override
            public void onPositiveButtonClicked() {
                sendInventoried();
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });

        infoDialog.show();
    }

    /**
     * On success the screen closes without reloading; on failure an error toast shows and the list
     * stays as it was.
     */
    private void removeInventoried() {

        if (requestBuilder.removeSentRequests()) {
            showSuccessToast(R.string.activity_inventory_list_delete_success);
            finish();
        } else {
            showErrorToast(R.string.activity_inventory_list_delete_failure);
        }

    }

    private void sendInventoried() {

        ProgressDialogReceiver receiver = new ProgressDialogReceiver(new Handler(), InventoriedListActivity.this);
        // The activity closes on onFailure and onFinish; the other four callbacks do nothing here.
        receiver.setListener(new ProgressDialogReceiver.Listener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {
                InventoriedListActivity.this.finish();
            }

            @Override
            public void onError() {

            }

            @Override
            public void onUpdate() {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
                InventoriedListActivity.this.finish();
            }
        });

        Intent pushIntent = new Intent(InventoriedListActivity.this, InventoryPushService.class);
        pushIntent.putExtra("receiver", receiver);
        InventoriedListActivity.this.startService(pushIntent);

    }

    private void sortListDescendingDate() {
        Collections.sort(inventoriedProductsList, new DateTimeComparator());
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventoried_list);
        ButterKnife.bind(this);
        requestQueueDAO = new RequestQueueDAO(this);
        gson = new Gson();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.inventory_delete_inventoried_menu, menu);
        inflater.inflate(R.menu.inventory_send_inventoried_menu, menu);

        menu.findItem(R.id.send_inventoried).setIcon(
                new IconDrawable(this, FontAwesomeIcons.fa_send)
                        .colorRes(R.color.norvolin_food_primary)
                        .actionBarSize()
        );

        menu.findItem(R.id.delete_inventoried).setIcon(
                new IconDrawable(this, FontAwesomeIcons.fa_trash)
                        .colorRes(R.color.norvolin_food_primary)
                        .actionBarSize()
        );

        return true;
    }

    @OnItemClick(R.id.listView)
    void onItemClick(int position) {

        // The position indexes the list the adapter was built on, so the tapped row and this item
        // match.
        InventoriedProduct inventoriedProductItem = inventoriedProductsList.get(position);

        // Only pending items open the editor; taps on any other status are ignored.
        if (inventoriedProductItem.getStatus() == InventoriedProduct.STATUS_PENDING) {
            //if sent products we leave them alone
            appHandler.setEditableInventoriedProduct(inventoriedProductItem);
            Intent startEditInventoryActivity = new Intent(this, EditInventoryActivity.class);
            startEditInventoryActivity.putExtra(EXTRA_EDIT_INVENTORIED, true);
            startActivity(startEditInventoryActivity);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.send_inventoried:

                // Connectivity is checked first. Without a network, an error toast shows; with one
                // but no pending first item, a "nothing to send" toast shows instead.
                if (!NetworkUtils.isNetworkConnected(this)) {
                    toastMaker.showErrorToast(getString(R.string.base_network_no_internet_connection));
                } else {
                    // This reads the flag set at the end of the last load; checkSeasonStatus
                    // repeats the pending test on the list itself.
                    if (awaitingItems) {
                        checkSeasonStatus();
                    } else {

                        Toast.makeText(this,
                                getString(R.string.activity_inventory_list_no_items_to_sent),
                                Toast.LENGTH_SHORT).show();

                    }
                }

                break;

            case R.id.delete_inventoried:
                promptRemovingInventoried();
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset before each reload, it stays false until the new list is in place, and stays false
        // if the list comes back empty.
        awaitingItems = false;
        // A new task is created on each resume, because an AsyncTask instance can run only once.
        dataFetcher = new DataFetcher();
        dataFetcher.execute();
    }

    @Override
    protected void onDestroy() {
        // A load still running must not leave its dialog behind with this window.
        if (dataFetcher != null) dataFetcher.dialog.dismiss();
        super.onDestroy();
    }

    private class DataFetcher extends AsyncTask<Void, Void, Void> {

        /**
         * Tied to the activity's window, which is why onDestroy dismisses it.
         */
        private final ProgressDialog dialog = new ProgressDialog(InventoriedListActivity.this);

        /** Filled off the main thread; the shown list takes it over in onPostExecute. */
        private final List<InventoriedProduct> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.common_loading));
            // Not cancelable, so the user cannot dismiss it and act on the list while it is still
            // loading.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            fetchData();
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

            // The isShowing check skips the dismiss when onDestroy or something else already
            // closed the dialog.
            if (dialog.isShowing()) dialog.dismiss();

            // The results are copied here on the main thread, so the shown list is never touched
            // while it fills. Clearing and refilling keeps the same list object that the adapter
            // and item clicks use.
            inventoriedProductsList.clear();
            inventoriedProductsList.addAll(fetched);
            sortListDescendingDate();

            initAdapter();

            // Only the first item after sorting counts. For example, if it is sent and a later
            // item is pending, awaitingItems stays false.
            if (inventoriedProductsList.size() > 0) {
                awaitingItems = inventoriedProductsList.get(0).getStatus() == InventoriedProduct.STATUS_PENDING;
            }

        }

        /**
         * Runs on the background thread. Each request's class name is matched against the simple
         * names of four model classes, and its JSON body is parsed by Gson into the matching
         * class. Any other name, such as "Foo", logs "Unknown product: Foo" and leaves that
         * request out of the list.
         */
        private void fetchData() {

            List<RestRequest> inventoriedProductRequests = requestQueueDAO.findAll();

            for (RestRequest request : inventoriedProductRequests) {
                if (request.getClassName().equals(KaukevaItem.class.getSimpleName())) {
                    fetched.add(gson.fromJson(request.getBody(), KaukevaItem.class));
                } else if (request.getClassName().equals(InventoriedProduct.class.getSimpleName())) {
                    fetched.add(gson.fromJson(request.getBody(), InventoriedProduct.class));
                } else if (request.getClassName().equals(LocationItem.class.getSimpleName())) {
                    fetched.add(gson.fromJson(request.getBody(), LocationItem.class));
                } else if (request.getClassName().equals(ClassifiedItem.class.getSimpleName())) {
                    fetched.add(gson.fromJson(request.getBody(), ClassifiedItem.class));
                } else {
                    Logger.e("Unknown product: " + request.getClassName());
                }
            }

        }

    }

}
