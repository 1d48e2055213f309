/*
 * Settings screen that edits fields of the Application object, cast to GlobalVariables. A switch
 * image toggles turnOffAtExit, and two seek bars set discoverableSec (10 to 300) and discoverySec
 * (5 to 60). Each change is written into those shared fields as soon as the control moves, with no
 * separate save step. A discoverySec of 60 is shown as the str34 string instead of the number. The
 * close button asks MainActivity to show the scan screen, and a SettingsRefreshTask runs on a
 * Timer while the view exists.
 */
package app.bluetooth.scanner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alvenex.BluetoothBox.GlobalVariables;
import com.alvenex.BluetoothBox.MainActivity;
import com.alvenex.BluetoothBox.R;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends Fragment {

    public View rootView = null;
    /**
     * The Application object, so values written here outlive this fragment and are visible to the
     * rest of the app.
     */
    public GlobalVariables settings;

    public TimerTask refreshTask;
    public Timer refreshTimer;
    /**
     * Kept as fields so the seek bar listeners can update the labels.
     */
    public TextView discoverableSecText;
    public TextView discoverySecText;


    /**
     * This builds the view, loads the current values into the controls and starts a 100 ms refresh
     * timer that onDestroyView stops.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Assumes the fragment is attached and the application class is GlobalVariables; otherwise
        // this line throws.
        settings = (GlobalVariables)getActivity().getApplication();

        ImageButton closeButton = rootView.findViewById(R.id.image_button_settings_close);
        ImageView turnOffAtExitImage = rootView.findViewById(R.id.image_view_settings_turn_off_at_exit);
        discoverableSecText = rootView.findViewById(R.id.text_view_settings_discoverable_sec);
        discoverySecText = rootView.findViewById(R.id.text_view_settings_discovery_sec);
        SeekBar discoverableSeekBar = rootView.findViewById(R.id.seek_bar_settings_discoverable_sec);
        SeekBar discoverySeekBar = rootView.findViewById(R.id.seek_bar_settings_discovery_sec);

        turnOffAtExitImage.setImageResource(settings.turnOffAtExit ? R.drawable.switch_on : R.drawable.switch_off);

        discoverableSecText.setText(String.valueOf(settings.discoverableSec));
        // 60 is the top of the discovery range (55 + 5), so the maximum gets a text label.
        if (settings.discoverySec == 60)
            discoverySecText.setText(R.string.str34);
        else
            discoverySecText.setText(String.valueOf(settings.discoverySec));

        // Seek bars start at 0, so progress is offset by the minimum value (10 and 5).
        discoverableSeekBar.setMax(290);
        // For example, a discoverableSec of 120 sets progress 110. Progress is set before the
        // listeners are attached, so loading the values does not write back into settings.
        discoverableSeekBar.setProgress(settings.discoverableSec - 10);
        discoverySeekBar.setMax(55);
        discoverySeekBar.setProgress(settings.discoverySec - 5);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity != null)
                    ((MainActivity) activity).showFragment(MainActivity.COMMAND_SCAN);
            }
        });

        turnOffAtExitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the shared flag directly, then redraws the clicked image to match.
                settings.turnOffAtExit = !settings.turnOffAtExit;
                ((ImageView)view).setImageResource(settings.turnOffAtExit ? R.drawable.switch_on : R.drawable.switch_off);
            }
        });

        discoverableSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 50 stores 60 seconds. This also runs for programmatic changes, not only
                // user drags.
                int value = seekBar.getProgress() + 10;
                settings.discoverableSec = value;
                discoverableSecText.setText(String.valueOf(value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        discoverySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 55 gives 60, which shows str34; progress 0 gives 5.
                settings.discoverySec = seekBar.getProgress() + 5;
                if (settings.discoverySec == 60)
                    discoverySecText.setText(R.string.str34);
                else
                    discoverySecText.setText(String.valueOf(settings.discoverySec));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Each call creates a new Timer thread, so every created view depends on onDestroyView to cancel it.
        refreshTimer = new Timer();
        // The task keeps a reference to this fragment and only reaches the UI through the
        // fragment's activity.
        refreshTask = new SettingsRefreshTask(this);
        refreshTimer.schedule(refreshTask, 0, 100);

        return rootView;
    }


    @Override
    public void onDestroyView() {

        // Cancelling the Timer also discards its scheduled tasks, and repeat cancels have no
        // effect, so onDestroyView may run more than once.
        if (refreshTask != null) {
            // Dropping the task reference lets a second call skip this block.
            refreshTask.cancel();
            refreshTask = null;
        }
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
