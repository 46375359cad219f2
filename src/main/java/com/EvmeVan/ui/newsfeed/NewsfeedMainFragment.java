/*
 * Shows a scrolling list of posts fetched from the server, either the main feed (paged, POST_LIMIT
 * posts per request by offset) or the user's bookmarks (one request). reload() swaps in a fresh
 * posts list and calls getMorePosts(0), which checks the network and the server status and then
 * runs an Ion GET whose callback appends results to posts and refreshes the adapter. Scrolling
 * down past half the loaded rows fetches the next page, with loadingMore adding a trailing loading
 * row meanwhile. The posts list is shared by the adapter, the swipe-to-remove helper and the row
 * click handlers, and isLoading gates scroll paging and back-stack reloads. The list survives
 * recreation through saved state, but only when the save is under an hour old.
 */
package com.EvmeVan.ui.newsfeed;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.ShareUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

/**
 * Pull-to-refresh is wired through onRefresh, which simply calls reload().
 */
public class NewsfeedMainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Feed type values passed to newInstance; several checks compare only against MAIN_FEED, so
     * any other value takes the bookmarks branch there.
     */
    public static final int MAIN_FEED = 0;
    public static final int BOOKMARKS_FEED = 1;

    /**
     * These keys serve both the creation arguments and the saved instance state.
     */
    private static final String FEED_TYPE_ARGUMENT = "feed_type";
    private static final String POSTS_ARGUMENT = "posts";
    private static final String LAST_DATE_ARGUMENT = "date";
    private static final String TOTAL_POST_ARGUMENT = "total_post";
    /**
     * Request code for the post detail activity; onActivityResult acts only on results carrying
     * it.
     */
    private static final int POST_REQUEST = 132;
    /**
     * Page size written into the main feed URL; the bookmarks URL has no limit.
     */
    private static final int POST_LIMIT = 10;

    /**
     * Backing list read directly by the adapter. reload() replaces it rather than clearing it, so
     * callbacks can tell by identity whether their response still belongs to the current list.
     */
    private ArrayList<Post> posts = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private NewsFeedAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View progressLayout;
    /**
     * Server-reported total from the last response; the scroll listener stops paging once the
     * adapter count reaches it.
     */
    int total_post;
    /**
     * When true the adapter reports one extra row of view type 1, the loading indicator.
     */
    private boolean loadingMore;
    /**
     * Set when a request starts and cleared when a response for the current list arrives; while
     * set, scroll paging and back-stack reloads are skipped.
     */
    private boolean isLoading;
    private int feedType;

    /**
     * Reloads the feed on every back stack change unless a request is pending; added in
     * onViewCreated and removed in onDestroyView.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (isLoading) return;
            reload();
        }
    };

    /**
     * Stores the feed type in the arguments, where onViewCreated reads it when there is no saved
     * state.
     */
    public static NewsfeedMainFragment newInstance(int feedType) {
        NewsfeedMainFragment fragment = new NewsfeedMainFragment();
        Bundle args = new Bundle();
        args.putInt(FEED_TYPE_ARGUMENT, feedType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_newsfeed_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh start takes the feed type from the arguments; a recreation takes it from the
        // saved state instead.
        if (savedInstanceState == null) {
            feedType = getArguments().getInt(FEED_TYPE_ARGUMENT);
        } else {
            feedType = savedInstanceState.getInt(FEED_TYPE_ARGUMENT);

            // saved posts are reused only if they are less than an hour old
            long lastSaveDate = savedInstanceState.getLong(LAST_DATE_ARGUMENT);
            // The limit is 3,600,000 ms. A state saved 1,800,000 ms earlier restores posts and
            // total_post; an older one leaves posts empty, so the check further down fetches anew.
            if (System.currentTimeMillis() - lastSaveDate < 60 * 60 * 1000) {
                posts = savedInstanceState.getParcelableArrayList(POSTS_ARGUMENT);
                total_post = savedInstanceState.getInt(TOTAL_POST_ARGUMENT);
            }
        }

        // The action bar title follows the feed type.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            if (feedType == MAIN_FEED) {
                actionBar.setTitle(R.string.news_feed_title);
            } else {
                actionBar.setTitle(R.string.newsfeed_bookmarks);
            }
        }

        setHasOptionsMenu(true);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.newsfeed_refresh);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.newsfeed_main_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new NewsFeedAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);
        recyclerView.setItemAnimator(null);

        // Bookmarks rows use their own divider drawable.
        int drawableid = R.drawable.background_newsfeed_divider;
        if (feedType == BOOKMARKS_FEED) {
            drawableid = R.drawable.background_newsfeed_bookmarks_divider;
        }

        recyclerView.addItemDecoration(
                new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), drawableid), false, false));

        // Swipe-to-remove is attached to every list, but only bookmark rows return swipe flags, so
        // only they can be swiped.
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Intercepting every touch while the progress overlay shows or a refresh runs keeps rows
        // from being clicked or swiped mid-load; onTouchEvent does nothing with them.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return progressLayout.getVisibility() == View.VISIBLE || refreshLayout.isRefreshing();
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // The empty click listener makes the overlay clickable, so it consumes taps instead of
        // letting them reach the views beneath.
        progressLayout = view.findViewById(R.id.progress_layout);
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Only fetch when nothing was restored from saved state.
        if (posts == null || posts.size() < 1) {
            reload();
        }

        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops back-stack changes from calling reload() once the view and its
        // widgets are gone.
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(FEED_TYPE_ARGUMENT, feedType);
        outState.putParcelableArrayList(POSTS_ARGUMENT, posts);
        outState.putInt(TOTAL_POST_ARGUMENT, total_post);
        // Save time used by the one-hour reuse check in onViewCreated.
        outState.putLong(LAST_DATE_ARGUMENT, System.currentTimeMillis());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the main feed gets the options menu.
        if (feedType == MAIN_FEED) {
            inflater.inflate(R.menu.newsfeed, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The full-screen progress overlay is shown only when the list is empty; with posts on screen
     * they stay visible until the new data replaces them. A new list is assigned so any pending
     * response for the old one is dropped in its callback.
     */
    private void reload() {
        if (posts == null || posts.size() < 1) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        posts = new ArrayList<>();
        getMorePosts(0);
    }

    /**
     * start is the offset formatted into the URL; the bookmarks URL has no format specifier, so
     * String.format ignores it there. Work proceeds only while the fragment is added and has a
     * view, and each async step rechecks that before touching widgets.
     */
    private void getMorePosts(final int start) {
        if (!isAdded() || getView() == null) return;

        isLoading = true;
        // Captured so the callback can detect that a reload has replaced the list since this
        // request began.
        final ArrayList<Post> requestPosts = posts;
        // With no network, the else branch shows the no-connection view and hides the list and
        // both indicators instead.
        if (LtgUtilities.isNetworkAvailable(getActivity())) {
            getView().findViewById(R.id.newsfeed_no_connection).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // The request is sent only after the server status check reports a connection; on
            // maintenance, just the indicators are hidden.
            LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener() {
                @Override
                public void onServerConnected() {
                    if (!isAdded() || getView() == null) return;

                    // The Authorization header is built from the static email and API key held by
                    // NewsfeedActivity, and Gson maps the body to NewsFeedResponse.
                    Ion.with(NewsfeedMainFragment.this).load("GET", String.format(getUrl(), start))
                            .setHeader("Authorization", "ApiKey " + NewsfeedActivity.email + ":" + NewsfeedActivity.apiKey)
                            .as(new TypeToken<NewsFeedResponse>() {})
                            .withResponse().setCallback(new FutureCallback<Response<NewsFeedResponse>>() {
                        @Override
                        public void onCompleted(Exception e, Response<NewsFeedResponse> result) {
                            if (!isAdded() || getView() == null) return;
                            // A response for a list that a reload has since replaced is dropped.
                            if (requestPosts != posts) return;

                            // Both flags clear for every outcome of a current response, which also
                            // drops the trailing loading row on the next notify.
                            isLoading = false;
                            loadingMore = false;
                            // A non-empty page is appended and its total kept; an empty result on
                            // the bookmarks feed shows the empty-bookmarks view.
                            if (e == null && result.getResult() != null) {
                                if (result.getResult() != null && result.getResult().posts != null &&
                                        result.getResult().posts.size() > 0) {
                                    List<Post> _posts = result.getResult().posts;

                                    loadingMore = false;
                                    posts.addAll(_posts);
                                    total_post = result.getResult().meta.total_count;
                                    adapter.notifyDataSetChanged();
                                    toggleBookmarksEmptyState(false);
                                } else {
                                    if (feedType == BOOKMARKS_FEED) {
                                        toggleBookmarksEmptyState(true);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                // On failure the adapter is still notified so the loading row
                                // disappears; a cancelled request returns here without showing the
                                // retry dialog.
                                Log.e("LTG", "Loading leaderbaord failed", e);
                                adapter.notifyDataSetChanged();
                                if (e instanceof CancellationException) {
                                    return;
                                }

                                // Try again repeats the same offset with the overlay shown; Cancel
                                // just closes the dialog.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.loading_failed))
                                        .setMessage(getString(R.string.social_network_failed_text))
                                        .setPositiveButton(getString(R.string.try_again),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        progressLayout.setVisibility(View.VISIBLE);
                                                        getMorePosts(start);
                                                    }
                                                })
                                        .setNegativeButton(getString(R.string.cancel), null)
                                        .show();
                            }
                            // Reached after success or a non-cancellation failure, ending both
                            // loading indicators.
                            progressLayout.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }

                @Override
                public void onServerMaintenance() {
                    // The base listener's maintenance handling runs before the indicators are
                    // hidden.
                    super.onServerMaintenance();
                    if (!isAdded() || getView() == null) return;

                    progressLayout.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                }
            });
        } else {
            getView().findViewById(R.id.newsfeed_no_connection).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * With server URL S, the main feed yields S + "blogpost?limit=10&offset=%s", and
     * getMorePosts(20) turns that into offset=20; the bookmarks feed requests all bookmarked posts
     * in one call.
     */
    private String getUrl() {
        return LtgApp.getInstance().getServerUrl() +
                (feedType == MAIN_FEED ?
                        "blogpost?limit=" + POST_LIMIT + "&offset=%s" :
                        "userpostactivity?is_bookmarked=1");
    }

    /**
     * Pages the main feed while scrolling. Example: 10 rows loaded, total_post 25, 4 children on
     * screen and first visible position 1 gives 4 + 1 = 5, which is at least 10 / 2 = 5, so
     * getMorePosts(10) is called.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        int visibleItemCount, totalItemCount, pastVisibleItems;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Only downward scrolls can trigger paging.
            if (dy > 0) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // load the next page once half of the loaded items have been scrolled past
                if (!isLoading) {
                    if ( (adapter.getItemCount() < total_post) && (visibleItemCount + pastVisibleItems) >= totalItemCount / 2) {
                        // loadingMore adds a trailing loading row to the adapter. It is cleared
                        // when the response arrives.
                        loadingMore = true;
                        adapter.notifyDataSetChanged();
                        getMorePosts(totalItemCount);
                    }
                }
            }
        }
    };


    /**
     * Pull-to-refresh keeps its own spinner; reload() adds the overlay only when the list is
     * empty.
     */
    @Override
    public void onRefresh() {
        reload();
    }

    /**
     * Shows or hides the no-bookmarks view, doing nothing once the fragment has no view.
     */
    private void toggleBookmarksEmptyState(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        if (isAdded() && getView() != null) {
            getView().findViewById(R.id.newsfeed_no_bookmarks).setVisibility(visibility);
        }
    }

    /**
     * Swipe-to-remove for bookmark rows. The drawing callbacks move only the holder's
     * swipableView, so the foreground layer slides while the rest of the row stays put.
     */
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // only bookmarks can be swiped away
            int flag = 0;
            // Bookmark rows may be swiped left or right and never dragged; every other row returns
            // 0 and cannot be moved.
            if (viewHolder instanceof NewsFeedAdapter.BookmarkViewHolder) {
                int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                flag = makeMovementFlags(0, swipeFlags);
            }
            return flag;
        }

        // Reordering is not supported.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            // The post is read before removal because the list shifts afterwards; the adapter is
            // then told which position went.
            Post post = posts.get(viewHolder.getAdapterPosition());
            posts.remove(viewHolder.getAdapterPosition());
            adapter.notifyItemRemoved(viewHolder.getAdapterPosition());

            UserPostActivity postActivity = post.getUserPostActivity();
            boolean isLiked = postActivity != null && postActivity.is_liked;
            // Sends the post with bookmarked false while keeping its current liked state, so a
            // swipe only removes the bookmark.
            NewsFeedUserAction.getInstance().sendUserPostActivity(getActivity(), post, isLiked, false, null);

            // Removing the last bookmark shows the empty-bookmarks view.
            if (adapter.getItemCount() == 0) { toggleBookmarksEmptyState(true); }

        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only BookmarkViewHolder rows return swipe flags, which is what this cast and the
            // ones below rely on.
            final View foregroundView = ((NewsFeedAdapter.BookmarkViewHolder)viewHolder).swipableView;
            getDefaultUIUtil().clearView(foregroundView);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // viewHolder is null here when the swipe ends, so nothing is selected.
            if(viewHolder != null){
                final View foregroundView = ((NewsFeedAdapter.BookmarkViewHolder) viewHolder).swipableView;
                getDefaultUIUtil().onSelected(foregroundView);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            final View foregroundView = ((NewsFeedAdapter.BookmarkViewHolder)viewHolder).swipableView;
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            final View foregroundView = ((NewsFeedAdapter.BookmarkViewHolder)viewHolder).swipableView;
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);

        }

    });

    /**
     * Gson target for a feed response: the "objects" array fills posts, and meta.total_count
     * becomes total_post.
     */
    class NewsFeedResponse {
        Meta meta;

        @Expose @SerializedName("objects")
        List<Post> posts = new ArrayList<>();

        class Meta {
            int total_count;
        }
    }


    /**
     * The bookmarks feed is refetched in full, while the main feed swaps the returned post into
     * its slot. indexOf matches by Post.equals, and a post no longer in the list is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!isAdded()) return;

        if (requestCode == POST_REQUEST) {
            if (feedType == BOOKMARKS_FEED) {
                reload();
            } else {
                Post post = (Post) data.getParcelableExtra("post");
                if (post != null) {
                    int index = posts.indexOf(post);
                    if (index >= 0) {
                        posts.set(index, post);
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        }
    }

    /**
     * Reads the fragment's posts field on every call, so replacing that field changes what the
     * adapter shows.
     */
    class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.AbsPostViewHolder> {

        @Override
        public AbsPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // View type 1 is the loading row; otherwise the row layout depends on the feed type.
            return viewType == 1 ?
                    new LoadingViewHolder(LayoutInflater.from(getActivity())
                            .inflate(R.layout.news_feed_loading_item, parent, false)) :
                    (feedType == MAIN_FEED ?
                            new PostViewHolder(LayoutInflater.from(getActivity())
                                    .inflate(R.layout.news_feed_list_item, parent, false)) :
                            new BookmarkViewHolder(LayoutInflater.from(getActivity())
                                    .inflate(R.layout.news_feed_bookmark_list_item, parent, false)));
        }

        @Override
        public void onBindViewHolder(AbsPostViewHolder holder, int position) {

            // The loading row has no data to bind.
            if (holder instanceof LoadingViewHolder) return;

            Post post = posts.get(position);
            holder.title.setText(post.title);

            boolean isLiked = post.user_post_activity != null && post.user_post_activity.is_liked;

            holder.likeView.updateLike(isLiked, post.likes, false);
            boolean isBookmarked = post.user_post_activity != null && post.user_post_activity.is_bookmarked;
            holder.bookmark.setActivated(isBookmarked);

            // The image loads asynchronously through Ion with a light gray placeholder until it
            // arrives.
            Ion.with(holder.image).centerCrop().fadeIn(false)
                    .placeholder(new ColorDrawable(getResources().getColor(R.color.lighter_gray)))
                    .load(post.intro_image).withBitmapInfo();

            holder.category.setText(post.getCategory().title);
            holder.categoryImage.setImageResource(post.getCategory().resId);

            // The pattern gives the full month name, a two-digit day and a four-digit year in the
            // default locale.
            Date date = LtgUtilities.convertToDate(post.publication_date);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
            holder.date.setText(dateFormat.format(date));
        }

        /**
         * With 10 posts and loadingMore set this returns 11, and position 10 is the loading row.
         */
        @Override
        public int getItemCount() {

            int postsSize = posts.size();

            if (loadingMore) {
                postsSize = postsSize + 1;
            }

            return postsSize;
        }

        @Override
        public int getItemViewType(int position) {
            // 1 marks the trailing loading item, 0 a post
            return loadingMore && position == posts.size() ? 1 : 0;
        }

        /**
         * Shared fields for all row types; assignViews looks them up under a given root, which is
         * the swipable layer for bookmarks and the whole row for posts.
         */
        abstract class AbsPostViewHolder extends RecyclerView.ViewHolder {

            TextView title, date;
            ImageView image;
            ImageView share;
            LikeView likeView;

            ImageView bookmark;
            TextView category;
            ImageView categoryImage;

            public AbsPostViewHolder(View itemView) {
                super(itemView);
            }

            void assignViews(View view) {
                title = (TextView) view.findViewById(R.id.news_feed_title);
                date = (TextView) view.findViewById(R.id.news_feed_date);
                category = ((TextView) view.findViewById(R.id.news_feed_category_name));
                categoryImage = ((ImageView) view.findViewById(R.id.news_feed_category_icon));
                image = ((ImageView) view.findViewById(R.id.news_feed_image));
                share = (ImageView) view.findViewById(R.id.news_feed_share);
                likeView = (LikeView) view.findViewById(R.id.news_feed_like);
                bookmark = (ImageView) view.findViewById(R.id.news_feed_bookmark);
            }
        }

        /**
         * Carries no views; it only fills the trailing loading row.
         */
        class LoadingViewHolder extends AbsPostViewHolder {


            public LoadingViewHolder(View itemView) {
                super(itemView);

            }
        }

        /**
         * Hides the image, share, like and bookmark views, leaving title, date and category.
         * Clicking the row opens the post detail for a result, unless a load is in progress.
         */
        class BookmarkViewHolder extends AbsPostViewHolder {

            View swipableView;

            public BookmarkViewHolder(View itemView) {
                super(itemView);

                swipableView = itemView.findViewById(R.id.swipable_layout);

                assignViews(swipableView);
                image.setVisibility(View.GONE);
                share.setVisibility(View.GONE);
                likeView.setVisibility(View.GONE);
                bookmark.setVisibility(View.GONE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (progressLayout.getVisibility() == View.VISIBLE ||
                                refreshLayout.isRefreshing()) return;
                        // Opening requires a valid adapter position and a non-empty list, since
                        // the holder may already be removed.
                        if (isAdded() && posts != null && posts.size() > 0
                                && getAdapterPosition() != RecyclerView.NO_POSITION) {

                            Intent intent = new Intent(getActivity(), NewsfeedPostActivity.class);
                            intent.putExtra("post", (Parcelable) posts.get(getAdapterPosition()));
                            startActivityForResult(intent, POST_REQUEST);

                            new AnalyticsEvent("").increment("News Feed Bookmarks Views");
                        }
                    }
                });
            }

        }

        /**
         * One listener serves the like, share and bookmark views and the row itself, dispatching
         * on which view was clicked.
         */
        class PostViewHolder extends AbsPostViewHolder {

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (progressLayout.getVisibility() == View.VISIBLE ||
                            refreshLayout.isRefreshing()) return;
                    // NO_POSITION means the holder is no longer bound to a row, so there is no
                    // post to act on.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    final Post post = posts.get(getAdapterPosition());
                    // The like view toggles at once, then the new like state is sent with the
                    // post's current bookmark state; the response updates the clicked post object
                    // rather than a position.
                    if (v instanceof LikeView) {
                        final LikeView likeView = (LikeView) v;
                        likeView.toggle();
                        boolean isBookmarked = post.user_post_activity != null && post.user_post_activity.isBookmarked();
                        NewsFeedUserAction.getInstance().sendUserPostActivity(
                                getActivity(), post, likeView.isLiked(), isBookmarked,
                                new NewsFeedUserAction.PostActivityResponseListener() {
                                    @Override
                                    public void onResponse(UserPostActivity response) {
                                        // The response may arrive after the fragment is detached
                                        // or the list was emptied by a reload, so the clicked post
                                        // itself is updated rather than a position.
                                        if (!isAdded() || posts == null || posts.size() <= 0) {
                                            return;
                                        }
                                        post.user_post_activity = response;
                                        post.likes = likeView.getLikeCount();
                                    }
                                });
                        new AnalyticsEvent("News Feed").set("Button Type", "Like", false).send();
                    } else if (v.equals(share)) {
                        new ShareUtils.Builder(getActivity())
                                .addMessage(getString(R.string.newsfeed_share_title))
                                .setUseDefaultLink(true)
                                .setDefaultLink(posts.get(getAdapterPosition()).url).build().share();
                        new AnalyticsEvent("News Feed").set("Button Type", "Share", false).send();
                    } else if (v.equals(bookmark)) {
                        v.setActivated(!v.isActivated());
                        boolean isLiked = post.user_post_activity != null && post.user_post_activity.is_liked;
                        NewsFeedUserAction.getInstance().sendUserPostActivity(
                                getActivity(), post, isLiked, v.isActivated(),
                                new NewsFeedUserAction.PostActivityResponseListener() {
                                    @Override
                                    public void onResponse(UserPostActivity response) {
                                        if (!isAdded() || posts == null || posts.size() <= 0) {
                                            return;
                                        }
                                        post.user_post_activity = response;
                                    }
                                });
                        new AnalyticsEvent("News Feed").set("Button Type", "Bookmark", false).send();
                    } else {
                        Intent intent = new Intent(getActivity(), NewsfeedPostActivity.class);
                        intent.putExtra("post", (Parcelable) posts.get(getAdapterPosition()));
                        startActivityForResult(intent, POST_REQUEST);
                        new AnalyticsEvent("News Feed").set("Button Type", "Click to view", false).send();
                        new AnalyticsEvent("News Feed").set("Feed Title", post.title, false).send();
                        new AnalyticsEvent("News Feed").set("Feed Category", LtgUtilities.translate(
                                getActivity(), Locale.ENGLISH, post.category.resId), false).send();
                        new AnalyticsEvent("").increment("News Feed Views");
                    }
                }
            };

            /**
             * Post rows show every action view and route all clicks to the shared listener.
             */
            public PostViewHolder(View itemView) {
                super(itemView);

                assignViews(itemView);

                image.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                likeView.setVisibility(View.VISIBLE);
                likeView.setOnClickListener(onClickListener);
                share.setOnClickListener(onClickListener);
                bookmark.setOnClickListener(onClickListener);

                itemView.setOnClickListener(onClickListener);
            }

        }

    }

}
