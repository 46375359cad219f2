/*
 * Robolectric tests of the news feed against the test server's posts. `openFeed` builds the feed
 * activity and `listing` polls until the top fragment's list holds enough items, with its first
 * row bound. `openPost` follows a tapped row's intent into the post screen, and `titles` binds
 * every item off screen to read its title. `waitForActivity` polls the user's post-activity rows
 * on the server for the first post's like and bookmark flags. The tests cover paging on scroll,
 * likes and bookmarks from both screens, a like with the server down, recreation of the post
 * screen, and a swipe that removes a bookmark.
 */
package com.EvmeVan.ui.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class NewsfeedActivityTest extends LtgTestCase {

    /**
     * The first post's resource URI, matched against the `blog_post` field of the server's
     * activity rows.
     */
    private static final String FIRST = "/api/v1/blogpost/1/";

    /**
     * Set by `openFeed` and read by the helpers, so `openFeed` must run before any of them.
     */
    private NewsfeedActivity activity;

    @Before
    public void logInWithContent() throws Exception {
        logIn("ann@mail.example");
        loadContent();
    }

    /** Opens the feed and waits until it lists at least that many posts. */
    private RecyclerView openFeed(int posts) throws Exception {
        activity = Robolectric.buildActivity(NewsfeedActivity.class).setup().get();
        return listing(posts);
    }

    /** The list of the feed on top, once it shows at least that many posts. */
    private RecyclerView listing(int posts) throws Exception {
        // The check also needs a bound holder at position 0; an adapter count alone can be reached
        // before any row is laid out and clickable.
        waitFor(() -> {
            RecyclerView list = list();
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= posts
                    && list.findViewHolderForAdapterPosition(0) != null;
        });
        return list();
    }

    private RecyclerView list() {
        Fragment feed = activity.getSupportFragmentManager().findFragmentById(R.id.newsfeed_container);
        // Null while the fragment or its view is not there yet, which lets `waitFor` keep polling
        // instead of failing.
        return feed == null || feed.getView() == null ? null : feed.getView().findViewById(R.id.newsfeed_main_list);
    }

    /** Taps a row of the feed and starts the post screen it asks for. */
    private NewsfeedPostActivity openPost(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = nextStartedActivity(activity);
        assertEquals(NewsfeedPostActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent but does not launch the activity, so the post
        // screen is built from that intent here.
        return Robolectric.buildActivity(NewsfeedPostActivity.class, intent).setup().get();
    }

    /** The titles of all the rows of the list, bound off screen. */
    @SuppressWarnings("unchecked")
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
            // A new holder is created and bound for each position, so every title is read,
            // including rows the list has not laid out on screen.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.news_feed_title)).getText().toString());
        }
        return titles;
    }

    /** The user's activity for the first post on the server, once it matches. */
    private void waitForActivity(boolean liked, boolean bookmarked) throws Exception {
        int user = server.getUserId("ann@mail.example");
        waitFor(() -> {
            for (JSONObject row : server.getRows("userpostactivity", user)) {
                if (FIRST.equals(row.optString("blog_post")) && row.optBoolean("is_liked") == liked
                        && row.optBoolean("is_bookmarked") == bookmarked) return true;
            }
            return false;
        });
        // Exactly one activity row may exist for the user, so each like or bookmark toggle must
        // update that row rather than add another.
        assertEquals(1, server.getRows("userpostactivity", user).size());
    }

    @Test
    public void theFeedListsThePosts() throws Exception {
        RecyclerView list = openFeed(2);
        assertEquals(List.of("Five habits for steady verbal practice", "What the quant section rewards"), titles(list));
    }

    @Test
    public void scrollingDownLoadsTheNextPage() throws Exception {
        // Ten more posts, April 10 to 19. With the two seeded posts that makes twelve, two more
        // than the first page shows.
        for (int day = 10; day < 20; day++) {
            server.putRow("blogpost", new JSONObject().put("title", "April " + day).put("body", "")
                    .put("intro_image", "").put("publication_date", "2024-04-" + day + "T10:00:00").put("category", 0));
        }
        RecyclerView list = openFeed(10);
        assertEquals(10, list.getAdapter().getItemCount());
        // The scroll reaches the end of the first page, which makes the feed load the next one.
        list.scrollBy(0, 3000);
        waitFor(() -> list.getAdapter().getItemCount() >= 12);
        List<String> titles = titles(list);
        // Newest first, the two seeded posts and April 19 down to 12 fill positions 0 to 9, so the
        // second page brings April 11 and then April 10.
        assertEquals("April 11", titles.get(10));
        assertEquals("April 10", titles.get(11));
    }

    @Test
    public void tappingAPostOpensItsScreen() throws Exception {
        NewsfeedPostActivity post = openPost(openFeed(2), 1);
        assertEquals("What the quant section rewards", ((TextView) post.findViewById(R.id.news_feed_title)).getText().toString());
        assertEquals("May 01, 2024", ((TextView) post.findViewById(R.id.news_feed_date)).getText().toString());
        // drawing the screen loads the post's intro image from the server
        ImageView image = post.findViewById(R.id.news_feed_image);
        waitFor(() -> {
            // The intro image is only fetched when the screen is drawn, so each poll draws again
            // until the loaded image has a width.
            drawScreen(post);
            return image.getDrawable().getIntrinsicWidth() > 0;
        });
    }

    @Test
    public void likingAndBookmarkingARowIsStoredOnTheServer() throws Exception {
        RecyclerView list = openFeed(2);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.news_feed_like).performClick();
        waitForActivity(true, false);
        row.findViewById(R.id.news_feed_bookmark).performClick();
        waitForActivity(true, true);
    }

    @Test
    public void likingAndBookmarkingOnThePostScreenIsStoredOnTheServer() throws Exception {
        NewsfeedPostActivity post = openPost(openFeed(2), 0);
        post.findViewById(R.id.like_fab).performClick();
        waitForActivity(true, false);
        shadowOf(post).clickMenuItem(R.id.newsfeed_post_bookmark);
        waitForActivity(true, true);
        shadowOf(post).clickMenuItem(R.id.newsfeed_post_bookmark);
        waitForActivity(true, false);
    }

    @Test
    public void aLikeTheServerDoesNotAnswerLeavesTheFeedRunning() throws Exception {
        RecyclerView list = openFeed(2);
        server.stop();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.news_feed_like).performClick();
        // Once Ion has no request pending for the activity, the failed like's callback has run.
        // Idling then runs whatever it posted, and the test passes as long as nothing throws.
        waitFor(() -> Ion.getDefault(activity).getPendingRequestCount(activity) == 0);
        idle();
    }

    @Test
    public void thePostScreenKeepsItsPostWhenRecreated() throws Exception {
        openFeed(2).findViewHolderForAdapterPosition(1).itemView.performClick();
        NewsfeedPostActivity post = Robolectric.buildActivity(NewsfeedPostActivity.class, nextStartedActivity(activity))
                .setup().recreate().get();
        assertEquals("What the quant section rewards", ((TextView) post.findViewById(R.id.news_feed_title)).getText().toString());
    }

    @Test
    public void theBookmarksMenuListsTheBookmarksAndASwipeRemovesOne() throws Exception {
        // A seeded row marks the first post as liked and bookmarked, so the bookmarks list starts
        // with that single post.
        server.putRow("userpostactivity", new JSONObject().put("blog_post", FIRST).put("is_liked", true)
                .put("is_bookmarked", true), server.getUserId("ann@mail.example"));
        openFeed(2);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.newsfeed_bookmarks));
        shadowOf(activity).clickMenuItem(R.id.newsfeed_bookmarks);
        idle(); // the fragment transaction
        RecyclerView list = listing(1);
        assertEquals(List.of("Five habits for steady verbal practice"), titles(list));

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The touch events are placed at the vertical middle of the row so the swipe lands on it.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves, 20 ms apart, each adding a twelfth of the width. For a 480-pixel list, x goes
        // 50, 90, … 410, and the up event lands at 432 after 220 ms.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, 10 + list.getWidth() * step / 12f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, list.getWidth() * 0.9f, y, 0));
        // The swipe clears only the bookmark, so the server row must read liked and not
        // bookmarked.
        waitForActivity(true, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newsfeed_no_bookmarks).getVisibility());
    }
}
