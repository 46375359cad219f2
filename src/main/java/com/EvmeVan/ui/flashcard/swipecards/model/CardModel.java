package com.EvmeVan.ui.flashcard.swipecards.model;

import android.graphics.drawable.Drawable;

/**
 * One card of the swipe deck: a title for the front, an HTML description for the back, whether
 * the card's concept is a core one, and the height the card is drawn at. The deck tells the
 * card's listener when the card is swiped away.
 */
public class CardModel {

    private final String title;
    private final String description;
    private final boolean isCore;
    private final int flashcardHeight;

    private OnCardDimissedListener onCardDimissedListener;

    /**
     * The deck's cards show no picture, so cardImage is not kept.
     */
    public CardModel(String title, String description, boolean isCore, Drawable cardImage, int flashcardHeight) {
        this.title = title;
        this.description = description;
        this.isCore = isCore;
        this.flashcardHeight = flashcardHeight;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCore() {
        return isCore;
    }

    public int getFlashcardHeight() {
        return flashcardHeight;
    }

    public OnCardDimissedListener getOnCardDimissedListener() {
        return onCardDimissedListener;
    }

    public void setOnCardDimissedListener(OnCardDimissedListener listener) {
        this.onCardDimissedListener = listener;
    }

    /**
     * A swipe to the right is a like (the card is known), to the left a dislike.
     */
    public interface OnCardDimissedListener {
        void onLike();

        void onDislike();
    }
}
