/*
 * Timer task for ScanFragment2. Each run restarts its 500 ms IntervalTimer once it has expired. It
 * then posts an empty Runnable to the UI thread, but only while the fragment still has an
 * activity.
 */
package app.bluetooth.scanner;

import app.timing.IntervalTimer;

import java.util.TimerTask;

public class ScanRefreshTask extends TimerTask {

    public final ScanFragment2 fragment;
    public IntervalTimer throttle = new IntervalTimer(500);

    public ScanRefreshTask(ScanFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (throttle.isExpired()) {
            throttle.restart();
        }

        if (fragment.getActivity() == null) return;

        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
