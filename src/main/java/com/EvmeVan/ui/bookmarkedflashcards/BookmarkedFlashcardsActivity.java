/*
 * Runs the flashcard deck over bookmarked cards. The base onCreate calls loadFlashcards, which
 * maps every BookmarkedFlashcard row to its flashcard id and fetches those cards. After the last
 * swipe, goToNextPage opens the bookmarked recap with the flipped and total counts.
 */
package com.EvmeVan.ui.bookmarkedflashcards;

import android.content.Intent;

import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;

import java.util.ArrayList;

public class BookmarkedFlashcardsActivity extends FlashcardsActivity {

    @Override
    protected void loadFlashcards() {
        ArrayList<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getAll();
        String[] flashcardIds = new String[bookmarkedFlashcards.size()];

        for (int i = 0; i < flashcardIds.length; ++i) {
            flashcardIds[i] = bookmarkedFlashcards.get(i).flashcard.getId().toString();
        }

        flashcards = Flashcard.table.getByIds(flashcardIds);
    }

    /**
     * Left empty so no lesson title is set and no TheoryLearned row is recorded.
     */
    @Override
    protected void initLessonSection() {

    }

    @Override
    protected void goToNextPage() {
        Intent intent = new Intent(this, BookmarkedFlashcardsRecapActivity.class);
        intent.putExtra("num_studied_flashcards", studiedCards.size());
        intent.putExtra("num_flashcards", flashcards.size());
        startActivity(intent);
        finish();
    }

}
