package com.norvolin.base.views.adapters.recycler;

import android.bluetooth.BluetoothDevice;

import com.norvolin.base.devices.BTProvider;

/**
 * One row of the probe list: the device name as title, its MAC address as subtitle, and the
 * BTProvider type that connects to it. BTProviderManager.getDeviceFullName(title, subTitle) puts
 * the subtitle in brackets, where the providers look for the MAC.
 */
public class ProbeListItem {

	private String title;
	private String subTitle;
	private int type;

	/**
	 * A bonded device, connected through the ProbeIf provider.
	 */
	public ProbeListItem(BluetoothDevice device) {
		this(device.getAddress(), device.getName(), BTProvider.PROVIDER_PROBEIF);
	}

	/**
	 * Callers pass the MAC address first and the name second.
	 */
	public ProbeListItem(String address, String name, int type) {
		this.title = name;
		this.subTitle = address;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public int getType() {
		return type;
	}

}
