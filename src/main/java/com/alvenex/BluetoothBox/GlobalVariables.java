/*
 * Application-wide settings object whose defaults MainActivity overwrites from saved preferences.
 */
package com.alvenex.BluetoothBox;

import android.app.Application;

public class GlobalVariables extends Application {

    public boolean turnOffAtExit = false;
    public int discoverableSec = 120;
    public int discoverySec = 12;
}
