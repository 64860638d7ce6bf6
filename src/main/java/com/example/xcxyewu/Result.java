package com.example.xcxyewu;

import java.util.List;

/**
 * The goods API's answer, filled by Gson: code 0 means success, data holds the goods rows.
 */
public class Result<T> {
    public int code;
    public String msg;
    public List<activity_products.Result2> data;

    public int getCode() {
        return code;
    }

    public List<activity_products.Result2> getdata() {
        return data;
    }
}
