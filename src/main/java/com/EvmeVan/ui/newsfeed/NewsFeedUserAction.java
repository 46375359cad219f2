/*
 * A singleton that saves a user's like and bookmark state for a blog post on the server. It writes
 * the new state into post.user_post_activity first. It then POSTs a new record, or PATCHes the
 * saved one named by its resource URI. Only a successful parsed response reaches the listener,
 * which can store the server's copy back on the post.
 */
package com.EvmeVan.ui.newsfeed;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class NewsFeedUserAction {
    private static NewsFeedUserAction ourInstance = new NewsFeedUserAction();

    public static NewsFeedUserAction getInstance() {
        return ourInstance;
    }

    private NewsFeedUserAction() {
    }

    /**
     * Both values are read once, when this class is first loaded; requests send the ones
     * NewsfeedActivity reads again each time it is created.
     */
    static final String apiKey =  LocalStorage.getInstance().get("user_api_key");
    /**
     * User.singleton must hold a user when this class loads, or static initialization fails.
     */
    static final String email = User.singleton.get().email.getValue();

    public void sendUserPostActivity(Activity activity, final Post post, boolean isLiked, boolean isBookmarked, final PostActivityResponseListener listener)
    {
        // When offline, the method only shows a toast: neither the post nor the listener is
        // touched.
        if(!LtgUtilities.isNetworkAvailable(activity))
        {
            Toast.makeText(activity, activity.getString(R.string.offline), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean postExists = post.user_post_activity != null;
        // The record counts as saved only when it has a non-empty resource_uri. For example, an
        // activity with an empty resource_uri gives userPostActivityChanged false, so
        // isStreamActivityNew is true and the request is a POST.
        boolean userPostActivityChanged = postExists && !TextUtils.isEmpty(post.user_post_activity.resource_uri);

        boolean isStreamActivityNew = !postExists || !userPostActivityChanged;

        final String resource;
        final String method;
        if(isStreamActivityNew){
            method = "POST";
            resource = "userpostactivity";
            // The new local record has no resource_uri. Until a response replaces it through the
            // listener, a second change also goes out as a POST.
            UserPostActivity userPostActivity = new UserPostActivity();
            userPostActivity.setIsLiked(isLiked);
            userPostActivity.setIsBookmarked(isBookmarked);
            post.user_post_activity = userPostActivity;
        }
        else{
            method = "PATCH";
            // getIdFromResourceUri pulls the record id out of the saved URI to build the PATCH
            // path.
            resource = "userpostactivity/" + LtgUtilities.getIdFromResourceUri(post.user_post_activity.getResourceUri());
            post.user_post_activity.setIsBookmarked(isBookmarked);
            post.user_post_activity.setIsLiked(isLiked);
        }

        FutureCallback<Response<UserPostActivity>> response = new FutureCallback<Response<UserPostActivity>>() {
            @Override
            public void onCompleted(Exception e, Response<UserPostActivity> userPostActivityResponse) {
                // The listener runs only for status codes 200 to 202 with a parsed body. Errors
                // and other codes are dropped, and the post keeps the locally set values.
                if(listener != null)
                    if(e == null && userPostActivityResponse != null && userPostActivityResponse.getHeaders() != null
                            && userPostActivityResponse.getHeaders().code() >= 200 && userPostActivityResponse.getHeaders().code() <= 202)
                        if(userPostActivityResponse.getResult() != null)
                            listener.onResponse(userPostActivityResponse.getResult());
            }


        };

        JsonObject postObject = new JsonObject();
        postObject.addProperty("is_liked", isLiked);
        postObject.addProperty("is_bookmarked", isBookmarked);
        // blog_post is sent on PATCH as well as POST.
        postObject.addProperty("blog_post", post.resource_uri);

        String url = LtgApp.getInstance().getServerUrl() + resource;
        Ion.with(activity)
                .load(method, url)
                .setHeader("Authorization", "ApiKey " + NewsfeedActivity.email + ":" + NewsfeedActivity.apiKey)
                .setJsonObjectBody(postObject)
                .as(UserPostActivity.class)
                .withResponse()
                .setCallback(response);
    }

    public interface PostActivityResponseListener {
        public void onResponse(UserPostActivity userPostActivity);
    }
}
