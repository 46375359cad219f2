package com.EvmeVan.ui.flashcard.swipecards.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.ui.flashcard.swipecards.model.CardModel;

import java.util.ArrayList;

/**
 * Holds the deck's cards in the order they are added; the first card is the top of the stack.
 * Subclasses build the view of a card.
 */
public abstract class CardStackAdapter extends BaseCardStackAdapter {

    private final Context context;
    private final ArrayList<CardModel> cards = new ArrayList<>();

    public CardStackAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void add(CardModel card) {
        cards.add(card);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public CardModel getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCardView(position, getItem(position), convertView, parent);
    }

    protected abstract View getCardView(int position, CardModel model, View convertView, ViewGroup parent);
}
