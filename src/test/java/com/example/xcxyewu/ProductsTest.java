/*
 * Robolectric tests of the goods screen, run with the backend started before each test. They cover
 * loading an account's goods into the list, saving a tapped row's QR code as a PNG in the public
 * pictures folder, the permission tip, and hiding the keyboard on an outside touch. The count of
 * files in the pictures folder shows whether a save happened.
 */
package com.example.xcxyewu;

import static com.example.xcxyewu.Support.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    /**
     * The folder DonwloadSaveImg writes into.
     */
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void goodsOfAnAccount_andTheQrCodeOfOne() throws Exception {
        activity_products activity = Robolectric.buildActivity(activity_products.class).setup().get();
        EditText edit = activity.findViewById(R.id.products_edit);
        ListView list = activity.findViewById(R.id.lv_text_view);
        // An unknown account must show the error toast and leave the list without an adapter.
        edit.setText("nobody");
        activity.findViewById(R.id.button_pdload).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户账号有误，请咨询客服人员核对信息", ShadowToast.getTextOfLatestToast());
        assertNull(list.getAdapter());

        edit.setText("shop1");
        // The keyboard's send action must load goods just as the load button does.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> list.getAdapter() != null);
        View[] rows = new View[list.getAdapter().getCount()];
        String[] titles = new String[rows.length];
        String[] ids = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Each row is built fresh with no recycled view, so every row starts its own icon
            // download.
            rows[i] = list.getAdapter().getView(i, null, list);
            titles[i] = text(rows[i], R.id.item_title);
            ids[i] = text(rows[i], R.id.item_id);
        }
        assertArrayEquals(new String[]{"保温杯", "帆布包", "笔记本"}, titles);
        assertArrayEquals(new String[]{"id101", "id102", "id103"}, ids);
        for (View row : rows) {
            ImageView icon = row.findViewById(R.id.item_icon);
            // Every icon must arrive, which needs each row's tag to still match its URL when the
            // download ends.
            waitFor(() -> icon.getDrawable() != null);
        }

        // Tapping the second row must save a QR code that decodes to that item's page, id 102.
        list.performItemClick(rows[1], 1, 1);
        waitFor(() -> pictures.listFiles() != null && pictures.listFiles().length == 1);
        File saved = pictures.listFiles()[0];
        assertEquals("pages/goods/detail?id=102", Support.decodeQr(BitmapFactory.decodeFile(saved.getPath())));
        assertEquals("二维码已保存到" + saved.getPath(), ShadowToast.getTextOfLatestToast());

        // After a wrong account, a tapped row has no QR code to save.
        for (String account : new String[]{"nobody", "shop 1"}) {
            edit.setText(account);
            // Resetting clears the last toast, so the wait below sees only toasts caused by this
            // load.
            ShadowToast.reset();
            activity.findViewById(R.id.button_pdload).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            list.performItemClick(rows[0], 0, 0);
            waitFor(() -> "二维码获取失败，保存失败!".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, pictures.listFiles().length);
        }
    }

    @Test
    public void nothingToSaveWritesNoFile() throws Exception {
        // A null bitmap returns right after the toast, before the pictures folder is even created.
        DonwloadSaveImg.saveFile(null, RuntimeEnvironment.getApplication());
        assertTrue(pictures.listFiles() == null || pictures.listFiles().length == 0);
        assertEquals("二维码获取失败，保存失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionAnswerHidesTheTip() {
        // Granted and denied answers both hide the tip but show different toasts. Each answer gets
        // a new activity, so the tip starts out visible.
        int[] answers = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        String[] toasts = {"授权成功！", "你拒绝了权限，无法保存使用账户登录信息，如需要使用请到应用管理开启本地存储权限!"};
        for (int i = 0; i < answers.length; i++) {
            activity_products activity = Robolectric.buildActivity(activity_products.class).setup().get();
            View tip = activity.findViewById(R.id.textView4);
            assertEquals(View.VISIBLE, tip.getVisibility());
            // Calls the result callback directly with request code 10001, so no system permission
            // dialog is involved.
            activity.onRequestPermissionsResult(10001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{answers[i]});
            assertEquals(View.GONE, tip.getVisibility());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void touchOutsideTheFieldHidesTheKeyboard() {
        activity_products activity = Robolectric.buildActivity(activity_products.class).setup().get();
        EditText edit = activity.findViewById(R.id.products_edit);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        shadowOf(activity).setCurrentFocus(edit);
        imm.showSoftInput(edit, 0);
        int[] at = new int[2];
        edit.getLocationInWindow(at);
        // A touch ten pixels in from the field's left edge, at its mid-height, lands inside the
        // field and must leave the keyboard up.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + edit.getHeight() / 2, 0));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // A touch 20 pixels below the field's bottom edge lands outside it and must hide the
        // keyboard.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + edit.getHeight() + 20, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
