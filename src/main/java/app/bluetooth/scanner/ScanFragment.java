/*
 * Drives the Bluetooth scan screen. onCreateView builds a BluetoothController, registers a
 * BluetoothReceiver, looks up the views, and creates the shared edge flags, interval timers and
 * table layout params. It then wires the click handlers and starts a Timer that runs UpdateTask
 * every 100 ms. The public fields are shared state: the receiver and click handlers raise or lower
 * flags and edit the discovered list, while UpdateTask reads them to redraw. Everything UpdateTask
 * reads is created before the timer is scheduled. onDestroyView cancels the task and timer before
 * it unregisters the receiver and stops scanning.
 */
package app.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.common.ui.util.DisplayUtils;
import app.timing.EdgeDetector;
import app.timing.IntervalTimer;

import com.alvenex.BluetoothBox.GlobalVariables;
import com.alvenex.BluetoothBox.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class ScanFragment extends Fragment {

    /* Android activity */
    public AppCompatActivity host;

    /* Global Variables */
    public GlobalVariables globals;

    /* Bluetooth Controller */
    public BluetoothController bluetooth;
    /**
     * Registered with the fragment's context in onCreateView and unregistered in onDestroyView;
     * its onReceive runs on the main thread, as does UpdateTask's UI work.
     */
    public BroadcastReceiver receiver;

    /* for Timing Manipulation */
    public Timer timer;
    /**
     * Set to null after cancel in onDestroyView, so a second teardown skips it.
     */
    public TimerTask updateTask;

    /* GUI elements */
    public View rootView;
    public Button bluetoothButton;
    public ImageView deviceClassIcon;
    public TextView deviceNameMac;
    public ImageView discoverableIcon;
    public TextView discoverableCountdown;
    public TextView searchButton;
    public ProgressBar discoveryProgress;

    /* Timing */
    public EdgeDetector bluetoothOnFlag;
    /**
     * Counts down the discoverable window; UpdateTask reloads its period from discoverableSec
     * whenever discoverability begins.
     */
    public IntervalTimer discoverableTimer;
    public EdgeDetector discoverableEdge;
    /**
     * Bounds how long discovery runs are repeated; stopSearch and the Bluetooth on/off edges zero
     * its period.
     */
    public IntervalTimer discoveryTimer;
    /**
     * While high, UpdateTask calls restart on discoveryTimer every tick.
     */
    public EdgeDetector discoveryActive;
    /**
     * Follows getDiscoveryState() == 2 on each tick, so its edges mark a discovery run starting
     * and ending.
     */
    public EdgeDetector scanningFlag;
    /**
     * High while a search session is in progress; it shows the progress bar and start/stop text,
     * and its falling edge requests a table refresh.
     */
    public EdgeDetector restartFlag;

    /* Discovered Devices */
    public TableLayout deviceTable;
    /**
     * Replaced on each refresh that is not a clear by a fresh merge of bonded and discovered
     * devices; device rows in deviceTable follow this order.
     */
    public ArrayList<BluetoothDeviceEntry> devices;

    /* Table Layout */
    public EdgeDetector refreshFlag;
    /**
     * When high during a refresh, UpdateTask empties the table instead of merging a new list.
     */
    public EdgeDetector clearFlag;
    /**
     * Column weights are 15 + 32.5 + 12.5 + 12.5 + 15 + 12.5 = 100, matching the weight sum of 100
     * set on each row.
     */
    public TableLayout.LayoutParams tableParams;
    public TableRow.LayoutParams iconColumnParams;
    public TableRow.LayoutParams nameColumnParams;
    public TableRow.LayoutParams pairColumnParams;
    public TableRow.LayoutParams foundColumnParams;
    public TableRow.LayoutParams rssiColumnParams;
    public TableRow.LayoutParams servicesColumnParams;

    /**
     * The nested services rows split their width 18 to 82, again totalling the row weight sum of
     * 100.
     */
    public TableLayout.LayoutParams serviceTableParams;
    public TableRow.LayoutParams serviceNameParams;
    public TableRow.LayoutParams serviceUuidParams;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Instantiate the Fragment */
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        /* Instantiate/Reference Android activity instance */
        globals = (GlobalVariables) this.getActivity().getApplication();

        /* Instantiate the Bluetooth Controller Wrapper */
        bluetooth = new BluetoothController();
        // Without Bluetooth hardware the adapter is left alone, and only the exit dialog is
        // offered.
        if (bluetooth.isAvailable()) {
            bluetooth.enableBluetooth();
        }
        else {
            /* Handle devices with no Bluetooth Hardware */
            if (this.getActivity() != null) {
                // Shown only while attached to an activity; its Exit button ends the process
                // through ExitClickListener.
                new AlertDialog.Builder(this.getActivity())
                    .setTitle("No Bluetooth")
                    .setMessage("Bluetooth is NOT available on your system.")
                    .setPositiveButton("Exit", new ExitClickListener(this))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            }
        }

        /* Instantiate the Broadcast Receiver for Bluetooth Intents */
        receiver = new BluetoothReceiver(this);
        // Nine actions are registered, but BluetoothReceiver handles only ACL connected, bond
        // state changed and found; the rest fall through to its default case.
        IntentFilter filter = new IntentFilter();
        {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        if (receiver != null) {
            requireContext().registerReceiver(receiver, filter);
        }

        /* Obtain references to the GUI Elements */
        ((TextView) rootView.findViewById(R.id.text_view_this_dv_title)).setText(R.string.str13);
        bluetoothButton = rootView.findViewById(R.id.button_bt_on_off);
        bluetoothButton.setText(R.string.str23);
        deviceClassIcon = rootView.findViewById(R.id.image_view_this_dv_class);
        deviceNameMac = rootView.findViewById(R.id.text_view_this_dv_name_mac);
        discoverableIcon = rootView.findViewById(R.id.image_view_this_dv_discoverable);
        discoverableCountdown = rootView.findViewById(R.id.text_view_this_dv_discoverable_remained_sec);
        TextView searchTitle = rootView.findViewById(R.id.text_view_ex_dv_title);
        discoveryProgress = rootView.findViewById(R.id.progressbar_ex_dv_discovery);
        // Hidden until UpdateTask sees restartFlag high.
        discoveryProgress.setVisibility(View.INVISIBLE);
        ImageButton discoveryButton = rootView.findViewById(R.id.image_button_ex_dv_discovery);
        searchButton =  rootView.findViewById(R.id.text_view_search_start_stop);

        /* Timing Manipulation */
        bluetoothOnFlag = new EdgeDetector();
        // Durations are stored in seconds and converted to milliseconds; for example, 120 s
        // becomes a 120000 ms period.
        discoverableTimer = new IntervalTimer(globals.discoverableSec * 1000);
        discoverableEdge = new EdgeDetector();
        discoveryTimer = new IntervalTimer(globals.discoverySec * 1000);
        discoveryActive = new EdgeDetector();
        scanningFlag = new EdgeDetector();
        restartFlag = new EdgeDetector();

        /* Discovered Devices */
        deviceTable = rootView.findViewById(R.id.table_layout_ex_devices_data);
        devices = new ArrayList<>();

        devices.clear();
        refreshFlag = new EdgeDetector();
        clearFlag = new EdgeDetector();
        tableParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);

        // Width 0 with a weight lets the row divide its width by weight alone.
        iconColumnParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 15f);
        nameColumnParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 32.5f);
        pairColumnParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 12.5f);
        foundColumnParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 12.5f);
        rssiColumnParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 15f);
        servicesColumnParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 12.5f);

        // Each cell gets 10 dp above and below and none at the sides, converted to pixels for the
        // current display.
        iconColumnParams.setMargins(DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10));
        nameColumnParams.setMargins(DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10));
        pairColumnParams.setMargins(DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10));
        foundColumnParams.setMargins(DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10));
        rssiColumnParams.setMargins(DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10));
        servicesColumnParams.setMargins(DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(10));

        serviceTableParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);

        serviceNameParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 18f);
        serviceUuidParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 82f);

        // Service rows are tighter, with 2 dp above and below.
        serviceNameParams.setMargins(DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(2), DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(2));
        serviceUuidParams.setMargins(DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(2), DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(2));

        /* Configure the Interface */
        bluetoothButton.setOnClickListener(v -> {
            // Toggles the adapter. The button outline colour is updated by UpdateTask from
            // bluetoothOnFlag, not here.
            if (bluetooth.isBluetoothEnabled()) {
                bluetooth.disableBluetooth();
            }
            else {
                bluetooth.enableBluetooth();
            }
        });

        discoverableIcon.setOnClickListener(v -> {
            // Read on each click, so a changed discoverableSec setting applies to the next
            // request.
            int num_sec = globals.discoverableSec;
            if (!bluetooth.isBluetoothEnabled()) {
                bluetooth.enableBluetooth();
            }
            // Only a connectable, non-discoverable adapter triggers the system discoverable
            // request for num_sec seconds.
            if (bluetooth.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
                try {
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, num_sec);
                    // Any exception while launching the request is swallowed, and the click then
                    // has no further effect.
                    startActivityForResult(discoverableIntent, -1);
                }
                catch (Exception e) {}
            }
            else {
                // When the adapter is already discoverable, the click cycles the adapter off and
                // on instead.
                if (bluetooth.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    bluetooth.disableBluetooth();
                    bluetooth.enableBluetooth();
                }
            }
        });

        /* Scan state 2: a discovery is in progress */
        searchTitle.setOnClickListener(v -> {
            // The three search controls share this toggle: state 2 stops the running search, and
            // any other state tries to start one.
            if (bluetooth.getDiscoveryState() == 2) {
                stopSearch();
            }
            else {
                startSearch();
            }
        });

        discoveryButton.setOnClickListener(v -> {
            if (bluetooth.getDiscoveryState() == 2) {
                stopSearch();
            }
            else {
                startSearch();
            }
        });

        searchButton.setOnClickListener(v -> {
            if (bluetooth.getDiscoveryState() == 2) {
                stopSearch();
            }
            else {
                startSearch();
            }
        });

        /* Start the timing */
        timer = new Timer();
        updateTask = new UpdateTask(this);
        // The first run has no delay, so the screen is filled at once; the task then repeats every
        // 100 ms on the Timer's own thread.
        timer.schedule(updateTask, 0, 100);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The task is cancelled first so that no new UI update is posted while the receiver and
        // scan are being torn down.
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        if (timer != null) {
            timer.cancel();
        }
        if (receiver != null) {
            // requireContext() throws if the fragment is no longer attached at this point.
            requireContext().unregisterReceiver(receiver);
        }
        // Discovery is stopped on every teardown, whether or not a search was running.
        bluetooth.stopScan();
        // The adapter is switched off only when the global setting asks for it.
        if (globals.turnOffAtExit) {
            bluetooth.disableBluetooth();
        }
        super.onDestroyView();
    }

    /* Configure references to the enclosing Activity */
    @Override
    public void onAttach(Context context) {
        // super.onAttach is skipped for a null context.
        if (context != null) {
            super.onAttach(context);
        }

        /* The enclosing activity instance */
        if (context instanceof AppCompatActivity) {
            // host stays null unless the context is an AppCompatActivity; UpdateTask builds its
            // table views with it.
            host = (AppCompatActivity) context;
        }
    }

    /* Initiate a Bluetooth discovery (scan state 1: idle) */
    public void startSearch() {
        // Enables the adapter if needed, but the scan below starts only when the discovery state
        // already reads 1 (idle).
        if (!bluetooth.isBluetoothEnabled()) {
            bluetooth.enableBluetooth();
        }
        if (bluetooth.getDiscoveryState() == 1) {
            // Reloads the session length from discoverySec, so a setting change applies to the
            // next search.
            discoveryTimer.setPeriodMillis(globals.discoverySec * 1000);
            // discoveryActive goes high only when discoverySec equals 60; any other value leaves
            // the session bounded by discoveryTimer.
            discoveryActive.setInput(globals.discoverySec == 60);
            // UpdateTask relaunches later runs with startScan(false); only a user-started search
            // passes true.
            bluetooth.startScan(true);
        }
    }
    /* Cancel an ongoing Bluetooth discovery */
    public void stopSearch() {
        if (!bluetooth.isBluetoothEnabled()) {
            bluetooth.enableBluetooth();
        }
        // A scan is stopped only when the discovery state reads 2 (discovering).
        if (bluetooth.getDiscoveryState() == 2) {
            bluetooth.stopScan();
        }
        // The timing is reset even when no scan was running; UpdateTask checks discoveryTimer
        // through isExpired.
        discoveryTimer.setPeriodMillis(0);
        discoveryActive.setLow();
    }
}
