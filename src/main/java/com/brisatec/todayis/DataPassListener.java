package com.brisatec.todayis;

/**
 * Lets the list adapter tell its screen whether the empty-list text should show.
 */
public interface DataPassListener {
    void onIsEmptyTextShow(boolean isShow);
}
