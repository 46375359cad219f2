/*
 * Shows the user's bookmarked questions or theory flashcards, one type per fragment, in a list
 * where each row can be opened or swiped away to remove its bookmark, with an undo snackbar. The
 * type comes from the arguments, or from saved state after recreation, and is read in
 * onViewCreated. getElements then fills the shared elements list, and the inner adapter binds rows
 * straight from it. A swipe removes the row and flips is_bookmarked through toggleBookmark. Undo
 * puts the row back at the same index and flips the flag again. onResume reloads the list and
 * leaves when it is empty, and onDestroyView flushes the table that matches the type.
 */
package com.EvmeVan.ui.bookmarks;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.ui.view.WrapContentLinearLayoutManager;
import com.EvmeVan.util.Util;
import com.github.mrengineer13.snackbar.SnackBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BookmarksList extends Fragment {
    /**
     * Bundle key used both for the fragment arguments and for saved instance state; either way it
     * holds the ordinal of a BookmarkTypes constant.
     */
    private static final String EXTRA_BOOKMARK_TYPE = "bookmark_type";
    protected BookmarkListAdapter adapter;
    protected RecyclerView bookmarksList;
    protected View rootView;
    private BookmarksListActivity.BookmarkTypes type;
    /**
     * Shared by the swipe callback and the adapter, and adapter positions index straight into it,
     * so every add or remove must be followed by the matching notify call or the RecyclerView will
     * be out of step.
     */
    List<DbElement> elements = new ArrayList<>();

    /**
     * The type travels as its ordinal and is turned back into the enum with Util.getEnumValue, so
     * reordering the enum constants changes which type a stored value means.
     */
    public static BookmarksList newInstance(BookmarksListActivity.BookmarkTypes type) {
        BookmarksList bookmarksList = new BookmarksList();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_BOOKMARK_TYPE, type.ordinal());
        bookmarksList.setArguments(bundle);
        return bookmarksList;
    }

    /**
     * Swipe-only helper: drag flags are 0 and onMove returns false, so rows can't be reordered;
     * swipes go left or right. The drawing hooks below work on swipableView, not on the whole
     * item, so only that inner layer slides.
     */
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(0, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Captured before removal so the undo handler can put the element back at the same
            // index.
            final int position = viewHolder.getAdapterPosition(); //get position which is swipe
            final DbElement element = elements.get(position);
            elements.remove(viewHolder.getAdapterPosition());
            adapter.notifyItemRemoved(position);
            // The bookmark row is not deleted; its is_bookmarked flag is flipped and saved. A
            // swipe turns true into false, and undo calls this again to turn it back to true.
            toggleBookmark(element);
            // Shows the empty message as soon as the last row is swiped away.
            if (adapter.getItemCount() == 0) {
                toggleBookmarksEmptyState(true);
            }
            // Names the removed item in the snackbar: the lesson title for a question from a
            // question set whose set is present, otherwise the name of its source type, and for a
            // flashcard the title of its concept.
            String text = null;
            if (element instanceof BookmarkedQuestion) {
                Question question = ((BookmarkedQuestion) element).question.get();
                if (question.source_type.getValue() == Question.SourceType.QuestionSet.ordinal()
                        && question.question_set.get() != null) {
                    text = question.question_set.get().lesson.get().title.getValue();
                } else {
                    text = Util.getEnumValue(Question.SourceType.class,
                            question.source_type.getValue()).toString();
                }
            } else if (element instanceof BookmarkedFlashcard) {
                text = ((BookmarkedFlashcard) element).flashcard.get().concept.get().title.getValue();
            }

            new SnackBar.Builder(getActivity())
                    .withMessage(getString(R.string.newsfeed_bookmark_delete, text))
                    .withActionMessage(getString(R.string.undo))
                    .withTextColorId(R.color.highlight1)
                    .withOnClickListener(new SnackBar.OnMessageClickListener() {
                        @Override
                        public void onMessageClick(Parcelable token) {
                            // Undo reverses the swipe in mirror order: reinsert at the captured
                            // index, notify, flip the flag back and save, then hide the empty
                            // message.
                            elements.add(position, element);
                            adapter.notifyItemInserted(position);
                            toggleBookmark(element);
                            toggleBookmarksEmptyState(false);
                        }
                    })
                    .show();

        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Resets only the foreground layer when the swipe ends, matching the views that
            // onChildDraw moved.
            final View foregroundView = ((BookmarkItemView) viewHolder).swipableView;
            getDefaultUIUtil().clearView(foregroundView);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // A null holder arrives when the helper goes back to the idle state, so there is
            // nothing to select then.
            if (viewHolder != null) {
                final View foregroundView = ((BookmarkItemView) viewHolder).swipableView;
                getDefaultUIUtil().onSelected(foregroundView);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            final View foregroundView = ((BookmarkItemView) viewHolder).swipableView;
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
            final View foregroundView = ((BookmarkItemView) viewHolder).swipableView;
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
    });

    private void toggleBookmarksEmptyState(boolean show) {
        // Skips all work when the fragment is detached or has no view, so a late callback such as
        // undo does nothing instead of failing on a missing view.
        if(isAdded() && getView() != null) {
            TextView bookmarkText = (TextView) getView().findViewById(R.id.bookmark_empty_text);
            // The message depends on the type; for any other type the text keeps whatever it held
            // before.
            if (type.equals(BookmarksListActivity.BookmarkTypes.QUESTION)) {
                bookmarkText.setText(R.string.no_bookmark_questions_big);
            } else if (type.equals(BookmarksListActivity.BookmarkTypes.THEORY)) {
                bookmarkText.setText(R.string.no_bookmark_flashcards_big);
            }

            if (show) {
                getView().findViewById(R.id.bookmark_empty).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.bookmark_empty).setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the same list layout as the activity; only the RecyclerView inside it is looked
        // up.
        rootView = inflater.inflate(R.layout.activity_bookmarks_list, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Type must be set before getElements and the adapter run, since both read it. Saved state
        // wins after recreation; otherwise the value from newInstance is used.
        if (savedInstanceState == null) {
            type = Util.getEnumValue(BookmarksListActivity.BookmarkTypes.class, getArguments().getInt(EXTRA_BOOKMARK_TYPE));
        } else {
            type = Util.getEnumValue(BookmarksListActivity.BookmarkTypes.class, savedInstanceState.getInt(EXTRA_BOOKMARK_TYPE));
        }
        // The list is filled before the adapter is attached, so the first layout already has rows.
        getElements();
        bookmarksList.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new BookmarkListAdapter();
        bookmarksList.setAdapter(adapter);
        bookmarksList.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(getContext(), R.drawable.background_newsfeed_bookmarks_divider), false, true));

        // Attaching the helper is what makes rows swipeable.
        itemTouchHelper.attachToRecyclerView(bookmarksList);

        // The activity title follows the type; the activity resets it to the generic title when
        // this fragment is popped.
        if (type.equals(BookmarksListActivity.BookmarkTypes.QUESTION)) {
            getActivity().setTitle(R.string.bookmarked_questions);
        } else if (type.equals(BookmarksListActivity.BookmarkTypes.THEORY)) {
            getActivity().setTitle(R.string.bookmarked_theory_flashcards);
        }
        new AnalyticsEvent("Bookmark Screen")
                .set("Bookmark Type", type.title)
                .send();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written so that onViewCreated can restore the type after the fragment is recreated.
        outState.putInt(EXTRA_BOOKMARK_TYPE, type.ordinal());
    }

    /**
     * Clears and refills the same list object instead of replacing it, because the adapter and the
     * swipe callback both hold on to this field. THEORY loads flashcard bookmarks, and VOCABULARY
     * leaves the list empty.
     */
    protected void getElements() {
        elements.clear();
        if (type.equals(BookmarksListActivity.BookmarkTypes.QUESTION)) {
            elements.addAll(BookmarkedQuestion.table.getAll());
        } else if (type.equals(BookmarksListActivity.BookmarkTypes.THEORY)) {
            elements.addAll(BookmarkedFlashcard.table.getAll());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so changes made in an opened question or flashcard screen show
        // up. With no rows left it calls the activity's back handling, which in
        // BookmarksListActivity pops this fragment and refreshes the counts.
        getElements();
        if (elements.size() > 0) {
            bookmarksList.getAdapter().notifyDataSetChanged();
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Flushes only the table for the shown type, the one whose rows toggleBookmark saved into.
        if (type.equals(BookmarksListActivity.BookmarkTypes.QUESTION)) {
            BookmarkedQuestion.table.flush();
        } else if (type.equals(BookmarksListActivity.BookmarkTypes.THEORY)) {
            BookmarkedFlashcard.table.flush();
        }
    }

    private void initView(View rootView) {
        bookmarksList = (RecyclerView) rootView.findViewById(R.id.bookmarks_list);
    }

    /**
     * Flips the flag, stamps the current UTC date and this device's id, then saves. Any element
     * that is not a BookmarkedQuestion is cast to BookmarkedFlashcard, so only those two kinds may
     * appear in elements.
     */
    private void toggleBookmark(DbElement element) {
        if (element instanceof BookmarkedQuestion) {
            BookmarkedQuestion bookmarkedQuestion = (BookmarkedQuestion) element;
            bookmarkedQuestion.is_bookmarked.set(!bookmarkedQuestion.is_bookmarked.getValue());
            bookmarkedQuestion.client_creation_date.set(Util.getUtcDate());
            bookmarkedQuestion.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedQuestion.table.save(bookmarkedQuestion);
        } else {
            BookmarkedFlashcard bookmarkedFlashcard = (BookmarkedFlashcard) element;
            bookmarkedFlashcard.is_bookmarked.set(!bookmarkedFlashcard.is_bookmarked.getValue());
            bookmarkedFlashcard.client_creation_date.set(Util.getUtcDate());
            bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedFlashcard.table.save(bookmarkedFlashcard);
        }
    }

    /**
     * Holds one row's views; swipableView is the foreground layer that the touch helper moves.
     */
    class BookmarkItemView extends RecyclerView.ViewHolder {
        protected ImageView icon;
        protected TextView title;
        protected TextView source;
        protected TextView iconTitle;
        protected ImageView answerIcon;

        /**
         * Drawn and reset by the touch helper in place of the whole item view.
         */
        protected View swipableView;

        public BookmarkItemView(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            source = (TextView) itemView.findViewById(R.id.source);
            iconTitle = (TextView) itemView.findViewById(R.id.icon_title);
            answerIcon = (ImageView) itemView.findViewById(R.id.answer_icon);
            swipableView = itemView.findViewById(R.id.swipable_layout);
        }
    }

    class BookmarkListAdapter extends RecyclerView.Adapter<BookmarkItemView> {

        @Override
        public BookmarkItemView onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BookmarkItemView(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(BookmarkItemView holder, int position) {
            // icon collects a section title that is turned into a drawable at the end of the
            // method; it stays null when the row sets its own image.
            Question question = null;
            Flashcard flashcard = null;
            String icon = null;
            if (elements.get(position) instanceof BookmarkedQuestion) {
                question = ((BookmarkedQuestion) elements.get(position)).question.get();
                if (question.source_type.getValue() == Question.SourceType.QuestionSet.ordinal()
                        && question.question_set.get() != null) {
                    holder.title.setText(question.question_set.get().lesson.get().title.getValue());
                } else {
                    holder.title.setText(Util.getEnumValue(Question.SourceType.class,
                            question.source_type.getValue()).toString());
                }

                // The preview uses the question body first, then the body of its passage, and
                // otherwise a placeholder string; HTML is simplified by trimQuestion before it is
                // rendered.
                if (question.body.getValue() != null) {
                    String sourceValue = trimQuestion(question.body.getValue());
                    holder.source.setText(Html.fromHtml(sourceValue));
                } else if (question.passage.get() != null && question.passage.get().body.getValue() != null) {
                    String sourceValue = trimQuestion(question.passage.get().body.getValue());
                    holder.source.setText(Html.fromHtml(sourceValue));
                } else {
                    holder.source.setText(getString(R.string.no_preview_avaliable));
                }

                icon = question.section.get().title.getValue();

                // The newest answered attempt picks the answer icon. The comparator compares d2 to
                // d1, which sorts newest first, so given an earlier and a later attempt the later
                // one ends up at index 0.
                List<Attempt> attempts = Attempt.table.getBy(question, Attempt.properties.is_answered, true);
                if (attempts.size() > 0) {
                    Collections.sort(attempts, new Comparator<Attempt>() {
                        @Override
                        public int compare(Attempt lhs, Attempt rhs) {
                            Date d1 = Util.parseDate(lhs.client_creation_date.getValue(), true);
                            Date d2 = Util.parseDate(rhs.client_creation_date.getValue(), true);
                            return d2.compareTo(d1);
                        }
                    });
                    Attempt attempt = attempts.get(0);
                    // Null Booleans count as false: correct gives the check icon, answered but not
                    // correct gives the wrong icon, and anything else gives the no-answer icon.
                    if (attempt.is_correct.getValue() != null && attempt.is_correct.getValue()) {
                        holder.answerIcon.setImageResource(R.drawable.ic_bookmark_correct);
                    } else if (attempt.is_answered.getValue() != null && attempt.is_answered.getValue()) {
                        holder.answerIcon.setImageResource(R.drawable.ic_bookmark_not_correct);
                    } else {
                        holder.answerIcon.setImageResource(R.drawable.ic_bookmark_no_answer);
                    }
                } else {
                    holder.answerIcon.setImageResource(R.drawable.ic_bookmark_no_answer);
                }

                // Set to VISIBLE every time because flashcard rows make it INVISIBLE, and holders
                // are recycled between both kinds.
                holder.answerIcon.setVisibility(View.VISIBLE);
                final Question finalQuestion = question;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the question screen with a list that holds just this question's
                        // id, as a string, under "question_ids".
                        Intent intent = new Intent(getActivity(), BookmarkedQuestionsActivity.class);
                        ArrayList<String> questionIds = new ArrayList<>();
                        questionIds.add(String.valueOf(finalQuestion.getIdValue()));
                        intent.putExtra("question_ids", questionIds);
                        startActivity(intent);
                    }
                });

            } else if (elements.get(position) instanceof BookmarkedFlashcard) {
                flashcard = ((BookmarkedFlashcard) elements.get(position)).flashcard.get();

                // With a section, its title becomes the icon name. Without one, the image is
                // picked by lesson type and the icon title is hidden; icon then stays null, so the
                // drawable lookup below is skipped.
                if (flashcard.lesson.get().section.get() != null) {
                    icon = flashcard.lesson.get().section.get().title.getValue();
                } else {
                    Lesson lesson = flashcard.lesson.get();
                    if (lesson.type.getValue() == Lesson.LessonType.ESSAY.ordinal()) {
                        holder.icon.setImageResource(R.drawable.ic_essay);
                    } else if (lesson.type.getValue() == Lesson.LessonType.STRATEGY.ordinal()) {
                        holder.icon.setImageResource(R.drawable.ic_strategy);
                    } else if (lesson.type.getValue() == Lesson.LessonType.TIP.ordinal()) {
                        holder.icon.setImageResource(R.drawable.ic_tip);
                    }
                    holder.iconTitle.setVisibility(View.GONE);
                }

                holder.source.setText(flashcard.lesson.get().title.getValue());
                holder.title.setText(flashcard.concept.get().title.getValue());
                // INVISIBLE rather than GONE keeps the row's layout the same as question rows.
                holder.answerIcon.setVisibility(View.INVISIBLE);
                final Flashcard finalFlashcard = flashcard;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the flashcard screen with a one-element list of this flashcard's
                        // id.
                        Intent intent = new Intent(getActivity(), FlashcardsActivity.class);
                        ArrayList<String> ids = new ArrayList<>();
                        ids.add(String.valueOf(finalFlashcard.getIdValue()));
                        intent.putStringArrayListExtra("extra_flashcard_ids", ids);
                        startActivity(intent);
                    }
                });
            }

            // Turns the title into a drawable by reflection: each run of hyphens, spaces or
            // ampersands becomes one underscore, and the result is lowercased. For example
            // "Reading & Writing" becomes "reading_writing", which is looked up as a field of
            // R.drawable. If there is no such field, the error is logged and the holder keeps its
            // current image, while the abbreviated title is still shown.
            if (icon != null) {
                try {
                    Field resource = R.drawable.class.getField(icon.replaceAll("[- &]+", "_").toLowerCase(Locale.US));
                    // The field is static, so the object passed to getInt is ignored.
                    int resId = resource.getInt(resource);
                    holder.icon.setImageResource(resId);
                } catch (Exception e) {
                    Log.e("Ready4", "dont find icon file:" + e.getMessage());
                }
                holder.iconTitle.setVisibility(View.VISIBLE);
                holder.iconTitle.setText(Util.getAbbreviation(icon));
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero for a null list as well as for an empty one.
            return elements != null ? elements.size() : 0;
        }

        /**
         * Makes a one-line preview: drops paragraph tags, replaces each math and img element with
         * "... ", merges two ellipses that have up to six characters between them, and removes a
         * comma straight after an ellipsis. For example two adjacent math elements give "... ...
         * ", and the merge reduces that to "... ". The merge is applied twice so that ellipses
         * formed by the first pass can be merged again.
         */
        private String trimQuestion(String sourceValue) {
            return sourceValue.replace("<p>", "")
                    .replace("</p>", "")
                    .replaceAll("<math>(.*?)</math>", "... ")
                    .replaceAll("<img([\\w\\W]+?)/>", "... ")
                    .replaceAll("\\.{3}.{0,6}\\.{3}", "...")
                    .replaceAll("\\.{3}.{0,6}\\.{3}", "...")
                    .replaceAll("\\.{3},", "...");
        }
    }
}
