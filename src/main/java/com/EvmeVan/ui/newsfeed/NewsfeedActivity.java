package com.EvmeVan.ui.newsfeed;

import android.os.Bundle;
import android.view.MenuItem;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.user.User;

/**
 * Hosts the news feed. It shows the main feed, and the feed's bookmarks menu item puts the
 * bookmarks feed over it on the back stack.
 */
public class NewsfeedActivity extends LtgActivity {

    /**
     * The credentials NewsfeedMainFragment and NewsFeedUserAction send in their Authorization
     * header, read again each time the screen is created.
     */
    public static String email;
    public static String apiKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeed);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        email = User.singleton.get().email.getValue();
        apiKey = LocalStorage.getInstance().get("user_api_key");

        // After recreation the fragment manager restores the feeds itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.newsfeed_container, NewsfeedMainFragment.newInstance(NewsfeedMainFragment.MAIN_FEED))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.newsfeed_bookmarks) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.newsfeed_container, NewsfeedMainFragment.newInstance(NewsfeedMainFragment.BOOKMARKS_FEED))
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        // Home leaves the bookmarks feed first, then the screen.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
