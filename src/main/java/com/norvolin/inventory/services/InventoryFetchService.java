/*
 * Background worker that pulls inventory data from the server, stores it locally and reports
 * progress to a ResultReceiver passed in the intent. onCreate looks up shared singletons: the
 * session handler, the DAOs, the HTTP client and the response helper. onHandleIntent then routes
 * each requested action through doFetchAndShowMessages, which picks the fetch method and both
 * message strings by the same action key. Fetchers return true only when usable data arrived:
 * products and groups go to their DAOs, seasons and users are keyed into maps and persisted
 * through the response helper, and the status check writes its answer into the handler's awaiting
 * flag.
 */
package com.norvolin.inventory.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.orhanobut.logger.Logger;
import com.google.gson.JsonSyntaxException;
import com.norvolin.base.helpers.ResponseHelper;
import com.norvolin.base.helpers.ResponseHelperImplementation;
import com.norvolin.base.models.User;
import com.norvolin.base.services.receivers.Progress;
import com.norvolin.inventory.R;
import com.norvolin.inventory.application.handlers.InventoryApplicationHandler;
import com.norvolin.inventory.models.Product;
import com.norvolin.inventory.models.ProductGroup;
import com.norvolin.inventory.models.Season;
import com.norvolin.inventory.network.InventoryHttpClient;
import com.norvolin.inventory.utils.database.GroupDAO;
import com.norvolin.inventory.utils.database.ProductDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

/**
 * Runs queued intents one at a time on a worker thread. Each extra set to true triggers one fetch,
 * in this order: seasons, Kaukeva products, Antell groups, users, season status. Progress codes
 * sent to the receiver are START at start, UPDATE before each fetch, FAILURE when a fetch fails and
 * FINISH at the end.
 */
public class InventoryFetchService extends IntentService {

    public static final String FETCH_GROUPS = "InventoryFetchService.fetch.groups";
    public static final String FETCH_PRODUCTS = "InventoryFetchService.fetch.products";
    /**
     * This key and the four below serve both as boolean intent extras checked by onHandleIntent
     * and as action names for fetchData and both message lookups, so a new action needs a case in
     * all three switches.
     */
    public static final String FETCH_SEASON = "InventoryFetchService.fetch.season";
    public static final String FETCH_USERS = "InventoryFetchService.fetch.users";
    public static final String FETCH_KAUKEVA_PRODUCTS = "InventoryFetchService.fetch.kaukeva.products";
    public static final String FETCH_ANTELL_PRODUCT_GROUP = "InventoryFetchService.fetch.group.antell";
    public static final String GET_SEASON_STATUS = "InventoryFetchService.get.season.status";

    /**
     * Replaced at the start of each onHandleIntent, which IntentService runs one at a time, so
     * showMessage reports to the receiver of the intent in progress.
     */
    private ResultReceiver receiver;
    /**
     * One bundle per intent, reused by every showMessage call, so a later send also carries
     * entries that earlier messages put under other keys.
     */
    private Bundle receiverBundle;

    private ResponseHelper responseHelper;
    private ProductDAO productDAO;
    private GroupDAO groupDAO;
    private InventoryHttpClient client;

    private InventoryApplicationHandler appHandler;

    public InventoryFetchService() {
        super("InventoryFetchService");
    }

    /**
     * UPDATE goes out before the fetch, and FAILURE only if the fetcher returns false; a success
     * sends no message of its own.
     */
    private void doFetchAndShowMessages(String action, Intent intent) {
        showMessage(Progress.UPDATE, getUpdateMessageFor(action));
        if (!fetchData(action, intent)) {
            showMessage(Progress.FAILURE, getFailureMessageFor(action));
        }
    }

    private boolean fetchAntellProductGroups() {
        Call<List<ProductGroup>> call = client.getService().fetchAntellProductGroups();
        try {
            // execute blocks this worker thread until the response has been read and parsed.
            ArrayList<ProductGroup> groups = (ArrayList<ProductGroup>) call.execute().body();
            // A null or empty body returns false without calling the DAO, so the stored groups
            // stay as they were.
            if (groups != null && groups.size() > 0) {
                groupDAO.saveOrUpdate(groups);
                return true;
            }
            return false;
        } catch (IOException e) {
            Logger.e("Fetching Groups exception: %s", e.toString());
        } catch (JsonSyntaxException e) {
            Logger.e("Parsing Groups exception %s", e.toString());
        } catch (NullPointerException e) {
            Logger.e("Exception %s", e.toString());
        }
        // Each caught error is only logged; the caller learns of it solely through this false.
        return false;
    }

    private boolean fetchData(String action, Intent intent) {
        switch (action) {
            case FETCH_SEASON:
                return fetchSeasons();
            case FETCH_KAUKEVA_PRODUCTS:
                return fetchKaukevaProducts();
            case FETCH_ANTELL_PRODUCT_GROUP:
                return fetchAntellProductGroups();
            case GET_SEASON_STATUS:
                return getSeasonStatus(intent);
            default:
                // Any unmatched action, FETCH_USERS included, lands here, so an unknown key
                // triggers a user fetch.
                return fetchUsers();
        }
    }

    private boolean fetchKaukevaProducts() {
        Call<List<Product>> call = client.getService().fetchKaukevaProducts();
        try {
            ArrayList<Product> products = (ArrayList<Product>) call.execute().body();
            if (products != null && products.size() > 0) {
                // Products go through replaceProducts and groups through saveOrUpdate; either is
                // reached only with a non-empty list.
                productDAO.replaceProducts(products);
                return true;
            }
            return false;
        } catch (IOException e) {
            Logger.e("Fetching Products exception: %s", e.toString());
        } catch (JsonSyntaxException e) {
            Logger.e("Parsing Products exception %s", e.toString());
        } catch (NullPointerException e) {
            Logger.e("Exception %s", e.toString());
        }

        return false;
    }

    private boolean fetchSeasons() {
        HashMap<String, Object> seasonsMap = new HashMap<>();
        try {
            // Needs a current user in the application handler; without one, getId throws a
            // NullPointerException, which is caught below, and the method returns false.
            Call<List<Season>> call = client.getService().fetchSeasons(appHandler.getCurrentUser().getId());
            List<Season> seasons = call.execute().body();
            // A null body also ends here in a caught NullPointerException.
            for (Season s : seasons) {
                // Keyed by id as a string, so ids 3 and 7 give keys "3" and "7", and a repeated id
                // keeps the last season read.
                seasonsMap.put(String.valueOf(s.getId()), s);
            }
            // An empty list leaves the map empty, so nothing is persisted and false is returned.
            if (!seasonsMap.isEmpty()) {
                persistMap(seasonsMap, Season.KEY);
                Logger.d("Seasons: %d", seasonsMap.size());
                return true;
            }
        } catch (IOException e) {
            Logger.e("Fetching Season exception: %s", e.toString());
        } catch (JsonSyntaxException e) {
            Logger.e("Parsing Season exception %s", e.toString());
        } catch (NullPointerException e) {
            Logger.e("Exception %s", e.toString());
        }
        return false;
    }

    private boolean fetchUsers() {
        Call<List<User>> call = client.getBaseService().getUsers();
        HashMap<String, Object> usersMap = new HashMap<>();
        try {
            List<User> users = call.execute().body();
            for (User u : users) {
                // Keyed by PIN as a string; two users with the same PIN leave only the later one
                // in the map.
                usersMap.put(String.valueOf(u.getPin()), u);
            }
            if (!usersMap.isEmpty()) {
                // Stored under the literal key users, whereas seasons use Season.KEY.
                persistMap(usersMap, "users");
                return true;
            }
        } catch (IOException e) {
            Logger.e("Fetching Users exception: %s", e.toString());
        } catch (JsonSyntaxException e) {
            Logger.e("Parsing Users exception %s", e.toString());
        } catch (NullPointerException e) {
            Logger.e("Exception %s", e.toString());
        }
        return false;
    }

    /**
     * Follows fetchData's cases so each failure text matches the fetch that ran, with users again
     * as the default.
     */
    private String getFailureMessageFor(String action) {
        int id;
        switch (action) {
            case FETCH_SEASON:
                id = R.string.inventory_fetch_service_fetching_seasons_failure;
                break;
            case FETCH_KAUKEVA_PRODUCTS:
                id = R.string.inventory_fetch_service_fetching_products_failure;
                break;
            case FETCH_ANTELL_PRODUCT_GROUP:
                id = R.string.inventory_fetch_service_fetching_groups_failure;
                break;
            case GET_SEASON_STATUS:
                id = R.string.inventory_get_season_status_failed;
                break;
            default:
                id = R.string.inventory_fetch_service_fetching_users_failure;
                break;
        }

        return getString(id);
    }

    private boolean getSeasonStatus(Intent intent) {
        // A missing extra reads as -1, and any id of zero or below returns false without a
        // request.
        int seasonId = intent.getIntExtra("seasonId", -1);
        // Cleared before the request, so a skipped or failed check leaves the flag false rather
        // than a stale true.
        appHandler.setAwaitingItemsSeasonOpen(false);
        if (seasonId > 0) {
            Call<Boolean> call = client.getService().getSeasonStatus(seasonId);
            try {
                Boolean response = call.execute().body();
                if (response != null) {
                    appHandler.setAwaitingItemsSeasonOpen(response);
                    return true;
                }
                // An empty body still counts as a successful request
                return true;
            } catch (IOException e) {
                // IOException is the only exception this fetcher catches.
                Logger.e("Exception %s", e.toString());
            }
        }

        return false;
    }

    private String getUpdateMessageFor(String action) {
        int id;
        switch (action) {
            case FETCH_SEASON:
                id = R.string.inventory_fetch_service_fetching_seasons;
                break;
            case FETCH_KAUKEVA_PRODUCTS:
                id = R.string.inventory_fetch_service_fetching_products;
                break;
            case FETCH_ANTELL_PRODUCT_GROUP:
                id = R.string.inventory_fetch_service_fetching_groups;
                break;
            case GET_SEASON_STATUS:
                id = R.string.inventory_get_season_status;
                break;
            default:
                id = R.string.inventory_fetch_service_fetching_users;
                break;
        }

        return getString(id);
    }

    //region Helpers
    private void persistMap(HashMap<String, Object> map, String key) {
        responseHelper.persistMap(map, key);
    }

    private void showMessage(int progress, String message) {
        // The text goes under the key Progress gives for this code, and the code itself is sent as
        // the result code.
        receiverBundle.putString(Progress.getKey(progress), message);
        receiver.send(progress, receiverBundle);
    }
    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before any onHandleIntent, so these singletons
        // are ready for every queued intent.
        appHandler = InventoryApplicationHandler.getInstance();
        productDAO = ProductDAO.getInstance(this);
        groupDAO = GroupDAO.getInstance(this);
        client = InventoryHttpClient.getInstance();
        responseHelper = ResponseHelperImplementation.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d("FetchService started");
        // The caller must put its ResultReceiver under the extra named receiver.
        receiver = intent.getParcelableExtra("receiver");
        receiverBundle = new Bundle();

        // Default text for the closing FINISH message.
        String ending = getString(R.string.inventory_fetch_service_done);
        showMessage(Progress.START, getString(R.string.inventory_fetch_service_start));

        // Fetch seasons
        if (intent.hasExtra(FETCH_SEASON)) {
            // Only an extra that is present and true triggers the fetch; a false one is skipped
            // with no message.
            if (intent.getBooleanExtra(FETCH_SEASON, false)) {
                doFetchAndShowMessages(FETCH_SEASON, intent);
            }
        }

        // Fetch Kaukeva products
        if (intent.hasExtra(FETCH_KAUKEVA_PRODUCTS)) {
            if (intent.getBooleanExtra(FETCH_KAUKEVA_PRODUCTS, false)) {
                doFetchAndShowMessages(FETCH_KAUKEVA_PRODUCTS, intent);
            }
        }

        // Fetch Antell product groups
        if (intent.hasExtra(FETCH_ANTELL_PRODUCT_GROUP)) {
            if (intent.getBooleanExtra(FETCH_ANTELL_PRODUCT_GROUP, false)) {
                doFetchAndShowMessages(FETCH_ANTELL_PRODUCT_GROUP, intent);
            }
        }

        // Fetch users
        if (intent.hasExtra(FETCH_USERS)) {
            if (intent.getBooleanExtra(FETCH_USERS, false)) {
                doFetchAndShowMessages(FETCH_USERS, intent);
            }
        }

        // Get Season Status
        if (intent.hasExtra(GET_SEASON_STATUS)) {
            if (intent.getBooleanExtra(GET_SEASON_STATUS, false)) {
                doFetchAndShowMessages(GET_SEASON_STATUS, intent);
                // After a status check, the final FINISH message carries empty text instead of
                // the done string.
                ending = "";
            }
        }

        // Sent even when every fetch failed, so the receiver gets a closing FINISH after each
        // intent.
        showMessage(Progress.FINISH, ending);
    }
}
