/*
 * Click and long-click callbacks for a list item, each giving the item's view and its position.
 */
package com.welderel.app.interfaces;

import android.view.View;

public interface OnRecyclerViewItemClickListener {
    void onRecyclerViewItemClicked(View view, int position);

    void onRecyclerViewItemLongClicked(View view, int position);
}
