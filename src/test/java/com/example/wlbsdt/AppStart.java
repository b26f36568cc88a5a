/*
 * Boots MainActivity through Robolectric's create, start and resume cycle and prints what a launch
 * leaves behind. It reports the Application class, the activity class, the address last loaded
 * into the web view and whether the welcome image shows. Nothing is asserted, so it only reports.
 */
package com.example.wlbsdt;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints what the screen holds (README: start command). */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        // The shadow records loadUrl calls without fetching anything, so this is the requested
        // address, not a rendered page.
        System.out.println("Page loaded in webView1: " + shadowOf(activity.webView).getLastLoadedUrl());
        boolean shown = activity.findViewById(R.id.welcomeImageView).getVisibility() == View.VISIBLE;
        System.out.println("Welcome image: " + (shown ? "shown" : "hidden"));
    }
}
