package com.brisatec.todayis.helper;

/**
 * A row told when a swipe or drag picks it up and lets it go.
 */
public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
