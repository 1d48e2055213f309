/*
 * Runs from ScanFragment's Timer and posts each tick to the UI thread, where it turns controller
 * state into screen state. On each tick it samples adapter, discoverable and discovery states into
 * EdgeDetector flags. It updates the local device panel and the discoverable countdown. On the
 * edges of those flags it keeps discovery runs repeating until discoveryTimer expires. When
 * refreshFlag is set, it merges bonded and discovered devices into fragment.devices. It then
 * reconciles deviceTable's rows with that list by their address tags, reusing matching rows and
 * rebuilding the rest. Every value it reads is a public field of the fragment.
 */
package app.bluetooth.scanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.common.ui.util.DisplayUtils;
import app.timing.EdgeDetector;
import app.timing.IntervalTimer;

import com.alvenex.BluetoothBox.R;

import java.util.ArrayList;
import java.util.Set;
import java.util.TimerTask;

public class UpdateTask extends TimerTask {
    public final ScanFragment fragment;
    /**
     * A 500 ms interval, restarted whenever it has expired.
     */
    public IntervalTimer throttle;

    public UpdateTask(ScanFragment fragment) {
        super();
        this.fragment = fragment;
        throttle = new IntervalTimer(500);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void run() {

            if (throttle.isExpired()) {
                throttle.restart();
            }

            // When the fragment is detached there is no activity, and the whole tick is skipped.
            Activity activity = fragment.getActivity();
            if (activity != null) {
                // Views may only be touched on the main thread, and run() itself executes on the
                // Timer thread.
                activity.runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        /* Perform operations on the GUI instance of this activity */

                        /* Bluetooth State */
                        fragment.bluetoothOnFlag.setInput(fragment.bluetooth.isBluetoothEnabled());

                        /* GUI Update(s) */
                        ((GradientDrawable) fragment.bluetoothButton.getBackground()).setStroke(
                                DisplayUtils.dpToPx(5), fragment.bluetoothOnFlag.isHigh() ? Color.GREEN : Color.BLACK);

                        /* GUI Update(s) */
                        fragment.deviceClassIcon.setImageResource(
                                fragment.bluetooth.getDeviceIcon(BluetoothClass.Device.PHONE_UNCATEGORIZED));

                        /* GUI Update(s) */
                        fragment.deviceNameMac.setText(
                                (fragment.bluetooth.isAvailable() ? fragment.bluetooth.adapter.getName() : "") + "\n" +
                                        (fragment.bluetooth.isAvailable() ? fragment.bluetooth.adapter.getAddress() : ""));

                        /* Discoverable State */
                        fragment.discoverableEdge.setInput(fragment.bluetooth.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);

                        /* GUI Update(s) */
                        if (fragment.discoverableEdge.hasRisingEdge()) {
                            fragment.discoverableIcon.setImageResource(R.drawable.switch_on);
                            // The countdown period is reloaded from the current discoverableSec at
                            // the moment discoverability begins.
                            fragment.discoverableTimer.setPeriodMillis(fragment.globals.discoverableSec * 1000);
                        }
                        if (fragment.discoverableEdge.consumeFallingEdge()) {
                            fragment.discoverableIcon.setImageResource(R.drawable.switch_off);
                            // Leaves a blank space so the countdown label keeps its place when
                            // discoverability ends.
                            fragment.discoverableCountdown.setText(" ");
                        }
                        if (fragment.discoverableEdge.isHigh()) {
                            /* Remaining discoverable time */
                            IntervalTimer countdown = fragment.discoverableTimer;
                            long now = System.nanoTime();
                            long timeLeftNano;
                            // An expired countdown shows 0 instead of a negative number.
                            if (countdown.isExpiredAt(now)) {
                                timeLeftNano = 0;
                            }
                            else {
                                long end = countdown.expiresAt;
                                // When the timer's end passed the nanoTime range, the remaining
                                // time is measured against the wrapped end once now is past
                                // lastReset.
                                if (countdown.wrapped && now > countdown.lastReset) {
                                    end = countdown.periodNanos;
                                    now -= countdown.lastReset;
                                }
                                timeLeftNano = end - now;
                            }
                            // Nanoseconds are divided down to whole seconds, truncating; for
                            // example, 45,700,000,000 ns gives 45700 ms and then 45.
                            fragment.discoverableCountdown.setText(String.valueOf(
                                    (timeLeftNano / (long) 1e6) / (long) 1e3));
                        }

                        /* Start Discovery Timing Activities */
                        if (fragment.bluetoothOnFlag.hasRisingEdge()) {
                            fragment.bluetooth.discoveredDevices.clear();
                            fragment.discoveryTimer.setPeriodMillis(0);
                            fragment.discoveryActive.setLow();
                            fragment.refreshFlag.setHigh();
                        }
                        if (fragment.bluetoothOnFlag.consumeFallingEdge()) {
                            fragment.bluetooth.discoveredDevices.clear();
                            fragment.discoveryTimer.setPeriodMillis(0);
                            fragment.discoveryActive.setLow();
                            fragment.refreshFlag.setHigh();
                        }
                        // While discoveryActive is high the discovery timer is restarted every
                        // tick, which keeps the session going.
                        if (fragment.discoveryActive.isHigh()) {
                            fragment.discoveryTimer.restart();
                        }

                        /* Operate on Discovery Timer Events (scan state 2: discovering) */
                        fragment.scanningFlag.setInput(fragment.bluetooth.getDiscoveryState() == 2);
                        // A discovery run starting marks the search session as in progress.
                        if (fragment.scanningFlag.hasRisingEdge()) {
                            fragment.restartFlag.setHigh();
                        }

                        /* Manipulate Discovery Timing Events */
                        if (fragment.scanningFlag.consumeFallingEdge()) {
                            if (fragment.discoveryTimer.isExpired()) {
                                fragment.restartFlag.setLow();
                            }
                            else {
                                if (!fragment.bluetooth.isBluetoothEnabled()) {
                                    fragment.bluetooth.enableBluetooth();
                                }
                                if (fragment.bluetooth.getDiscoveryState() == 1) {
                                    fragment.bluetooth.startScan(false);
                                }
                            }
                        }
                        // Once the timer has expired, a run still in progress is stopped, which in
                        // turn ends the session on a later tick. With no run in progress, the
                        // session ends now.
                        if (fragment.discoveryTimer.isExpired()) {
                            if (fragment.scanningFlag.isHigh()) {
                                fragment.stopSearch();
                            }
                            else {
                                fragment.restartFlag.setLow();
                            }
                        }
                        // The end of a session triggers one final table refresh.
                        if (fragment.restartFlag.consumeFallingEdge()) {
                            fragment.refreshFlag.setHigh();
                        }

                        /* GUI Update(s) */
                        fragment.discoveryProgress.setVisibility(fragment.restartFlag.isHigh() ? View.VISIBLE : View.INVISIBLE);
                        fragment.searchButton.setText(fragment.restartFlag.isHigh() ? R.string.str32 : R.string.str31);

                        /* Rebuild the Discovered Devices List (reading a flag also resets it) */
                        EdgeDetector refresh = fragment.refreshFlag;
                        boolean refreshRequested = refresh.state;
                        refresh.state = false;
                        refresh.edge = EdgeDetector.Edge.EDGE_NONE;
                        if (refreshRequested) {
                            EdgeDetector clear = fragment.clearFlag;
                            boolean clearRequested = clear.state;
                            clear.state = false;
                            clear.edge = EdgeDetector.Edge.EDGE_NONE;
                            // With a clear request the table is emptied, but fragment.devices
                            // keeps its old list, so the loop below rebuilds every row from that
                            // list.
                            if (clearRequested) {
                                fragment.deviceTable.removeAllViews();
                            }
                            else {
                                /* Merge the bonded devices with the discovered ones */
                                BluetoothController bluetooth = fragment.bluetooth;
                                // Bonded devices come first. Discovered devices with the same
                                // address mark that bonded entry as discovered and pass on their
                                // RSSI. The rest are appended after it. If the adapter is
                                // unavailable, the list stays empty and the table is emptied.
                                ArrayList<BluetoothDeviceEntry> list = new ArrayList<>();
                                list.clear();
                                if (bluetooth.isAvailable()) {
                                    Set<BluetoothDevice> bondedDevices = bluetooth.adapter.getBondedDevices();
                                    if (bondedDevices != null) {
                                        for (BluetoothDevice bondedDevice : bondedDevices) {
                                            list.add(new BluetoothDeviceEntry(bondedDevice));
                                        }
                                    }
                                    // Each discovered entry is matched by address against the
                                    // whole merged list. A device found twice keeps only its
                                    // first-seen RSSI on a bonded entry, but is appended twice
                                    // when unbonded.
                                    for (BluetoothDeviceEntry found : bluetooth.discoveredDevices) {
                                        boolean known = false;
                                        for (BluetoothDeviceEntry entry : list) {
                                            if (entry.getAddress().equals(found.getAddress())) {
                                                entry.discovered = true;
                                                entry.rssi = found.rssi;
                                                known = true;
                                                break;
                                            }
                                        }
                                        if (!known) {
                                            BluetoothDevice device = found.device;
                                            // Entries appended from discoveredDevices are the same
                                            // objects, so their bonded field is updated in place
                                            // from the current bond state.
                                            found.bonded = device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
                                            list.add(found);
                                        }
                                    }
                                }
                                fragment.devices = list;
                            }

                            /* Update the Discovered Devices List GUI */
                            int size = fragment.devices.size();

                            // More children than entries, for example 3 devices against 4 children
                            // when a services table is present, discards every row for a full
                            // rebuild.
                            if (fragment.deviceTable.getChildCount() > size) {
                                fragment.deviceTable.removeAllViews();
                            }

                            // i walks fragment.devices and j walks deviceTable's children. j can
                            // run ahead of i because a services table takes an extra child slot.
                            for (int i = 0, j = 0; i < size; ) {
                                BluetoothDeviceEntry d = fragment.devices.get(i);
                                // getChildAt returns null past the last child, which sends the
                                // loop straight to building a new row at j.
                                View child = fragment.deviceTable.getChildAt(j);
                                if (child != null) {
                                    Object tag = child.getTag();
                                    // A child whose tag differs, including a services table tagged
                                    // with the address plus ":services", is removed. The same
                                    // entry is then checked against the child that slides into
                                    // position j.
                                    if (tag == null || !tag.equals(d.getAddress())) {
                                        /* Poor  Performance */
                                        fragment.deviceTable.removeViewAt(j);
                                    }
                                    else {
                                        /* Improved Performance */
                                        TableRow tableRow = (TableRow) child;
                                        // Cells 2 to 5 are pair, found, RSSI and services, in the
                                        // order the new-row code adds them; icon and name are left
                                        // as they were.
                                        ImageView icon_pair = (ImageView) tableRow.getChildAt(2);
                                        ImageView icon_found = (ImageView) tableRow.getChildAt(3);
                                        TextView rssi = (TextView) tableRow.getChildAt(4);
                                        ImageView icon_services = (ImageView) tableRow.getChildAt(5);
                                        icon_pair.setImageResource(d.bonded ? R.drawable.switch_on : R.drawable.switch_off);
                                        icon_found.setImageResource(d.discovered ? R.drawable.found : R.drawable.empty);
                                        rssi.setText(d.discovered ?
                                                d.rssi + "dBm" : " ");
                                        if (d.bonded) {
                                            icon_services.setImageResource(
                                                    d.selected ? R.drawable.services_minus : R.drawable.services_plus);
                                        }
                                        else {
                                            icon_services.setImageResource(R.drawable.empty);
                                        }
                                        // A reused row keeps its original view IDs and listeners,
                                        // so those IDs hold the index from when the row was built.
                                        i++;
                                        j++;
                                        continue;
                                    }
                                }

                                TableRow tableRow = new TableRow(fragment.host);
                                ImageView icon_device = new ImageView(fragment.host);
                                TextView name = new TextView(fragment.host);
                                ImageView icon_pair = new ImageView(fragment.host);
                                ImageView icon_found = new ImageView(fragment.host);
                                TextView rssi = new TextView(fragment.host);
                                ImageView icon_services = new ImageView(fragment.host);

                                tableRow.setLayoutParams(fragment.tableParams);
                                // The weight sum of 100 matches the column weights set up in
                                // ScanFragment.
                                tableRow.setWeightSum(100.0f);
                                tableRow.setGravity(Gravity.CENTER);
                                icon_device.setLayoutParams(fragment.iconColumnParams);
                                name.setLayoutParams(fragment.nameColumnParams);
                                icon_pair.setLayoutParams(fragment.pairColumnParams);
                                icon_found.setLayoutParams(fragment.foundColumnParams);
                                rssi.setLayoutParams(fragment.rssiColumnParams);
                                icon_services.setLayoutParams(fragment.servicesColumnParams);

                                // Class 0 is passed to getDeviceIcon when the entry has no device
                                // or the device reports no class.
                                int deviceClass = d.hasDevice() && d.device.getBluetoothClass() != null ?
                                        d.device.getBluetoothClass().getDeviceClass() : 0;

                                icon_device.setImageResource(fragment.bluetooth.getDeviceIcon(deviceClass));

                                // Empty names become a single space; names over 18 characters are
                                // cut to 17 plus "...", so a 19-character name becomes 20
                                // characters.
                                String device_name = TextUtils.isEmpty(d.getDeviceName()) ? " " : d.getDeviceName();
                                if (device_name.length() > 18)
                                    device_name = device_name.substring(0, 17) + "...";

                                // Three lines: name, address, then the device type label, or
                                // "unknown" when there is no device.
                                name.setText(device_name + "\n" + d.getAddress() + "\n" + (d.hasDevice() ? d.typeLabel(d.device.getType()) : "unknown"));
                                icon_pair.setImageResource(d.bonded ? R.drawable.switch_on : R.drawable.switch_off);
                                icon_found.setImageResource(d.discovered ? R.drawable.found : R.drawable.empty);
                                rssi.setText(d.discovered ? d.rssi + "dBm" : " ");
                                icon_services.setImageResource((d.bonded ?
                                        (d.selected ? R.drawable.services_minus : R.drawable.services_plus) : R.drawable.empty));
                                name.setTextSize(10.0f);
                                name.setGravity(Gravity.CENTER_VERTICAL);
                                rssi.setTextSize(10.0f);
                                rssi.setGravity(Gravity.CENTER);

                                tableRow.addView(icon_device);
                                tableRow.addView(name);
                                tableRow.addView(icon_pair);
                                tableRow.addView(icon_found);
                                tableRow.addView(rssi);
                                tableRow.addView(icon_services);

                                // The address tag is what later ticks compare to decide whether
                                // this row can be reused.
                                tableRow.setTag(d.getAddress());

                                // The row is inserted at j, in front of any child still waiting to
                                // be compared, and j moves past it.
                                fragment.deviceTable.addView(tableRow, j++);

                                // Only a bonded entry with its services view opened gets a nested
                                // table of its UUIDs directly below its row.
                                if (d.bonded && d.selected) {

                                    ParcelUuid[] deviceUuidArray = d.device.getUuids();
                                    ArrayList<String> deviceUuid = new ArrayList<>();
                                    if (deviceUuidArray != null) {
                                        for (ParcelUuid value : deviceUuidArray) {
                                            // UUIDs are uppercased before the case-sensitive
                                            // lookup in uuids.
                                            deviceUuid.add(value.getUuid().toString().toUpperCase());
                                        }
                                    }

                                    TableLayout servicesTable = new TableLayout(fragment.host);
                                    int tableRowCount = deviceUuid.size();

                                    for (int k = 0; k < tableRowCount; ) {

                                        TableRow tableRowNested = new TableRow(fragment.host);
                                        TextView serviceIndex = new TextView(fragment.host);
                                        TextView serviceUuid = new TextView(fragment.host);

                                        tableRowNested.setLayoutParams(fragment.serviceTableParams);
                                        tableRowNested.setWeightSum(100.0f);
                                        tableRowNested.setGravity(Gravity.CENTER);
                                        serviceIndex.setLayoutParams(fragment.serviceNameParams);
                                        serviceUuid.setLayoutParams(fragment.serviceUuidParams);

                                        String uuid = deviceUuid.get(k);

                                        // k is incremented here, so labels are numbered from 1;
                                        // the first UUID shows "1. " and is inserted at index k -
                                        // 1 = 0.
                                        serviceIndex.setText(String.valueOf(++k) + ". ");

                                        /* Look up the service name of the UUID */
                                        int serviceIndexInList = fragment.bluetooth.uuids.indexOf(uuid);
                                        serviceUuid.setText((serviceIndexInList == -1 ? "Unknown Service"
                                                : fragment.bluetooth.uuidNames.get(serviceIndexInList)) + "\n" + uuid);

                                        serviceIndex.setTextSize(10.0f);
                                        serviceIndex.setGravity(Gravity.RIGHT);
                                        serviceUuid.setTextSize(10.0f);
                                        serviceUuid.setGravity(Gravity.CENTER_VERTICAL);

                                        tableRowNested.addView(serviceIndex);
                                        tableRowNested.addView(serviceUuid);

                                        servicesTable.addView(tableRowNested, k - 1);
                                    }

                                    if (fragment.deviceTable.getChildCount() > 0) {
                                        // This tag differs from the plain address of the device
                                        // row above it, so later tag comparisons remove the table.
                                        servicesTable.setTag(d.getAddress() + ":services");
                                        fragment.deviceTable.addView(servicesTable, j++);
                                    }
                                }
                                // Both icons' IDs are set to i, the entry's position in
                                // fragment.devices when the row was built.
                                icon_pair.setId(i);
                                icon_pair.setOnClickListener(new DeviceActionListener(fragment));
                                icon_services.setId(i);
                                icon_services.setOnClickListener(new DeviceClickListener(fragment));
                                i++;
                            }
                        }
                    }
                });
            }
    }
}
