/*
 * Shows the products from productDAO in a list, filters them by name or barcode from the search
 * action, and opens the inventory screen for a tapped product. onCreate starts DataFetcher. It
 * shows a progress dialog that cannot be cancelled, fills productList on a background thread, then
 * builds the adapter in onPostExecute. Each query change rebuilds filteredList and animates the
 * adapter to it. The click handler then picks from filteredList or productList by searchIsActive,
 * so that flag must match the list the adapter is currently showing.
 */
package com.norvolin.inventory.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.orhanobut.logger.Logger;
import com.norvolin.inventory.R;
import com.norvolin.inventory.models.Product;
import com.norvolin.inventory.views.adapters.recycler.EndlessRecyclerViewScrollListener;
import com.norvolin.inventory.views.adapters.recycler.ItemClickSupport;
import com.norvolin.inventory.views.adapters.recycler.ProductAdapter;
import com.norvolin.base.views.adapters.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivity extends AbstractInventoryActivity implements SearchView.OnQueryTextListener {

	private ProductAdapter adapter;
	private boolean adapterInitialized = false;
	private boolean searchIsActive = false;
	private List<Product> productList = new ArrayList<>();
	private List<Product> filteredList = new ArrayList<>();
	private DataFetcher dataFetcher;
	@BindView(R.id.rvProducts) RecyclerView rvProducts;

	/**
	 * Trims and lower-cases the query, then keeps products whose lower-cased name or barcode
	 * contains it. For example, " AB " becomes "ab" and keeps a product with barcode "0abc". An
	 * empty query matches every product and clears searchIsActive, so clicks go back to indexing
	 * productList.
	 */
	private List<Product> filter(List<Product> models, String query) {
		query = query.toLowerCase().trim();

		searchIsActive  = !query.trim().equals("");

		List<Product> filteredModelList = new ArrayList<>();
		for (Product model : models) {
			final String name = model.getName().toLowerCase();
			final String barcode = model.getBarcode().toLowerCase();

			if (name.contains(query) || barcode.contains(query)) {
				filteredModelList.add(model);
			}
		}
		return filteredModelList;
	}

	/**
	 * Runs once, after the first load completes; adapterInitialized stops a second call from
	 * adding another scroll listener, divider and click handler to the same RecyclerView.
	 */
	private void initAdapter() {
		// Create adapter
		adapter = new ProductAdapter(productList);
		// Layout manager
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		rvProducts.setLayoutManager(layoutManager);
		rvProducts.setHasFixedSize(true);
		rvProducts.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int pPage) {
				// Endless scroll disabled.
			}
		});
		rvProducts.setAdapter(adapter);
		rvProducts.addItemDecoration(new SimpleDividerItemDecoration(this));

		adapterInitialized = true;

		// Handle result from clicking on the product item.
		ItemClickSupport.addTo(rvProducts).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView pRecyclerView, int pPosition, View pView) {
				// pPosition follows the adapter's current order; after filtering, that order is
				// filteredList's, not productList's.
				Product selectedProduct = searchIsActive ? filteredList.get(pPosition) : productList.get(pPosition);
				productSelectionFinished(selectedProduct.getId());
			}
		});
	}

	/**
	 * Reloads the product by row id instead of reusing the list item, stores it as the current
	 * product, then opens inventory with its barcode.
	 */
	private void productSelectionFinished(int rowId) {
		Product selectedProduct = productDAO.fetchByRowId(rowId);
		appHandler.setCurrentProduct(selectedProduct);
		startInventoryFromListActivity(selectedProduct.getBarcode());
	}

	private void startInventoryFromListActivity(String pBarcode) {
		Intent intent = new Intent(this, InventoryActivity.class);
		intent.putExtra(MainViewActivity.EXTRA_BARCODE, pBarcode);
		intent.putExtra(InventoryActivity.EXTRA_MODE, InventoryActivity.MODE_PRODUCT_FROM_LIST_ADD);
		startActivity(intent);
	}

	private void updateAdapter() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_list);

		ButterKnife.bind(this);

		dataFetcher = new DataFetcher();
		dataFetcher.execute();
	}

	@Override
	protected void onDestroy() {
		// A load still running must not leave its dialog behind with this window.
		dataFetcher.dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Create options menu
		getMenuInflater().inflate(R.menu.actions_search_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setOnQueryTextListener(this);

		return true;
	}

	@Override
	public boolean onQueryTextChange(final String query) {
		// Typing before any products are loaded does nothing.
		if (productList != null && productList.size() > 0) {
			filteredList = filter(productList, query);
			adapter.animateTo(filteredList);
			// Jumps back to the top so the first match is visible after the list changes.
			rvProducts.scrollToPosition(0);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView default; filtering already happens on
		// every text change.
		return false;
	}

	private class DataFetcher extends AsyncTask<Void, Void, Void> {

		/**
		 * Created with the activity as context; onDestroy also dismisses it.
		 */
		private final ProgressDialog dialog = new ProgressDialog(ProductListActivity.this);

		private void fetchData() {
			Logger.d("Loading products with season id: %d", appHandler.getCurrentSeason().getId());
			// Appends rather than replaces, so each run adds to productList; onCreate is the only
			// place that starts this task.
			productList.addAll(productDAO.fetchListItems());
			Logger.d("Found (%d) products", productList.size());
		}

		@Override
		protected Void doInBackground(Void... pParams) {
			fetchData();
			return null;
		}

		@Override
		protected void onPostExecute(Void pResult) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// The flag keeps a repeated completion from wiring the RecyclerView again.
			if (!adapterInitialized) {
				initAdapter();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.common_loading));
			// Not cancellable, so the user waits until the list has loaded.
			dialog.setCancelable(false);
			dialog.show();
		}
	}
}
