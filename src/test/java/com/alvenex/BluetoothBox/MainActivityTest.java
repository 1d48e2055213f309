/*
 * Robolectric tests of MainActivity together with its application object GlobalVariables: launch
 * from the launcher intent, page changes by menu and back key, the settings page and its stored
 * values, the permission request, and the second page's timer. Pages are switched with
 * showFragment and command constants, and the main looper is drained after each action so fragment
 * changes have settled before asserting. The application object outlives each activity, so values
 * written to it are what the next activity built reads and saves.
 */
package com.alvenex.BluetoothBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private GlobalVariables app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        app = (GlobalVariables) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must resolve to MainActivity, so the launch entry itself is checked
        // too.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void leave() {
        // Some tests destroy or rebuild the activity themselves, so teardown only runs on one
        // still alive.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
    }

    private void back() {
        // Calls onKeyDown directly, so the activity's own back handling is what gets tested.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void page(int page) {
        activity.showFragment(page);
        idle();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void startsFromTheLauncherWithTheScanPage() {
        assertSame(app, activity.globalVariables);
        // The toolbar serves as the support action bar, so a title set on one shows on the other.
        activity.getSupportActionBar().setTitle("Scanner");
        assertEquals("Scanner", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Page 0 is the scan page held in firstFragment.
        assertEquals(0, activity.currentPage);
        assertTrue(activity.firstFragment.isVisible());
        assertEquals("This Device", text(activity.findViewById(R.id.text_view_this_dv_title)));
        assertEquals("Start Search", text(activity.findViewById(R.id.text_view_search_start_stop)));
    }

    @Test
    public void settingsMenuItemSwitchesBetweenScanAndSettings() {
        menu();
        assertEquals(2, activity.currentPage);
        assertTrue(activity.thirdFragment.isVisible());
        assertTrue(activity.firstFragment.isHidden());

        menu();
        assertEquals(0, activity.currentPage);
        assertTrue(activity.firstFragment.isVisible());
        assertTrue(activity.thirdFragment.isHidden());

        page(MainActivity.COMMAND_NEW_SCAN);
        menu();
        // From the new-scan page the menu item leaves the page number at 1.
        assertEquals(1, activity.currentPage);
    }

    @Test
    public void backKeyLeavesSettingsThenTheApp() {
        page(MainActivity.COMMAND_NEW_SCAN);
        back();
        // Back on the new-scan page keeps the app open and the page at 1.
        assertEquals(1, activity.currentPage);
        assertFalse(activity.isFinishing());

        page(MainActivity.COMMAND_SETTINGS);
        back();
        // Back from settings returns to the scan page; only back on the scan page finishes the
        // activity.
        assertEquals(0, activity.currentPage);
        assertFalse(activity.isFinishing());

        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsPageEditsTheSettings() {
        page(MainActivity.COMMAND_SETTINGS);
        ImageView turnOff = activity.findViewById(R.id.image_view_settings_turn_off_at_exit);
        SeekBar discoverable = activity.findViewById(R.id.seek_bar_settings_discoverable_sec);
        SeekBar discovery = activity.findViewById(R.id.seek_bar_settings_discovery_sec);
        TextView discoverableText = activity.findViewById(R.id.text_view_settings_discoverable_sec);
        TextView discoveryText = activity.findViewById(R.id.text_view_settings_discovery_sec);
        // Defaults on a fresh start: 120 s discoverable, 12 s discovery, turn-off switch off.
        assertEquals("120", text(discoverableText));
        assertEquals("12", text(discoveryText));
        assertEquals(R.drawable.switch_off, shadowOf(turnOff.getDrawable()).getCreatedFromResId());

        turnOff.performClick();
        assertTrue(app.turnOffAtExit);
        assertEquals(R.drawable.switch_on, shadowOf(turnOff.getDrawable()).getCreatedFromResId());

        // Progress is mapped onto each setting's range: discoverable runs from 10 s at 0 to 300 s
        // at the maximum, discovery from 5 s to 60 s, which is shown as "No limit".
        discoverable.setProgress(0);
        assertEquals(10, app.discoverableSec);
        assertEquals("10", text(discoverableText));
        discoverable.setProgress(discoverable.getMax());
        assertEquals(300, app.discoverableSec);
        discovery.setProgress(0);
        assertEquals(5, app.discoverySec);
        assertEquals("5", text(discoveryText));
        discovery.setProgress(discovery.getMax());
        assertEquals(60, app.discoverySec);
        assertEquals("No limit", text(discoveryText));

        activity.findViewById(R.id.image_button_settings_close).performClick();
        idle();
        assertEquals(0, activity.currentPage);
        assertTrue(activity.firstFragment.isVisible());

        // the scan page's next discoverable request takes the new time
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        // Activities started earlier are drained first, so the next one read is the discoverable
        // request.
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) ;
        activity.firstFragment.discoverableIcon.performClick();
        // The request takes 300 s, the value set by the seek bar maximum.
        assertEquals(300, shadow.getNextStartedActivity().getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void settingsAreKeptAcrossStarts() {
        // Settings live in the ConfigIni preferences; a fresh start has no discovery key yet and
        // uses the defaults.
        SharedPreferences prefs = app.getSharedPreferences("ConfigIni", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("settingsDiscoverySec"));
        assertFalse(app.turnOffAtExit);
        assertEquals(120, app.discoverableSec);
        assertEquals(12, app.discoverySec);

        app.turnOffAtExit = true;
        app.discoverableSec = 200;
        app.discoverySec = 30;
        controller.pause().stop();
        // Stopping the activity is enough to write the settings out.
        assertEquals(30, prefs.getInt("settingsDiscoverySec", 0));
        controller.destroy();

        // Cleared on the application object, so the checks below pass only if a new activity reads
        // the stored values back.
        app.turnOffAtExit = false;
        app.discoverableSec = 0;
        app.discoverySec = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(app.turnOffAtExit);
        assertEquals(200, app.discoverableSec);
        assertEquals(30, app.discoverySec);
    }

    @Test
    public void missingPermissionsAreAskedAndADenialFinishes() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // All of MainActivity.permissions are asked at once with request code 0.
        assertEquals(0, request.requestCode);
        assertEquals(MainActivity.permissions.length, request.requestedPermissions.length);

        // An empty result does not finish the activity, while a single -1, PERMISSION_DENIED,
        // among six results does.
        activity.onRequestPermissionsResult(0, MainActivity.permissions, new int[0]);
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(0, MainActivity.permissions, new int[]{0, 0, 0, 0, 0, -1});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondPageShowsItsViewAndRunsItsTimerWithIt() {
        page(MainActivity.COMMAND_NEW_SCAN);
        assertTrue(activity.secondFragment.isVisible());
        // The second page has its root view and refreshTask while shown, and destroying the
        // activity clears the task.
        assertNotNull(activity.secondFragment.rootView);
        assertNotNull(activity.secondFragment.refreshTask);
        assertTrue(activity.firstFragment.isHidden());

        controller.pause().stop().destroy();
        assertNull(activity.secondFragment.refreshTask);
    }
}
