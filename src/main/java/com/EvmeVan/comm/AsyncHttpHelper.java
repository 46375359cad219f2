/*
 * Sends JSON payloads to the app's server through one shared OkHttpClient. Each URL is LtgApp's
 * server URL plus a resource path, except in authorise, which takes a full URL from the caller.
 * Writes go through PatchCommHelper, while the counter, authorisation and tutor-contact calls go
 * through PostCommHelper; each helper gets the URL, the payload and a callback. Most methods wrap
 * the caller's callback so its result is re-posted to the main looper through a Handler;
 * promoteCounters passes it straight through. Bulk adds go out in chunks of LIMIT inside an
 * "objects" array, one request at a time, and report how far they got if one fails.
 */
package com.EvmeVan.comm;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.EvmeVan.app.LtgApp;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpHelper {
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static AsyncHttpHelper asyncHttpHelper;
    /**
     * The same client is handed to every PatchCommHelper and PostCommHelper that this class
     * creates.
     */
    private OkHttpClient mHttpClient;
    /**
     * The largest number of elements sent in one request by the chunked add.
     */
    private final int LIMIT = 50;

    private AsyncHttpHelper(){
        mHttpClient = new OkHttpClient();
    }

    /**
     * Builds the instance on the first call and returns that same instance afterwards, so all
     * requests share mHttpClient.
     */
    public static AsyncHttpHelper getInstance(){
        if (AsyncHttpHelper.asyncHttpHelper == null)
            AsyncHttpHelper.asyncHttpHelper = new AsyncHttpHelper();

        return AsyncHttpHelper.asyncHttpHelper;
    }

    /**
     * Wraps the single element in a one-item list, so it goes out as one chunk starting at offset
     * 0.
     */
    public void add(String resourceName, JSONObject element, final ServerPatchCallback callback){
        ArrayList<JSONObject> elements = new ArrayList<>();
        elements.add(element);
        add(resourceName, elements, 0, callback);
    }

    public void add(String resourceName, ArrayList<JSONObject> elements, final ServerPatchCallback callback){
        add(resourceName, elements, 0, callback);
    }

    // Uploads the elements in chunks of LIMIT, sending the next chunk after the previous one succeeded
    private void add(final String resourceName, final ArrayList<JSONObject> elements, final Integer offset, final ServerPatchCallback callback){

        final String urlPatch = LtgApp.getInstance().getServerUrl() + resourceName;
        // Clamps the chunk end to the list size. With 120 elements, offsets 0, 50 and 100 give the
        // ranges 0–50, 50–100 and 100–120.
        int end = offset+LIMIT<elements.size()?offset+LIMIT:elements.size();
        // subList is a view over elements, and the JSONArray is built from it before the next
        // chunk changes the offset.
        final JSONArray currentArray = new JSONArray(elements.subList(offset, end));

        PatchCommHelper patchCommHelper = new PatchCommHelper(mHttpClient);

        // Puts the chunk under the "objects" key. An empty list still sends one request with an
        // empty array.
        JSONObject jsonObject = addBuildJsonData(currentArray);
        // A Handler on the main looper, so the caller's callback runs on the main thread and not
        // on the thread that delivers the HTTP result.
        final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());
        patchCommHelper.uploadData(urlPatch, jsonObject, new HttpPostCallback() {
            @Override
            public void onSuccess(final String message) {
                // This is the last chunk once offset + LIMIT reaches the size. With 120 elements,
                // the chunk at offset 100 gives 150 >= 120, so onSuccess fires. With an empty
                // list, 0 + 50 >= 0 ends after the first request.
                if(offset + LIMIT >= elements.size()){
                    // A zero delay just queues the call on the main thread.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(message);
                        }
                    }, 0);
                }else {
                    // Sends the next chunk only after this one succeeded, so the chunks go out
                    // strictly in order. The caller gets the message of the last chunk only.
                    add(resourceName, elements, offset + LIMIT, callback);
                }
            }

            @Override
            public void onFailure(String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // offset is the number of elements sent by earlier successful chunks. A
                        // failure in the third chunk of 120 reports 100.
                        callback.onFailure(offset);
                    }
                }, 0);
            }
        });
    }

    /**
     * Fire-and-forget form that supplies a callback doing nothing, so the result is dropped.
     */
    public void set(String resourceName, JSONObject element){
        set(resourceName, element, new ServerPatchCallback() {
            @Override
            public void onSuccess(String message) {

            }

            @Override
            public void onFailure(int numUploaded) {

            }
        });
    }

    public void set(String resourceName, JSONObject element, final ServerPatchCallback callback){
        final String urlPatch = LtgApp.getInstance().getServerUrl() + resourceName;
        PatchCommHelper patchCommHelper = new PatchCommHelper(mHttpClient);
        final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());
        // Sends element as given, without the "objects" wrapper that add uses.
        patchCommHelper.uploadData(urlPatch, element, new HttpPostCallback() {
            @Override
            public void onSuccess(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(message);
                    }
                }, 0);
            }

            @Override
            public void onFailure(String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reports 0 uploaded on failure, because a single element is either sent
                        // or not.
                        callback.onFailure(0);
                    }
                }, 0);
            }
        });
    }

    public void promoteCounters(JSONObject data, final HttpPostCallback callback){

        final String urlPost = LtgApp.getInstance().getServerUrl() + "user/add-to-counter/";
        PostCommHelper postCommHelper = new PostCommHelper(mHttpClient);
        // The caller's callback is passed on unwrapped, so it runs on whatever thread
        // PostCommHelper calls it from, with no re-post to the main looper.
        postCommHelper.uploadData(urlPost, data, callback);

    }

    public void contactTouchdown(String firstName, String lastName, String phone, String wechatAccount, String qqNumber, String type, final HttpPostCallback httpPostCallback) {
        final String urlPatch = LtgApp.getInstance().getServerUrl() + "touchdown";

        PatchCommHelper patchCommHelper = new PatchCommHelper(mHttpClient);

        // The contact fields go in as a one-item "objects" array, the same envelope that add uses.
        JSONObject jsonObject = contactTouchdownBuildJsonData(firstName, lastName, phone, wechatAccount, qqNumber, type);
        final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());
        patchCommHelper.uploadData(urlPatch, jsonObject, new HttpPostCallback() {
            @Override
            public void onSuccess(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        httpPostCallback.onSuccess(message);
                    }
                }, 0);
            }

            @Override
            public void onFailure(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        httpPostCallback.onFailure(message);
                    }
                }, 0);
            }
        });
    }

    private JSONObject contactTouchdownBuildJsonData(String firstName, String lastName, String phone, String wechatAccount, String qqNumber, String type) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            jsonObject.put("first_name", firstName);
            jsonObject.put("last_name", lastName);
            jsonObject.put("phone", phone);
            jsonObject.put("wechat_account", wechatAccount);
            jsonObject.put("qq_number", qqNumber);
            jsonObject.put("type", type);
        } catch (JSONException e) {
            // The error is only logged, and any keys put before the failure are still sent.
            Log.e("LTG", e.getMessage(), e);
        }

        jsonArray.put(jsonObject);

        JSONObject jsonObjectParent = new JSONObject();

        try {
            jsonObjectParent.put("objects", jsonArray);
        } catch (JSONException e) {
            Log.e("LTG", e.getMessage(), e);
        }

        return jsonObjectParent;

    }

    private JSONObject addBuildJsonData(JSONArray newElements){

        JSONObject jsonObjectParent = new JSONObject();

        try {
            jsonObjectParent.put("objects", newElements);
        } catch (JSONException e) {
            Log.e("LTG", e.getMessage(), e);
        }

        return jsonObjectParent;

    }

    /**
     * url is used exactly as given and is not joined to the server URL.
     */
    public void authorise(String url, JSONObject params, final HttpPostCallback httpPostCallback) {
        PostCommHelper postCommHelper = new PostCommHelper(mHttpClient);

        final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());
        postCommHelper.uploadData(url, params, new HttpPostCallback() {
            @Override
            public void onSuccess(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        httpPostCallback.onSuccess(message);
                    }
                }, 0);
            }

            @Override
            public void onFailure(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        httpPostCallback.onFailure(message);
                    }
                }, 0);
            }
        });
    }

    public void contactTutor(String tutorId, Context context, final HttpPostCallback httpPostCallback) {
        final String urlPost = LtgApp.getInstance().getServerUrl() + "tutor/contact";

        // The body is a flat object holding only tutor_id, with no "objects" wrapper.
        JSONObject jsonObject = contactTutorBuildJsonData(tutorId);
        final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());
        PostCommHelper postCommHelper = new PostCommHelper(mHttpClient);
        postCommHelper.uploadData(urlPost, jsonObject, new HttpPostCallback() {
            @Override
            public void onSuccess(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        httpPostCallback.onSuccess(message);
                    }
                }, 0);
            }

            @Override
            public void onFailure(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        httpPostCallback.onFailure(message);
                    }
                }, 0);
            }
        });
    }

    private JSONObject contactTutorBuildJsonData(String tutorId) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("tutor_id", tutorId);
        } catch (JSONException e) {
            Log.e("LTG", e.getMessage(), e);
        }

        return jsonObject;
    }

    public interface HttpGetCallback {
        public void onSuccess(String message);

        public void onFailure(String error);
    }

    public interface HttpPostCallback {
        public void onSuccess(String message);

        public void onFailure(String message);
    }

    /**
     * numUploaded is the offset passed by add's failure path, that is, the count of elements
     * already sent.
     */
    public interface  ServerPatchCallback{
        public void onSuccess(String result);
        public void onFailure(int numUploaded);
    }
}
