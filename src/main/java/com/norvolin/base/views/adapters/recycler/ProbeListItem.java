package com.norvolin.base.views.adapters.recycler;

import android.bluetooth.BluetoothDevice;

import com.norvolin.base.devices.BTProvider;

/**
 * One row of the probe list: a title, a subtitle and the BTProvider type that connects to it.
 * BTProviderManager.getDeviceFullName(title, subTitle) puts the subtitle in brackets, where the
 * providers look for the MAC.
 */
public class ProbeListItem {

	private String title;
	private String subTitle;
	private int type;

	/**
	 * A bonded device, connected through the ProbeIf provider: its name as title and its MAC
	 * address as subtitle.
	 */
	public ProbeListItem(BluetoothDevice device) {
		this(device.getName(), device.getAddress(), BTProvider.PROVIDER_PROBEIF);
	}

	public ProbeListItem(String title, String subTitle, int type) {
		this.title = title;
		this.subTitle = subTitle;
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
