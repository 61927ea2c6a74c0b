/*
 * Base callbacks for fragment listeners: going back, becoming visible with a view, and a named
 * configuration change.
 */
package com.welderel.app.interfaces;

import android.view.View;

public interface OnFragmentCommonListener {
    void onFragmentCommonBack();

    void onFragmentCommonBecameVisible(View view);

    void onFragmentCommonConfigurationsChanged(final String who);
}
