package com.EvmeVan.comm;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.user.User;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a JSON body with PATCH, asynchronously, with the same headers as ServerRequest (ApiKey
 * when the user's email and key are known). The callback runs on OkHttp's worker thread:
 * onSuccess with the body on a 2xx, otherwise onFailure with the raw error body (or the
 * exception text when there is no response).
 */
public class PatchCommHelper {
    private OkHttpClient mHttpClient;

    public PatchCommHelper(OkHttpClient httpClient) {
        mHttpClient = httpClient;
    }

    public void uploadData(String url, JSONObject data, final AsyncHttpHelper.HttpPostCallback callback) {
        Map<String, String> headersMap = new HashMap<String, String>();
        headersMap.put("Accept", "application/json");
        headersMap.put("Content-Type", "application/json");
        String apiKey = LocalStorage.getInstance().get(LocalStorage.USER_API_KEY);
        String email = User.singleton.get().email.getValue();
        if (email != null && apiKey != null) {
            headersMap.put("Authorization", "ApiKey " + email + ":" + apiKey);
        }

        Request.Builder builder = new Request.Builder().headers(Headers.of(headersMap)).url(url);
        Request request = method(builder, RequestBody.create(ServerRequest.JSON, data.toString())).build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onFailure(String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String body = response.body().string();
                if (response.isSuccessful()) {
                    callback.onSuccess(body);
                } else {
                    callback.onFailure(body);
                }
            }
        });
    }

    protected Request.Builder method(Request.Builder builder, RequestBody body) {
        return builder.patch(body);
    }
}
