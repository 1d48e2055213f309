/*
 * Timer task bound to a MainActivity. Each run restarts its 500 ms IntervalTimer once it has
 * expired. It then posts an empty Runnable to the activity's UI thread.
 */
package app.bluetooth.scanner;

import com.alvenex.BluetoothBox.MainActivity;

import app.timing.IntervalTimer;

import java.util.TimerTask;

public class MainRefreshTask extends TimerTask {

    public final MainActivity activity;
    public IntervalTimer throttle = new IntervalTimer(500);

    public MainRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (throttle.isExpired()) {
            throttle.restart();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

}
