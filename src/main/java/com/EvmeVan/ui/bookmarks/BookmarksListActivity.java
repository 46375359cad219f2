/*
 * Top-level bookmarks screen: lists one row per bookmark type with its count and opens that type's
 * list when a row with a count above zero is tapped. Question and theory rows replace the
 * container with a BookmarksList fragment on the back stack, while vocabulary starts a separate
 * activity. Back pops that fragment first, restores the title and rebinds the counts; returning
 * from the vocabulary activity rebinds them through a flag checked in onResume. Row position
 * equals the enum ordinal, so the enum order sets the row order and decides which row is dropped
 * when vocabulary is turned off.
 */
package com.EvmeVan.ui.bookmarks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.ui.view.WrapContentLinearLayoutManager;
import com.EvmeVan.ui.vocabulary.VocabularyBookmarksListActivity;
import com.EvmeVan.util.Util;

public class BookmarksListActivity extends LtgActivity {
    /**
     * Set just before the vocabulary activity starts and cleared in onResume, so the counts are
     * refreshed once on return and not on every resume.
     */
    private boolean backFromVocabularyBookmarks;

    /**
     * Order matters: adapter positions map to ordinals, BookmarksList stores the type as its
     * ordinal, and VOCABULARY must stay last so getItemCount can drop it.
     */
    enum BookmarkTypes {
        QUESTION(R.string.bookmarked_questions),
        THEORY(R.string.bookmarked_theory_flashcards),
        VOCABULARY(R.string.bookmarked_vocabulary_flashcards);
        String title;

        /**
         * The title string is resolved once, from the application instance, when the enum is first
         * used.
         */
        BookmarkTypes(int res) {
            title = LtgApp.getInstance().getString(res);
        }

        /**
         * Live count read on each bind: table counts for questions and theory, and for vocabulary
         * the number of activity rows whose is_bookmarked is true.
         */
        int getCount() {
            if (equals(QUESTION)) {
                return BookmarkedQuestion.table.getCount().intValue();
            } else if (equals(THEORY)) {
                return BookmarkedFlashcard.table.getCount().intValue();
            } else if (equals(VOCABULARY)) {
                return UserVocabularyFlashcardActivity.table.getBy(UserVocabularyFlashcardActivity.properties.is_bookmarked, true).size();
            }
            return 0;
        }
    }

    protected RecyclerView bookmarksList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_bookmarks_list);

        initView();
        bookmarksList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        bookmarksList.setAdapter(new BookmarkListAdapter());
        bookmarksList.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(this,
                R.drawable.background_newsfeed_bookmarks_divider), false, true));
        setTitle(R.string.bookmarks);
    }

    @Override
    public void onBackPressed() {
        // When a BookmarksList fragment is on the back stack, back pops it, restores this screen's
        // title and rebinds the rows, since swipes there may have changed the counts.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            setTitle(R.string.bookmarks);
            bookmarksList.getAdapter().notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (backFromVocabularyBookmarks) {
            backFromVocabularyBookmarks = false;
            bookmarksList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean select = true;
        switch (item.getItemId()) {
            // The toolbar's up button behaves the same as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                select = super.onOptionsItemSelected(item);
        }
        return select;
    }

    private void initView() {
        bookmarksList = (RecyclerView) findViewById(R.id.bookmarks_list);
    }

    class BookmarkListViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected TextView count;

        BookmarkListViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            count = (TextView) itemView.findViewById(R.id.count);
        }
    }

    class BookmarkListAdapter extends RecyclerView.Adapter<BookmarkListViewHolder> {
        @Override
        public BookmarkListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BookmarkListViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_main_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final BookmarkListViewHolder holder, int position) {
            // Position is turned into the type by ordinal, so row 0 is QUESTION, row 1 THEORY and
            // row 2 VOCABULARY.
            final BookmarkTypes bookmarkType = Util.getEnumValue(BookmarkTypes.class, position);
            holder.title.setText(bookmarkType.title);
            // The click handler uses this value from bind time, so a row opens only if it had
            // bookmarks when last bound; the notifyDataSetChanged calls on return keep it current.
            final int count = bookmarkType.getCount();
            holder.count.setText(String.valueOf(count));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (count > 0) {
                        // Dispatches on the holder's current position rather than the bound one,
                        // again compared with the enum ordinals.
                        if (holder.getAdapterPosition() == BookmarkTypes.QUESTION.ordinal()) {
                            BookmarksList fragment = BookmarksList.newInstance(BookmarkTypes.QUESTION);
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, fragment)
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                    .addToBackStack(null)
                                    .commit();
                            new AnalyticsEvent("Bookmark Screen")
                                    .set("Bookmark Type", "Question", false)
                                    .send();
                        } else if (holder.getAdapterPosition() == BookmarkTypes.THEORY.ordinal()) {
                            BookmarksList fragment = BookmarksList.newInstance(BookmarkTypes.THEORY);
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, fragment)
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                    .addToBackStack(null)
                                    .commit();
                            new AnalyticsEvent("Bookmark Screen")
                                    .set("Bookmark Type", "Theory", false)
                                    .send();
                        } else if (holder.getAdapterPosition() == BookmarkTypes.VOCABULARY.ordinal()) {
                            // Set before starting the activity so onResume knows to refresh the
                            // counts when the user comes back.
                            backFromVocabularyBookmarks = true;
                            startActivity(new Intent(BookmarksListActivity.this, VocabularyBookmarksListActivity.class));
                            new AnalyticsEvent("Bookmark Screen")
                                    .set("Bookmark Type", "Vocabulary", false)
                                    .send();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The resource flag decides whether the last constant is shown: with it off, three
            // constants give two rows and VOCABULARY is hidden.
            if (getResources().getBoolean(R.bool.ltg_property_have_vocabulary)) {
                return BookmarkTypes.values().length;
            } else {
                return BookmarkTypes.values().length - 1;
            }

        }
    }
}
