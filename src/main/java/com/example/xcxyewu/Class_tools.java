package com.example.xcxyewu;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

/**
 * Helpers shared by the screens: tip dialogs, files in the app's files folder, and the hand-off
 * to a WeChat mini program.
 */
public class Class_tools {

    public void closetip(final QMUITipDialog tipDialog) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                tipDialog.dismiss();
            }
        }, 1500);
    }

    public boolean existsFile(Context context, String filename) {
        return new File(context.getFilesDir(), filename).exists();
    }

    public boolean delfile(Context context, String filename) {
        return new File(context.getFilesDir(), filename).delete();
    }

    /**
     * Opens mini program id at path in WeChat; scene is the mini program type (0 release, 1 test,
     * 2 preview). Nothing opens when WeChat is not installed.
     */
    public void openxcx(String id, String path, Context context, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, context.getString(R.string.wechat_appid));
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = id;
        req.path = path;
        req.miniprogramType = scene;
        api.sendReq(req);
    }

    /**
     * True when the app with package name pkg is installed.
     */
    public static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
