/*
 * Lets a row ask its owner to start dragging that row.
 */
package com.brisatec.todayis.helper;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
