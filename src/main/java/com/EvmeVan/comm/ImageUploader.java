/*
 * Uploads an image file in two steps: it asks the app server for a signed upload URL, then PUTs
 * the file to that URL and gives the returned public URL to an ImageUploadListener. One eagerly
 * created instance keeps the current upload's state in fields: listener, user ID, email, cancel
 * flag, cancel counter and the running PUT future. A new upload replaces the previous one's
 * listener and target. cancel raises the flag, bumps the counter and aborts the running PUT, and
 * both Ion callbacks check that state before calling the listener.
 */
package com.EvmeVan.comm;

import android.net.Uri;
import android.util.Log;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.ImageUtil;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ImageUploader {
    private ImageUploadListener imageUploadListener;
    private String apiKey;
    private String userID;
    private String email;
    private boolean canceled;
    /**
     * Increments on every cancel, so a signature response for an upload started before a cancel
     * can be told apart even after a new upload clears canceled.
     */
    private int cancelCount;
    /**
     * The future of the file PUT, kept so cancel can abort it. It stays null until the first PUT
     * starts.
     */
    private Future<String> uploading;

    private ImageUploader(){
        // Read again for each request in getSignature, so a later sign-in's key is used.
        apiKey = LocalStorage.getInstance().get("user_api_key");
    }

    public static ImageUploader getInstance(){
        return sInstance;
    }

    /**
     * Built when the class is initialised, so getInstance never returns null.
     */
    private static final ImageUploader sInstance = new ImageUploader();

    public void upload(String email, String userID, File file, ImageUploadListener imageUploadListener){
        this.imageUploadListener = imageUploadListener;
        this.userID = userID;
        this.email = email;

        String mimeType = ImageUtil.getMimeType(file.getPath());
        // Clears a cancel from a previous upload before the new request starts.
        canceled = false;
        getSignature(mimeType, file);
    }

    public void upload(File file, ImageUploadListener imageUploadListener){
        // The user ID is the last path segment of resource_uri, so "/user/42" gives "42".
        // String.split drops trailing empty strings, so "/user/42/" also gives "42".
        String[] uri = User.singleton.get().resource_uri.getValue().split("/");
        String userID = uri[uri.length-1];
        String email = User.singleton.get().email.getValue();
        upload(email, userID, file, imageUploadListener);
    }

    public void cancel(){
        canceled = true;
        cancelCount++;
        if(uploading != null){
            uploading.cancel();
        }
    }

    private void getSignature(final String mimeType, final File file){

        ArrayList<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("Accept", "application/json"));
        headers.add(new BasicNameValuePair("Content-Type", "application/json"));
        // Re-read on each request so that the key stored now is used.
        apiKey = LocalStorage.getInstance().get("user_api_key");
        // Authorization is added only when both email and apiKey are non-empty; otherwise the
        // request goes out without it.
        if (email != null&&!email.isEmpty()){
            if (apiKey!=null&&!apiKey.isEmpty()){
                headers.add(new BasicNameValuePair("Authorization", "ApiKey " + email + ":" + apiKey));
            }
        }


        // Takes the subtype as the file extension, so "image/jpeg" gives "jpeg" and a name such as
        // "42_<millis>.jpeg".
        String fileType = mimeType.split("/")[1];

        final String file_name = userID + "_" + System.currentTimeMillis() + "." + fileType;
        // Records the counter as it is now. If cancel runs before the response arrives, the counts
        // differ and the response is ignored.
        final int startCancelCount = cancelCount;

        Ion.with(LtgApp.getInstance())
                .load("GET", LtgApp.getInstance().getServerUrl() + "utilities/get-s3signature?file_name="+file_name+"&file_type="+Uri.encode(mimeType, "/"))
                .setHeader(headers.toArray(new NameValuePair[headers.size()]))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(final Exception e, JsonObject result) {
                        if(!canceled && startCancelCount == cancelCount){
                            if(e != null){
                                Log.e("LTG", "Getting photo url failed", e);
                                if(imageUploadListener != null){
                                    imageUploadListener.onFailed(e);
                                }
                            }else {
                                // signed_request is the target of the PUT, and url is what the
                                // listener receives on success.
                                final String signedUrl = result.get("signed_request").getAsString();
                                final String url = result.get("url").getAsString();
                                uploadFile(signedUrl, file, mimeType, url);
                            }
                        }
                    }
                });
    }

    private void uploadFile(String signedUrl, File file, String mimeType, final String url) {
        // Stored so that cancel can abort this PUT.
        uploading = Ion.with(LtgApp.getInstance())
                .load("PUT", signedUrl)
                .setHeader("Content-Type", mimeType)
                .setHeader("Content-Length", String.valueOf(file.length()))
                .setHeader("x-amz-acl", "public-read")
                .setFileBody(file)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(final Exception e, final String s) {
                        // Only the flag is checked here, not the counter, because cancel also
                        // aborts this future directly.
                        if(!canceled){
                            if(e != null){
                                Log.e("LTG", "Uploading photo failed", e);
                                if(imageUploadListener != null){
                                    imageUploadListener.onFailed(e);
                                }
                            }else {
                                if(imageUploadListener != null){
                                    imageUploadListener.onSuccess(url);
                                }
                            }
                        }
                    }
                });
    }


    public interface ImageUploadListener {
        public void onSuccess(String url);

        public void onFailed(Exception e);
    }

}
