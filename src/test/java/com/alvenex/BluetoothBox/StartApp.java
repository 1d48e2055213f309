/*
 * Launches the app's MainActivity under Robolectric through JUnit, lets its first posted updates
 * run, then prints the toolbar title and the visible text of the first fragment's views. main runs
 * the single test and turns its outcome into the process exit code.
 */
package com.alvenex.BluetoothBox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app in its host, Robolectric, from the manifest's launcher activity, as
 * Android does, and prints what the first screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Exits with 0 only when start passed; any exception during setup or printing fails it and
        // gives 1.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent gives MainActivity the same action and category as a real launch;
        // setup() runs create, start and resume and makes it visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Lets the scan page's 100 ms poll post its first updates to the main looper.
        Thread.sleep(300);
        // Runs every task queued so far on the paused main looper; without it, the posted updates
        // would not appear in the printed text.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // rootView must already exist, so the fragment's view has to be created during setup.
        print(activity.firstFragment.rootView);
        activity.finish();
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // Line breaks become " | " so each TextView prints on one line, e.g. "A\nB" prints "A
            // | B"; other leaf views print nothing.
            System.out.println(((TextView) view).getText().toString().replace("\n", " | "));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
