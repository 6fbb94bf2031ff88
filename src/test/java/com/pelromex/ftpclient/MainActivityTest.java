/*
 * Starts MainActivity once under Robolectric and checks the first screen: the toolbar's title and
 * menu items, the ConnectionsListFragment in main_placeholder, and the empty-list layout.
 */
package com.pelromex.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.pelromex.ftpclient.FTPConnectionsList.ConnectionsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The first screen: the toolbar with its title and menu, and the (empty) connections list. */
    @Test
    public void startShowsToolbarMenuAndConnectionsList() {
        // try-with-resources closes the controller after the checks.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            check(controller.get());
        }
    }

    private static void check(MainActivity activity) {
        // Runs posted work, such as toolbar menu setup, before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_add).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        // The consent stand-in requires no privacy options form, so the item stays hidden.
        assertFalse(menu.findItem(R.id.privacy_settings).isVisible());

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_placeholder)
                instanceof ConnectionsListFragment);
        assertNotNull(activity.findViewById(R.id.connectionsRecyclerView));
        // No connection is saved in this test, so the empty layout must be the visible one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connections_empty_layout).getVisibility());
    }
}
