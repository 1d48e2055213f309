package app.bluetooth.scanner;

import com.alvenex.BluetoothBox.MainActivity;

/**
 * This implements b.b.b.a.a.v.c_2 and does not keep the activity argument.
 */
public class PlaceholderListener implements b.b.b.a.a.v.c_2 {
    public PlaceholderListener(MainActivity activity) {
    }
}
