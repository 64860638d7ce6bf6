/*
 * Helpers shared by the app's tests: a polling wait that keeps draining the main looper while
 * background requests finish, QR decoding with zxing, plain file access in the app's files
 * directory, and a WeChat installed into Robolectric's package manager. installWeChat must run
 * before code that checks for WeChat, and it resets the static call log that FakeWeChatProvider
 * fills, so tests read that log only after their own install.
 */
package com.example.xcxyewu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Test helpers: waiting for the app's background requests, and WeChat stood in for. */
class Support {
    /**
     * Used both as the installed package's name and as its launcher activity.
     */
    static final ComponentName WECHAT = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");

    /** Runs the main looper until condition holds, at most 20 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 second limit; the condition is checked before each
        // sleep, so a condition already true returns at once.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling after each sleep runs callbacks that background threads have posted to the
            // main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Re-checked after the loop so a timeout fails the test with an AssertionError.
        assertTrue(condition.getAsBoolean());
    }

    /** The text of the QR code that bitmap shows. */
    static String decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads ARGB pixels row by row, using the width as the row stride.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns luminance into black and white; the decoder throws zxing's
        // NotFoundException when no QR code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    static String read(Context context, String name) throws IOException {
        // Uses the platform default charset, the same one write encodes with, so a write followed
        // by a read round-trips.
        return new String(Files.readAllBytes(new File(context.getFilesDir(), name).toPath()));
    }

    static void write(Context context, String name, String text) throws IOException {
        // Creates the file, or truncates it if it exists.
        Files.write(new File(context.getFilesDir(), name).toPath(), text.getBytes());
    }

    /** WeChat's content provider: records each mini program launch request. */
    public static class FakeWeChatProvider extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and every test until installWeChat
         * clears it.
         */
        static final List<String> calls = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            // A query on a URI ending in foo with arguments a and b is logged as "foo [a, b]";
            // null arguments are logged as "foo null".
            calls.add(uri.getLastPathSegment() + " " + Arrays.toString(args));
            // An empty cursor: one column and no rows.
            return new MatrixCursor(new String[] {"_id"});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Installs WeChat, signed as the OpenSDK expects, with its launcher and provider. */
    static void installWeChat() throws Exception {
        // Reads the OpenSDK's private expected signature through reflection, so that the fake
        // package passes the SDK's signature check.
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo pi = new PackageInfo();
        pi.packageName = WECHAT.getPackageName();
        // Signature(String) takes the signature as hex text.
        pi.signatures = new Signature[] {new Signature((String) f.get(null))};
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        spm.installPackage(pi);
        spm.addActivityIfNotPresent(WECHAT);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without this filter a MAIN/LAUNCHER query would not resolve to the WeChat activity.
        spm.addIntentFilterForActivity(WECHAT, main);
        FakeWeChatProvider.calls.clear();
        // Creates the provider and registers it under the authority the SDK queries.
        Robolectric.setupContentProvider(FakeWeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }
}
