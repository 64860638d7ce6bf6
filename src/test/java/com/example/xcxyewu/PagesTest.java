package com.example.xcxyewu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Clicks a tab button, then drains the main looper so the fragment transaction commits before
     * the tab's web view is looked up.
     */
    private static WebView tab(activity_main activity, int button, int webview) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(webview);
    }

    @Test
    public void tab2DetailLinkOpensDetail() {
        activity_main activity = Robolectric.buildActivity(activity_main.class).setup().get();
        WebView web = tab(activity, R.id.tab_page2, R.id.wv_webview2);
        // A newact link must start the detail screen with its id passed as the key extra.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "js://newact?id=42");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity_webinfo.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("key"));
    }

    @Test
    public void tab3LinksOpenMiniProgramsOnlyWithWeChat() throws Exception {
        activity_main activity = Robolectric.buildActivity(activity_main.class).setup().get();
        WebView web = tab(activity, R.id.tab_page3, R.id.wv_webview3);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "js://openregedit?regapp_id=gh_3&regapp_url=pages/c");
        // Without WeChat installed, an openregedit link only shows a toast and starts nothing.
        assertEquals("需要跳转到微信小程序，请安装微信客户端后尝试!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Support.installWeChat();
        client.shouldOverrideUrlLoading(web, "js://openwechat?app_id=gh_2&app_url=pages/b");
        client.shouldOverrideUrlLoading(web, "js://openregedit?regapp_id=gh_3&regapp_url=pages/c");
        // openwechat passes its path unchanged, while openregedit appends ?channel=official; both
        // use type 0.
        assertEquals(Arrays.asList("launchWXMiniprogram [wx0000000000000000, gh_2, pages/b, 0, ]",
                "launchWXMiniprogram [wx0000000000000000, gh_3, pages/c?channel=official, 0, ]"),
                Support.FakeWeChatProvider.calls);
    }

    private static void loadsAndGoesBack(Activity activity, String url) {
        WebView web = activity.findViewById(R.id.webview_webinfo);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The back button has the view id R.layout.activity_contact, given where the top bar adds
        // it.
        activity.findViewById(R.layout.activity_contact).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailLoadsItsPage_andBackCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_webinfo.class).putExtra("key", "42");
        // The key extra becomes the id segment of the URL: key 42 gives .../detail/id/42/app/1.
        loadsAndGoesBack(Robolectric.buildActivity(activity_webinfo.class, intent).setup().get(),
                "https://cdn.storefront.example/wechat.php/show/detail/id/42/app/1");
    }

    @Test
    public void registrationLoadsItsPage_andBackCloses() {
        loadsAndGoesBack(Robolectric.buildActivity(activity_addusers.class).setup().get(),
                "https://cdn.storefront.example/wechat.php/show/reg/app/1");
    }
}
