/*
 * Robolectric checks of three small mappings: a device class to its icon drawable, the
 * controller's adapter state to a discovery level, and a device type to a label in parentheses.
 * Each test builds its own controller or entry, so the tests share no state.
 */
package app.bluetooth.scanner;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.alvenex.BluetoothBox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {

    @Test
    public void deviceIconByClass() {
        BluetoothController bluetooth = new BluetoothController();
        assertEquals(R.drawable.dv_glasses, bluetooth.getDeviceIcon(BluetoothClass.Device.WEARABLE_GLASSES));
        assertEquals(R.drawable.dv_headset, bluetooth.getDeviceIcon(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
        // A class value with no mapping falls back to the general device icon.
        assertEquals(R.drawable.dv_general, bluetooth.getDeviceIcon(0x7FFF));
    }

    @Test
    public void discoveryState() {
        BluetoothController bluetooth = new BluetoothController();
        bluetooth.disableBluetooth();
        // The level reads 0 with the adapter off, 1 when on and idle, and 2 while a scan runs;
        // stopping the scan brings it back to 1.
        assertEquals(0, bluetooth.getDiscoveryState());
        bluetooth.enableBluetooth();
        assertEquals(1, bluetooth.getDiscoveryState());
        bluetooth.startScan(true);
        assertEquals(2, bluetooth.getDiscoveryState());
        bluetooth.stopScan();
        assertEquals(1, bluetooth.getDiscoveryState());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A controller built while Bluetooth is unsupported reports 0.
        assertEquals(0, new BluetoothController().getDiscoveryState());
    }

    @Test
    public void typeLabel() {
        BluetoothDeviceEntry entry = new BluetoothDeviceEntry();
        assertEquals("(classic)", entry.typeLabel(BluetoothDevice.DEVICE_TYPE_CLASSIC));
        assertEquals("(classic + LE)", entry.typeLabel(BluetoothDevice.DEVICE_TYPE_DUAL));
        assertEquals("(LE)", entry.typeLabel(BluetoothDevice.DEVICE_TYPE_LE));
        assertEquals("(unknown)", entry.typeLabel(BluetoothDevice.DEVICE_TYPE_UNKNOWN));
    }
}
