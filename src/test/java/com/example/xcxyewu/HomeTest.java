package com.example.xcxyewu;

import static com.example.xcxyewu.Support.read;
import static com.example.xcxyewu.Support.waitFor;
import static com.example.xcxyewu.Support.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import backend.Backend;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The account page that the check is expected to load and save once shop1 is authorised.
     */
    static final String PAGE = "https://cdn.storefront.example/wechat.php/show/index/account/shop1";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Captured once, so that each test can restore the real proxy selector and crash handler after
     * changing them.
     */
    private static final ProxySelector PROXIES = ProxySelector.getDefault();
    private static final Thread.UncaughtExceptionHandler CRASHES = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    @After
    public void serverUp() {
        ProxySelector.setDefault(PROXIES);
        Thread.setDefaultUncaughtExceptionHandler(CRASHES);
    }

    /** Sends the app's requests to a closed port, as when the network is down. */
    private static void serverDown() {
        // Port 1 on the loopback address refuses connections, so requests that consult the default
        // selector fail quickly.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
    }

    /** Lets the app's background requests end and their answers reach the screen. */
    private static void settle() throws InterruptedException {
        // Two rounds of sleeping a second and draining the main looper give background work time
        // to finish. They also let its posted callbacks run, including work those callbacks start.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Bitmap shownQr(activity_main activity) throws InterruptedException {
        ImageView qr = activity.findViewById(R.id.imageView2);
        // Waits until the QR image view holds a non-null bitmap, since that image is filled after
        // a background download.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) qr.getDrawable()).getBitmap() != null);
        return ((BitmapDrawable) qr.getDrawable()).getBitmap();
    }

    private static String next(activity_main activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeShowsOfficialQrCode_andKeepsItsTicket() throws Exception {
        activity_main activity = Robolectric.buildActivity(activity_main.class).setup().get();
        WebView web = activity.findViewById(R.id.wv_webview1);
        // Before any account is authorised, the home web view starts on the index page.
        assertEquals("http://cdn.qrportal.example/wechat.php/show/index", shadowOf(web).getLastLoadedUrl());
        String scanned = Support.decodeQr(shownQr(activity));
        String ticket = read(app, "ticket.txt");
        // The decoded QR content must end with the ticket the app wrote to ticket.txt, which ties
        // the shown code to the stored ticket.
        assertEquals("http://tx.qrportal.example/wechat.php/index/scan/ticket/" + ticket, scanned);
        // df.txt must hold a timestamp in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(read(app, "df.txt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void checkFailsUntilAuthorised_thenShowsTheAccountPage() throws Exception {
        activity_main activity = Robolectric.buildActivity(activity_main.class).setup().get();
        activity.findViewById(R.id.checkfile).performClick();
        // Before authorisation, the check must lead to the registration screen and leave a tip
        // dialog showing.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(activity_addusers.class.getName(), next(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The account's owner scans the official QR code in WeChat.
        new URL(Support.decodeQr(shownQr(activity)) + "?account=shop1").openStream().close();
        // After the scan, a second check must load the account page, save its URL and hide both
        // floating views.
        activity.findViewById(R.id.checkfile).performClick();
        WebView web = activity.findViewById(R.id.wv_webview1);
        waitFor(() -> PAGE.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(PAGE, read(app, "showweburl.txt"));
        assertEquals(View.GONE, activity.findViewById(R.id.floatloding).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.floattop).getVisibility());
        Dialog ok = ShadowDialog.getLatestDialog();
        assertTrue(ok.isShowing());
        // Advancing the main looper two seconds runs any delayed dismiss, such as the 1500 ms one
        // closetip posts, so the dialog must be closed afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ok.isShowing());

        // With the server out of reach, a new check changes nothing.
        serverDown();
        activity.findViewById(R.id.checkfile).performClick();
        settle();
        // When the server is unreachable, a check must neither show a dialog nor start another
        // screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void homeOutlivesFailedAndLateReplies() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Background threads that die with an uncaught exception are collected here instead of
        // ending the run; the last assertion expects none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        serverDown();
        ActivityController<activity_main> controller = Robolectric.buildActivity(activity_main.class).setup();
        // The first fragment the main screen adds is the start page, so index 0 is the home
        // fragment.
        fragment_page1 home = (fragment_page1) controller.get().getSupportFragmentManager().getFragments().get(0);
        settle();
        ProxySelector.setDefault(PROXIES);
        // An answer without a QR code.
        home.getSyn("http://tx.qrportal.example/wechat.php/index/check_mini_status/ticket/none");
        settle();

        write(app, "showweburl.txt", "");
        // readFile runs on a daemon thread with a five-second limit, so a read of an empty file
        // that never returns fails the test instead of hanging it.
        FutureTask<String> read = new FutureTask<>(() -> home.readFile("showweburl.txt"));
        Thread reader = new Thread(read);
        reader.setDaemon(true);
        reader.start();
        assertEquals("", read.get(5, TimeUnit.SECONDS));

        // The answer comes after the screen is left.
        controller.pause().stop().destroy();
        // This reply arrives after destroy, once the screen's views are gone, and it must not
        // throw on any thread.
        home.getSyn("http://tx.qrportal.example/wechat.php/index/get_official_qrcode");
        settle();
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void reopenShowsTheSavedPageAtOnce() throws Exception {
        // A saved page URL must load at creation, with the floating views already hidden, without
        // waiting for the server.
        write(app, "showweburl.txt", PAGE);
        activity_main activity = Robolectric.buildActivity(activity_main.class).setup().get();
        WebView web = activity.findViewById(R.id.wv_webview1);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.floatloding).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.floattop).getVisibility());
    }

    @Test
    public void homeButtons() throws Exception {
        // With activity checks on, Robolectric fails a start that no installed activity resolves,
        // as a device without WeChat would.
        shadowOf(app).checkActivities(true);
        activity_main activity = Robolectric.buildActivity(activity_main.class).setup().get();
        activity.findViewById(R.id.openwechat).performClick();
        assertEquals("需要跳转到微信小程序，请安装微信客户端后尝试!", ShadowToast.getTextOfLatestToast());
        Support.installWeChat();
        // Android starts an explicit component whatever its filters; Robolectric would match them.
        shadowOf(app).checkActivities(false);
        activity.findViewById(R.id.openwechat).performClick();
        assertEquals(Support.WECHAT, shadowOf(activity).getNextStartedActivity().getComponent());

        View floatloding = activity.findViewById(R.id.floatloding);
        // floathidden hides the floating panel, and loadingshow shows it again.
        activity.findViewById(R.id.floathidden).performClick();
        assertEquals(View.GONE, floatloding.getVisibility());
        activity.findViewById(R.id.loadingshow).performClick();
        assertEquals(View.VISIBLE, floatloding.getVisibility());
    }

    @Test
    public void homePageLinks() throws Exception {
        // Writing loginfirst.txt beforehand lets its deletion by the updataprivate link be checked
        // below.
        write(app, "showweburl.txt", PAGE);
        write(app, "loginfirst.txt", "1");
        Support.installWeChat();
        activity_main activity = Robolectric.buildActivity(activity_main.class).setup().get();
        WebView web = activity.findViewById(R.id.wv_webview1);
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.shouldOverrideUrlLoading(web, "js://openregedit?regapp_id=gh_1&regapp_url=pages/a");
        // The launch carries the mini program id and path, with ?channel=official appended for
        // openregedit links, and type 0.
        assertEquals(Arrays.asList("launchWXMiniprogram [wx0000000000000000, gh_1, pages/a?channel=official, 0, ]"),
                Support.FakeWeChatProvider.calls);
        assertEquals(Support.WECHAT, shadowOf(activity).getNextStartedActivity().getComponent());

        // Without regapp_id, the link opens the registration screen instead of a mini program.
        client.shouldOverrideUrlLoading(web, "js://openregedit?regapp_url=pages/a");
        assertEquals(activity_addusers.class.getName(), next(activity));

        // updataprivate deletes the consent record and reopens the welcome screen, while the web
        // view keeps the page it had.
        client.shouldOverrideUrlLoading(web, "js://updataprivate");
        assertFalse(new File(app.getFilesDir(), "loginfirst.txt").exists());
        assertEquals(welcome.class.getName(), next(activity));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }
}
