package app.bluetooth.scanner;

import android.view.View;

public class DeviceClickListener implements View.OnClickListener
{
	/**
	 * reference to fragment class to access main adapter
	 */
	public final ScanFragment owner;

	/**
	 * the listener is created with the related scan fragment
	 * 
	 * @param owner the related scan fragment which must be refreshed on change of selection
	 */
	public DeviceClickListener(ScanFragment owner)
	{
		this.owner = owner;
	}

	/**
	 * when a list entry is clicked, the "selected" value changes from true to false and vice versa
	 */
	@Override
	public void onClick(View v)
	{
		// Clicks are ignored while discovery runs (state 2).
		if (owner.bluetooth.getDiscoveryState() != 2)
		{
			// if a device is clicked, it should be selected, but only bonded devices and not currently discovering
			BluetoothDeviceEntry item = this.owner.devices.get(v.getId());
			if (item != null && item.bonded)
			{
				item.selected = !item.selected;
				this.owner.clearFlag.setHigh();
				this.owner.refreshFlag.setHigh();
			}
		}
	}
}
