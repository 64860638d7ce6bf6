/*
 * Shows a QR image and a web page and links them through a server check. On creation it fetches
 * JSON from the QR endpoint on a background thread. On the UI thread it stores the returned ticket
 * and the current time in private files, then downloads and shows the image at the returned URL.
 * The check button sends the stored ticket to the status endpoint. Code 1 gives a page URL that is
 * saved to showweburl.txt, loaded into the web view, and hides the loading overlays; any other
 * code opens the add-users screen. On a later start, a non-empty saved URL skips the check, and
 * links with the js scheme run app actions instead of navigating.
 */
package com.example.xcxyewu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIFloatLayout;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class fragment_page1 extends Fragment {
    private QMUIGroupListView groupListView;
    public View view;
    /**
     * Ticket from the last QR answer with code 1, or the contents of ticket.txt once the check
     * button is pressed; it is what getshowview sends to the status endpoint.
     */
    public String getticket;
    public String crcode;
    /**
     * Image URL from the last QR answer with code 1; getSyn starts the image download only when
     * this is non-null after parsing.
     */
    public String geturl;
    /**
     * Decoded QR image, written on a worker thread and read on the UI thread; it keeps its earlier
     * value when the download fails.
     */
    public Bitmap bitmap;
    public Button checkbutton;
    public Button openwechat;
    public Button loadingshow;
    public Button floathidden;
    public ImageView imageView;
    /**
     * Body of the QR answer, written on a worker thread and read in the UI-thread callback; a
     * failed or unsuccessful request leaves the earlier value in place.
     */
    public String retext;
    private QMUITipDialog tipDialog_loading;
    private QMUITipDialog tipDialog_fail;
    private QMUITipDialog tipDialog_ok;
    private LinearLayout floatloding;
    private LinearLayout floattop;
    public Handler handler;
    public String getshowview_url;
    /**
     * Reset to null before each status request, so a failed request passes null to parserejson,
     * which then returns without changes.
     */
    public String getshowview_json;
    /**
     * Pattern for the timestamp written to df.txt beside each ticket, from year down to seconds in
     * 24-hour form.
     */
    public DateFormat df = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" );
    /**
     * Channel read from the manifest meta-data and appended as ?channel= to registration URLs; it
     * stays null when the package lookup fails.
     */
    public String appchannel = null;
    private ApplicationInfo appInfo = null;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field because initViews and parserejson later look up the
        // web view through it.
        view = inflater.inflate(R.layout.fragment_page2, container, false);
        imageView = view.findViewById(R.id.imageView2);
        System.out.println("crcode1::::::::::::::::::" + crcode);
        String qr_url = "http://tx.qrportal.example/wechat.php/index/get_official_qrcode";
        // Starts the QR fetch right away; the answer arrives later on the UI thread, so the image
        // appears after this method has returned.
        getSyn(qr_url);
        //获取渠道信息
        try {
            // Reads this package's own meta-data; only NameNotFoundException is caught here.
            appInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            appchannel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        WebView wv_webview = view.findViewById(R.id.wv_webview1);
        floatloding = view.findViewById(R.id.floatloding);
        floattop = view.findViewById(R.id.floattop);

        // Looked up in the hosting activity's layout, not in this fragment's view.
        groupListView = getActivity().findViewById(R.id.grouplistview2);
        wv_webview.getSettings().setJavaScriptEnabled(true);
        // The default index page loads first; onActivityCreated replaces it when a saved page URL
        // exists.
        String view_url = "http://cdn.qrportal.example/wechat.php/show/index";
        showindex(view_url);
        return view;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These buttons live in the activity's layout, so they are looked up only once the
        // activity has been created, and their listeners are wired here.
        openwechat = getActivity().findViewById(R.id.openwechat);
        checkbutton = getActivity().findViewById(R.id.checkfile);
        loadingshow = getActivity().findViewById(R.id.loadingshow);
        floathidden = getActivity().findViewById(R.id.floathidden);
        InitEvent();
        openwechat();
        try {
            // A non-empty saved page URL means an earlier check succeeded, so both overlays are
            // hidden and the saved page replaces the index; the file is read once for the empty
            // test and again for the value.
            if (existsFile("showweburl.txt")) {
                if (!readFile("showweburl.txt").isEmpty()) {
                    getshowview_url = readFile("showweburl.txt");
                    floatloding.setVisibility(View.GONE);
                    floattop.setVisibility(View.GONE);
                    initViews(view, getshowview_url);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The two buttons only show or hide the loading overlay; they send no request.
        loadingshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                floatloding.setVisibility(View.VISIBLE);
            }
        });
        floathidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                floatloding.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Loads url and keeps every followed link inside this web view by loading it and returning
     * true; js links get no special handling here.
     */
    public void showindex(String url) {
        WebView wv_webview = view.findViewById(R.id.wv_webview1);
        wv_webview.getSettings().setJavaScriptEnabled(true);
        wv_webview.loadUrl(url);
        wv_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在Webview里打开网页
                view.getSettings().setJavaScriptEnabled(true);
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * Like showindex, but js-scheme links act as commands. openregedit passes regapp_id and the
     * channel-tagged regapp_url to Class_tools.openxcx with scene 0, or opens the add-users screen
     * when the id is absent or empty. updataprivate deletes loginfirst.txt, if present, and opens
     * the welcome screen.
     */
    public void initViews(View views, String url) {

        WebView wv_webview = views.findViewById(R.id.wv_webview1);
        wv_webview.getSettings().setJavaScriptEnabled(true);
        wv_webview.loadUrl(url);
        wv_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在Webview里打开网页
                view.getSettings().setJavaScriptEnabled(true);
                // A non-js link is loaded in place; the js branch below then skips it because its
                // scheme test fails.
                if (!"js".equals(Uri.parse(url).getScheme())) {
                    view.loadUrl(url);
                }
                try {
                    Uri uri = Uri.parse(url);
                    // A link without a scheme or authority throws on these calls; the catch
                    // returns false, which leaves the link to the web view.
                    if (uri.getScheme().equals("js")) {
                        //调用逻辑函数
                        if (uri.getAuthority().equals("openregedit")) {
                            String regid = uri.getQueryParameter("regapp_id");
                            String regurl = uri.getQueryParameter("regapp_url") + "?channel=" + appchannel;
                            if ((regid != null) && (!regid.isEmpty())) {
                                System.out.println("request ::::regid" + " ====" + regid + " " + "regurl" + " ===" + regurl);
                                Class_tools class_tools = new Class_tools();
                                int scene = 0;
                                class_tools.openxcx(regid, regurl, getContext(), scene);
                            } else {


                                Intent intent = new Intent(getActivity(), activity_addusers.class);
                                startActivity(intent);
                            }


                        }
                        if (uri.getAuthority().equals("updataprivate")) {

                            Class_tools class_tools = new Class_tools();
                            // Nothing happens when loginfirst.txt does not exist, so the welcome
                            // screen opens only after the file has been deleted.
                            if (existsFile("loginfirst.txt")) {
                                class_tools.delfile(getContext(), "loginfirst.txt");
                                System.out.println("updataprivate ::::ok");
                                Intent intent = new Intent(getActivity(), welcome.class);
                                startActivity(intent);
                            }

                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        });
    }
    /**
     * The check button reads the ticket from ticket.txt and starts the status request; if the file
     * cannot be read, getticket keeps the value from the last QR parse.
     */
    private void InitEvent() {
        checkbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getticket = readFile("ticket.txt");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // The stored timestamp is only printed; it plays no part in the request.
                    System.out.println("df file info::" + readFile("df.txt"));

                } catch (IOException e) {
                    e.printStackTrace();
                }
                getshowview(getticket);
            }
        });
    }
    /**
     * Starts the launcher activity of package com.tencent.mm by explicit component in a new task.
     * If starting it throws, for example because that package is not installed, a toast asks the
     * user to install the client.
     */
    private void openwechat() {
        openwechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setComponent(cmp);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "需要跳转到微信小程序，请安装微信客户端后尝试!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Fetches the QR JSON on a new thread and then hops to the UI thread to parse it and chain the
     * image download. If the fragment is detached by the time the request ends, getActivity is
     * null and the answer is dropped.
     */
    public String getSyn(  final String url) {
        //这里开启子线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url).get().build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory; it runs only for a 2xx
                        // status.
                        retext = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //这里要回到主线程，修改ui
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty or missing body skips parsing, so the ticket files and the
                        // image stay unchanged.
                        if ((retext != null) && (!(retext.isEmpty()))) {
                            parseJSONWithGSON(retext);
                            if (geturl != null) {
                                getSyn_t(geturl);
                            }
                        }
                    }
                });
            }
        }).start();
        //需要返回的json
        return retext;
    }
    /**
     * Downloads the bytes at url on a new thread and decodes them into bitmap, then sets the image
     * on the UI thread. decodeByteArray returns null for bytes that are not an image, and a null
     * bitmap leaves the image view empty.
     */
    public void getSyn_t(  final String url) {
        //这里开启子线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url).get().build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        byte[] imgb = response.body().bytes();
                        bitmap = BitmapFactory.decodeByteArray(imgb, 0, imgb.length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //这里要回到主线程，修改ui
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }
    /**
     * Parses the QR answer into Result. Only code 1 updates getticket and geturl and writes the
     * ticket and current time to files. Malformed JSON is caught, which leaves result null and the
     * fields as they were.
     */
    private void parseJSONWithGSON(  final String jsonData) {
        System.out.println("UI44444 get json" +jsonData);
        Gson gson = new Gson();
        Result<String> result = null;
        try {
            result = gson.fromJson(jsonData, new TypeToken<Result<String>>() {
            }.getType());
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        if (result != null && result.getCode() == 1) {
            getticket = result.getticket();
            geturl = result.geturl();
            keepticket(getticket, df.format(new Date()));
        }
    }
    /**
     * JSON shape used by both endpoints: an integer code and string msg, ticket and url. Gson
     * fills fields by name, so missing keys leave the strings null and code 0, which the callers
     * treat as failure.
     */
    public class Result<T> {
        public int code;
        public T msg;
        public T ticket;
        public T url;

        public T getmsg() {
            return msg;
        }
        public void setmsg(T msg) {
            this.msg = msg;
        }
        public T getticket() {
            return ticket;
        }
        public void setticket(T ticket) {
            this.ticket = ticket;
        }
        public int getCode() {
            return code;
        }
        public void setCode(int code) {
            this.code = code;
        }
        public T geturl() {
            return url;
        }
        public void seturl(T url) {
            this.url = url;
        }
    }

    /**
     * Handles the status answer on the UI thread. Code 1 saves the returned page URL, loads it,
     * hides both overlays and shows a success tip. Any other code shows a failure tip and opens
     * the add-users screen. The dialogs are built anew on each call.
     */
    private void parserejson(String jsonData) {
        QMUITipDialog tipDialog_loading = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载")
                .create();
        QMUITipDialog tipDialog_fail = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                .setTipWord("还没有注册小程序，请提交信息我们为您注册小程序!")
                .create();
        QMUITipDialog tipDialog_ok = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                .setTipWord("授权成功!")
                .create();
        Class_tools class_tools = new Class_tools();
        Gson gson = new Gson();
        Result<String> result = null;
        try {
            result = gson.fromJson(jsonData, new TypeToken<Result<String>>() {
            }.getType());
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        // No answer, or one that is no such JSON, changes nothing.
        if (result == null) {
            return;
        }
        if (result.getCode() == 1) {
            getshowview_url = result.geturl();
            // Saving before loading means the next start goes straight to this page through
            // onActivityCreated.
            setshowweburl(getshowview_url);
            initViews(view, getshowview_url);
            floatloding.setVisibility(View.GONE);
            tipDialog_ok.show();
            class_tools.closetip(tipDialog_ok);
            floattop.setVisibility(View.GONE);
        } else {
            tipDialog_fail.show();
            class_tools.closetip(tipDialog_fail);
            Intent intent = new Intent(getActivity(), activity_addusers.class);
            startActivity(intent);
        }
    }
    /**
     * Requests the status for ticket on a new thread and passes the body to parserejson on the UI
     * thread. The ticket is the last path segment: ticket abc gives
     * .../check_mini_status/ticket/abc.
     */
    public  void getshowview( final String ticket) {
        //这里开启子线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                getshowview_json = null;
                try {
                    OkHttpClient client = new OkHttpClient();
                    String url_t = "http://tx.qrportal.example/wechat.php/index/check_mini_status/ticket/" + ticket;
                    Request request = new Request.Builder().url(url_t).get().build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        getshowview_json = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //这里要回到主线程，修改ui
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parserejson(getshowview_json);
                        System.out.println("UIgetshowview_json2" + getshowview_json);
                    }
                });
            }
        }).start();
    }
    /**
     * Overwrites ticket.txt and then df.txt in private storage, using the default charset; if the
     * first write throws, the second is skipped.
     */
    public void keepticket( String ticket,  String time) {
        FileOutputStream out;
        FileOutputStream out2;
        try {
            out = getActivity().openFileOutput("ticket.txt", Context.MODE_PRIVATE);
            out.write(ticket.getBytes());
            out.close();
            out2 = getActivity().openFileOutput("df.txt", Context.MODE_PRIVATE);
            out2.write(time.getBytes());
            out2.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Overwrites showweburl.txt; its non-empty content makes onActivityCreated load that page on
     * the next start.
     */
    private void setshowweburl(String url) {
        FileOutputStream out2;
        try {
            out2 = getActivity().openFileOutput("showweburl.txt", Context.MODE_PRIVATE);
            out2.write(url.getBytes());
            out2.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Checks the private files directory directly; File normalises the doubled separator, so the
     * path names the same file that openFileInput reads.
     */
    public boolean existsFile(String filename) {
        String uri = getActivity().getFilesDir().getPath() + "//";
        File checkfile = new File(uri + filename);
        boolean isExists = false;
        if (checkfile.exists()) {
            isExists = true;
        }
        return isExists;

    }
    /**
     * Reads the whole private file in 1024-byte chunks and decodes it with the default charset. A
     * missing file throws FileNotFoundException, a subclass of IOException, which the callers
     * catch.
     */
    public String readFile(String filename) throws IOException {
        //打开文件输入流
        FileInputStream inputStream = getActivity().openFileInput(filename);

        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        byte[] temp = outputStream.toByteArray();
        outputStream.close();
        inputStream.close();
        String text = new String(temp);
        return text;
    }
    /**
     * Appends a 60dp square label showing the child count taken before the add, so successive
     * labels read 0, 1, 2.
     */
    private void addItemToFloatLayout(QMUIFloatLayout floatLayout) {
        int count = floatLayout.getChildCount();
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        int padding = QMUIDisplayHelper.dpToPx(4);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setBackgroundColor(Color.BLUE);
        int size = QMUIDisplayHelper.dpToPx(60);

        textView.setTextColor(Color.BLACK);
        textView.setText("" + count);
        floatLayout.addView(textView, new ViewGroup.LayoutParams(size, size));
    }
    private void removeItemFromFloatLayout(QMUIFloatLayout floatLayout) {
        // An empty layout is left as it is; otherwise the most recently added child is removed.
        if (floatLayout.getChildCount() == 0) {
            return;
        }
        floatLayout.removeView(floatLayout.getChildAt(floatLayout.getChildCount() - 1));
    }
}
