package com.norvolin.inventory.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.orhanobut.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norvolin.base.models.Device;
import com.norvolin.base.network.RestRequest;
import com.norvolin.base.services.receivers.Progress;
import com.norvolin.base.utils.NetworkUtils;
import com.norvolin.base.utils.database.RequestQueueDAO;
import com.norvolin.inventory.R;
import com.norvolin.inventory.models.InventoriedProduct;
import com.norvolin.inventory.models.inventoried.ClassifiedItem;
import com.norvolin.inventory.models.inventoried.KaukevaItem;
import com.norvolin.inventory.models.inventoried.LocationItem;
import com.norvolin.inventory.network.InventoryHttpClient;
import com.norvolin.inventory.services.receivers.QueueReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Sends every queued, unsent request to the server and reports progress through a ResultReceiver.
 * IntentService runs one intent at a time on a worker thread.
 */
public class InventoryPushService extends IntentService {
	private ResultReceiver receiver;
	private InventoryHttpClient client;
	private RequestQueueDAO requestQueueDAO;
	private ArrayList<RestRequest> restRequests = new ArrayList<>();
	private ArrayList<ClassifiedItem> classifiedItems = new ArrayList<>();
	private ArrayList<KaukevaItem> kaukevaItems = new ArrayList<>();
	private ArrayList<LocationItem> locationItems = new ArrayList<>();
	private ArrayList<Device> deviceItems = new ArrayList<>();
	private Gson gson;

	public InventoryPushService() {
		super("InventoryPushService");
	}

	/**
	 * Returns only pending requests. Sent ones stay in the table until
	 * InventoryRequestBuilder.removeSentRequests deletes them.
	 */
	private List<RestRequest> filterUnsentRequests() {
		ArrayList<RestRequest> queueFromDB = (ArrayList<RestRequest>) requestQueueDAO.findAll();
		ArrayList<RestRequest> newQueue = new ArrayList<>();
		for (RestRequest request : queueFromDB) {
			if (request.getStatus() == RestRequest.STATUS_PENDING) {
				newQueue.add(request);
			}
		}
		return newQueue;
	}

	/**
	 * Sorts requests by the simple class name stored with each one. Requests with any other class
	 * name are skipped and stay queued as pending.
	 */
	private void groupRequestTypes() {
		// Emptied first, as one service instance can handle several intents in turn.
		classifiedItems.clear();
		kaukevaItems.clear();
		locationItems.clear();
		deviceItems.clear();
		for (RestRequest request : restRequests) {
			String className = request.getClassName();
			if (className.equals(KaukevaItem.class.getSimpleName())) {
				kaukevaItems.add(gson.fromJson(request.getBody(), KaukevaItem.class));
			}
			else if (className.equals(ClassifiedItem.class.getSimpleName())) {
				classifiedItems.add(gson.fromJson(request.getBody(), ClassifiedItem.class));
			}
			else if (className.equals(LocationItem.class.getSimpleName())) {
				locationItems.add(gson.fromJson(request.getBody(), LocationItem.class));
			}
			else if (className.equals(Device.class.getSimpleName())) {
				deviceItems.add(gson.fromJson(request.getBody(), Device.class));
			}
		}
	}

	/**
	 * Sends only the first device. On success it deletes the queue row with the fixed id
	 * Device.REQUEST_ID. On any failure the row is kept and the method returns false.
	 */
	private boolean sendDeviceItem() {
		Call<String> call = client.getBaseService().postDevice(deviceItems.get(0));
		try {
			Response<String> response = call.execute();
			if (response.isSuccessful()) {
				// Delete request
				requestQueueDAO.deleteById(Device.REQUEST_ID);
				deviceItems.remove(0);
				return true;
			}
		}
		catch (IOException | NullPointerException | JsonSyntaxException e) {
			Logger.e(e.toString());
		}
		return false;
	}

	/**
	 * On success the server returns the GUIDs it accepted, and only those requests are marked
	 * sent. Items missing from the reply stay pending and go again on the next run.
	 */
	private boolean sendInventoryItems(Call<List<String>> call) {
		Response<List<String>> response;
		try {
			response = call.execute();
			if (response.isSuccessful()) {
				List<String> receivedGUIDs = response.body();
				Logger.i("%s", receivedGUIDs);
				updateRequests(receivedGUIDs);
				return true;
			}
			else {
				Logger.e(response.errorBody().string());
				return false;
			}
		}
		catch (IOException | NullPointerException | JsonSyntaxException e) {
			Logger.e(e.toString());
			return false;
		}
	}


	/**
	 * Used when the caller passed no receiver, so the receiver.send calls below never run on null.
	 * Results are only logged.
	 */
	private void setLocalReceiver() {
		QueueReceiver localReceiver = new QueueReceiver(new Handler());
		localReceiver.setReceiver(new QueueReceiver.Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				Logger.i("Local receiver, resultCode:" + resultCode);
			}
		});
		this.receiver = localReceiver;
	}

	/**
	 * The request is marked STATUS_SENT, and so is the product in its body. An
	 * unknown GUID makes request null. The exception is caught by sendInventoryItems, and GUIDs
	 * handled before it stay updated.
	 */
	private void updateRequests(List<String> receivedGUIDs) {
		for (String guid : receivedGUIDs) {
			// Get request with matching guid
			RestRequest request = requestQueueDAO.findById(guid);
			// Mark as sent
			request.setStatus(RestRequest.STATUS_SENT);
			// Update status in InventoriedProduct object
			InventoriedProduct inventoriedProduct = gson.fromJson(request.getBody(), InventoriedProduct.class);
			inventoriedProduct.setStatus(InventoriedProduct.STATUS_SENT);
			// Save product as json
			request.setBody(gson.toJson(inventoriedProduct));
			// Update request in db
			requestQueueDAO.updateRequest(request);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		requestQueueDAO = new RequestQueueDAO(getApplicationContext());
		client = InventoryHttpClient.getInstance();
		gson = new Gson();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		Logger.i("PushService started()");
		String errorMessage = "No data connection available";
		// A null intent is only logged and sends nothing to any receiver.
		if (workIntent != null) {
			if (workIntent.getParcelableExtra("receiver") != null) {
				this.receiver = workIntent.getParcelableExtra("receiver");
			}
			else {
				setLocalReceiver();
			}
			// The send call comes first in each "!send || failed", so every group is still sent
			// after an earlier group fails. For example, classified fails and location succeeds:
			// both are sent and failed ends true.
			boolean failed = false;
			// Check network connection
			if (NetworkUtils.isNetworkConnected(this.getApplicationContext())) {
				Bundle bundle = new Bundle();

				bundle.putString(Progress.MESSAGE_START, getString(R.string.inventory_push_service_sending));
				this.receiver.send(Progress.START, bundle);
				// Filter restRequests
				restRequests = (ArrayList<RestRequest>) filterUnsentRequests();
				
				if (!restRequests.isEmpty()) {
					// Group requests by type
					groupRequestTypes();
					
					// Send inventoried products
					if (this.classifiedItems.size() > 0) {
						failed = !sendInventoryItems(client.getService().sendClassifiedItems(this.classifiedItems)) || failed;
					}
					if (this.kaukevaItems.size() > 0) {
						failed = !sendInventoryItems(client.getService().sendKaukevaItems(this.kaukevaItems)) || failed;
					}
					if (this.locationItems.size() > 0) {
						failed = !sendInventoryItems(client.getService().sendLocationItems(this.locationItems)) || failed;
					}

					if (this.deviceItems.size() > 0) {
						failed = !sendDeviceItem() || failed;
					}

					if (!failed) {
						bundle.putString(Progress.MESSAGE_FINISH, getString(R.string.inventory_push_service_sent) );
						// The bundle still carries the start message next to the finish message.
						this.receiver.send(Progress.FINISH, bundle);
					} else {
						bundle.putString(Progress.MESSAGE_FAILURE, getString(R.string.activity_inventory_list_send_failure));
						receiver.send(Progress.FAILURE, bundle);
					}
				}
				else {
					Logger.e("List was empty");
					bundle.putString(Progress.MESSAGE_FINISH, getString(R.string.inventory_push_service_no_inventoried_products));
					this.receiver.send(Progress.FINISH, bundle);
				}
				// Returning here skips the "No data connection" log below.
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putString(Progress.MESSAGE_ERROR, getString(R.string.base_network_no_internet_connection));
			this.receiver.send(Progress.ERROR, bundle);
		}
		else {
			errorMessage = "onHandleIntent() - Illegal arguments";
		}
		Logger.e(errorMessage);
	}
}
