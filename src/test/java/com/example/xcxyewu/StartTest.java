/*
 * Robolectric tests of the app's start flow: the welcome activity's consent screen and what
 * agreeing or disagreeing leaves behind, then the main activity's three tabs and its products
 * button. Consent is judged by the file loginfirst.txt in the app's files directory, and
 * navigation by the intents the activities queue. Each shadow call made through next consumes one
 * queued intent.
 */
package com.example.xcxyewu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Pops the next queued started intent and returns its target class name; if nothing was
     * started the shadow gives null and this throws NullPointerException.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstStartAsksConsent_agreeRemembersIt() {
        // On a first launch no consent file exists, so the layout with the agree and disagree
        // buttons is shown.
        welcome first = Robolectric.buildActivity(welcome.class).setup().get();
        File consent = new File(first.getFilesDir(), "loginfirst.txt");
        first.findViewById(R.id.welcome_agree).performClick();
        assertTrue(consent.exists());
        assertEquals(activity_main.class.getName(), next(first));
        assertTrue(first.isFinishing());

        // A second launch in the same test sees the file the first one wrote, so the buttons are
        // never inflated and it goes straight to the main activity.
        welcome second = Robolectric.buildActivity(welcome.class).setup().get();
        assertNull(second.findViewById(R.id.welcome_agree));
        assertEquals(activity_main.class.getName(), next(second));
    }

    @Test
    public void disagreeClosesTheApp() {
        welcome activity = Robolectric.buildActivity(welcome.class).setup().get();
        activity.findViewById(R.id.welcome_disagree).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(new File(activity.getFilesDir(), "loginfirst.txt").exists());
        // Null here means disagreeing started nothing at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mainScreenShowsEachTab_andOpensGoods() {
        activity_main activity = Robolectric.buildActivity(activity_main.class).setup().get();
        // Index 0 is the first fragment added; the home tab is shown without any click.
        Fragment home = activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(home instanceof fragment_page1 && home.isVisible());

        activity.findViewById(R.id.tab_page2).performClick();
        // Fragment transactions commit asynchronously, so the main looper is drained before
        // visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Page 2 is added on its first click, making it index 1; a different add order would make
        // this cast fail.
        fragment_page2 page2 = (fragment_page2) activity.getSupportFragmentManager().getFragments().get(1);
        assertTrue(page2.isVisible() && !home.isVisible());
        WebView web2 = page2.getView().findViewById(R.id.wv_webview2);
        // The shadow WebView records the loadUrl call without any network access.
        assertEquals("https://cdn.storefront.example/wechat.php/show/lists/app/1", shadowOf(web2).getLastLoadedUrl());

        activity.findViewById(R.id.tab_page3).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fragment_page3 page3 = (fragment_page3) activity.getSupportFragmentManager().getFragments().get(2);
        assertTrue(page3.isVisible() && !page2.isVisible());
        WebView web3 = page3.getView().findViewById(R.id.wv_webview3);
        assertEquals("https://cdn.storefront.example/wechat.php/show/service/app/1", shadowOf(web3).getLastLoadedUrl());

        activity.findViewById(R.id.tab_page1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The same home instance becomes visible again, so tabs are hidden and shown rather than
        // recreated.
        assertTrue(home.isVisible() && !page3.isVisible());

        activity.findViewById(R.id.open_products).performClick();
        assertEquals(activity_products.class.getName(), next(activity));
    }
}
