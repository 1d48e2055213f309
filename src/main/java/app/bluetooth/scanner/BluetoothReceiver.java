/*
 * Keeps ScanFragment's device list and refresh flag in step with Bluetooth broadcasts. onReceive
 * turns each intent carrying a device into a BluetoothDeviceEntry. A found device is added to or
 * replaced in bluetooth.discoveredDevices. Found, ACL-connected and bond-change events raise
 * refreshFlag, so UpdateTask rebuilds the table on its next tick.
 */
package app.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothReceiver extends BroadcastReceiver {
    public final ScanFragment fragment;

    public BluetoothReceiver(ScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // Adapter-wide broadcasts that the fragment registers for, such as discovery started or
        // finished, carry no device extra and stop here.
        if (device == null || action == null) {
            return;
        }

        /* Get the device's RSSI (may not be supported on your platform or version!!) */
        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

        // When the intent has no RSSI extra, the entry gets Short.MIN_VALUE, which is -32768.
        BluetoothDeviceEntry deviceEntry = new BluetoothDeviceEntry(device, rssi, true);

        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:      /* Pair */
                fragment.refreshFlag.setHigh();
                        break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED: /* Get Services */
                fragment.refreshFlag.setHigh();
                        break;
            case BluetoothDevice.ACTION_FOUND:           /* Add the discovered device to the list */
                // indexOf relies on BluetoothDeviceEntry's equals, so a device found again
                // replaces its older entry at the same position instead of being appended twice.
                int index = fragment.bluetooth.discoveredDevices.indexOf(deviceEntry);
                if (index == -1) {
                    fragment.bluetooth.discoveredDevices.add(deviceEntry);
                }
                else {
                    fragment.bluetooth.discoveredDevices.set(index, deviceEntry);
                }
                fragment.refreshFlag.setHigh();
                        break;
            default:                                         /* Take No Action */
                        break;
        }
    }
}
