package com.EvmeVan.comm;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

/**
 * PatchCommHelper's upload sent with POST.
 */
public class PostCommHelper extends PatchCommHelper {

    public PostCommHelper(OkHttpClient httpClient) {
        super(httpClient);
    }

    @Override
    protected Request.Builder method(Request.Builder builder, RequestBody body) {
        return builder.post(body);
    }
}
