/*
 * Extends the common fragment callbacks with the Line chosen from a list.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Line;

public interface OnFragmentSearchLinesListener extends OnFragmentCommonListener {
    void onFragmentSearchLinesItemClicked(final Line line);
}
