/*
 * Extends the common fragment callbacks with the Station chosen from a list.
 */
package com.welderel.app.interfaces;

import com.welderel.app.models.Station;

public interface OnFragmentSearchStationsListener extends OnFragmentCommonListener {
    void onFragmentSearchStationsItemClicked(final Station station);
}
