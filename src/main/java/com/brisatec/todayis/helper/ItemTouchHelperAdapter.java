package com.brisatec.todayis.helper;

/**
 * What a list does when a row is moved or swiped away.
 */
public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
