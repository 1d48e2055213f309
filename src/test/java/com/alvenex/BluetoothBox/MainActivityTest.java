package com.alvenex.BluetoothBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromTheLauncherWithTheScanPage() {
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(app, activity.globalVariables);
        assertSame(activity.findViewById(R.id.toolbar), (Toolbar) activity.findViewById(R.id.toolbar));
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.firstFragment.isVisible());
        assertEquals("This Device", ((TextView) activity.firstFragment.rootView.findViewById(R.id.text_view_this_dv_title)).getText().toString());
    }
}
