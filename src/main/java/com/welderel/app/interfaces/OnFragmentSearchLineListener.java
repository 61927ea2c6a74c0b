/*
 * Extends the common fragment callbacks with a clicked LineStation item and a click on a Line's
 * route icon.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Line;
import com.welderel.app.models.LineStation;

public interface OnFragmentSearchLineListener extends OnFragmentCommonListener {
    void onFragmentSearchLineItemClicked(final LineStation lineStation);

    void onFragmentSearchLineRouteIconClicked(final Line line);
}
