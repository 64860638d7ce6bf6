/*
 * Takes the text typed into the edit field as the store's host label, fetches that store's goods
 * list on a worker thread and fills the ListView through MyAdapter. Tapping a row asks the same
 * host for a QR-code link for that item, downloads the image and passes it to
 * DonwloadSaveImg.saveFile. The shared fields carry state between steps: username is set by a load
 * and read by later row taps, and goods is set by initDate and indexed by row position. The result
 * and bitmap fields are written on worker threads and then read inside runOnUiThread callbacks.
 * Start-up also asks for storage permission, and any touch outside the focused EditText hides the
 * keyboard.
 */
package com.example.xcxyewu;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class activity_products extends AppCompatActivity {
    /**
     * Parallel row lists, created once in initUI and cleared and refilled by initDate, so index i
     * in each list describes the same goods item.
     */
    private List<String> listTitle;
    private List<String> listRemark;
    private List<String> icon;
    private List<String> id;
    private ListView listView;
    private MyAdapter adapter;

    /**
     * Holds the field text captured at the last load request. Both the list URL and the QR-code
     * URL use it as the first host label.
     */
    private String username;
    private String goodslist_json;
    /**
     * The last parsed list response, or null when Gson threw on the body.
     */
    private Result<String> appList;
    /**
     * Null until the first successful load, so a row tap can only happen after initDate has set
     * it.
     */
    private List<Result2> goods;
    private ImageView iconview;
    TextView showtips;
    Button button_pdload;
    TextView products_edit;
    private ImageView qrcodeiv;
    /**
     * Written by the QR worker thread and then logged on the UI thread after the hand-off.
     */
    String result;
    public Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        button_pdload = findViewById(R.id.button_pdload);
        products_edit = findViewById(R.id.products_edit);

        showtips = findViewById(R.id.textView4);
        showtips.setVisibility(View.VISIBLE);
        // The outcome arrives in onRequestPermissionsResult, which hides the tips view whether or
        // not the permission was granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10001);
        // Must run before the item listener below is attached, because it is what assigns
        // listView.
        initUI();
        button_pdload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is read at click time, so editing the field without loading again
                // leaves later row taps on the old host until the next load.
                username = products_edit.getText().toString();
                getgoodslist();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(activity_products.this, "正在生成二维码。", Toast.LENGTH_SHORT).show();
                System.out.println(goods.get(position).getid());
                // position indexes goods directly, because initDate builds the adapter rows from goods
                // in the same order.
                String url = "https://" + username + ".c.storefront.example/index.php?s=/api/goods/getMiniQrcode/goods_id/" + goods.get(position).getid();

                getSyn_t(url);
            }
        });
        products_edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        products_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Reacts to the send or done action, or to a hardware Enter key-down. Enter key-up
                // events fail the test, so one Enter press starts only one load.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction())) {
                    username = products_edit.getText().toString();
                    products_edit.clearFocus();
                    getgoodslist();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    if (imm != null) {

                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    }

                }

                // Returning false lets the default editor-action handling run after this one.
                return false;

            }

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which the platform delivers when the request is interrupted,
        // takes the denied branch.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "授权成功！", Toast.LENGTH_LONG).show();
            showtips.setVisibility(View.GONE);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            Toast.makeText(this, "你拒绝了权限，无法保存使用账户登录信息，如需要使用请到应用管理开启本地存储权限!", Toast.LENGTH_LONG).show();
            showtips.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // On a press, the keyboard is hidden first and the event then goes through normal activity
        // dispatch. Every other action goes to the window first and reaches onTouchEvent only if
        // the window leaves it unconsumed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        if (this.getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    public void initUI() {
        listView = findViewById(R.id.lv_text_view);

        listTitle = new ArrayList<>();
        listRemark = new ArrayList<>();
        icon = new ArrayList<>();
        id = new ArrayList<>();
    }

    /**
     * This rebuilds the rows from appList in server order, so row position equals goods index. Ids
     * gain an "id" prefix, e.g. 42 becomes "id42". A fresh adapter replaces the previous one on
     * each load.
     */
    public void initDate() {
        // The previous goods list is replaced wholesale, so any earlier row positions no longer
        // apply.
        goods = appList.getdata();
        listTitle.clear();
        icon.clear();
        id.clear();
        // Each goods item adds exactly one entry to each of the three lists, so the lists stay the
        // same length as goods.
        for (int i = 0; i < goods.size(); i++) {
            listTitle.add(goods.get(i).title);
            icon.add(goods.get(i).images);
            id.add("id" + goods.get(i).id);
        }

        adapter = new MyAdapter(listTitle, icon, id, this);
        listView.setAdapter(adapter);
    }

    public void getgoodslist() //获取商品列表
    {
        // Network I/O runs on a new thread, and the parsed result is applied on the UI thread
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Resetting first means a failed request cannot re-parse the previous load's body.
                goodslist_json = null;
                try {
                    OkHttpClient mHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url("https://" + username + ".c.storefront.example/index.php?s=/api/goods/getSimpeList/page/1/limit/100")
                            .get()
                            .build();
                    Call call = mHttpClient.newCall(request);
                    Response response = call.execute();
                    System.out.println("response code " + response.code());
                    // Only a 200 body is kept. Any other code or an exception leaves
                    // goodslist_json null.
                    if (response.code() == 200) {
                        if (response.isSuccessful()) {
                            goodslist_json = response.body().string();
                        }
                    } else {
                        Toast.makeText(activity_products.this, "用户账号有误，请咨询客服人员核对信息", Toast.LENGTH_LONG).show();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted after every attempt, so the UI thread always decides between parsing the
                // body and showing the account-error toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("UIgetshowview_json2" + goodslist_json);
                        if (goodslist_json != null) {
                            parserejson(goodslist_json);
                        } else {
                            System.out.println("UIgetshowview_json2 null");
                            Toast.makeText(activity_products.this, "用户账号有误，请咨询客服人员核对信息", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void parserejson(String respone) {
        Gson gson = new Gson();
        //解析JSON 用泛型
        try {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
            // Result<String> and not a raw map.
            appList = gson.fromJson(respone, new TypeToken<Result<String>>() {
            }.getType());
        } catch (JsonParseException e) {
            appList = null;
        }
        // Code 0 means success. Any other code, or a body that is no such JSON, leaves the list
        // showing its previous rows.
        if (appList != null && appList.getCode() == 0) {
            System.out.println("getshowweburl--------------");
            initDate();


        } else {
            System.out.println("getshowweburl code-------------");
        }
    }

    public void getSyn_t(String url)     //生成二维码
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Resetting to null makes a failed attempt end in the saver's failure toast instead
                // of saving the previous image again.
                bitmap = null;
                try {
                    OkHttpClient mHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(url)
                            .get()
                            .build();
                    Call call = mHttpClient.newCall(request);
                    Response response = call.execute();
                    // The first response body is treated as plain text holding the address of the
                    // QR image.
                    if (response.isSuccessful()) {
                        result = response.body().string();
                        System.out.println("UIlink get url" + result);

                        if (result.indexOf("http://") != -1) {
                            OkHttpClient mHttpClient2 = new OkHttpClient();
                            Request request2 = new Request.Builder()
                                    .url(result)
                                    .get()
                                    .build();
                            Call call2 = mHttpClient2.newCall(request2);
                            Response response2 = call2.execute();
                            if (response2.isSuccessful()) {
                                byte[] Picture_bt = response2.body().bytes();
                                // decodeByteArray returns null when the bytes do not form a
                                // decodable image, so a successful download can still leave bitmap
                                // null.
                                bitmap = BitmapFactory.decodeByteArray(Picture_bt, 0, Picture_bt.length);
                                System.out.println("UIcrcode 11111 get ok");
                            }
                        } else {
                            System.out.println("UIcrcode no http link" + result);
                        }
                    }
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // The save runs after every attempt, with null if this attempt failed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("UIlink qrcode link" + result);
                        try {
                            DonwloadSaveImg.saveFile(bitmap, activity_products.this);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.e("aa", "bitmap");
                        System.out.println("UI线程222222  显示图片" + bitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * Gson fills the public fields by name: images, title and id. initDate reads these fields
     * directly, and a row tap reads the id through getid.
     */
    public class Result2    //用于解析json转换类
    {
        public String images;
        public String title;

        public String id;
        //get set 方法
        public void setid(String id) {
            this.id = id;
        }

        public String getid() {
            return id;
        }

        public void settitle(String title) {
            this.title = title;
        }

        public String gettitle() {
            return title;
        }

        public void setimages(String images) {
            this.images = images;
        }

        public String getimg() {
            return images;
        }
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies strictly outside
     * its window rectangle. For a field at left 0 and top 100 that is 400 wide and 50 high, a
     * touch at y=200 returns true and one at (10,120) returns false. A touch exactly on an edge
     * counts as outside.
     */
    public static boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        // A null focus or a focused view that is not an EditText keeps the keyboard as it is.
        return false;
    }
}
