/*
 * Lazily builds one shared client whose private constructor asks the base NorvolinRestClient's
 * createService for an InventoryAPI implementation, so getService returns the same ready
 * implementation on every call. The outer null check in getInstance skips the lock once the client
 * exists; the inner one stops two racing threads from each creating a client.
 */
package com.norvolin.inventory.network;

import com.norvolin.base.network.client.NorvolinRestClient;
import com.norvolin.inventory.network.services.InventoryAPI;

public class InventoryHttpClient extends NorvolinRestClient {

    private static InventoryHttpClient instance = null;

    private InventoryAPI service;

    private InventoryHttpClient() {
        init();
    }

    public static InventoryHttpClient getInstance() {
        if (instance == null) {
            synchronized (InventoryHttpClient.class) {
                if (instance == null) {
                    instance = new InventoryHttpClient();
                }
            }
        }
        return instance;
    }

    private void init() {
        service = createService(InventoryAPI.class);
    }

    public InventoryAPI getService() {
        return service;
    }

}
