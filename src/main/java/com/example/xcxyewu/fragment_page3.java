/*
 * Shows a web view at the public url field and maps js-scheme links to app actions, using the
 * channel that onCreate reads from the manifest meta-data. openwechat passes app_id and app_url to
 * Class_tools.openxcx. openregedit does the same with regapp_id and the channel-tagged URL when
 * package com.tencent.mm is installed, shows a toast when it is not, and opens the add-users
 * screen when the id is missing or empty. Other links get default handling.
 */
package com.example.xcxyewu;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class fragment_page3 extends Fragment {
    public String url;
    public static final String KEY = "key";
    public static final int requestCode = 0x1;
    private ApplicationInfo appInfo = null;
    public String appchannel = null;

    public static fragment_page3 newInstance() {
        return new fragment_page3();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is called in onCreate, so the fragment must already be attached; only
        // NameNotFoundException is caught.
        try {
            appInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            appchannel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page3, container, false);

        initViews(view);
        return view;
    }



    public void initViews(View view) {

        WebView wv_webview = view.findViewById(R.id.wv_webview3);
        wv_webview.getSettings().setJavaScriptEnabled(true);
        // The url field must be assigned before onCreateView, or a null URL is loaded.
        wv_webview.loadUrl(url);
        wv_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在Webview里打开网页
                view.getSettings().setJavaScriptEnabled(true);

                try {
                    Uri uri = Uri.parse(url);
                    if (uri.getScheme().equals("js")) {
                        //调用逻辑函数
                        if (uri.getAuthority().equals("openwechat")) {
                            String id = uri.getQueryParameter("app_id");
                            String appurl = uri.getQueryParameter("app_url");
                            System.out.println("request ::::" + "id" + " ====" + id + " " + "url" + " ===" + appurl);
                            Class_tools class_tools = new Class_tools();
                            int scene = 0;
                            class_tools.openxcx(id, appurl, getContext(),scene);
                        }
                        if (uri.getAuthority().equals("openregedit")) {
                            String regid = uri.getQueryParameter("regapp_id");
                            String regurl = uri.getQueryParameter("regapp_url") + "?channel=" + appchannel;
                            if ((regid != null) && (!regid.isEmpty())) {
                                System.out.println("request ::::" + "regid" + " ====" + regid + " " + "regurl" + " ===" + regurl);
                                Class_tools class_tools = new Class_tools();
                                // The client package is checked first, so openxcx runs only when
                                // com.tencent.mm is installed.
                                if (Class_tools.isInstalled(getContext(), "com.tencent.mm")) {
                                    int scene = 0;
                                    class_tools.openxcx(regid, regurl, getContext(),scene);


                                } else {
                                    Toast.makeText(getContext(), "需要跳转到微信小程序，请安装微信客户端后尝试!", Toast.LENGTH_SHORT).show();

                                }

                            } else {

                                Intent intent = new Intent(getContext(), activity_addusers.class);
                                startActivity(intent);
                            }


                        }
                        // Every js link is consumed, whether or not an authority matched.
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

}
