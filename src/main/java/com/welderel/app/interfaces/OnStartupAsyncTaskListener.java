/*
 * Callbacks that end a startup task: on success the built Model plus a Bundle of arguments to pass
 * on, otherwise an abort message.
 */
package com.welderel.app.interfaces;

import android.os.Bundle;

import com.welderel.app.models.Model;

public interface OnStartupAsyncTaskListener {
    void onStartupAsyncTaskListenerFinished(final Model model, final Bundle argsToPass);

    void onStartupAsyncTaskListenerAborted(final String msg);
}
