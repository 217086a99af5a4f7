/*
 * Declares the inventory REST calls as Retrofit methods; each returns an unexecuted Call that the
 * caller runs, either synchronously or asynchronously. Fetchers pull product groups, products and
 * one user's seasons, the status call asks whether a season is open, and senders post item lists
 * and read back a list of strings.
 */
package com.norvolin.inventory.network.services;

import com.norvolin.inventory.models.Product;
import com.norvolin.inventory.models.ProductGroup;
import com.norvolin.inventory.models.Season;
import com.norvolin.inventory.models.inventoried.ClassifiedItem;
import com.norvolin.inventory.models.inventoried.KaukevaItem;
import com.norvolin.inventory.models.inventoried.LocationItem;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoint paths are relative to the base URL of NorvolinRestClient. Changing API_VERSION
 * moves every path at once.
 */
public interface InventoryAPI {

    /*
     * URLS
     */
    String API_VERSION = "v2";

    //region Fetchers
    String FETCH_SEASONS = "rest/" + API_VERSION + "/mobile/users/{userId}/inventory/seasons";
    /**
     * Both product fetchers take no parameters and get their whole list in one response.
     */
    String FETCH_KAUKEVA_PRODUCTS = "rest/" + API_VERSION + "/mobile/inventory/kaukevaproducts";
    String FETCH_ANTELL_PRODUCT_GROUPS = "rest/" + API_VERSION + "/mobile/inventory/antellproductgroups";
    //endregion

    //region Season Status
    String GET_SEASON_STATUS = "rest/" + API_VERSION + "/mobile/inventory/seasons/{seasonId}/is-open";
    //endregion

    //region Senders
    String SEND_CLASSIFIED_ITEMS = "rest/" + API_VERSION + "/mobile/inventory/items/classifieds/add";
    /**
     * Each sender path ends in add and receives its item list as the request body.
     */
    String SEND_KAUKEVA_ITEMS = "rest/" + API_VERSION + "/mobile/inventory/items/kaukevas/add";
    String SEND_LOCATION_ITEMS = "rest/" + API_VERSION + "/mobile/inventory/items/locations/add";
    //endregion

    //region Fetchers
    @GET(FETCH_ANTELL_PRODUCT_GROUPS)
    Call<List<ProductGroup>> fetchAntellProductGroups();

    @GET(FETCH_KAUKEVA_PRODUCTS)
    Call<List<Product>> fetchKaukevaProducts();

    @GET(FETCH_SEASONS)
    Call<List<Season>> fetchSeasons(@Path("userId") int userId);
    //endregion

    //region Season status
    @GET(GET_SEASON_STATUS)
    Call<Boolean> getSeasonStatus(@Path("seasonId") int seasonId);
    //endregion

    //region Senders
    @POST(SEND_CLASSIFIED_ITEMS)
    Call<List<String>> sendClassifiedItems(@Body List<ClassifiedItem> items);


    @POST(SEND_KAUKEVA_ITEMS)
    Call<List<String>> sendKaukevaItems(@Body List<KaukevaItem> items);

    @POST(SEND_LOCATION_ITEMS)
    Call<List<String>> sendLocationItems(@Body List<LocationItem> items);
    //endregion

}
