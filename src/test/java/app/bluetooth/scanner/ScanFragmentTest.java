/*
 * Drives the scan page of MainActivity under Robolectric with its polling timer cancelled, so each
 * test advances the page itself through tick, which runs one UpdateTask poll between main-looper
 * drains. Adapter state is set on the shadow adapter, devices arrive as ACTION_FOUND broadcasts,
 * and assertions read the rows, icons and texts of the device table. Timed behaviour is tested by
 * shifting IntervalTimer windows back rather than sleeping. Devices are added to bonded after
 * setup and expected to show up, so the tests rely on the adapter seeing that same set.
 */
package app.bluetooth.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvenex.BluetoothBox.MainActivity;
import com.alvenex.BluetoothBox.R;

import app.timing.IntervalTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {
    /**
     * Fixed addresses for the two test devices; row texts are checked against them.
     */
    private static final String HEADSET = "00:11:22:33:44:55";
    private static final String WATCH = "66:77:88:99:AA:BB";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ScanFragment page;
    private BluetoothAdapter adapter;
    private final Set<BluetoothDevice> bonded = new HashSet<>();

    @Before
    public void start() {
        // Granted before the activity is built, so the page starts with every permission it asks
        // for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.permissions);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Starts empty; each test adds its bonded devices before the next poll.
        shadowOf(adapter).setBondedDevices(bonded);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The first fragment is the scan page under test.
        page = activity.firstFragment;
        // the tests tick the poll themselves
        page.timer.cancel();
        // One initial poll brings the views in line with the adapter's starting state before any
        // test asserts.
        tick();
    }

    @After
    public void leave() {
        // Some tests destroy or rebuild the activity themselves, so teardown only runs on one
        // still alive.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** One poll of UpdateTask, run on the main looper as its timer would. */
    private void tick() {
        // Draining first lets queued broadcasts and clicks be handled before the poll; draining
        // after applies anything the poll posted.
        shadowOf(Looper.getMainLooper()).idle();
        page.updateTask.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The timers run on the real clock: moving their window back is time passing. */
    private void waitSeconds(IntervalTimer timer, int seconds) {
        // Both ends move by the same amount, so the window keeps its length; 5 seconds takes
        // 5_000_000_000 ns off each. The long literal keeps 120 s, 1.2e11 ns, from overflowing
        // int.
        timer.lastReset -= seconds * 1_000_000_000L;
        timer.expiresAt -= seconds * 1_000_000_000L;
        tick();
    }

    private int seconds(TextView countdown) {
        // Only usable while a countdown runs; the idle text of one space does not parse.
        return Integer.parseInt(text(countdown));
    }

    private static BluetoothDevice device(String address, String name, int deviceClass, int bondState) {
        // Every test device is classic, so its name cell ends with "(classic)";
        // setCreatedBond(true) makes bond requests from the page report success.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(bondState);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    private void found(BluetoothDevice device, int rssi) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // The signal goes in as a short extra, so -70 is cast and later shown as "-70dBm".
        intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
        activity.sendBroadcast(intent);
        // The poll after the broadcast is what puts the device into the table.
        tick();
    }

    private TableRow row(int index) {
        // An open services table is also a child of the device table, so row indices shift while
        // one is shown.
        return (TableRow) page.deviceTable.getChildAt(index);
    }

    /** A device row's columns: icon, name, pair switch, found mark, signal, services icon. */
    private void assertRow(int index, int icon, String name, int pair, int found, String rssi, int services) {
        assertEquals(icon, image(row(index).getChildAt(0)));
        assertEquals(name, text(row(index).getChildAt(1)));
        assertEquals(pair, image(row(index).getChildAt(2)));
        assertEquals(found, image(row(index).getChildAt(3)));
        assertEquals(rssi, text(row(index).getChildAt(4)));
        assertEquals(services, image(row(index).getChildAt(5)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int image(View view) {
        // The resource id the shadow drawable was created from tells which icon is displayed.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private int strokeColor() {
        // The button's outline is a GradientDrawable whose stroke colour shows the adapter state.
        return shadowOf((GradientDrawable) page.bluetoothButton.getBackground()).getStrokeColor();
    }

    private AlertDialog tapPairSwitch(int row) {
        // Child 2 of a device row is the pair switch.
        row(row).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If the tap opened nothing, this is still the previous dialog; the pair test's last check
        // depends on that.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothButtonSwitchesTheAdapterAndItsOutline() {
        assertEquals("Bluetooth On/Off", page.bluetoothButton.getText().toString());
        assertTrue(adapter.isEnabled());
        assertEquals(Color.GREEN, strokeColor());

        // The outline only changes on the next poll, hence the tick before asserting.
        page.bluetoothButton.performClick();
        tick();
        assertFalse(adapter.isEnabled());
        assertEquals(Color.BLACK, strokeColor());

        page.bluetoothButton.performClick();
        tick();
        assertTrue(adapter.isEnabled());
        assertEquals(Color.GREEN, strokeColor());
    }

    @Test
    public void thisDeviceShowsNameAddressAndPhoneIcon() {
        // Name and address share one text view, joined by a newline.
        adapter.setName("My Phone");
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        tick();
        assertEquals("My Phone\nAA:BB:CC:DD:EE:FF", text(page.deviceNameMac));
        assertEquals(R.drawable.dv_phone, image(page.deviceClassIcon));
    }

    @Test
    public void discoverableSwitchRequestsAndCountsDown() {
        // The duration is taken from the shared settings at click time, so 90 here becomes 90 in
        // the request extra.
        page.globals.discoverableSec = 90;
        // Only connectable, so the click asks the system for discoverable mode instead of cycling
        // the adapter.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        page.discoverableIcon.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        assertEquals(90, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        // Switching the scan mode imitates the system granting the request; the next poll turns
        // the switch on and starts the countdown.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        tick();
        assertEquals(R.drawable.switch_on, image(page.discoverableIcon));
        // Allows for real time already spent since the countdown began.
        assertTrue(seconds(page.discoverableCountdown) >= 89);
        waitSeconds(page.discoverableTimer, 5);
        // After moving the window back 5 s the count sits at 84 or 85, the one-second slack
        // covering real time that passed.
        assertTrue(seconds(page.discoverableCountdown) >= 84 && seconds(page.discoverableCountdown) <= 85);

        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        tick();
        assertEquals(R.drawable.switch_off, image(page.discoverableIcon));
        // Leaving discoverable mode turns the switch off and blanks the countdown to a single
        // space.
        assertEquals(" ", text(page.discoverableCountdown));
    }

    @Test
    public void discoverableSwitchCyclesTheAdapterWhileDiscoverable() {
        StringBuilder calls = new StringBuilder();
        // The replacement records the order of calls while still reaching the real adapter through
        // super.
        page.bluetooth = new BluetoothController() {
            @Override
            public boolean disableBluetooth() {
                calls.append("off ");
                return super.disableBluetooth();
            }

            @Override
            public boolean enableBluetooth() {
                calls.append("on ");
                return super.enableBluetooth();
            }
        };
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        page.discoverableIcon.performClick();
        // While already discoverable a click cycles Bluetooth off then on and starts no
        // discoverable request.
        assertEquals("off on ", calls.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchStartsAndStopsFromTitleButtonAndLabel() {
        // The section title, the discovery image button and the label button all toggle the same
        // search.
        page.rootView.findViewById(R.id.text_view_ex_dv_title).performClick();
        tick();
        assertTrue(adapter.isDiscovering());
        // Once stopped the progress bar is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, page.discoveryProgress.getVisibility());
        assertEquals("Stop Search", text(page.searchButton));

        page.rootView.findViewById(R.id.image_button_ex_dv_discovery).performClick();
        tick();
        assertFalse(adapter.isDiscovering());
        assertEquals(View.INVISIBLE, page.discoveryProgress.getVisibility());
        assertEquals("Start Search", text(page.searchButton));

        page.searchButton.performClick();
        tick();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void searchRunsForItsWindowAndRestartsInsideIt() {
        page.searchButton.performClick();
        tick();
        found(device(WATCH, "Watch", BluetoothClass.Device.WEARABLE_WRIST_WATCH, BluetoothDevice.BOND_NONE), -70);

        // the radio ends a discovery inside the window: it starts again, keeping what was found
        adapter.cancelDiscovery();
        tick();
        assertTrue(adapter.isDiscovering());
        // The watch found before the restart is still listed.
        assertEquals(1, page.bluetooth.discoveredDevices.size());

        // 13 s passes the 12 s default window, so discovery is off right after this tick.
        waitSeconds(page.discoveryTimer, 13);
        assertFalse(adapter.isDiscovering());
        tick();
        // The label only follows on the next poll.
        assertEquals("Start Search", text(page.searchButton));

        // a new search clears old results; 60 s has no end
        page.globals.discoverySec = 60;
        page.searchButton.performClick();
        tick();
        assertTrue(page.bluetooth.discoveredDevices.isEmpty());
        // Twice the 60 s setting passes and discovery is still running.
        waitSeconds(page.discoveryTimer, 120);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void deviceTableListsBondedThenFoundDevices() {
        bonded.add(device(HEADSET, "Headset", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, BluetoothDevice.BOND_BONDED));
        // A long name is cut to its first 17 characters plus "...", giving "A watch with a ve...".
        BluetoothDevice watch = device(WATCH, "A watch with a very long name", BluetoothClass.Device.WEARABLE_WRIST_WATCH, BluetoothDevice.BOND_NONE);
        found(watch, -70);
        found(watch, -55);

        // a device reported twice is kept once, with its newest signal
        assertEquals(1, page.bluetooth.discoveredDevices.size());
        // The bonded headset comes first, then the found watch.
        assertEquals(2, page.deviceTable.getChildCount());
        // A bonded device not yet found has an empty found mark, a blank signal and the services
        // plus icon; the unbonded watch has the found mark and signal but no services icon.
        assertRow(0, R.drawable.dv_headset, "Headset\n" + HEADSET + "\n(classic)",
                R.drawable.switch_on, R.drawable.empty, " ", R.drawable.services_plus);
        assertRow(1, R.drawable.dv_wristwatch, "A watch with a ve...\n" + WATCH + "\n(classic)",
                R.drawable.switch_off, R.drawable.found, "-55dBm", R.drawable.empty);

        // a bonded device that is found marks its own row
        found(bonded.iterator().next(), -40);
        // Finding a bonded device updates its own row instead of adding one.
        assertEquals(2, page.deviceTable.getChildCount());
        assertEquals(R.drawable.found, image(row(0).getChildAt(3)));
        assertEquals("-40dBm", text(row(0).getChildAt(4)));

        // switching Bluetooth off forgets the found devices
        page.bluetoothButton.performClick();
        tick();
        assertEquals(1, page.deviceTable.getChildCount());
        // The headset stays because it is bonded, but loses its found mark.
        assertEquals(R.drawable.empty, image(row(0).getChildAt(3)));
    }

    @Test
    public void servicesIconShowsAndHidesTheServicesOfABondedDevice() {
        BluetoothDevice headset = device(HEADSET, "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, BluetoothDevice.BOND_BONDED);
        // The first UUID is expected to be named SerialPort and the second Unknown Service; the
        // table shows both in upper case.
        shadowOf(headset).setUuids(new ParcelUuid[]{
                ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("12345678-0000-1000-8000-00805f9b34fb")});
        bonded.add(headset);
        found(headset, -50);

        // Tapping the services icon inserts a nested table right under the device row, at index 1.
        row(0).getChildAt(5).performClick();
        tick();
        assertEquals(R.drawable.services_minus, image(row(0).getChildAt(5)));
        TableLayout services = (TableLayout) page.deviceTable.getChildAt(1);
        assertEquals(2, services.getChildCount());
        TableRow first = (TableRow) services.getChildAt(0);
        // Each service line is numbered from 1.
        assertEquals("1. ", text(first.getChildAt(0)));
        assertEquals("SerialPort\n00001101-0000-1000-8000-00805F9B34FB", text(first.getChildAt(1)));
        assertEquals("Unknown Service\n12345678-0000-1000-8000-00805F9B34FB",
                text(((TableRow) services.getChildAt(1)).getChildAt(1)));

        row(0).getChildAt(5).performClick();
        tick();
        // A second tap removes the nested table again.
        assertEquals(1, page.deviceTable.getChildCount());

        // ignored while a discovery runs
        adapter.startDiscovery();
        row(0).getChildAt(5).performClick();
        tick();
        assertEquals(1, page.deviceTable.getChildCount());
    }

    @Test
    public void pairSwitchAsksThenBondsOrRemovesTheBond() {
        BluetoothDevice headset = device(HEADSET, "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, BluetoothDevice.BOND_BONDED);
        bonded.add(headset);
        BluetoothDevice watch = device(WATCH, "Watch", BluetoothClass.Device.WEARABLE_WRIST_WATCH, BluetoothDevice.BOND_NONE);
        found(watch, -70);

        // The dialog names the device and its address before anything is bonded.
        AlertDialog dialog = tapPairSwitch(1);
        assertEquals("Watch\nMAC : " + WATCH, text(dialog.findViewById(android.R.id.message)));
        // Cancelling leaves the watch unbonded.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(BluetoothDevice.BOND_NONE, watch.getBondState());
        press(tapPairSwitch(1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BluetoothDevice.BOND_BONDED, watch.getBondState());

        // unpair, but not once Bluetooth went off while the dialog was open
        dialog = tapPairSwitch(0);
        // Bluetooth going off between opening the dialog and confirming means the confirm does
        // nothing and the bond stays.
        adapter.disable();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(BluetoothDevice.BOND_BONDED, headset.getBondState());
        adapter.enable();
        press(tapPairSwitch(0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());

        // ignored while a discovery runs
        Dialog last = ShadowDialog.getLatestDialog();
        adapter.startDiscovery();
        // Getting the same dialog back shows the tap opened none while discovering.
        assertSame(last, tapPairSwitch(1));
    }

    @Test
    public void withoutBluetoothThePageOpensAndExitEndsTheProcess() {
        // The activity from start is torn down before support is removed, so the rebuilt one
        // starts without Bluetooth.
        controller.pause().stop().destroy();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = activity.firstFragment;
        tick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bluetooth is NOT available on your system.", text(dialog.findViewById(android.R.id.message)));

        SecurityManager none = System.getSecurityManager();
        // Permits everything but turns System.exit into an exception, so the exit status can be
        // checked without the JVM stopping.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            // Reached only if pressing OK did not try to exit.
            throw new AssertionError("the process did not end");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Restores the previous manager so later tests run normally.
            System.setSecurityManager(none);
        }
    }

    @Test
    public void leavingThePageStopsPollingAndDiscovery() {
        // With turnOffAtExit set and a search running, destroying the activity must end polling,
        // stop discovery, switch the adapter off and unregister the receiver.
        page.globals.turnOffAtExit = true;
        page.searchButton.performClick();
        controller.pause().stop().destroy();
        assertNull(page.updateTask);
        assertFalse(adapter.isDiscovering());
        assertFalse(adapter.isEnabled());
        List<?> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
        // The receiver is recognised by its class name within each registered entry's string form.
        assertTrue(receivers.stream().noneMatch(r -> r.toString().contains("BluetoothReceiver")));
    }

    @Test
    public void leavingThePageKeepsBluetoothOnUnlessAsked() {
        controller.pause().stop().destroy();
        // Without turnOffAtExit the adapter is left as it was.
        assertTrue(adapter.isEnabled());
    }
}
