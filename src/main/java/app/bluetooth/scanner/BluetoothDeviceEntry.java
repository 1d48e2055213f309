/*
 * Holds one row of Bluetooth device data: the device, its signal strength, and bonded, discovered
 * and selected flags. The getters return an empty string when no device is set. Equality compares
 * addresses only, so entries wrapping the same device match.
 */
package app.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceEntry {
    public BluetoothDevice device = null;
    public int rssi = 0;
    public boolean bonded = false;

    public boolean discovered = false;
    public boolean selected = false;

    public BluetoothDeviceEntry() {
    }

    public BluetoothDeviceEntry(BluetoothDevice dev) {
        this.device = dev;
        this.rssi = 0;

        // bonded is read once here and is not updated if the bond state changes later.
        if (dev == null) this.bonded = false;
        else this.bonded = dev.getBondState() == BluetoothDevice.BOND_BONDED;

        this.discovered = false;
        this.selected = false;
    }

    /**
     * Unlike the one-argument constructor, this one requires a non-null dev, and null throws at
     * getBondState.
     */
    public BluetoothDeviceEntry(BluetoothDevice dev, int rssi, boolean discovered) {
        this.device = dev;
        this.rssi = rssi;

        this.bonded = dev.getBondState() == BluetoothDevice.BOND_BONDED;
        this.discovered = discovered;
        this.selected = false;
    }

    public String getAddress() {
        // An entry without a device reports an empty address, so all device-less entries are equal
        // to one another.
        return this.hasDevice() ? this.device.getAddress() : "";
    }

    public String getDeviceName() {
        return this.hasDevice() ? this.device.getName() : "";
    }

    public boolean hasDevice() {
        return this.device != null;
    }

    /**
     * Entries of the same device address are the same entry, as BluetoothReceiver's indexOf needs.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof BluetoothDeviceEntry && getAddress().equals(((BluetoothDeviceEntry) other).getAddress());
    }

    /**
     * Maps a DEVICE_TYPE constant to a label, for example DEVICE_TYPE_DUAL gives "(classic + LE)".
     * Any value not listed, and DEVICE_TYPE_UNKNOWN, gives "(unknown)". The entry's own fields are
     * not used.
     */
    public final String typeLabel(int val) {
        String result;

        switch (val) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                result = "(classic)";
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                result = "(classic + LE)";
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                result = "(LE)";
                break;
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
            default:
                result = "(unknown)";
                break;
        }
        return result;
    }
}
