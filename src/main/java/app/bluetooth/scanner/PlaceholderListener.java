package app.bluetooth.scanner;

import com.alvenex.BluetoothBox.MainActivity;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * This implements OnInitializationCompleteListener and does not keep the activity argument.
 */
public class PlaceholderListener implements OnInitializationCompleteListener {
    public PlaceholderListener(MainActivity activity) {
    }
}
