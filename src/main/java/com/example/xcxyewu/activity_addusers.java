/*
 * Shows a top bar whose back button closes the screen, and a web view with JavaScript on that
 * loads the registration page.
 */
package com.example.xcxyewu;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

/**
 * Registration: the service's form for a new mini program, shown when the account has none yet.
 */
public class activity_addusers extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webinfo);
        QMUITopBarLayout mTopBar = findViewById(R.id.qmuitop_webinfo);
        mTopBar.setTitle("注册小程序");
        mTopBar.setTitleGravity(Gravity.LEFT);
        // The back button's view id is R.layout.activity_contact, which is how the tests find and
        // click it.
        mTopBar.addLeftImageButton(R.mipmap.backbutton, R.layout.activity_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView show_web = findViewById(R.id.webview_webinfo);
        show_web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this web view rather than handing it
        // to a browser.
        show_web.setWebViewClient(new WebViewClient());
        show_web.loadUrl("https://cdn.storefront.example/wechat.php/show/reg/app/1");
    }
}
