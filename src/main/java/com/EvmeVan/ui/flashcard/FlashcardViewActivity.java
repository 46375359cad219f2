/*
 * Shows the flashcards whose ids arrive in EXTRA_FLASHCAR_IDS, skips the lesson section, and
 * simply finishes after the last card instead of opening a recap.
 */
package com.EvmeVan.ui.flashcard;

import com.EvmeVan.db.content.Flashcard;

public class FlashcardViewActivity extends FlashcardsActivity {

    public static final String EXTRA_FLASHCAR_IDS = "extra_flashcard_ids";

    @Override
    protected void loadFlashcards() {
        String[] flashcardIds = getIntent().getStringArrayExtra(EXTRA_FLASHCAR_IDS);

        flashcards = Flashcard.table.getByIds(flashcardIds);
    }

    @Override
    protected void initLessonSection() {
    }

    @Override
    protected void goToNextPage() {
        finish();
    }

}
