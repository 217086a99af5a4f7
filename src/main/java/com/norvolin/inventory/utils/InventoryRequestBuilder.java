/*
 * Keeps inventoried products in the local request queue that the push service drains. Saving adds
 * a POST whose id is the product GUID, updating rewrites the queued body, and removeSentRequests
 * clears the rows the push service marked sent. The queue DAO, Gson and settings come from
 * RequestBuilder.
 */
package com.norvolin.inventory.utils;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.norvolin.base.network.RequestBuilder;
import com.norvolin.base.network.RestRequest;
import com.norvolin.inventory.models.InventoriedProduct;

import java.util.ArrayList;
import java.util.List;

public class InventoryRequestBuilder extends RequestBuilder {
	private static InventoryRequestBuilder instance;


	public InventoryRequestBuilder(Context context) {
		super(context);
	}

	public static InventoryRequestBuilder getInstance(Context context) {
		if (instance == null) {
			// Only the first caller's context is used; contexts passed on later calls are ignored
			// while the instance lives.
			instance = new InventoryRequestBuilder(context);
		}
		return instance;
	}

	/**
	 * Deletes queue rows that the push service marked sent. Returns true only when at
	 * least one row was deleted.
	 */
	public boolean removeSentRequests() {
		List<RestRequest> allQueueRequests = requestQueueDAO.findAll();
		ArrayList<RestRequest> sentQueueRequests = new ArrayList<>();
		for (RestRequest restRequest : allQueueRequests) {
            if (restRequest.getStatus() == RestRequest.STATUS_SENT) {
                sentQueueRequests.add(restRequest);
            }
        }
        if (sentQueueRequests.size() > 0) {
            requestQueueDAO.delete(sentQueueRequests);
            return true;
        } else {
            Logger.i("No removable requests");
        }
		return false;
	}

	public void saveInventoriedProduct(InventoriedProduct inventoriedProduct) {
		RestRequest request = buildPost(inventoriedProduct,
				networkSettingsHelper.getBaseUrl(),
				"/endpoint");
		// Using the GUID as the id lets the push service find this row with findById for each GUID
		// the server returns.
		request.setId(inventoriedProduct.getGuid());
		addRequestToQueue(request);
	}

	public void updateInventoriedProduct(InventoriedProduct inventoriedProduct) {
		RestRequest request = findRequestByGuid(inventoriedProduct.getGuid());
		Logger.i(request.getBaseUrl());
		Logger.i(request.getEndpoint());
		// Only the body is set here; the id, base URL and endpoint stay as found.
		request.setBody(gson.toJson(inventoriedProduct));
		updateRequest(request);
	}
}
