/*
 * Writes a bitmap as a PNG into the shared pictures folder, has the media scanner index it and
 * shows the saved path in a toast. A null bitmap only shows a failure toast and writes nothing.
 */
package com.example.xcxyewu;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a downloaded QR code image into the device's public pictures folder.
 */
public class DonwloadSaveImg {

    public static void saveFile(Bitmap bitmap, Context context) throws IOException {
        if (bitmap == null) {
            Toast.makeText(context, "二维码获取失败，保存失败!", Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The millisecond timestamp in the name gives each save its own file, so an earlier QR
        // code is not overwritten.
        File file = new File(dir, "qrcode_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        out.close();
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
        Toast.makeText(context, "二维码已保存到" + file.getPath(), Toast.LENGTH_LONG).show();
    }
}
