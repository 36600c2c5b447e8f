/*
 * Mirror of BandActivity1 for bracelet 2: it uses the bracelet-2 slots of MainActivity.mService,
 * and getOtherBandService returns the bracelet-1 connection.
 */
package com.torvato.seabiscuit.mobile;

public class BandActivity2 extends BaseBandActivity {
	@Override
	public BaseBandConnection getBandService() {
		return MainActivity.mService.bandService2;
	}

	@Override
	public BaseBandConnection getOtherBandService() {
		return MainActivity.mService.bandService1;
	}

	@Override
	public BaseBandActivity getBandActivity() {
		return MainActivity.mService.bandActivity2;
	}

	@Override
	public void setBandActivity(BaseBandActivity bandActivity) {
		// The cast throws ClassCastException if any other BaseBandActivity subclass is passed.
		MainActivity.mService.bandActivity2 = (BandActivity2) bandActivity;
	}

	@Override
	public CalibrationsDatabase.Device getDeviceType() {
		return CalibrationsDatabase.Device.BRACELET_2;
	}

	@Override
	public String getMenuIdentifier() {
		return BaseActivity.BRACELET_2;
	}
}
