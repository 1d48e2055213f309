package app.bluetooth.scanner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alvenex.BluetoothBox.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This fragment shows fragment_x and drives a 100 ms ScanRefreshTask whose timer lives from onCreateView
 * until onDestroyView.
 */
public class ScanFragment2 extends Fragment {
    public View rootView;

    public Timer refreshTimer;
    public TimerTask refreshTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_x, container, false);

        // Each call starts a new Timer thread, and only onDestroyView cancels it.
        refreshTimer = new Timer();
        refreshTask = new ScanRefreshTask(this);
        refreshTimer.schedule(refreshTask, 0, 100);
        return rootView;
    }

    @Override
    public void onDestroyView() {

        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        // Calling Timer.cancel repeatedly has no further effect, so onDestroyView is harmless to run twice.
        if (refreshTimer != null)
            refreshTimer.cancel();

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {

        if (context != null) {
            super.onAttach(context);
        }
    }
}
