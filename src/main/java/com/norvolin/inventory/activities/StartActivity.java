/*
 * Home screen after login: shows the user's name and lets the user synchronise data, log out or
 * start an inventory. Starting picks the active season for the user's location and stores it in
 * appHandler. It then either opens MainViewActivity or, if queued inventory requests remain from a
 * different earlier season, sends the user to InventoriedListActivity. The last started season id
 * lives in shared preferences and is written only on the MainViewActivity path, so old-season
 * requests stay flagged on later starts. Back and the logout button both open a confirm dialog
 * that clears session state and finishes.
 */
package com.norvolin.inventory.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.base.models.Device;
import com.norvolin.base.models.User;
import com.norvolin.base.network.RestRequest;
import com.norvolin.base.network.services.BaseService;
import com.norvolin.base.services.ApplicationUpdateService;
import com.norvolin.base.services.receivers.ProgressDialogReceiver;
import com.norvolin.base.utils.NetworkUtils;
import com.norvolin.base.utils.database.RequestQueueDAO;
import com.norvolin.base.views.widgets.NorvolinDialog;
import com.norvolin.inventory.InventoryApplication;
import com.norvolin.inventory.R;
import com.norvolin.inventory.models.InventoriedProduct;
import com.norvolin.inventory.models.Season;
import com.norvolin.inventory.models.inventoried.ClassifiedItem;
import com.norvolin.inventory.models.inventoried.KaukevaItem;
import com.norvolin.inventory.models.inventoried.LocationItem;
import com.norvolin.inventory.services.InventoryFetchService;

import java.util.List;

public class StartActivity extends AbstractInventoryActivity {
	// Preference key for the season id of the last started inventory.
	public static final String LAST_INVENTORY_SEASON_ID = "LAST_INVENTORY_SEASON_ID";
	@BindView(R.id.label_user_name) TextView labelUserName;
	private SharedPreferences sharedPrefs;

	/**
	 * Returns the first season that is active and whose location id equals the current user's;
	 * null when none match, which setActiveSeason reports with an error toast.
	 */
	private Season getActiveSeason() {
		List<Season> seasons = responseHelper.getList(Season.KEY, Season.class);

		for (Season s : seasons) {
			if (s.isActive() && s.getLocationId() == appHandler.getCurrentUser().getLocationId()) {
				return s;
			}
		}

		return null;
	}

	private void logOut() {
		infoDialog = new NorvolinDialog(this, getString(R.string.activity_start_logout), "");
		infoDialog.build(new NorvolinDialog.DialogListener() {
			@Override
			public void onNegativeButtonClicked() {

			}

			@Override
			public void onPositiveButtonClicked() {
				// Starts the update check and download before clearing the session.
				ApplicationUpdateService.startActionCheckAndDownload(getApplicationContext(),
						"https://dev.updates.example/android/");
				// Resets user, product, season and the hardware-button notice flag held in
				// appHandler.
				appHandler.setCurrentUser(null);
				appHandler.setCurrentProduct(null);
				appHandler.setCurrentSeason(null);
				appHandler.setEmdkHardwareButtonNotificationShown(false);
				// Close the start screen.
				finish();
			}
		});
		infoDialog.show();
	}

	/**
	 * -1 means no season has been stored yet and never counts as a previous season. This method
	 * reads appHandler's current season, so setActiveSeason sets it first.
	 */
	private boolean previousSeasonInventoriesFound() {
		int storedSeasonId = sharedPrefs.getInt(LAST_INVENTORY_SEASON_ID, -1);
		RequestQueueDAO requestQueueDAO = new RequestQueueDAO(this);

		// Check if there are inventories from another season in the db.
		if (storedSeasonId != -1 && storedSeasonId != appHandler.getCurrentSeason().getId()) {
			// Sent requests are removed through requestBuilder before the queue is read.
			requestBuilder.removeSentRequests();
			List<RestRequest> allRequests = requestQueueDAO.findAll();
			// Regex alternation used with String.matches, which needs a whole-string match:
			// "LocationItem" matches, "LocationItemX" does not.
			String inventoryClassNames = KaukevaItem.class.getSimpleName() + '|' +
					InventoriedProduct.class.getSimpleName() + '|' +
					LocationItem.class.getSimpleName() + '|' +
					ClassifiedItem.class.getSimpleName();

			for (RestRequest r : allRequests) {
				if (r.getClassName().matches(inventoryClassNames)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Builds a device record with the current user id, an application identifier and data gathered
	 * from the context, and hands it to saveDeviceInfo for POST_DEVICE.
	 */
	private void sendDeviceInfo() {
		Device device = new Device();
		device.setUserId(appHandler.getCurrentUser().getId());
		device.setCurrentApplication("com.norvolin.inventory-1.3.1");
		device.gatherData(getApplicationContext());
		requestBuilder.saveDeviceInfo(device, BaseService.POST_DEVICE);
	}

	private void setActiveSeason() {
		Season activeSeason = getActiveSeason();

		if (activeSeason != null) {
			appHandler.setCurrentSeason(activeSeason);

			// With old-season requests pending, the new season id is not stored, so this check
			// keeps returning true on each start.
			if (previousSeasonInventoriesFound()) {
				showPreviousSeasonInventories();
			} else {
				storeInventorySeasonId(appHandler.getCurrentSeason().getId());
				sendDeviceInfo();
				startMainViewActivity();
			}
		} else {
			showErrorToast(R.string.activity_start_active_seasons_not_found);
		}
	}

	private void setUserDetails() {
		User currentUser = appHandler.getCurrentUser();
		labelUserName.setText(currentUser.getName());
		Logger.e(currentUser.toJsonString());
	}

	private void showPreviousSeasonInventories() {
		NorvolinDialog previousSeasonDialog = new NorvolinDialog(this,
				getString(R.string.changed_inventory_season),
				getString(R.string.send_previous_season_inventories));
		previousSeasonDialog.setButtonPositiveText(getString(R.string.common_continue));
		previousSeasonDialog.build(new NorvolinDialog.DialogListener() {
			@Override
			public void onNegativeButtonClicked() { }

			@Override
			public void onPositiveButtonClicked() {
				Intent intent = new Intent(getApplicationContext(), InventoriedListActivity.class);
				startActivity(intent);
			}
		});
		// Only the continue button stays visible, and it leads to InventoriedListActivity.
		previousSeasonDialog.hideNegativeButton();
		previousSeasonDialog.show();
	}

	private void storeInventorySeasonId(int seasonId) {
		SharedPreferences.Editor e = sharedPrefs.edit();
		e.putInt(LAST_INVENTORY_SEASON_ID, seasonId);
		// apply writes the preference asynchronously.
		e.apply();
	}

	private void synchronize() {
		// All three flags are always true, so every sync asks InventoryFetchService for seasons,
		// product groups and products; progress comes back through the receiver passed as
		// "receiver".
		boolean fetchSeason = true;
		boolean fetchAntellProdGroups = true;
		boolean fetchKaukevaProducts = true;

		ProgressDialogReceiver receiver = new ProgressDialogReceiver(new Handler(), this);
		Intent intent = new Intent(this, InventoryFetchService.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra(InventoryFetchService.FETCH_SEASON, fetchSeason);
		intent.putExtra(InventoryFetchService.FETCH_ANTELL_PRODUCT_GROUP, fetchAntellProdGroups);
		intent.putExtra(InventoryFetchService.FETCH_KAUKEVA_PRODUCTS, fetchKaukevaProducts);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		// Back does not leave directly; it asks for logout confirmation first.
		logOut();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start);

		ButterKnife.bind(this);

		sharedPrefs = getSharedPreferences(InventoryApplication.PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Create options menu
		getMenuInflater().inflate(R.menu.inventory_synchronize_menu, menu);

		// Set menu item
		MenuItem item = menu.findItem(R.id.synchronize);
		item.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_refresh)
				.colorRes(R.color.black)
				.actionBarSize());

		return true;
	}

	@OnClick(R.id.button_log_out)
	public void onLogoutButtonClicked() {
		logOut();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.synchronize) {
			// Syncs only with a network connection, otherwise shows an error toast; the super
			// result is returned either way.
			if (NetworkUtils.isNetworkConnected(this)) {
				synchronize();
			} else {
				toastMaker.showErrorToast(getString(R.string.base_network_no_internet_connection));
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the user's name every time the screen returns to the foreground.
		setUserDetails();
	}

	@OnClick(R.id.start_start_inventory_button)
	public void onStartInventoryClicked() {
		setActiveSeason();
	}

	protected void startMainViewActivity() {
		Intent intent = new Intent(this, MainViewActivity.class);
		startActivity(intent);
	}
}
