/*
 * Short-click and long-click callbacks for a tile view, each with integer x and y positions.
 */
package com.welderel.app.interfaces;

public interface OnTileViewClickListener {
    void onTileViewClickListenerShortClicked(int xPos, int yPos);

    void onTileViewClickListenerLongClicked(int xPos, int yPos);
}
