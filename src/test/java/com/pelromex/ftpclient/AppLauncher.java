/*
 * Starts the app's first screen inside Robolectric and prints what a user would see. It prints the
 * toolbar title, every non-empty visible text under the main placeholder in tree order, and the
 * titles of the visible menu items. It asserts nothing, so it passes whenever start-up does not
 * throw.
 */
package com.pelromex.ftpclient;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on this machine: Robolectric is the host. It launches MainActivity through the
 * app's own classes and prints what the first screen shows. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        // try-with-resources closes the controller, which tears the activity down even if printing
        // throws.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // Idling first lets the work posted during start-up fill the screen before it is read.
            ShadowLooper.idleMainLooper();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            System.out.println("Title: " + toolbar.getTitle());
            StringBuilder texts = new StringBuilder();
            collectTexts(activity.findViewById(R.id.main_placeholder), texts);
            System.out.println("Screen:" + texts);
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    System.out.println("Menu item: " + menu.getItem(i).getTitle());
                }
            }
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Returning here skips the whole subtree, so texts inside a GONE or INVISIBLE container
        // are never printed.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels print too, each on its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
