/*
 * Shows a web detail page in a WebView for the id passed under the "key" extra, with JavaScript
 * enabled. Links with the "js" scheme and the "openregedit" authority are intercepted. Their
 * regapp_id and regapp_url query values, with the manifest channel appended, either open a mini
 * program through Class_tools.openxcx or start activity_addusers when no id is present. The top
 * bar's back button finishes the activity.
 */
package com.example.xcxyewu;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class activity_webinfo extends AppCompatActivity {
    /**
     * Read once from manifest meta-data in onCreate. If the lookup fails it stays null, and regurl
     * then ends in "?channel=null".
     */
    public String appchannel=null;
    private ApplicationInfo appInfo = null;
    private String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webinfo);
        try {
            PackageManager packageManager = this.getPackageManager();
            appInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            appchannel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        topbar();
        Bundle extras = getIntent().getExtras();
        // For example, a key of "7" loads the detail path ending in id/7/app/1.
        String id = extras.getString("key");
        System.out.println("webinfo print :::::::" + id.toString());
        url = "https://cdn.storefront.example/wechat.php/show/detail/id/" + id + "/app/1";

               WebView show_web = findViewById(R.id.webview_webinfo);
               show_web.getSettings().setJavaScriptEnabled(true);
               show_web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
               show_web.loadUrl(url);
               show_web.setWebViewClient(new WebViewClient() {
             @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.getSettings().setJavaScriptEnabled(true);
                try {
                    Uri uri = Uri.parse(url);
                    // A URL without a scheme makes getScheme return null. The resulting exception
                    // is caught, and returning false lets the WebView load the URL itself.
                    if(uri.getScheme().equals("js"))
                     {
                         System.out.println("requesttttttttt"+uri.getScheme());
                         System.out.println("requesttttttttt"+uri.getAuthority().equals("openregedit"));
                         if(uri.getAuthority().equals("openregedit")){
                             String regid = uri.getQueryParameter("regapp_id");
                             // An absent regapp_url parameter turns into the text "null" before
                             // the channel suffix.
                             String regurl = uri.getQueryParameter("regapp_url")+"?channel="+appchannel;
                             // With a non-empty regapp_id the mini program is opened via openxcx,
                             // but only when Class_tools.isInstalled returns true for
                             // com.tencent.mm. Otherwise a toast asks the user to install the
                             // client.
                             if(regid != null && !regid.isEmpty())
                             {
                                 System.out.println("request ::::regid ===="+regid+" regurl ==="+regurl);
                                 Class_tools class_tools = new Class_tools();
                                 if(Class_tools.isInstalled(activity_webinfo.this.getWindow().getContext(),"com.tencent.mm"))
                                    {
                                        class_tools.openxcx(regid,regurl,activity_webinfo.this.getApplication(),0);
                                    }
                                 else
                                 {
                                     Toast.makeText(activity_webinfo.this.getWindow().getContext(), "需要跳转到微信小程序，请安装微信客户端后尝试!", Toast.LENGTH_SHORT).show();
                                 }
                             }
                             else
                             {
                                 // An absent or empty regapp_id opens the registration screen
                                 // instead of a mini program.
                                 Intent i = new Intent(activity_webinfo.this.getApplication(), activity_addusers.class);
                                 startActivity(i);


                             }

                         }


                         // Every js-scheme URL is consumed here, including ones with other
                         // authorities, so the WebView never tries to load it.
                         return true;
                     }
                }catch (Exception e)
                {
                    return false;
                }
                 return super.shouldOverrideUrlLoading(view, url);
             }
         });

    }
    /**
     * Sets up the top bar: a blank left-aligned title, a back button that finishes the activity,
     * and a light-gray bottom divider.
     */
    private void topbar(){
        QMUITopBarLayout mTopBar = findViewById(R.id.qmuitop_webinfo);
        System.out.println("topbarrrrrrrrr");
        mTopBar.setTitle("  ");
        mTopBar.setTitleGravity(Gravity.LEFT);
        mTopBar.addLeftImageButton(R.mipmap.backbutton, R.layout.activity_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Setting even an empty click listener makes the bar clickable, so taps on it are not
        // passed to the views beneath.
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mTopBar.onlyShowBottomDivider(0, 0, 1, Color.LTGRAY);
    }
}
