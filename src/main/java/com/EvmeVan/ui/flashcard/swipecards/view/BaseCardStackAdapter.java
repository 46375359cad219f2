/*
 * Abstract BaseAdapter base for card stack adapters, adding no members.
 */
package com.EvmeVan.ui.flashcard.swipecards.view;

import android.widget.BaseAdapter;

public abstract class BaseCardStackAdapter extends BaseAdapter {
}
