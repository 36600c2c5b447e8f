/*
 * Ties the generic band connection to bracelet 1 through its stored-address settings key, its
 * mService activity slot and its device type.
 */
package com.torvato.seabiscuit.mobile;

public class BandConnection1 extends BaseBandConnection {
	@Override
	public String getBandAddressKey() {
		return SettingsDatabase.BAND_ADDRESS_1;
	}

	@Override
	public BaseBandActivity getBandActivity() {
		return MainActivity.mService.bandActivity1;
	}

	@Override
	public CalibrationsDatabase.Device getDeviceType() {
		return CalibrationsDatabase.Device.BRACELET_1;
	}
}
