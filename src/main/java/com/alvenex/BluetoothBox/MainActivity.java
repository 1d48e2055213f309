/*
 * Hosts the app's single screen: sets up the toolbar, asks for missing runtime permissions, loads
 * a banner ad, and copies three saved settings from the "ConfigIni" preferences into the shared
 * GlobalVariables application object. Pages are fragments stacked in one container and switched by
 * showFragment, which records the visible page in currentPage. The menu settings item and the back
 * key read that field to decide where to go. A java.util.Timer runs a MainRefreshTask every 100 ms
 * from creation until onDestroy cancels it. Settings go back to preferences through saveSettings
 * on both onStop and onDestroy.
 */
package com.alvenex.BluetoothBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.bluetooth.scanner.MainRefreshTask;
import app.bluetooth.scanner.PlaceholderListener;
import app.bluetooth.scanner.ScanFragment;
import app.bluetooth.scanner.ScanFragment2;
import app.bluetooth.scanner.SettingsFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Timer thread that drives pollTask; created in onCreate and cancelled in onDestroy.
     */
    public Timer timer;
    public TimerTask pollTask;

    /**
     * If any one of these is denied, the whole array is requested in one call with request code 0,
     * which onRequestPermissionsResult matches.
     */
    public static final String[] permissions = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    public ScanFragment firstFragment;
    public ScanFragment2 secondFragment;
    public SettingsFragment thirdFragment;
    public FragmentManager fragmentManager;
    /**
     * Last command passed to showFragment, one of the COMMAND_ constants; it starts at 0, which
     * equals COMMAND_SCAN.
     */
    public int currentPage;

    public GlobalVariables globalVariables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);


        // Runtime permission requests exist only from API 23; older versions grant manifest
        // permissions at install, so the block is skipped there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Use the new permission system
            for (String permission : permissions) {
                // The loop stops at the first denied permission and requests the full array, so at
                // most one request is made per onCreate call.
                if (checkCallingOrSelfPermission(permission)
                        == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(permissions, 0);
                    break;
                }
            }

        }

        // Initialize the Mobile Ads SDK
        PlaceholderListener placeholderListener = new PlaceholderListener(this);
        MobileAds.initialize(this, placeholderListener);

        AdRequest.Builder builder = new AdRequest.Builder();
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(builder.build());


        // The cast succeeds only when the manifest names GlobalVariables as the application class;
        // otherwise it throws ClassCastException.
        globalVariables = (GlobalVariables) getApplication();
        SharedPreferences UserPrefs = getSharedPreferences("ConfigIni", Context.MODE_PRIVATE);
        // These defaults repeat the field initializers, so a first run with nothing saved keeps
        // false, 120 and 12.
        globalVariables.turnOffAtExit = UserPrefs.getBoolean("settingsIsTurnOffAtExit", false);
        globalVariables.discoverableSec = UserPrefs.getInt("settingsDiscoverableSec", 120);
        globalVariables.discoverySec = UserPrefs.getInt("settingsDiscoverySec", 12);

        // Must be set before showFragment, which begins every transaction on it.
        fragmentManager = getSupportFragmentManager();
        showFragment(COMMAND_SCAN);

        // Refresh every 100 ms
        timer = new Timer();
        pollTask = new MainRefreshTask(MainActivity.this);
        // Delay 0 runs the task at once, then every 100 ms on the timer's own thread rather than
        // the UI thread.
        timer.schedule(pollTask, 0, 100);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Toggles between the scan and settings pages; on the COMMAND_NEW_SCAN page the item is
        // still reported as handled, but nothing changes.
        if (id == R.id.action_settings) {
            if(currentPage == COMMAND_SCAN) showFragment(COMMAND_SETTINGS);
            else if(currentPage == COMMAND_SETTINGS) showFragment(COMMAND_SCAN);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Saving here as well as in onDestroy keeps settings even when the process is killed after
        // stopping and onDestroy never runs.
        saveSettings();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        saveSettings();
        // Cancelling the task and then the timer ends the polling; Timer.cancel also lets the
        // timer thread end instead of outliving the activity.
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (timer != null ) timer.cancel();
        super.onDestroy();
    }

    public final void saveSettings() {
        // Uses the same file name and keys that onCreate reads, so renaming either side stops
        // values from being restored.
        SharedPreferences.Editor UserPrefsEditor = getSharedPreferences("ConfigIni", Context.MODE_PRIVATE).edit();
        UserPrefsEditor.putBoolean("settingsIsTurnOffAtExit", globalVariables.turnOffAtExit);
        UserPrefsEditor.putInt("settingsDiscoverableSec", globalVariables.discoverableSec);
        UserPrefsEditor.putInt("settingsDiscoverySec", globalVariables.discoverySec);
        // apply writes to disk asynchronously and returns at once, so onStop and onDestroy do not
        // block on the write.
        UserPrefsEditor.apply();
    }

    /**
     * Page ids passed to showFragment and stored in currentPage.
     */
    public static final int COMMAND_SCAN = 0;
    public static final int COMMAND_NEW_SCAN = 1;
    public static final int COMMAND_SETTINGS = 2;


    /**
     * Each fragment is created once and kept in its field, so later calls reuse the same instance.
     * The requested fragment gets show and every other existing one gets hide, each in its own
     * transaction ended with commit.
     */
    public void showFragment(int command)
    {
        switch (command) {
            case COMMAND_SCAN:
                if (firstFragment == null) {
                    firstFragment = new ScanFragment();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // This replaces what the container holds; the other two fragments are added.
                    fragmentTransaction.replace(R.id.frame_for_fragments, firstFragment);
                    fragmentTransaction.commit();
                }

                // Always true at this point, because the block above creates the fragment when it
                // is missing.
                if(firstFragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.show(firstFragment);
                    fragmentTransaction.commit();
                }

                if(secondFragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.hide(secondFragment);
                    fragmentTransaction.commit();
                }

                if(thirdFragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.hide(thirdFragment);
                    fragmentTransaction.commit();
                }

                break;
            case COMMAND_NEW_SCAN:
                // Created once and added alongside whatever the container already holds, so the
                // scan fragment stays attached but hidden.
                if (secondFragment == null) {
                    secondFragment = new ScanFragment2();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.add(R.id.frame_for_fragments, secondFragment);
                    fragmentTransaction.commit();
                }

                if(firstFragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.hide(firstFragment);
                    fragmentTransaction.commit();
                }

                if(secondFragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.show(secondFragment);
                    fragmentTransaction.commit();
                }

                if(thirdFragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.hide(thirdFragment);
                    fragmentTransaction.commit();
                }

                break;
            case COMMAND_SETTINGS:
                // Created once and added like the second page; toggling back to scan only hides
                // it.
                if (thirdFragment == null) {
                    thirdFragment = new SettingsFragment();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.add(R.id.frame_for_fragments, thirdFragment);
                    fragmentTransaction.commit();
                }

                if(firstFragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.hide(firstFragment);
                    fragmentTransaction.commit();
                }

                if(secondFragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.hide(secondFragment);
                    fragmentTransaction.commit();
                }

                if(thirdFragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.show(thirdFragment);
                    fragmentTransaction.commit();
                }
                break;
        }

        // Set for any command, including a value that matches no case; in that case no transaction
        // runs, but currentPage still changes.
        currentPage = command;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the settings page returns to scan; on the scan page it runs the default back
        // handling; on the COMMAND_NEW_SCAN page it does nothing.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(currentPage == COMMAND_SETTINGS) showFragment(COMMAND_SCAN);
            else if(currentPage == COMMAND_SCAN) {
                onBackPressed();
            }
        }
        // Returns false in every case, so the key is reported as not handled.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Any entry that is not granted finishes the activity; an empty array, as when the
                // request is interrupted, leaves it running.
                for(int i = 0; i < grantResults.length; i++) {

                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }
                }
            }
        }
    }

}
