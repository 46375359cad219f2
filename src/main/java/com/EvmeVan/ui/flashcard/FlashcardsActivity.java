/*
 * Runs a swipeable deck of flashcards. onCreate first calls the overridable loadFlashcards and
 * initLessonSection hooks and starts text-to-speech. It then waits for the first layout pass to
 * build one card per flashcard and give them to the card container. Each swipe advances index,
 * which the bookmark action and the flip listener both treat as the card on top, and the last
 * swipe leads to goToNextPage.
 */
package com.EvmeVan.ui.flashcard;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.ui.flashcard.swipecards.model.CardModel;
import com.EvmeVan.ui.flashcard.swipecards.view.CardContainer;
import com.EvmeVan.ui.flashcard.swipecards.view.SimpleCardStackAdapter;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class FlashcardsActivity extends LtgActivity {

    public static final String EXTRA_LESSON_ID = "extra_lesson_id";

    /**
     * Created in onCreate and shut down in onDestroy.
     */
    public TextToSpeech ttobj;

    /**
     * Position of the card currently on top: it starts at 0, rises by one per swipe and equals
     * flashcards.size() once the deck is done, which is why the bookmark paths check index < size.
     */
    public int index = 0;
    /**
     * Deck size captured when the cards are built; onCardSwipe compares index against it to detect
     * the last swipe.
     */
    public int flashcardsSize = 0;
    public SimpleCardStackAdapter adapter = new SimpleCardStackAdapter(this);
    protected ArrayList<Flashcard> flashcards;
    /**
     * Indices of cards flipped at least once; because it is a set, flipping card 0 twice and card
     * 2 once counts as 2 studied cards.
     */
    protected HashSet<Integer> studiedCards = new HashSet<>();

    /**
     * Null until onCreateOptionsMenu runs; the layout listener checks for null because layout may
     * finish before the menu is created.
     */
    private Menu actionBarMenu;
    final Drawable bookmark = ResourcesCompat.getDrawable(LtgApp.getInstance().getResources(), R.drawable.ic_bookmark, LtgApp.getInstance().getTheme());
    final Drawable bookmarkChosen = ResourcesCompat.getDrawable(LtgApp.getInstance().getResources(), R.drawable.ic_bookmark_chosen, LtgApp.getInstance().getTheme());

    private CardContainer mCardContainer;

    /**
     * Keeps the menu for later updates and shows the current card's bookmark state, or hides the
     * bookmark item for an empty deck. The counter uses the adapter's count, which stays 0 until
     * the layout listener adds the cards and repeats this update.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.flashcards, menu);

        this.actionBarMenu = menu;

        if (flashcards.size() > 0) {
            showIfBookmarked();
        }
        else {
            actionBarMenu.findItem(R.id.bookmark).setVisible(false);
        }

        if (adapter != null) {
            actionBarMenu.findItem(R.id.num_questions).setTitle("0/" + adapter.getCount());
        }

        return true;
    }

    /**
     * Up navigation finishes the activity; the bookmark item toggles the current card, using the
     * item's checked flag, kept in step by showIfBookmarked, as the current state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            //respond to up navigation
            finish();
        }
        else if (id == R.id.bookmark) {

            // After the last swipe index equals the deck size, so the toggle is ignored rather
            // than reading past the list.
            if (index < flashcards.size()) {
                boolean bookmarked = actionBarMenu.findItem(R.id.bookmark).isChecked();

                if (!bookmarked) {

                    bookmarkFlashcard();
                    actionBarMenu.findItem(R.id.bookmark).setIcon(bookmarkChosen);
                }
                else {
                    actionBarMenu.findItem(R.id.bookmark).setIcon(bookmark);
                    unbookmarkFlashcard();
                }

                actionBarMenu.findItem(R.id.bookmark).setChecked(!bookmarked);
            }
        }
        else {
            itemSelected = super.onOptionsItemSelected(item);
        }

        return itemSelected;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcards);
        if (getActionBar() != null) {
            getActionBar().setTitle(getResources().getString(R.string.close));
        }

        // Must run before the layout listener, which iterates flashcards; subclasses override this
        // and initLessonSection to change the deck's source and header.
        loadFlashcards();

        initLessonSection();

        ttobj = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // The UK locale is set only after a successful init.
                        if (status != TextToSpeech.ERROR) {
                            ttobj.setLanguage(Locale.UK);
                        }
                    }
                });

        ViewTreeObserver viewTreeObserver = findViewById(R.id.lesson_name).getViewTreeObserver();

        // Cards are built on the first global layout, when lesson_name has the measured height
        // that flashcardHeight needs.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                mCardContainer = (CardContainer) findViewById(R.id.layoutview);

                Resources r = getResources();

                flashcardsSize = flashcards.size();
                for (Flashcard flashcard : flashcards) {

                    String flashcardBody =  LtgUtilities.getLatexFromImages( LtgUtilities.safeHtml(flashcard.body.translate() + "<br><br>"));

                    //get flashcard title from concept
                    Concept concept = Concept.table.getById(flashcard.concept.getId());
                    String flashcardTitle = concept.title.translate();

                    Display display = getWindowManager().getDefaultDisplay();
                    final Point size = new Point();
                    display.getSize(size);

                    TypedValue tv = new TypedValue();
                    int actionBarHeight = LtgUtilities.convertToPixels(48);
                    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                    {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
                    }

                    // Card height fills the screen below the action bar and lesson name, minus
                    // convertToPixels(20); e.g. a 1920-pixel display, 168 action bar, 100 lesson
                    // name and 60 margin give 1592.
                    int flashcardHeight = size.y - actionBarHeight - findViewById(R.id.lesson_name).getHeight() - LtgUtilities.convertToPixels(20);

                    CardModel cardModel = new CardModel(flashcardTitle, flashcardBody, concept.is_core.getValue(), ResourcesCompat.getDrawable(r, R.drawable.picture1, null), flashcardHeight);

                    // Liking and disliking are handled the same way: either swipe just advances
                    // the deck.
                    cardModel.setOnCardDimissedListener(new CardModel.OnCardDimissedListener() {
                        @Override
                        public void onLike() {
                            onCardSwipe();
                            Log.i("Swipeable Cards", "I like the card");
                        }

                        @Override
                        public void onDislike() {
                            onCardSwipe();
                            Log.i("Swipeable Cards", "I dislike the card");
                        }
                    });

                    adapter.add(cardModel);
                }

                adapter.setOnFlipCard(new SimpleCardStackAdapter.OnFlipCard() {
                    @Override
                    public void onFlip() {
                        //log analytics event
                        new AnalyticsEvent("Flashcards").increment();

                        // index at flip time is the card on top, so the set records which card was
                        // turned.
                        studiedCards.add(index);
                    }
                });

                mCardContainer.setAdapter(adapter);

                // Removing the listener keeps later layout passes from appending the whole deck to
                // the adapter again.
                findViewById(R.id.lesson_name).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (actionBarMenu != null) {
                    actionBarMenu.findItem(R.id.num_questions).setTitle("0/" + adapter.getCount());
                }
            }
        });
    }

    /**
     * When index reaches flashcardsSize, goToNextPage runs 500 ms later; otherwise the bookmark
     * icon is refreshed for the new top card. The counter shows swiped over total, e.g. 3/10 after
     * the third of ten.
     */
    private void onCardSwipe() {
        index++;

        if (flashcardsSize == index) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextPage();
                }
            }, 500);
        }
        else {
            showIfBookmarked();
        }

        actionBarMenu.findItem(R.id.num_questions).setTitle(index + "/" + adapter.getCount());
    }

    /**
     * Opens the lesson recap with the lesson id and the flipped and total counts, then finishes so
     * back navigation skips the finished deck.
     */
    protected void goToNextPage() {
        Intent intent = new Intent(this, FlashcardsRecapActivity.class);
        String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
        intent.putExtra("lesson_id", lessonId);

        intent.putExtra("num_studied_flashcards", studiedCards.size());
        intent.putExtra("num_flashcards", flashcards.size());

        startActivity(intent);
        finish();
    }

    protected void loadFlashcards() {
        String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
        Lesson lesson = Lesson.table.getById(lessonId);

        flashcards = Flashcard.table.getBy(lesson);
    }

    /**
     * Shows the lesson title and records the lesson's theory as learned; the TheoryLearned row is
     * added, flushed and reported to user progress only the first time.
     */
    protected void initLessonSection() {
        String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
        Lesson lesson = Lesson.table.getById(lessonId);
        String lessonTitle = lesson.title.translate();

        ((TextView) findViewById(R.id.lesson_name)).setText(lessonTitle);

        ArrayList<TheoryLearned> theoryLearned = TheoryLearned.table.getBy(lesson);
        if (theoryLearned.size() == 0) {
            TheoryLearned.table.add(new TheoryLearned(lesson));
            TheoryLearned.table.flush();

            getUserProgress().updateTheoryLearned();
        }
    }

    protected void showIfBookmarked() {

        // Does nothing for a missing or empty deck, or once index has passed the last card.
        if (flashcards != null && flashcards.size() > 0 && index < flashcards.size()) {

            Flashcard currentFlashcard = flashcards.get(index);

            boolean bookmarked = false;

            ArrayList<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getBy(currentFlashcard);

            if (bookmarkedFlashcards.size() != 0) {
                bookmarked = true;
            }

            if (bookmarked) {
                actionBarMenu.findItem(R.id.bookmark).setIcon(bookmarkChosen);
            }
            else {
                actionBarMenu.findItem(R.id.bookmark).setIcon(bookmark);
            }

            actionBarMenu.findItem(R.id.bookmark).setChecked(bookmarked);
        }
    }

    /**
     * Reuses the first existing row for the top card, or adds one, so repeated toggles update one
     * row instead of creating duplicates; both paths stamp the UTC date and device id.
     */
    public void bookmarkFlashcard() {

        Flashcard currentFlashcard = flashcards.get(index);

        ArrayList<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getBy(currentFlashcard);
        if (bookmarkedFlashcards.size() > 0) {
            BookmarkedFlashcard bookmarkedFlashcard = bookmarkedFlashcards.get(0);
            bookmarkedFlashcard.is_bookmarked.set(true);
            bookmarkedFlashcard.client_creation_date.set(LtgUtilities.getUtcDate());
            bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);

            BookmarkedFlashcard.table.save(bookmarkedFlashcard);
        }
        else {
            BookmarkedFlashcard bookmarkedFlashcard = new BookmarkedFlashcard(currentFlashcard);
            bookmarkedFlashcard.is_bookmarked.set(true);
            bookmarkedFlashcard.client_creation_date.set(LtgUtilities.getUtcDate());
            bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);

            BookmarkedFlashcard.table.add(bookmarkedFlashcard);
        }

        Toast.makeText(this, getResources().getString(R.string.adding_to_bookmarks), Toast.LENGTH_SHORT).show();

        new AnalyticsEvent("Flashcards").set("Button Type", "Bookmark", false).send();
    }

    /**
     * Clears the bookmark by setting is_bookmarked to false on the first existing row rather than
     * deleting it; with no row, only the analytics event is sent.
     */
    public void unbookmarkFlashcard() {

        Flashcard currentFlashcard = flashcards.get(index);

        ArrayList<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getBy(currentFlashcard);
        if (bookmarkedFlashcards.size() > 0) {
            BookmarkedFlashcard bookmarkedFlashcard = bookmarkedFlashcards.get(0);
            bookmarkedFlashcard.is_bookmarked.set(false);
            bookmarkedFlashcard.client_creation_date.set(LtgUtilities.getUtcDate());
            bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);

            BookmarkedFlashcard.table.save(bookmarkedFlashcard);
        }

        new AnalyticsEvent("Flashcards").set("Button Type", "Unbookmark", false).send();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Flushes the bookmark table so rows added or saved during the session are written out,
        // then releases the text-to-speech engine.
        BookmarkedFlashcard.table.flush();
        ttobj.shutdown();
    }

}
