/*
 * BaseAdapter that also reports a swappable element count, swaps elements by index and receives
 * drag and drop positions.
 */
package com.EvmeVan.ui.view;

import android.widget.BaseAdapter;

public abstract class SwapAdapter extends BaseAdapter {

    public abstract int getSwapElemeneCount();

    public abstract void swapElements(int indexOne, int indexTwo);

    public abstract void onDrag(int position);

    public abstract void onDrop(int position);
}
