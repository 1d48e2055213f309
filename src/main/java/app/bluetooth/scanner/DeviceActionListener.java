/*
 * Handles clicks on device rows of a ScanFragment. The view's id picks the entry from the
 * fragment's devices. A dialog then offers to bond with an unbonded device, or to remove the bond
 * of a bonded one. The click and the positive button both do nothing while the controller's
 * discovery state is 2. The button also does nothing when Bluetooth is off.
 */
package app.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alvenex.BluetoothBox.R;

import java.lang.reflect.Method;

public class DeviceActionListener implements View.OnClickListener {

    public final ScanFragment owner;

    public DeviceActionListener(ScanFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The same state check is repeated inside the dialog buttons, because the state can change
        // while the dialog is open.
        if (this.owner.bluetooth.getDiscoveryState() == 2) return;

        final BluetoothDeviceEntry entry = this.owner.devices.get(view.getId());
        final FragmentActivity fragmentActivity = this.owner.getActivity();

        // Returns when the id has no entry, or when the fragment is not attached and so has no
        // activity to host the dialog.
        if (entry == null || fragmentActivity == null)
            return;

        AlertDialog.Builder builder;

        // Uses the bonded flag captured when the entry was built, not the device's current bond
        // state.
        if (!entry.bonded) {
            builder = new AlertDialog.Builder(this.owner.getActivity());
            builder.setTitle(this.owner.getString(R.string.str25));
            builder.setMessage(entry.getDeviceName() + "\nMAC : " + entry.getAddress());

            builder.setPositiveButton(this.owner.getString(R.string.str29), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final BluetoothController bt = DeviceActionListener.this.owner.bluetooth;
                    final BluetoothDevice dev = entry.device;

                    if (!bt.isBluetoothEnabled()) return;

                    if (bt.getDiscoveryState() == 2)
                        return;
                    // createBond only starts bonding. The outcome arrives later through the
                    // system's bond-state broadcasts, not from this call.
                    dev.createBond();
                }
            });
            // The negative button only dismisses the dialog.
            builder.setNegativeButton(this.owner.getString(R.string.str30), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int a) {
                }
            });
        } else {
            builder = new AlertDialog.Builder(this.owner.getActivity());
            builder.setTitle(this.owner.getString(R.string.str26));
            builder.setMessage(entry.getDeviceName() + "\nMAC : " + entry.getAddress());

            builder.setPositiveButton(this.owner.getString(R.string.str29), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final BluetoothController bt = DeviceActionListener.this.owner.bluetooth;
                    final BluetoothDevice dev = entry.device;

                    if (!bt.isBluetoothEnabled()) return;

                    if (bt.getDiscoveryState() == 2)
                        return;

                    // removeBond is not public API, so it is called by reflection.
                    try {
                        // Any failure is swallowed, including a missing method or an invocation
                        // error, so the dialog closes without feedback.
                        Method m = dev.getClass().getMethod("removeBond", (Class[]) null);
                        m.invoke(dev, (Object[]) null);
                    } catch (Exception e) {
                    }
                }
            });
            builder.setNegativeButton(this.owner.getString(R.string.str30), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int a) {
                }
            });
        }
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.show();
    }
}
