/*
 * Timer task that SettingsFragment schedules every 100 ms. Each run restarts its 500 ms
 * IntervalTimer once it has expired, then posts an empty Runnable to the UI thread.
 */
package app.bluetooth.scanner;

import android.app.Activity;

import app.timing.IntervalTimer;

import java.util.TimerTask;

public class SettingsRefreshTask extends TimerTask {

    public final SettingsFragment fragment;
    public IntervalTimer throttle = new IntervalTimer(500);

    public SettingsRefreshTask(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (throttle.isExpired()) {
            throttle.restart();
        }

        // Reading getActivity once keeps the null check and the post on the same reference, since
        // this runs on the Timer thread.
        Activity activity = fragment.getActivity();
        // A null from getActivity() skips this tick.
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
