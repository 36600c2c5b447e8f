/*
 * Binds the generic band screen to bracelet 1 by reading and writing the bracelet-1 slots of the
 * shared MainActivity.mService; getOtherBandService returns the bracelet-2 connection.
 */
package com.torvato.seabiscuit.mobile;

public class BandActivity1 extends BaseBandActivity {
	@Override
	public BaseBandConnection getBandService() {
		return MainActivity.mService.bandService1;
	}

	@Override
	public BaseBandConnection getOtherBandService() {
		return MainActivity.mService.bandService2;
	}

	@Override
	public BaseBandActivity getBandActivity() {
		return MainActivity.mService.bandActivity1;
	}

	@Override
	public void setBandActivity(BaseBandActivity bandActivity) {
		// The cast throws ClassCastException if any other BaseBandActivity subclass is passed.
		MainActivity.mService.bandActivity1 = (BandActivity1) bandActivity;
	}

	@Override
	public CalibrationsDatabase.Device getDeviceType() {
		return CalibrationsDatabase.Device.BRACELET_1;
	}

	@Override
	public String getMenuIdentifier() {
		return BaseActivity.BRACELET_1;
	}
}
