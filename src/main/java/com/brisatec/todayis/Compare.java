package com.brisatec.todayis;

import java.util.Comparator;

/**
 * Orders of the history list. Dates are yyyyMMdd and times HHmm, so text order is time order.
 */
public class Compare {
    // Earliest first: by date, then by time.
    public static final Comparator<IconTextItem> sortByDiaryUpToDown = new Comparator<IconTextItem>() {
        @Override
        public int compare(IconTextItem a, IconTextItem b) {
            int result = a.getDate().compareTo(b.getDate());
            return result != 0 ? result : a.getTime().compareTo(b.getTime());
        }
    };

    // Latest first.
    public static final Comparator<IconTextItem> sortByDiaryDownToUp = new Comparator<IconTextItem>() {
        @Override
        public int compare(IconTextItem a, IconTextItem b) {
            return sortByDiaryUpToDown.compare(b, a);
        }
    };
}
