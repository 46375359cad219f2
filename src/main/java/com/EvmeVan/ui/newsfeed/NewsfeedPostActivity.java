/*
 * Shows one news feed post. The Post comes from the launching intent or from saved state. The
 * screen fills in the title, category, image and date, and renders the HTML body in a WebView
 * shortly after each resume. The like button and the bookmark menu item update the post locally
 * and send the change through NewsFeedUserAction. Server replies replace post.user_post_activity.
 * On back, the post is returned as the activity result so the caller sees the new state. Links in
 * the body open outside the app, with analytics events for leaving and returning.
 */
package com.EvmeVan.ui.newsfeed;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.ShareUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ImageViewBitmapInfo;
import com.koushikdutta.ion.Ion;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsfeedPostActivity extends LtgActivity {

    public final static String POST_ARGUMENT = "post";
    private Menu actionBarMenu;
    private Post post;
    private TextView title;
    private TextView category;
    private ImageView categoryImage;
    private ImageView image;
    private TextView dateView;
    private FloatingActionButton likeFab;
    private WebView webView;

    /**
     * Both icons load when the activity object is constructed, from the application's resources
     * and theme, so LtgApp must already exist.
     */
    final Drawable bookmark = ResourcesCompat.getDrawable(LtgApp.getInstance().getResources(), R.drawable.ic_bookmark,LtgApp.getInstance().getTheme());
    final Drawable bookmarkChosen = ResourcesCompat.getDrawable(LtgApp.getInstance().getResources(), R.drawable.ic_bookmark_chosen,LtgApp.getInstance().getTheme());
    /**
     * -1 means the user never left through a link. In onResume the elapsed time is then the whole
     * current time, far beyond 30 minutes, so no "In" event is sent.
     */
    private long userLeftForWeb = -1;
    /**
     * Storing the server's record gives the post a resource_uri, so later changes go out as PATCH
     * rather than POST.
     */
    private NewsFeedUserAction.PostActivityResponseListener postActivityResponseListener = new NewsFeedUserAction.PostActivityResponseListener() {
        @Override
        public void onResponse(UserPostActivity userPostActivity) {
            post.user_post_activity = userPostActivity;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeed_post);
        getActionBar().setTitle(null);

        // A fresh start reads the intent. A recreation reads the copy saved in
        // onSaveInstanceState, which keeps local like and bookmark changes.
        if(savedInstanceState == null) {
            post = getIntent().getParcelableExtra(POST_ARGUMENT);
        }
        else {
            post = savedInstanceState.getParcelable(POST_ARGUMENT);
        }
        webView = (WebView)findViewById(R.id.news_feed_post_body);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both http and https links go to an external viewer. The method always returns
                // true, so the WebView never navigates itself, and links of any other scheme do
                // nothing.
                if(url.startsWith("http")){
                    new AnalyticsEvent("Newsfeed").set("Links", "Out", false).send();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    // Bundle.putBinder needs API 18. Adding the Custom Tabs session extra, even
                    // with a null binder, asks browsers that support it to open the link as a
                    // custom tab.
                    if (android.os.Build.VERSION.SDK_INT >= 18) {
                        String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";
                        Bundle extras = new Bundle();
                        extras.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);
                        intent.putExtras(extras);
                    }
                    userLeftForWeb = System.currentTimeMillis();
                    startActivity(intent);
                }

                return true;
            }
        });
        title = (TextView)findViewById(R.id.news_feed_title);
        dateView = (TextView)findViewById(R.id.news_feed_date);
        category = (TextView)findViewById(R.id.news_feed_category_name);
        categoryImage = (ImageView)findViewById(R.id.news_feed_category_icon);
        image = (ImageView)findViewById(R.id.news_feed_image);
        likeFab = (FloatingActionButton)findViewById(R.id.like_fab);

        title.setText(post.title);
        category.setText(post.getCategory().title);
        categoryImage.setImageResource(post.getCategory().resId);
        // Once Ion finishes loading, center-crop scaling is applied to the image view again.
        Ion.with(image).centerCrop().load(post.intro_image).withBitmapInfo().setCallback(new FutureCallback<ImageViewBitmapInfo>() {
            @Override
            public void onCompleted(Exception e, ImageViewBitmapInfo result) {
                result.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });
        Date date = LtgUtilities.convertToDate(post.publication_date);
        // The date is shown with the full month name, a two-digit day and a four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
        dateView.setText(dateFormat.format(date));

        // A post with no activity record counts as not liked.
        boolean isLiked = post.user_post_activity != null && post.user_post_activity.isLiked();

        likeFab.setActivated(isLiked);

        likeFab.attachToScrollView((ObservableScrollView) findViewById(R.id.newsfeed_post_scroller));
        likeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button flips first, and the count and the request then read the new state.
                // The count changes by one at once and is not undone if the request fails.
                likeFab.setActivated(!likeFab.isActivated());
                post.likes += likeFab.isActivated() ? 1 : -1;
                UserPostActivity userPostActivity = post.getUserPostActivity();
                // The current bookmark state is resent so that a like request does not clear it.
                boolean isBookmarked = userPostActivity != null && userPostActivity.isBookmarked();
                NewsFeedUserAction.getInstance().sendUserPostActivity(NewsfeedPostActivity.this, post, likeFab.isActivated(), isBookmarked, postActivityResponseListener);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        long currentTime = System.currentTimeMillis();
        // 30 * 60 * 1000 = 1,800,000 ms, so only a return within half an hour of opening a link is
        // logged as "In".
        if(currentTime - userLeftForWeb < 30 * 60 * 1000) //within 30 minutes
            new AnalyticsEvent("Newsfeed").set("Links", "In", false).send();
        // Every resume shows the WebView after 500 ms and loads the body on the next layout pass.
        // onUserLeaveHint hides it again, so the body reloads on each return.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.VISIBLE);
                webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself, so the body loads once per resume rather
                        // than on every layout.
                        webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        webView.loadDataWithBaseURL(null, post.body, "text/html", "utf-8", null);
                    }
                });
            }
        }, 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.newsfeed_post, menu);
        this.actionBarMenu = menu;

        // onCreateOptionsMenu must set actionBarMenu before setBookmark runs, because setBookmark
        // reads it.
        boolean isBookmarked = post.user_post_activity != null && post.user_post_activity.isBookmarked();
        setBookmark(isBookmarked);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            onBackPressed();
        if(item.getItemId() == R.id.newsfeed_post_bookmark){
            // The menu item's checked state, set by setBookmark, decides the toggle rather than
            // the post's record.
            boolean isBookmarked = actionBarMenu.findItem(R.id.newsfeed_post_bookmark).isChecked();
            setBookmark(!isBookmarked);

            UserPostActivity userPostActivity = post.getUserPostActivity();
            boolean isLiked = userPostActivity != null && userPostActivity.isLiked();
            NewsFeedUserAction.getInstance().sendUserPostActivity(this, post, isLiked, !isBookmarked, postActivityResponseListener);
        }
        if(item.getItemId() == R.id.newsfeed_post_share){
            ShareUtils.Builder sharebuilder = new ShareUtils.Builder(this)
                    .addMessage(getString(R.string.newsfeed_share_title))
                    .setUseDefaultLink(true)
                    .setDefaultLink(post.url);
            sharebuilder.build().share();
        }

        // Every item, home included, also passes to the superclass.
        return super.onMenuItemSelected(featureId, item);
    }

    private void setBookmark(boolean isBookmarked) {
        if(isBookmarked) {
            actionBarMenu.findItem(R.id.newsfeed_post_bookmark).setIcon(bookmarkChosen);
        }
        else {
            actionBarMenu.findItem(R.id.newsfeed_post_bookmark).setIcon(bookmark);
        }
        actionBarMenu.findItem(R.id.newsfeed_post_bookmark).setChecked(isBookmarked);
    }

    @Override
    protected void onUserLeaveHint() {
        webView.setVisibility(View.GONE);
        super.onUserLeaveHint();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(POST_ARGUMENT, post);
    }

    @Override
    public void onBackPressed() {
        // The result carries the post with its changed likes and activity record.
        Intent returningIntent = new Intent();
        returningIntent.putExtra(POST_ARGUMENT, post);
        setResult(RESULT_OK, returningIntent);
        super.onBackPressed();
    }
}
