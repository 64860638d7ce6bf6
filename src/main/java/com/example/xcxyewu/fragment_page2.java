/*
 * Shows a web view at the public url field, which must be set before the view is created, and
 * turns js-scheme links into app actions. newact opens the web-info screen with the link's id.
 * updataprivate deletes loginfirst.txt when present and opens the welcome screen. Other links fall
 * back to the default WebViewClient handling.
 */
package com.example.xcxyewu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class fragment_page2 extends Fragment {
    public String url;
    public static final String KEY = "key";
    public static final int requestCode = 0x1;


    public static fragment_page2 newInstance() {
        return new fragment_page2();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page1, container, false);
        initViews(view);
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public void initViews(View view) {

        WebView wv_webview = view.findViewById(R.id.wv_webview2);
        wv_webview.getSettings().setJavaScriptEnabled(true);
        // url is null unless the creator assigned it before onCreateView ran.
        wv_webview.loadUrl(this.url);
        wv_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在Webview里打开网页
                view.getSettings().setJavaScriptEnabled(true);

                Uri uri = Uri.parse(url);

                // Only links with the js scheme are treated as commands; the two authorities are
                // tested one after the other.
                if (uri.getScheme().equals("js")){
                    if (uri.getAuthority().equals("newact")){
                        String id = uri.getQueryParameter("id");
                        System.out.println("request ::::"+ "id"+ " ===="+ id );
                        showwebinfo(id);
                    }
                    if (uri.getAuthority().equals("updataprivate")){

                        Class_tools class_tools = new Class_tools();
                        if ( class_tools.existsFile(getContext(),"loginfirst.txt")){
                            class_tools.delfile(getContext(),"loginfirst.txt");
                            System.out.println("updataprivate ::::ok");
                            Intent intent = new Intent(getActivity(), welcome.class);
                            startActivity(intent);
                        }

                    }
                    // Every js link is consumed, even when its authority matches neither command.
                    return true;
                }else{
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
    }


    /**
     * Sends key as the KEY extra and starts activity_webinfo with requestCode, so any result comes
     * back to this fragment's onActivityResult.
     */
    public void  showwebinfo(String key) {
        Intent intent = new Intent(getActivity(), activity_webinfo.class);
        intent.putExtra(KEY, key);
        startActivityForResult(intent, requestCode);
    }
}
