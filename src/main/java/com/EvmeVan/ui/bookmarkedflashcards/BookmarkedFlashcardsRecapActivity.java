/*
 * Shows the recap after a bookmarked-flashcard session. initDetails reads the flipped and total
 * counts that BookmarkedFlashcardsActivity.goToNextPage put in the intent. initButtons hides the
 * debrief button and offers a redo only while bookmarks exist, and redoSession restarts the
 * bookmarked deck.
 */
package com.EvmeVan.ui.bookmarkedflashcards;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.ui.flashcard.FlashcardsRecapActivity;

public class BookmarkedFlashcardsRecapActivity extends FlashcardsRecapActivity {

    @Override
    protected void initButtons() {
        findViewById(R.id.debrief).setVisibility(View.GONE);

        // With at least one bookmark row the redo button is restyled as the primary button; with
        // none it is hidden, since the redone deck would be empty.
        if (BookmarkedFlashcard.table.getAll().size() > 0) {
            findViewById(R.id.redo_session).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_primary, null));
            ((TextView)findViewById(R.id.redo_session)).setTextColor(Color.WHITE);
        }
        else {
            findViewById(R.id.redo_session).setVisibility(View.GONE);
        }

    }

    @Override
    public void redoSession(View view) {
        Intent intent = new Intent(this, BookmarkedFlashcardsActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void initDetails() {
        super.initDetails();

        int numStudiedFlashcards = getIntent().getIntExtra("num_studied_flashcards", 0);
        int numFlashcards = getIntent().getIntExtra("num_flashcards", 0);

        // The double cast avoids integer division: 4 of 5 flipped gives 0.8 and shows the great
        // text, while 3 of 5 gives 0.6 and does not.
        if ((double)numStudiedFlashcards / numFlashcards >= 0.8) {
            ((TextView)findViewById(R.id.points_num_correct)).setText(getString(R.string.great));
        }

        ((TextView)findViewById(R.id.correct_title)).setText(getString(R.string.recap_bookmarked_flashcards_text));
    }

}
