/*
 * Robolectric tests that start MainActivity and check the ad surfaces: the banner in the ad
 * container, the privacy-settings menu item and the native ad in the transfer dialog. Counters on
 * MobileAds and ConsentForm measure how many requests or form displays each step causes. Static
 * switches on BillingClient and ConsentInformation select the paid and form-available cases.
 * Because those switches are static, tearDown resets them and closes every activity that was
 * started, so one test's setup does not carry into the next.
 */
package com.pelromex.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 10: banner, privacy options and the native ad, through the ad and consent stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : activities) {
            controller.close();
        }
        BillingClient.setPaidForTest(false);
        ConsentInformation.setFormAvailableForTest(false);
    }

    /**
     * setup drives the activity to the resumed state. Idling the main looper then runs the work
     * posted during start-up before the caller inspects any views.
     */
    private MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void bannerLoadsAfterConsentUnlessAdsRemoved() {
        // The count is taken as a baseline because tearDown never resets the counter; each assert
        // checks the delta from it.
        int requests = MobileAds.requestCount();
        FrameLayout container = startMain().findViewById(R.id.ad_container);
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(requests + 1, MobileAds.requestCount());

        // Once the paid switch is on, a fresh activity leaves the container empty and GONE. The
        // count stays at requests + 1, meaning this second start made no request.
        BillingClient.setPaidForTest(true);
        container = startMain().findViewById(R.id.ad_container);
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(requests + 1, MobileAds.requestCount());
    }

    @Test
    public void privacyItemOpensTheConsentForm() {
        Toolbar toolbar = startMain().findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.privacy_settings).isVisible());

        // A new activity is started after flipping the switch, and only that one is checked for
        // the visible item.
        ConsentInformation.setFormAvailableForTest(true);
        Menu menu = ((Toolbar) startMain().findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.privacy_settings).isVisible());
        int shown = ConsentForm.shownCount();
        // performIdentifierAction returns true when the item was handled, and shownCount must then
        // rise by exactly one.
        assertTrue(menu.performIdentifierAction(R.id.privacy_settings, 0));
        assertEquals(shown + 1, ConsentForm.shownCount());
    }

    @Test
    public void transferDialogRequestsNativeAdAndKeepsItHiddenWithoutOne() {
        MainActivity activity = startMain();
        int requests = MobileAds.requestCount();
        EnhancedTransferProgressDialog.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Advancing the looper clock three seconds runs the dialog's delayed work. The native ad
        // view must stay GONE while exactly one new request was made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(requests + 1, MobileAds.requestCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.native_ad_view).getVisibility());
        // Closes the dialog through the class's static dismiss so it does not outlive the test.
        EnhancedTransferProgressDialog.dismiss();
    }
}
